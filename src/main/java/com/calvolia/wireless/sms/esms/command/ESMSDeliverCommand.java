/*
 * Parses a received deliver command body into a message. When the message is flagged as a report,
 * it also builds a state report keyed by the message id. Callers check DeliverCommandType to
 * decide whether to use getMsg or getReport.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.esms.ESMSMessage;
import com.calvolia.wireless.sms.esms.ESMSStateReport;
import com.calvolia.wireless.sms.esms.MessageHeader;

public class ESMSDeliverCommand extends ESMSCommand{
	public final static int COMMANDTYPE_MSG = 1;
	public final static int COMMANDTYPE_STATEREPORT = 2;
	public int DeliverCommandType=COMMANDTYPE_MSG;
    private static int requestId=0x00000005;
    private ESMSMessage msg;
    private ESMSStateReport report;
    private String msgId;
   
    public ESMSDeliverCommand(byte[] bs,MessageHeader header)
    {
    	this.header=header;
    	// This overwrites the request id on the caller's header object, so the caller sees the
    	// change too.
    	this.header.requestId=requestId;
    	msg=ESMSMessage.ParseFromESMSDeliverCommand(bs);
    	msgId=msg.getMsgid();
    	if(msg.isIsreport())
    	{
    		DeliverCommandType = COMMANDTYPE_STATEREPORT;
    		// The report is built only for report messages; for ordinary messages report stays
    		// null.
    		report = new ESMSStateReport(msg.getMsg_Content(),msgId);
    	}
    	else 
    	{
    		DeliverCommandType = COMMANDTYPE_MSG;
    	}
    }
    public byte[] getBytes()
    {
    	return null;
    }
	public ESMSMessage getMsg() {
		return msg;
	}
	public ESMSStateReport getReport() {
		return report;
	}
	public String getMsgId()
	{
		return msgId;
	}
	public void setMsgId( String msgId )
	{
		this.msgId = msgId;
	}
}
