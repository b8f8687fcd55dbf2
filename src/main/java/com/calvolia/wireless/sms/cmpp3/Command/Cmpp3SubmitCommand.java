/*
 * Frames an outgoing CMPP3 message as a submit packet. The header length is set from the message's
 * serialized size, and then the header and message bytes are joined.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp3.CMPP3Message;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class Cmpp3SubmitCommand extends CMPP3Command {

	private static int CommandId=0x00000004;
	private SMSServerConfig config;
	/**
	 * Leaves config, msg and header unset, so both must be set before getBytes is called.
	 */
	public Cmpp3SubmitCommand() {
	}
	public Cmpp3SubmitCommand(SMSServerConfig sconfig, CMPP3Message msg) {
		config = sconfig;
		this.msg = msg;
		timeout = config.timeout;
		header = new MessageHeader3();
		header.commandId = CommandId;
	}

	public int getCommandId() {
		return CommandId;
	}
	public byte[] getBytes(){
		byte[] bbMsg = msg.toBytes();
		// For example, a 150-byte message body gives a length of 162.
		header.length=12+bbMsg.length;
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
			bos.write(header.getBytes());
			bos.write(bbMsg);
		}catch(IOException e){
			// A write error is reported by returning null instead of throwing.
			return null;
		}
		return bos.toByteArray();
	}
	public CMPP3Message getMsg() {
		return msg;
	}
	
	private CMPP3Message msg;
}
