/*
 * Builds the reply to a deliver: a 12-byte header, then the 10-byte message id and a 4-byte
 * result, 26 bytes in all. trid is only held for callers.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.smgp.MessageHeader;

public class SMGPDeliverCommandResp extends SMGPCommand{
	private static int requestId = 0x80000003;
	
	private String msgId;
	private byte result = 0;
	
	private long trid;//包id
	
	public SMGPDeliverCommandResp(SMSServerConfig config,String msgId,long trId){
		this.timeout = config.timeout;
		this.header = new MessageHeader();
		this.header.requestId = requestId;
		this.msgId=msgId;
		this.trid = trId;
	}

	public byte[] getBytes(){
		byte[] body = new byte[10+4];
		byte[] bMsgId  = msgId.getBytes();
		// Copies exactly 10 bytes, so msgId must encode to at least 10 bytes in the default
		// charset or arraycopy throws; any extra bytes are dropped.
		System.arraycopy(bMsgId, 0, body, 0, 10);
		// result is 0, so the four result bytes are all zero.
		body[10] = result;
		body[11] = result;
		body[12] = result;
		body[13] = result;
		header.length = 12 + body.length;//发的时候包的长度26位byte
		byte[] bheader = header.getBytes();//长度为12的bbyte
		byte[] totalBytes = new byte[bheader.length+body.length];
		System.arraycopy(bheader, 0	, totalBytes, 0, bheader.length);
		System.arraycopy(body, 0	, totalBytes, 12, body.length);
		return totalBytes;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public long getTrid() {
		return trid;
	}

	
}
