/*
 * Builds the link check message, a bare 20-byte header. The one-argument constructor creates a
 * header with the enquire-link id; the two-argument one keeps the received header and its existing
 * command id.
 */
package com.calvolia.wireless.ussd.command;

import com.calvolia.wireless.ussd.Command;
import com.calvolia.wireless.ussd.MessageHeader;
import com.calvolia.wireless.ussd.USSDCConfig;

/**
 * ussd消息体类
 * <p>
 * 作为连接检测命令
 * 
 *
 */
public class UssdEnquireLinkCommand extends Command {
	
	private static int CommandId = 131;

	/**
	 * @param config
	 */
	public UssdEnquireLinkCommand(USSDCConfig config){
		timeout = config.timeout;
		header = new MessageHeader();
		header.commandId = CommandId;
	}
	/**
	 * @param config
	 * @param header
	 */
	public UssdEnquireLinkCommand(USSDCConfig config, MessageHeader header){
		timeout = config.timeout;
		this.header = header;
	}
	
	/* (non-Javadoc)
	 * @see com.calvolia.wireless.ussd.Command#getBytes()
	 */
	@Override
	public byte[] getBytes() {
		// There is no body, so the length is the header's 20 bytes.
		header.length = 20;
		return header.getBytes();
	}

}
