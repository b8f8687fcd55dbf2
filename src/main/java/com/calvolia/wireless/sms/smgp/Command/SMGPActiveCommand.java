/*
 * Builds the link-check request, which is a header-only packet. The config constructor stamps
 * request id 4 and the timeout, and getBytes sets the length to 12 before serializing the header.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.smgp.MessageHeader;

public class SMGPActiveCommand extends SMGPCommand {
	
	private static int requestId = 0x00000004;
	
	public SMGPActiveCommand(SMSServerConfig config){
		this.timeout = config.timeout;
		header = new MessageHeader();
		this.header.requestId = requestId;
	}
	public SMGPActiveCommand(byte[] data, MessageHeader header){
		this.header = header;
	}
	public byte[] getBytes(){
		header.length=12;
		
		return header.getBytes();
	}
}
