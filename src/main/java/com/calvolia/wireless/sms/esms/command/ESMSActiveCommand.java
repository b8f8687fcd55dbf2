/*
 * Builds an outbound command that is only a header, with request id 0x00000007 and length 12; the
 * byte-array constructor keeps the supplied header and ignores the data.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.esms.MessageHeader;

public class ESMSActiveCommand extends ESMSCommand{
	private static int requestId=0x00000007;
	public ESMSActiveCommand(SMSServerConfig config)
	{
		timeout=config.timeout;
		header=new MessageHeader();
		header.requestId=requestId;
	}
	public ESMSActiveCommand(byte[] data,MessageHeader header)
	{
		this.header=header;
	}
	public byte[] getBytes()
	{
		header.length=12;
		return header.getBytes();
	}
}
