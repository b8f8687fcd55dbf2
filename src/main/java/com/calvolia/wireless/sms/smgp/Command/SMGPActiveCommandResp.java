/*
 * Builds the link-check reply with response id 0x80000004 and a 12-byte header-only packet. The
 * trid passed in is only held for callers through getTrid and is never written into the bytes.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.smgp.MessageHeader;

public class SMGPActiveCommandResp extends SMGPCommand{
	private static int requestId = 0x80000004; 

	private long trid;//包id
	
	public SMGPActiveCommandResp(byte[] data, MessageHeader header){
		this.header = header;
	}
	public SMGPActiveCommandResp(SMSServerConfig config, long trId){
		this.timeout = config.timeout;
		this.header = new MessageHeader();
		this.header.requestId = requestId;
		this.trid = trId;
	}
	public byte[] getBytes(){
		header.length=12;
		return header.getBytes();
	}

	public long getTrid() {
		return trid;
	}
}
