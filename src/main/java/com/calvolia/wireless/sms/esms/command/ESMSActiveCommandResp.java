/*
 * Header-only reply whose request id is the active request's id with the top bit set. It also
 * holds a transaction id for the caller, which getBytes does not write.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.esms.MessageHeader;

public class ESMSActiveCommandResp extends ESMSCommand{
	private static int requestId=0x80000007;
	private long trid;
	public ESMSActiveCommandResp(byte[] data,MessageHeader header)
	{
		this.header=header;
	}
	public ESMSActiveCommandResp(SMSServerConfig config,long trId)
	{
		timeout=config.timeout;
		header=new MessageHeader();
		header.requestId=requestId;
		this.trid = trId;
	}
	public byte[] getBytes()
	{
		header.length=12;
		return header.getBytes();
	}
	public long getTrid()
	{
		return trid;
	}
}
