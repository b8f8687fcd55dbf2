/*
 * Parses an SGIP REPORT body, reading in order the 12-byte submit sequence number, report type,
 * 21-byte user number, state and error code, and sets commandId 5 on the caller's header object
 * itself. getMsgId renders the 12 sequence bytes as 24 lowercase hex digits.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.sgip.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * SGIP REPORT: SubmitSequenceNumber 12, ReportType 1, UserNumber 21, State 1, ErrorCode 1, Reserve 8
 */
public class SGIPReportCommand extends SGIPCommand {
    private byte[] submitSequenceNumber = new byte[12];
    private int reportType;
    private String usernumber;
    private int state;
    private int errorCode;

    private static int commandId = 5;

    public SGIPReportCommand(byte[] bs, MessageHeader header) {
        super();
        this.header = header;
        this.header.commandId = commandId;
        //解析报告
        ByteArrayInputStream bis = new ByteArrayInputStream(bs);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // The read fields take 36 bytes and the 8 reserve bytes are never read; a shorter body
            // ends in EOFException, which is printed and leaves the unread fields at their
            // defaults.
            dis.readFully(submitSequenceNumber);
            reportType = dis.readUnsignedByte();
            usernumber = TypeConvert.bytes2String(dis, 21);
            state = dis.readUnsignedByte();
            errorCode = dis.readUnsignedByte();
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public byte[] getBytes() {
        return null;
    }

    public String getMsgId() {
        return TypeConvert.byteArrayToHexString(submitSequenceNumber);
    }

    public String getUsernumber() {
        return usernumber;
    }

    public int getState() {
        return state;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
