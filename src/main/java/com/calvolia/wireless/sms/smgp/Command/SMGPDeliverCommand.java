/*
 * Wraps an incoming deliver packet. The body is parsed into an SMGPMessage and its message id is
 * copied out. If the message is flagged as a report, its content is parsed again into an
 * SMGPStateReport. DeliverCommandType tells callers which getter applies, and report stays null
 * for ordinary messages.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.smgp.MessageHeader;
import com.calvolia.wireless.sms.smgp.SMGPMessage;
import com.calvolia.wireless.sms.smgp.SMGPStateReport;

public class SMGPDeliverCommand extends SMGPCommand {
	public final static int COMMANDTYPE_MSG=1;
	public final static int COMMANDTYPE_STATEREPORT=2;
	public int DeliverCommandType=COMMANDTYPE_MSG;
	private static int requestId = 0x00000003;
	private SMGPMessage msg;
	private SMGPStateReport report;
	private String msgId;
	public SMGPDeliverCommand(byte[] bs,MessageHeader header) {
		this.header = header;
		// Sets the request id on the passed header object itself, so the caller's header changes
		// too.
		header.requestId = requestId;
		msg = SMGPMessage.ParseFromSMGPDeliverCommand(bs);
		msgId = msg.getMsgid();
		if(msg.isIsreport()){
			DeliverCommandType=COMMANDTYPE_STATEREPORT;
			this.report = new SMGPStateReport(msg.getMsg_Content());
		}else{
			DeliverCommandType=COMMANDTYPE_MSG;
		}
	}
	
	public byte[] getBytes(){
		return null;
	}

	/**
	 * @return the msg
	 */
	public SMGPMessage getMsg() {
		return msg;
	}

	/**
	 * @return the report
	 */
	public SMGPStateReport getReport() {
		return report;
	}


	/**
	 * @return the msgId
	 */
	public String getMsgId() {
		return msgId;
	}

	/**
	 * @param msgId the msgId to set
	 */
	public void setMsgId(String msgId) {
		// Changes only this field; the parsed msg keeps its own id.
		this.msgId = msgId;
	}
}
