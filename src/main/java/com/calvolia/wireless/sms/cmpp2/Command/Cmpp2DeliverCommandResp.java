/*
 * Builds the deliver response: a 12-byte header plus a 9-byte body, with the message id at offset
 * 0 and the result byte at offset 8. result has no setter, so it is always sent as 0. trid is kept
 * only for getTrid.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.math.BigInteger;

public  class Cmpp2DeliverCommandResp extends Cmpp2Command{
	private static int CommandId=0x80000005;
	private BigInteger msgId;
	private byte result=0;
	private long trid;
	public Cmpp2DeliverCommandResp(SMSServerConfig config,BigInteger msgId,long trId) {
		this.timeout=config.timeout;
		this.header=new MessageHeader();
		this.header.commandId=CommandId;
		this.msgId=msgId;
		this.trid=trId;
	}
	@Override
	public byte[] getBytes()
	{
		byte[] body=new byte[9];
		// The converted id is copied at whatever length is returned, into the 8 bytes that come
		// before the result.
		byte[] bMsgId=TypeConvert.long2byte(this.msgId);
		System.arraycopy(bMsgId, 0,body,0,bMsgId.length);
		body[8]=result;
		// 21 bytes in all, set before serializing so the header carries it.
		this.header.length=12+9;
		byte[] bheader=this.header.getBytes();
		byte[] totalBytes=new byte[bheader.length+body.length];
		System.arraycopy(bheader, 0,totalBytes,0,bheader.length);
		System.arraycopy(body, 0,totalBytes,12,body.length);
		return totalBytes;
	}
	public void setMsgId(BigInteger msgId) {
		this.msgId = msgId;
	}
	public long getTrid() {
		return trid;
	}
}
