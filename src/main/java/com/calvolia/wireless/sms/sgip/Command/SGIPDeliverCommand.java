/*
 * Decodes an incoming SGIP deliver. The constructor retags the given header with command ID 4 and
 * parses the body into an SGIPMessage. When that message is flagged as a report, its content is
 * also parsed as an SGIPStateReport.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.sgip.MessageHeader;
import com.calvolia.wireless.sms.sgip.SGIPMessage;
import com.calvolia.wireless.sms.sgip.SGIPStateReport;

public class SGIPDeliverCommand extends SGIPCommand {

    private String msgId;

    private static int commandId = 4;

    public static final int COMMANDTYPE_MSG = 1;
    public static final int COMMANDTYPE_STATEREPORT = 2;
    public int DeliverCommandType = COMMANDTYPE_MSG;

    private SGIPMessage msg;
    private SGIPStateReport report;

    /**
     * The header object passed in is changed in place, so the caller sees command ID 4 afterwards.
     */
    public SGIPDeliverCommand(byte[] bs, MessageHeader header) {
        super();
        this.header = header;
        this.header.commandId = commandId;
        msg = SGIPMessage.ParseFromSGIPDeliverCommand(bs);
        this.msgId = msg.getMsgid().toString();
        if (msg.isIsreport()) {
            DeliverCommandType = COMMANDTYPE_STATEREPORT;
            // This is the only place report is set, so for ordinary messages getReport returns
            // null.
            report = new SGIPStateReport(msg.getMsg_Content());
        }else{
            DeliverCommandType = COMMANDTYPE_MSG;
        }
    }

    @Override
    public byte[] getBytes() {

        return null;
    }

    public SGIPMessage getMsg() {
        return msg;
    }

    public SGIPStateReport getReport() {
        return report;
    }


    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }
}
