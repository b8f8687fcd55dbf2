/*
 * Builds a header-only abort message carrying the abort command id. One constructor addresses it
 * using the session's client and server ids; the other adopts a received header and overwrites its
 * command id in place.
 */
package com.calvolia.wireless.ussd.command;

import com.calvolia.wireless.ussd.Command;
import com.calvolia.wireless.ussd.MessageHeader;
import com.calvolia.wireless.ussd.USSDCConfig;
import com.calvolia.wireless.ussd.USSDSession;

public class UssdAbortCommand extends Command {

	private static int CommandId = 114;
	public UssdAbortCommand(USSDCConfig config, USSDSession session){
		timeout = config.timeout;
		header = new MessageHeader();
		header.commandId = CommandId;
		header.senderId = session.getClientid();
		header.receiverId = session.getServerId();
	}
	public UssdAbortCommand(USSDCConfig config, MessageHeader header) {
		this.header = header;
		this.header.commandId = CommandId;
		
	}
	/* (non-Javadoc)
	 * @see com.calvolia.wireless.ussd.Command#getBytes()
	 */
	public byte[] getBytes() {
		// An abort has no body, so the length is just the 20-byte header.
		header.length = 20;
		return header.getBytes();
	}

}
