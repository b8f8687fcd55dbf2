/*
 * Builds the CMPP link-test request with command id 0x00000008, which has no body, so getBytes
 * serializes the 12-byte header alone. The parsing constructor keeps the given header and ignores
 * the data.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;

public  class Cmpp2ActiveCommand extends Cmpp2Command{
	private static int CommandId=0x00000008;
	public Cmpp2ActiveCommand(SMSServerConfig config) {
		this.timeout=config.timeout;
		this.header=new MessageHeader();
		this.header.commandId=CommandId;
	}
	public Cmpp2ActiveCommand(byte[] data, MessageHeader header) {
	    this.header=header;
	}
	@Override
	public byte[] getBytes()
	{
		// The length is set before serializing so that the header carries 12.
		this.header.length=12;
		return this.header.getBytes();
	}
}
