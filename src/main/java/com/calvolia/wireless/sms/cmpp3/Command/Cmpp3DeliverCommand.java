/*
 * Wraps an incoming CMPP3 deliver packet. It parses the body into a CMPP3Message and copies out
 * its message id. When the message has Registered_Delivery set to 1, the content is also parsed as
 * a status report, and DeliverCommandType records which kind of packet it was.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.cmpp3.CMPP3Message;
import com.calvolia.wireless.sms.cmpp3.CMPP3StateReport;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;

import java.math.BigInteger;

public class Cmpp3DeliverCommand extends CMPP3Command {
    
	public static final int COMMANDTYPE_MSG = 1;
    public static final int COMMANDTYPE_STATEREPORT = 2;

    /**
     * Taken from the parsed message, but setMsgId can replace it afterwards.
     */
    private BigInteger msgId;

    public int DeliverCommandType = COMMANDTYPE_MSG;

    private static int CommandId = 5;

    private CMPP3Message msg;
	private CMPP3StateReport report;
    
    public Cmpp3DeliverCommand(byte[] bs,MessageHeader3 header) {
        this.header=header;
        // This changes the caller's header object in place, setting its command id to 5.
        this.header.commandId = CommandId;
        msg = CMPP3Message.ParseFromCmpp3DeliverCommand(bs);
        msgId = msg.getMsgId();
        // Only the value 1 marks a status report; any other value is treated as an ordinary
        // message, and report stays null.
        if (msg.getRegistered_Delivery() == 1) {
             DeliverCommandType = COMMANDTYPE_STATEREPORT;
            report = new CMPP3StateReport(msg.getMsg_Content());
        }
        else {
            DeliverCommandType = COMMANDTYPE_MSG;
        }
    }

    public byte[] getBytes(){
    	return null;
    }

	public CMPP3Message getMsg() {
		return msg;
	}
	public CMPP3StateReport getReport() {
		return report;
	}

	public BigInteger getMsgId() {
		return msgId;
	}

	public void setMsgId(BigInteger msgId) {
		this.msgId = msgId;
	}

}
