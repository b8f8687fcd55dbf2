package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;

public  class Cmpp2ActiveCommandResp extends Cmpp2Command{
	private static int CommandId=0x80000008;
	private long trid;
	public Cmpp2ActiveCommandResp(byte[] data, MessageHeader header) {
	    this.header=header;
	}
	/**
	 * The trId is kept only for getTrid; it is never written into the packet.
	 */
	public Cmpp2ActiveCommandResp(SMSServerConfig config,long trId) {
		this.timeout=config.timeout;
		this.header=new MessageHeader();
		this.header.commandId=CommandId;
		this.trid=trId;
	}
	@Override
	public byte[] getBytes()
	{
		// No body follows, so the reply is the 12-byte header alone.
		this.header.length=12;
		return this.header.getBytes();
	}
	public long getTrid() {
		return trid;
	}
}
