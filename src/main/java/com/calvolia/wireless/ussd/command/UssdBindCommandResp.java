/*
 * Decodes the reply to a bind request. The status comes from the header's commandStatus, and the
 * body supplies an 11-byte system id. getBytes() returns null because this class only reads the
 * message.
 */
package com.calvolia.wireless.ussd.command;

import com.calvolia.wireless.ussd.Command;
import com.calvolia.wireless.ussd.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class UssdBindCommandResp extends Command {
	
	
	private static int CommandId = 103;
	public int status;
	/** systemId串 **/
	public byte[] bSystemId;
	/**
	 * @param data 命令体部分整个字节
	 * @param header 命令头部
	 */
	public UssdBindCommandResp(byte[] data, MessageHeader header) {
		this.header = header;
		this.header.commandId = CommandId;
		// status is copied once, so later changes to the header's commandStatus do not reach it.
		status = this.header.commandStatus;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			//systemId串
			bSystemId = new byte[11];
			// read may fill fewer than 11 bytes; the rest stay zero.
			dis.read(bSystemId);
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	public int getCmdId(){
		return CommandId;
	}
	/* (non-Javadoc)
	 * @see com.calvolia.wireless.ussd.Command#getBytes()
	 */
	public byte[] getBytes() {
		
		return null;
	}

}
