/*
 * Carries a message submit. The config constructor prepares an outgoing command with request id 2,
 * while the byte constructor rebuilds the message from a received body. getBytes prepends a header
 * whose length is the message bytes plus 12.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.smgp.MessageHeader;
import com.calvolia.wireless.sms.smgp.SMGPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SMGPSubmitCommand extends SMGPCommand {

	private static int requestId = 0x00000002;
	
	private SMSServerConfig config;
	private SMGPMessage msg;

	/**
	 * Leaves config, msg and header null, so getBytes on such an instance throws
	 * NullPointerException.
	 */
	public SMGPSubmitCommand(){
		
	}
	public SMGPSubmitCommand(SMSServerConfig sconfig, SMGPMessage msg){
		config = sconfig;
		this.msg = msg;
		this.timeout = config.timeout;
		header = new MessageHeader();
		this.header.requestId = requestId;
	}
	
	/**
	 * Takes no config, so timeout keeps its default value.
	 */
	public SMGPSubmitCommand(byte[] cmdBody,MessageHeader header){
		msg=new SMGPMessage(cmdBody); 
		this.header = header;
	}

	public int getCommandId(){
		return requestId;
	}
	public byte[] getBytes(){
		byte[] bbMsg = msg.toBytes();
		header.length=bbMsg.length+12;
		ByteArrayOutputStream  bos = new ByteArrayOutputStream();
		try {
			bos.write(header.getBytes());
			bos.write(bbMsg);
		} catch (IOException e) {
			// ByteArrayOutputStream writes in memory, and null is only the fallback for the
			// checked exception.
			return null;
		}

		return bos.toByteArray();
	}
	public SMGPMessage getMsg() {
		return msg;
	}
}
