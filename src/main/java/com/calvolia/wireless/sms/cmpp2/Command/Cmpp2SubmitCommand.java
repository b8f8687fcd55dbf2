/*
 * Wraps a CMPP2Message as the submit request with command id 0x00000004. getBytes serializes the
 * message, sets the header length to 12 plus the body length, and writes the header and then the
 * body. The parsing constructor rebuilds the message from a received body.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.CMPP2Message;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Cmpp2SubmitCommand extends Cmpp2Command {
	private static int CommandId=0x00000004;
	//Submit_SM对应 Submit_SM_Resp
	private CMPP2Message msg;
	private SMSServerConfig config;
	/**
	 * Leaves msg, config and header null, so they must be set before getBytes is called.
	 */
	public Cmpp2SubmitCommand() {
		
	}
	public Cmpp2SubmitCommand(SMSServerConfig sconfig,CMPP2Message msg) {
		config=sconfig;
		this.msg=msg;
		this.timeout=sconfig.timeout;
		this.header=new MessageHeader();
		this.header.commandId=CommandId;
	}
	public Cmpp2SubmitCommand(byte[] cmdBody, MessageHeader header) {
		msg=new CMPP2Message(cmdBody);
		this.header=header;
	}
    public int getCommandId() {
    	return CommandId;
    }
	@Override
	public byte[] getBytes()
	{
		byte[] bbMsg=msg.toBytes();

		// For example, a 100-byte message body gives a length of 112.
		header.length=12+bbMsg.length;
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try{
			bos.write(header.getBytes());
			bos.write(bbMsg);
		}catch(IOException iex)
		{
			return null;
		}		
		return bos.toByteArray();
	}
	public CMPP2Message getMsg() {
		return msg;
	}
}
