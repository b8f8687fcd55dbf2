/*
 * Parses a status report body into fields that can only be read; the constructor reads the bytes
 * once and there are no setters. The layout is an 8-byte id, 7-byte stat, two 10-byte times, a
 * 21-byte number and a 4-byte sequence, 60 bytes in all. toBytes returns null.
 */
package com.calvolia.wireless.sms.cmpp2;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class CMPP2StateReport extends Message {

    private BigInteger msgId;

    private String stat;

    private Date submit_time;

    private Date done_time;

    private String dest_terminal_Id;

    private int smsc_sequence;

    public CMPP2StateReport(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            byte[] messagesId = new byte[8];
            dis.read(messagesId);
            msgId = TypeConvert.byte2long(messagesId);
            byte[] bStat = new byte[7];
            int statLength = dis.read(bStat);
            // stat is decoded as ISO-8859-1 using only as many bytes as read returned.
            stat = new String(bStat, 0, statLength, "iso8859-1");
            byte[] bSubmit_time = new byte[10];
            dis.read(bSubmit_time);
            submit_time = TypeConvert.DeliveryStateReportSMPPDateBytes2Date(bSubmit_time);
            byte[] bDone_time = new byte[10];
            dis.read(bDone_time);
            done_time = TypeConvert.DeliveryStateReportSMPPDateBytes2Date(bDone_time);
            byte[] bDest_terminal_Id = new byte[21];
            int length = dis.read(bDest_terminal_Id);
            // Unlike stat, the number is decoded with the platform default charset and trimmed of
            // padding.
            dest_terminal_Id = new String(bDest_terminal_Id, 0, length);
            dest_terminal_Id = dest_terminal_Id.trim();
            byte[] bSmsc_sequence = new byte[4];
            dis.read(bSmsc_sequence);
            // The 4 bytes are turned into the int by TypeConvert.byte2int.
            smsc_sequence = TypeConvert.byte2int(bSmsc_sequence);
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected byte[] toBytes() {
        return null;
    }

    /**
     * @return the dest_terminal_Id
     */
    public String getDest_terminal_Id() {
        return dest_terminal_Id;
    }

    /**
     * @return the done_time
     */
    public Date getDone_time() {
        return done_time;
    }

    /**
     * @return the msgId
     */
    public BigInteger getMsgId() {
        return msgId;
    }

    /**
     * @return the smsc_sequence
     */
    public int getSmsc_sequence() {
        return smsc_sequence;
    }

    /**
     * @return the stat
     */
    public String getStat() {
        return stat;
    }

    /**
     * @return the submit_time
     */
    public Date getSubmit_time() {
        return submit_time;
    }
}
