package com.calvolia.wireless.sms.cmpp3;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * 短信接收状态报告实体类
 */
public class CMPP3StateReport extends Message {
	/** Msg_Id,Bits:8 */
	private BigInteger msgId;

	/** Stat,Bits:7 */
	private String stat;

	/** Submit_time,Bits:10 */
	private Date submit_time;

	/** Done_time,Bits:10 */
	private Date done_time;

	/** Dest_terminal_Id,Bits:32 */
	private String dest_terminal_Id;

	/** SMSC_sequence,Bits:4 */
	private int smsc_sequence;

	/**
	 * Parses a status report from fixed-width fields: 8-byte id, 7-byte status, two 10-byte times,
	 * 32-byte number and 4-byte sequence, 71 bytes in all. Errors are printed and leave later
	 * fields unset.
	 */
	public CMPP3StateReport(byte[] b) {
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bis);
		try {
			// msgId,8 octets
			byte[] messagesId = new byte[8];
			dis.read(messagesId);
			msgId = TypeConvert.byte2long(messagesId);
			byte[] bStat = new byte[7];
			dis.read(bStat);
			// Status and number use the platform default charset; the number is trimmed of its padding.
			stat = new String(bStat);
			byte[] bSubmit_time = new byte[10];
			dis.read(bSubmit_time);
			submit_time = TypeConvert
					.DeliveryStateReportSMPPDateBytes2Date(bSubmit_time);
			byte[] bDone_time = new byte[10];
			dis.read(bDone_time);
			done_time = TypeConvert
					.DeliveryStateReportSMPPDateBytes2Date(bDone_time);
			byte[] bDest_terminal_Id = new byte[32];
			dis.read(bDest_terminal_Id);
			dest_terminal_Id = new String(bDest_terminal_Id).trim();
			byte[] bSmsc_sequence = new byte[4];
			dis.read(bSmsc_sequence);
			smsc_sequence = TypeConvert.byte2int(bSmsc_sequence);
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reports are only received, so no encoding is produced and null is returned.
	 */
	@Override
	protected byte[] toBytes() {
		return null;
	}

	public String getDest_terminal_Id() {
		return dest_terminal_Id;
	}

	public Date getDone_time() {
		return done_time;
	}

	public BigInteger getMsgId() {
		return msgId;
	}

	public int getSmsc_sequence() {
		return smsc_sequence;
	}

	public String getStat() {
		return stat;
	}

	public Date getSubmit_time() {
		return submit_time;
	}
}
