/*
 * Builds the link-test response with command id 0x80000008 as a header plus one Reserved byte. The
 * parsing constructor keeps only the header.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;

public  class Cmpp2ActiveCommandResp extends Cmpp2Command{
	private static int CommandId=0x80000008;
	private long trid;
	public Cmpp2ActiveCommandResp(byte[] data, MessageHeader header) {
	    this.header=header;
	}
	public Cmpp2ActiveCommandResp(SMSServerConfig config,long trId) {
		this.timeout=config.timeout;
		this.header=new MessageHeader();
		this.header.commandId=CommandId;
		// The transaction id is kept only for getTrid and is never written into the bytes.
		this.trid=trId;
	}
	@Override
	public byte[] getBytes()
	{
		// The 12-byte header and a one-byte Reserved body, 13 bytes in all.
		this.header.length=13;
		// copyOf fills the bytes past the header's own array with zeros, so the Reserved byte goes
		// out as 0.
		return java.util.Arrays.copyOf(this.header.getBytes(), 13);
	}
	public long getTrid() {
		return trid;
	}
}
