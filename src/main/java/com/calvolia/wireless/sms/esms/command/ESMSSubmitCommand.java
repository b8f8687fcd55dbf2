/*
 * Wraps a message as a submit command: getBytes writes a header whose length is the message's byte
 * count plus 12, then the message bytes.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.esms.ESMSMessage;
import com.calvolia.wireless.sms.esms.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ESMSSubmitCommand extends ESMSCommand {
	private static int requestId=0x00000014;
	private ESMSMessage msg;
	private SMSServerConfig config;
	/**
	 * Leaves msg and header null; getBytes needs both, and only the other two constructors set
	 * them.
	 */
	public ESMSSubmitCommand(){}
	public ESMSSubmitCommand(SMSServerConfig sconfig,ESMSMessage msg)
	{
		config=sconfig;
		this.msg=msg;
		timeout=config.timeout;
		header=new MessageHeader();
		header.requestId=requestId;
	}
	public ESMSSubmitCommand(byte[] cmdBody,MessageHeader header)
	{
		msg=new ESMSMessage(cmdBody);
		this.header=header;
	}
	public int getCommandId()
    {
    	return requestId;
    }
	public byte[] getBytes()
	{
		byte[] bbMsg=msg.toBytes();
		header.length=bbMsg.length+12;
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try {
			bos.write(header.getBytes());
			bos.write(bbMsg);
		} catch (IOException e) {
			// An IOException from the stream yields null rather than a partial packet.
			return null;
		}
		return bos.toByteArray();	
	}
	public ESMSMessage getMsg() {
		return msg;
	}
}
