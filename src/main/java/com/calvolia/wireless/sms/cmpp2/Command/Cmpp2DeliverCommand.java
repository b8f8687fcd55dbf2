/*
 * Decodes a deliver body through CMPP2Message.ParseFromCmpp2DeliverCommand and copies out its
 * message id. A Registered_Delivery of 1 marks a status report, whose content is parsed into
 * CMPP2StateReport. Any other value is treated as an ordinary message, and report then stays null.
 * getBytes returns null.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.cmpp2.CMPP2Message;
import com.calvolia.wireless.sms.cmpp2.CMPP2StateReport;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;

import java.math.BigInteger;

public  class Cmpp2DeliverCommand extends Cmpp2Command{
	public final static int COMMANDTYPE_MSG=1;
	public final static int COMMANDTYPE_STATEREPORT=2;
	public int  DeliverCommandType=COMMANDTYPE_MSG;
	
	private static int CommandId=0x00000005;
	private BigInteger msgId;
	private CMPP2Message msg;
	private CMPP2StateReport report;
	public Cmpp2DeliverCommand(byte[] bs, MessageHeader header) {
		this.header=header;
		// The header's command id is overwritten with 0x00000005 whatever value was parsed.
		this.header.commandId=Cmpp2DeliverCommand.CommandId;
		msg=CMPP2Message.ParseFromCmpp2DeliverCommand(bs);
		msgId=msg.getMsgId();
		if(msg.getRegistered_Delivery()==1)
		{
			DeliverCommandType=COMMANDTYPE_STATEREPORT;
			report=new CMPP2StateReport(msg.getMsg_Content());
		}else{
			DeliverCommandType=COMMANDTYPE_MSG;
		}
	}

	@Override
	public byte[] getBytes()
	{
		return null;
	}

	public CMPP2Message getMsg() {
		return msg;
	}

	public CMPP2StateReport getReport() {
		return report;
	}

	public BigInteger getMsgId() {
		return msgId;
	}
	public void setMsgId(BigInteger msgId) {
		this.msgId = msgId;
	}
}
