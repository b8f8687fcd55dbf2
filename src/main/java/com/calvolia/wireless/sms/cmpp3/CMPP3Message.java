/*
 * Holds the fields of one short message and converts them to and from a fixed-width byte layout.
 * Incoming deliver bodies go through the static parser. The byte-array constructor reads back
 * exactly the field order and widths that toBytes writes. Outgoing messages are built with the
 * validating field constructor, optionally adjusted through setters, and then serialized by
 * toBytes. Parsing and serialization errors are printed, not thrown, so a caller can receive a
 * partly filled object or a null array.
 */
package com.calvolia.wireless.sms.cmpp3;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class CMPP3Message extends Message {

	private int pk_Total;

	private int pk_Number;

	private int registered_Delivery;

	private int msg_Level;

	private String service_Id;

	private int fee_UserType;

	private String fee_Terminal_Id;

	/**
	 * Written as a raw byte right after the 32-byte fee number; the field constructor resets it to
	 * 0x00, so only the setter can change it.
	 */
	private byte fee_terminal_type = 0x00;

	private int tp_Pid;

	private int tp_Udhi;

	private int msg_Fmt;

	private String msg_Src;

	private String fee_Type;

	private String fee_Code;

	private Date valid_Time;

	private Date at_Time;

	private String src_Terminal_Id;
	
	private int src_Terminal_type;

	/**
	 * The deliver parser always fills exactly one element; toBytes writes the array length as one
	 * count byte followed by one 32-byte slot per number.
	 */
	private String[] dest_Terminal_Id;

	//目的终端（MSISDN）类型，为0表示一般终端
	private byte dest_Terminal_type = 0x00;

	/**
	 * Its length goes out as a single byte, which covers lengths 0 to 255.
	 */
	private byte[] msg_Content;

	/**
	 * Starts empty so toBytes has a value to pad even when no link id was given.
	 */
	private String linkid = "";

	/**
	 * Eight zero bytes make this BigInteger zero; there is no setter, so messages built from
	 * fields write this value as their 8-byte id.
	 */
	private BigInteger msgId = new BigInteger(new byte[8]);

	/**
	 * Neither the parsers nor toBytes touch this value; it travels with the object only through
	 * its getter and setter.
	 */
	private String ssoid;

	/**
	 * Used only by the static deliver parser, which assigns the fields directly.
	 */
	private CMPP3Message() {

	}

	/**
	 * Reads an 8-byte id, a 21-byte destination, a 10-byte service id, three single bytes, a
	 * 32-byte source, source type, delivery flag, length byte, content and a 20-byte link id.
	 * Fields outside this layout (pk, fee, times) keep their defaults, and an IOException is
	 * printed while the partly filled message is still returned.
	 */
	public static CMPP3Message ParseFromCmpp3DeliverCommand(byte[] b) {
		CMPP3Message msg = new CMPP3Message();

		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bis);
		try {

			byte[] messagesId = new byte[8];
			dis.read(messagesId);
			msg.msgId = TypeConvert.byte2long(messagesId);

			msg.dest_Terminal_Id = new String[] { TypeConvert.bytes2String(dis,
					21) };

			msg.service_Id = TypeConvert.bytes2String(dis, 10);

			msg.tp_Pid = dis.readByte();

			msg.tp_Udhi = dis.readByte();

			msg.msg_Fmt = dis.readByte();

			msg.src_Terminal_Id = TypeConvert.bytes2String(dis, 32);
			
			msg.src_Terminal_type = dis.readByte();

			msg.registered_Delivery = dis.readByte();

			int msglength = dis.readByte();

			// readByte is signed: a length byte 0xC8 reads as -56, and adding 256 gives 200, so
			// lengths span 0 to 255.
			if (msglength < 0)
				msglength += 256;

			msg.msg_Content = new byte[msglength];
			// The content buffer is sized to exactly the length byte, so the link id read next
			// starts at the right offset.
			dis.read(msg.msg_Content);

			byte[] szlinkid = new byte[20];
			dis.read(szlinkid);
			// Decoded with the platform default charset and not trimmed, so any padding bytes stay
			// in the string.
			msg.linkid = new String(szlinkid);
			

			dis.close();
			bis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Reads fields in the same order and widths that toBytes writes. An IOException or a
	 * ParseException from the date fields is printed, and every field after the failure keeps its
	 * default.
	 */
	public CMPP3Message(byte[] b) {
		ByteArrayInputStream bis = new ByteArrayInputStream(b);
		DataInputStream dis = new DataInputStream(bis);
		try {

			// msgId,8 octets
			byte[] messagesId = new byte[8];
			dis.read(messagesId);
			msgId = TypeConvert.byte2long(messagesId);
			// pk_Total,1 octet
			pk_Total = dis.readByte();

			// pk_Number,1 octet
			pk_Number = dis.readByte();

			registered_Delivery = dis.readByte();

			msg_Level = dis.readByte();

			service_Id = TypeConvert.bytes2String(dis, 10);

			fee_UserType = dis.readByte();

			fee_Terminal_Id = TypeConvert.bytes2String(dis, 32);

			fee_terminal_type = dis.readByte();

			tp_Pid = dis.readByte();

			tp_Udhi = dis.readByte();

			msg_Fmt = dis.readByte();

			msg_Src = TypeConvert.bytes2String(dis, 6);

			fee_Type = TypeConvert.bytes2String(dis, 2);

			fee_Code = TypeConvert.bytes2String(dis, 6);

			// Each time is a 17-character string turned into a Date by String2SMPPDate, which is
			// where a ParseException can arise.
			valid_Time = TypeConvert
					.String2SMPPDate(TypeConvert.bytes2String(dis, 17));

			at_Time = TypeConvert.String2SMPPDate(TypeConvert.bytes2String(dis,
					17));

			src_Terminal_Id = TypeConvert.bytes2String(dis, 21);

			// Count of destination numbers, corrected for sign like the lengths; a count of 3
			// reads three 32-byte slots, 96 bytes in all.
			int dest_tl = dis.readByte();

			if (dest_tl < 0)
				dest_tl += 256;

			dest_Terminal_Id = new String[dest_tl];
			for (int i = 0; i < dest_tl; i++) {
				dest_Terminal_Id[i] = TypeConvert.bytes2String(dis, 32);
			}

			dest_Terminal_type = dis.readByte();

			int message_length = dis.readByte();

			if (message_length < 0)
				message_length += 256;

			msg_Content = new byte[message_length];
			dis.read(msg_Content);

			byte[] szlinkid = new byte[20];
			dis.read(szlinkid);
			linkid = new String(szlinkid);

			dis.close();
			bis.close();

		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * All range and length checks run before any field is assigned, so a rejected call leaves no
	 * object. A null service, fee, source or destination argument fails on its length check with a
	 * NullPointerException, while msg_Src, the times, the content and the link id are not checked
	 * here.
	 */
	public CMPP3Message(int pk_Total, int pk_Number, int registered_Delivery,
			int msg_Level, String service_Id, int fee_UserType,
			String fee_Terminal_Id, int tp_Pid, int tp_Udhi, int msg_Fmt,
			String msg_Src, String fee_Type, String fee_Code, Date valid_Time,
			Date at_Time, String src_Terminal_Id, String[] dest_Terminal_Id,
			byte[] msg_Content, String linkid) throws IllegalArgumentException {

		if (pk_Total < 1 || pk_Total > 255) {
			throw new IllegalArgumentException("信息总数（pk_total）值须在1和255之间");
		}
		if (pk_Number < 1 || pk_Number > 255) {
			throw new IllegalArgumentException("信息序号（pk_Number）值须在1和255之间");
		}
		if (registered_Delivery < 0 || registered_Delivery > 2) {
			throw new IllegalArgumentException("回馈状态报告（registered_Delivery）值须在0和2之间");
		}
		if (msg_Level < 0 || msg_Level > 255) {
			throw new IllegalArgumentException("信息级别（msg_Level)值必须在0和255之间");
		}
		if (service_Id.length() > 10) {
			throw new IllegalArgumentException("业务类型（service_Id）字符串长度不得大于10");
		}
		if (fee_UserType < 0 || fee_UserType > 3) {
			throw new IllegalArgumentException("计费用户类型(fee_UserType)必须在0和3之间");
		}
		// The limit is 21 characters even though toBytes pads this field into a 32-byte slot.
		if (fee_Terminal_Id.length() > 21) {
			throw new IllegalArgumentException("被计费用户号码(fee_Terminal_Id)字符串长度不得大于21");
		}
		if (tp_Pid < 0 || tp_Pid > 255) {
			throw new IllegalArgumentException("tp_Pid必须在0和255之间");
		}
		if (tp_Udhi < 0 || tp_Udhi > 255) {
			throw new IllegalArgumentException("tp_Udhi必须在0和255之间");
		}
		if (msg_Fmt < 0 || msg_Fmt > 255) {
			throw new IllegalArgumentException("信息格式（msg_Fmt）必须在0和255之间");
		}
		if (fee_Type.length() > 2) {
			throw new IllegalArgumentException("资费类型（fee_Type）字符串串长度不得大于2");
		}
		if (fee_Code.length() > 6) {
			throw new IllegalArgumentException("资费代码（fee_Code）字符串长度不得大于6");
		}
		if (src_Terminal_Id.length() > 21) {
			throw new IllegalArgumentException("原号码(src_Terminal_Id)字符串长度不得大于21");
		}
		// At most 100 numbers of up to 21 characters each; toBytes pads every one to 32 bytes.
		if (dest_Terminal_Id.length > 100) {
			throw new IllegalArgumentException("接受短信的用户总数不得大于100");
		}
		for (int i = 0; i < dest_Terminal_Id.length; i++) {
			if (dest_Terminal_Id[i].length() > 21) {
				throw new IllegalArgumentException("接受短信的号码(dest_Terminal_Id)长度不得大于21");
			}
		}
		// The arrays are stored as given, so later changes made by the caller show up in toBytes.
		this.pk_Total = pk_Total;
		this.pk_Number = pk_Number;
		this.registered_Delivery = registered_Delivery;
		this.msg_Level = msg_Level;
		this.service_Id = service_Id;
		this.fee_UserType = fee_UserType;
		this.fee_Terminal_Id = fee_Terminal_Id;
		this.tp_Pid = tp_Pid;
		this.tp_Udhi = tp_Udhi;
		this.msg_Fmt = msg_Fmt;
		this.msg_Src = msg_Src;
		this.fee_Type = fee_Type;
		this.fee_Code = fee_Code;
		this.valid_Time = valid_Time;
		this.at_Time = at_Time;
		this.src_Terminal_Id = src_Terminal_Id;
		this.dest_Terminal_Id = dest_Terminal_Id;
		this.msg_Content = msg_Content;
		this.linkid = linkid;
		//填一般终端类型
		this.fee_terminal_type = 0x00;
	}

	/**
	 * Writes the fields in fixed order, with strings padded to their widths by String2Bytes. The
	 * size is 151 + 32n + L bytes for n destinations and L content bytes, so one destination and
	 * 10 content bytes give 193. Any exception, for example from a null field, is printed and null
	 * is returned.
	 */
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();

		try {
			/* Msg_Id,Bits:8 */
			bos.write(TypeConvert.long2byte(msgId));

			/* pk_Total,Bits:1 */
			bos.write((byte) pk_Total);

			/* pk_Number,Bits:1 */
			bos.write((byte) pk_Number);

			/* Registered_Delivery,Bits:1 */
			bos.write((byte) registered_Delivery);

			/* Msg_Level,Bits:1 */
			bos.write((byte) msg_Level);

			/* Service_Id,Bits:10 */
			bos.write(TypeConvert.String2Bytes(service_Id, 10, true));

			/* Fee_UserType,Bits:1 */
			bos.write((byte) fee_UserType);

			/* Fee_Terminal_Id,Bits:32 */
			bos.write(TypeConvert.String2Bytes(fee_Terminal_Id, 32, true));
			/* Fee_Terminal_type,Bits:1 */
			bos.write(fee_terminal_type);

			/* TP_pId,Bits:1 */
			bos.write((byte) tp_Pid);

			/* TP_udhi,Bits:1 */
			bos.write((byte) tp_Udhi);

			/* Msg_Fmt,Bits:1 */
			bos.write((byte) msg_Fmt);

			/* Msg_Src,Bits:6 */
			bos.write(TypeConvert.String2Bytes(msg_Src, 6, true));
			/* FeeType,Bits:2 */
			bos.write(TypeConvert.String2Bytes(fee_Type, 2, true));
			/* FeeCode,Bits:6 */
			bos.write(TypeConvert.String2Bytes(fee_Code, 6, true));
			/* ValId_Time,Bits:17 */
			bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(valid_Time), 17, false));

			/* At_Time,Bits:17 */
			bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(at_Time), 17, false));

			/* Src_terminal_Id,Bits:21 */
			bos.write(TypeConvert.String2Bytes(src_Terminal_Id, 21, true));

			/* Dest_terminal_Id,Bits:1+32*n */
			bos.write((byte) dest_Terminal_Id.length);

			// Each destination number takes a 32-byte slot after the count byte written above.
			for (int i = 0; i < dest_Terminal_Id.length; i++) {
				bos.write(TypeConvert.String2Bytes(dest_Terminal_Id[i], 32, true));
			}
			/* dest_terminal_Type,Bits:1 */
			bos.write(dest_Terminal_type);
			/* Msg_length,Bits:1 */
			bos.write((byte) msg_Content.length);

			/* Msg_Content */
			bos.write(msg_Content);

			/* LinkID,Bits:20 */
			bos.write(TypeConvert.String2Bytes(linkid, 20, true));

		} catch (Exception e) {
			e.printStackTrace();
			// Callers must check for null, because partial output is discarded here.
			return null;
		}

		return bos.toByteArray();
	}

	public Date getAt_Time() {
		return at_Time;
	}

	public void setAt_Time(Date at_Time) {
		this.at_Time = at_Time;
	}

	public String[] getDest_Terminal_Id() {
		return dest_Terminal_Id;
	}

	public void setDest_Terminal_Id(String[] dest_Terminal_Id) {
		this.dest_Terminal_Id = dest_Terminal_Id;
	}

	public String getFee_Code() {
		return fee_Code;
	}

	public void setFee_Code(String fee_Code) {
		this.fee_Code = fee_Code;
	}

	public String getFee_Terminal_Id() {
		return fee_Terminal_Id;
	}

	public void setFee_Terminal_Id(String fee_Terminal_Id) {
		this.fee_Terminal_Id = fee_Terminal_Id;
	}

	public String getFee_Type() {
		return fee_Type;
	}

	public void setFee_Type(String fee_Type) {
		this.fee_Type = fee_Type;
	}

	public int getFee_UserType() {
		return fee_UserType;
	}

	public void setFee_UserType(int fee_UserType) {
		this.fee_UserType = fee_UserType;
	}

	public byte[] getMsg_Content() {
		return msg_Content;
	}

	public void setMsg_Content(byte[] msg_Content) {
		this.msg_Content = msg_Content;
	}

	public int getMsg_Fmt() {
		return msg_Fmt;
	}

	public void setMsg_Fmt(int msg_Fmt) {
		this.msg_Fmt = msg_Fmt;
	}

	public int getMsg_Level() {
		return msg_Level;
	}

	public void setMsg_Level(int msg_Level) {
		this.msg_Level = msg_Level;
	}

	public String getMsg_Src() {
		return msg_Src;
	}

	public void setMsg_Src(String msg_Src) {
		this.msg_Src = msg_Src;
	}

	public int getPk_Number() {
		return pk_Number;
	}

	public void setPk_Number(int pk_Number) {
		this.pk_Number = pk_Number;
	}

	public int getPk_Total() {
		return pk_Total;
	}

	public void setPk_Total(int pk_Total) {
		this.pk_Total = pk_Total;
	}

	public int getRegistered_Delivery() {
		return registered_Delivery;
	}

	public void setRegistered_Delivery(int registered_Delivery) {
		this.registered_Delivery = registered_Delivery;
	}

	public String getService_Id() {
		return service_Id;
	}

	public void setService_Id(String service_Id) {
		this.service_Id = service_Id;
	}

	public String getSrc_Terminal_Id() {
		return src_Terminal_Id;
	}

	public void setSrc_Terminal_Id(String src_Terminal_Id) {
		this.src_Terminal_Id = src_Terminal_Id;
	}

	public int getTp_Pid() {
		return tp_Pid;
	}

	public void setTp_Pid(int tp_Pid) {
		this.tp_Pid = tp_Pid;
	}

	public int getTp_Udhi() {
		return tp_Udhi;
	}

	public void setTp_Udhi(int tp_Udhi) {
		this.tp_Udhi = tp_Udhi;
	}

	public Date getValid_Time() {
		return valid_Time;
	}

	public void setValid_Time(Date valid_Time) {
		this.valid_Time = valid_Time;
	}

	/**
	 * There is no matching setter, so the id changes only through the parsers.
	 */
	public BigInteger getMsgId() {
		return msgId;
	}

	public String getSsoid() {
		return ssoid;
	}

	public void setSsoid(String ssoid) {
		this.ssoid = ssoid;
	}

	/**
	 * The byte is widened with sign, so a stored 0xFF is returned as -1.
	 */
	public int getFee_terminal_type() {
		return fee_terminal_type;
	}

	public void setFee_terminal_type(byte fee_terminal_type) {
		this.fee_terminal_type = fee_terminal_type;
	}

	public String getLinkid() {
		return linkid;
	}

	public void setLinkid(String linkid) {
		this.linkid = linkid;
	}

	public int getSrc_Terminal_type() {
		return src_Terminal_type;
	}

	public void setSrc_Terminal_type(int src_Terminal_type) {
		this.src_Terminal_type = src_Terminal_type;
	}
}
