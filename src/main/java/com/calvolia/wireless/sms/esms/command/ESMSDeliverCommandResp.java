/*
 * Builds the reply to a delivered message: a 12-byte header, then the first 10 bytes of the
 * message id, then four result bytes.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.esms.MessageHeader;

public class ESMSDeliverCommandResp extends ESMSCommand {
	private static int requestId=0x80000005;
	private byte result=0;
	private long trid;
	private String msgId;
	public ESMSDeliverCommandResp(SMSServerConfig config, String msgId, long trId)
	{
		timeout=config.timeout;
		header=new MessageHeader();
		header.requestId=requestId;
		this.msgId = msgId;
		trid = trId;
	}
	public byte[] getBytes()
	{
		byte[] body=new byte[14];
		byte[] bMsgId = this.msgId.getBytes();
		// The id must encode to at least 10 bytes in the platform charset, or arraycopy throws
		// IndexOutOfBoundsException; any bytes after the tenth are dropped.
		System.arraycopy(bMsgId, 0, body, 0, 10);
		body[10]=result;
		body[11]=result;
		body[12]=result;
		body[13]=result;
		// 26 is the 12 header bytes plus the 14-byte body.
		header.length=26;
		byte[] bheader=header.getBytes();
		byte[] totalBytes=new byte[bheader.length+body.length];
		System.arraycopy(bheader,0,totalBytes,0,bheader.length);
		System.arraycopy(body,0,totalBytes,12,body.length);
		return totalBytes;
	}	
	public void setMsgId( String msgId )
	{
		this.msgId = msgId;
	}
	public long getTrid()
	{
		return trid;
	}
}
