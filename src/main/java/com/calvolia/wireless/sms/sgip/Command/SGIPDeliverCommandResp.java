/*
 * Builds the response to a deliver. The constructor takes the config timeout, a new header with
 * command ID 0x80000004, the message ID, and a trid that getTrid hands back. getBytes encodes a
 * 29-byte packet.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.sgip.MessageHeader;

public class SGIPDeliverCommandResp extends SGIPCommand {
    private String msgId;
    private static int commandId = 0x80000004;
    private byte result = 0;
    private byte[] trid;


    public SGIPDeliverCommandResp(SMSServerConfig config,String msgId,byte[] trId) {
        super();
        timeout = config.timeout;
        header = new MessageHeader();
        header.commandId = commandId;
        this.msgId = msgId;
        this.trid = trId;
    }


    @Override
    public byte[] getBytes() {
        byte[] body = new byte[9];
        body[1] = result;
        //计算总体长度
        header.length = 29;
        byte[] bheader = header.getBytes();
        // When the header encodes to 20 bytes, adding the 9-byte body gives 29, matching
        // header.length, and the body is copied in at offset 20.
        byte[] totalBytes = new byte[bheader.length + body.length];
        System.arraycopy(bheader, 0, totalBytes, 0, bheader.length);
        System.arraycopy(body, 0, totalBytes, 20, body.length);
        return totalBytes;
    }


    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public byte[] getTrid() {
        return trid;
    }
}
