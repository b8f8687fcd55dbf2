/*
 * Decodes a report response and can also encode one. The constructor takes the received header,
 * keeps its sequenceId as the message ID, retags the header with command ID 0x80000005 and reads
 * the first body byte as result. getBytes then emits a 29-byte reply.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.sgip.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SGIPReportCommandResp extends SGIPCommand {
    private byte[] msgId = new byte[12];
    private int result = 0;

    private static int commandId = 0x80000005;


    public SGIPReportCommandResp(byte[] bs, MessageHeader header) {
        super();
        this.header = header;
        // This is the same array as header.sequenceId, not a copy, so a change to one shows in the
        // other.
        this.msgId =  header.sequenceId;
        this.header.commandId = commandId;
        //解析报告
        ByteArrayInputStream bis = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // readByte is signed, so a byte of 0xFF becomes -1. Empty input prints an EOFException
            // and leaves result 0.
            result = dis.readByte();
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }


    @Override
    public byte[] getBytes() {
        //计算总体长度
        header.length = 29;
        byte[] bheader = header.getBytes();
        byte[] reStatus = new byte[1];
        reStatus[0] = (byte) 0;
        byte[] totalBytes = new byte[header.length];
        System.arraycopy(bheader, 0, totalBytes, 0, bheader.length);
        System.arraycopy(reStatus, 0, totalBytes, 20, 1);

        return totalBytes;
    }


    public byte[] getMsgId() {
        return msgId;
    }

    public void setMsgId(byte[] msgId) {
        this.msgId = msgId;
    }

    public int getResult() {
        return result;
    }

    public static int getCommandId() {
        return commandId;
    }
}
