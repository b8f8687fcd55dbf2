/*
 * Holds one SMGP short message and converts it to and from its binary body. A public byte-array
 * constructor decodes a submit body, the static ParseFromSMGPDeliverCommand decodes a deliver
 * body, and toBytes encodes the submit layout again. The value constructor and the setters fill
 * the same fields directly. Both decoders read fixed-width fields in order from one
 * DataInputStream, then a one-byte content length, eight reserved bytes and trailing
 * tag-length-value items until the input runs out. I/O failures are printed and leave a partly
 * filled object rather than throwing.
 */
package com.calvolia.wireless.sms.smgp;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class SMGPMessage extends Message {

	private int msgtype = 0;
	private int needreport = 0;
	private int priority = 0;
	private String serviceid = "";
	private String feetype = "";
	private String feecode = "";
	private String fixedfee = "";
	private int msgFormat = 0;
	private Date valid_Time = null;
	private Date at_Time = null;
	private String srcTermID = "";
	private String chargeTermID = "";
	private String[] dest_Terminal_Id;

	private byte[] msg_Content;

	private String reserve;

	private String ssoid;
	private String msgid;

	private boolean isreport;

	private Date recvTime;

	/**
	 * Optional TLV items keyed by tag, each value stored as a string built from its bytes with the
	 * platform charset. HashMap iteration order is not fixed, so toBytes may emit the items in any
	 * order.
	 */
	private HashMap<Integer, String> tlv = new HashMap<Integer, String>();
	
	/**
	 * Being private, this is used only by ParseFromSMGPDeliverCommand, so a deliver message starts
	 * from the field defaults above.
	 */
	private SMGPMessage(){}
	
	/**
	 * Reads a deliver body in order: a 10-byte message id, a report flag, a format byte, a 14-byte
	 * receive time, 21-byte source and destination terminals, length-prefixed content, 8 reserved
	 * bytes, then TLVs. Unlike the submit constructor, it does not trim strings here and keeps
	 * only one destination. An IOException stops reading and returns whatever was filled so far.
	 */
	public static SMGPMessage ParseFromSMGPDeliverCommand(byte[] data){
		SMGPMessage msg = new SMGPMessage();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			byte[] messagesId = new byte[10];
			dis.read(messagesId);
			
			msg.msgid = new String(messagesId);
			
			int isreport = dis.readByte();
			// Only a flag byte of exactly 1 marks a status report; any other value leaves isreport
			// false.
			if (isreport == 1){
				msg.isreport = true;
			}
			
			msg.msgFormat = dis.readByte();
			
			String recvTime = TypeConvert.bytes2String(dis, 14);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			// A receive time that does not match yyyyMMddHHmmss is printed and skipped, leaving
			// recvTime null while parsing goes on.
			try {
				msg.recvTime = sdf.parse(recvTime);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			msg.srcTermID = TypeConvert.bytes2String(dis, 21);
			msg.dest_Terminal_Id = new String[]{TypeConvert.bytes2String(dis, 21)};
			
			// readByte is signed, so lengths above 127 come back negative; adding 256 restores the
			// range 0 to 255. For example, byte 0xC8 reads as -56 and becomes 200.
			int msglength = dis.readByte();
			if (msglength < 0) msglength = msglength + 256;
			msg.msg_Content = new byte[msglength];
			dis.read(msg.msg_Content);
			
			byte[] reserve = new byte[8];
			dis.read(reserve);
			msg.reserve = new String(reserve);
			
			byte[] tlvBytes = new byte[2];
			// Each TLV item is a two-byte tag, a two-byte length and that many value bytes; the
			// loop ends once fewer than two bytes remain for the next tag.
			while (dis.read(tlvBytes) == 2){
				int tag = TypeConvert.byte2int2(tlvBytes);
				dis.read(tlvBytes);
				int length = TypeConvert.byte2int2(tlvBytes);
				byte[] tlvValue = new byte[length];
				dis.read(tlvValue);
				msg.tlv.put(new Integer(tag), new String(tlvValue));
			}

			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return msg;
	}
	
	/**
	 * Decodes a submit body in the field order toBytes writes it, trimming every text field. The
	 * two 17-byte time fields are read and dropped, so valid_Time and at_Time are always null
	 * after this constructor.
	 */
	public SMGPMessage(byte[] data){
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			this.msgtype = dis.readByte();
			this.needreport = dis.readByte();
			this.priority = dis.readByte();
			this.serviceid = TypeConvert.bytes2String(dis, 10).trim();
			this.feetype = TypeConvert.bytes2String(dis, 2).trim();
			this.feecode = TypeConvert.bytes2String(dis, 6).trim();
			this.fixedfee = TypeConvert.bytes2String(dis, 6).trim();
			this.msgFormat = dis.readByte();
			this.valid_Time = null;
			this.at_Time = null;
			dis.read(new byte[17]);
			dis.read(new byte[17]);
			this.srcTermID = TypeConvert.bytes2String(dis, 21).trim();
			this.chargeTermID = TypeConvert.bytes2String(dis, 21).trim();
			// The destination count is read unsigned, so 0 to 255 terminal fields of 21 bytes each
			// follow.
			int dest_tl = dis.readUnsignedByte();
			this.dest_Terminal_Id = new String[dest_tl];
			for (int i=0; i<dest_tl; i++){
				this.dest_Terminal_Id[i] = TypeConvert.bytes2String(dis, 21).trim();
			}
			
			int message_length = dis.readByte();
			if (message_length < 0) message_length = message_length + 256;
			msg_Content = new byte[message_length];
			dis.read(msg_Content);
			
			this.reserve =  TypeConvert.bytes2String(dis, 8).trim();
			
			byte[] tlvBytes = new byte[2];
			while (dis.read(tlvBytes) == 2){
				int tag = TypeConvert.byte2int2(tlvBytes);
				dis.read(tlvBytes);
				int length = TypeConvert.byte2int2(tlvBytes);
				byte[] tlvValue = new byte[length];
				dis.read(tlvValue);
				this.tlv.put(new Integer(tag), new String(tlvValue));
			}
			
			dis.close();
			bis.close();			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	/**
	 * Writes the fields in the same order the byte-array constructor reads them, padding strings
	 * to fixed widths through String2Bytes. Any exception, such as from a null dest_Terminal_Id or
	 * msg_Content, is printed and makes the method return null instead of a partial array.
	 */
	public byte[] toBytes(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		
		try {
			bos.write((byte)this.msgtype);
			bos.write((byte)this.needreport);
			bos.write((byte)this.priority);
			bos.write(TypeConvert.String2Bytes(this.serviceid, 10, true));
			bos.write(TypeConvert.String2Bytes(this.feetype, 2, true));
			bos.write(TypeConvert.String2Bytes(this.feecode, 6, true));
			bos.write(TypeConvert.String2Bytes(this.fixedfee, 6, true));
			bos.write((byte)this.msgFormat);
			bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(this.valid_Time), 17, false));
			bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(this.at_Time), 17, false));
			bos.write(TypeConvert.String2Bytes(this.srcTermID, 21, true));
			bos.write(TypeConvert.String2Bytes(this.chargeTermID, 21, true));
			// Only the low eight bits of the destination count and of the content length are
			// written, so the decoder reads back the right values only while each is at most 255.
			bos.write((byte)this.dest_Terminal_Id.length);
			for (int i=0; i<this.dest_Terminal_Id.length; i++){
				bos.write(TypeConvert.String2Bytes(this.dest_Terminal_Id[i], 21, true));
			}
			
			bos.write((byte)this.msg_Content.length);
			bos.write(this.msg_Content);
			
			// The reserve field is written as eight zero bytes, whatever reserve holds.
			for (int i=0; i<8; i++){
				bos.write(0);
			}

			// tlv can be null when set through the value constructor or setTlv; in that case no
			// items are written.
			if (this.tlv != null){
				for (Integer i:this.tlv.keySet()){
					// Each tag is written as a zero byte followed by its low byte, then the
					// two-byte length of the value's platform-charset bytes, then those bytes.
					bos.write(0);
					bos.write((byte)i.intValue());
					
					bos.write(TypeConvert.int2byte2(this.tlv.get(i).getBytes().length));
					
					bos.write(this.tlv.get(i).getBytes());
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		return bos.toByteArray();
	}
	
	/**
	 * Builds an outgoing message for toBytes. The reserve, msgid, ssoid, isreport and recvTime
	 * fields are left unset, and the array and map arguments are stored as given, not copied.
	 */
	public SMGPMessage(int msgtype, int needreport, int priority, String serviceid, String feetype, String feecode, String fixedfee, int msgFormat, Date valid_Time, Date at_Time, String srcTermID, String chargeTermID, String[] dest_Terminal_Id, byte[] msg_Content, HashMap<Integer, String> tlv) throws IllegalArgumentException {
		super();
		this.msgtype = msgtype;
		this.needreport = needreport;
		this.priority = priority;
		this.serviceid = serviceid;
		this.feetype = feetype;
		this.feecode = feecode;
		this.fixedfee = fixedfee;
		this.msgFormat = msgFormat;
		this.valid_Time = valid_Time;
		this.at_Time = at_Time;
		this.srcTermID = srcTermID;
		this.chargeTermID = chargeTermID;
		this.dest_Terminal_Id = dest_Terminal_Id;
		this.msg_Content = msg_Content;
		this.tlv = tlv;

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

	public byte[] getMsg_Content() {
		return msg_Content;
	}

	public void setMsg_Content(byte[] msg_Content) {
		this.msg_Content = msg_Content;
	}

	public Date getValid_Time() {
		return valid_Time;
	}

	public void setValid_Time(Date valid_Time) {
		this.valid_Time = valid_Time;
	}

	public String getSsoid() {
		return ssoid;
	}

	public void setSsoid(String ssoid) {
		this.ssoid = ssoid;
	}

	public String getChargeTermID() {
		return chargeTermID;
	}

	public void setChargeTermID(String chargeTermID) {
		this.chargeTermID = chargeTermID;
	}

	public String getFeecode() {
		return feecode;
	}

	public void setFeecode(String feecode) {
		this.feecode = feecode;
	}

	public String getFeetype() {
		return feetype;
	}

	public void setFeetype(String feetype) {
		this.feetype = feetype;
	}

	public String getFixedfee() {
		return fixedfee;
	}

	public void setFixedfee(String fixedfee) {
		this.fixedfee = fixedfee;
	}

	public int getMsgFormat() {
		return msgFormat;
	}

	public void setMsgFormat(int msgFormat) {
		this.msgFormat = msgFormat;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public int getNeedreport() {
		return needreport;
	}

	public void setNeedreport(int needreport) {
		this.needreport = needreport;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getServiceid() {
		return serviceid;
	}

	public void setServiceid(String serviceid) {
		this.serviceid = serviceid;
	}

	public String getSrcTermID() {
		return srcTermID;
	}

	public void setSrcTermID(String srcTermID) {
		this.srcTermID = srcTermID;
	}

	public HashMap<Integer, String> getTlv() {
		return tlv;
	}

	public void setTlv(HashMap<Integer, String> tlv) {
		this.tlv = tlv;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	public String getMsgid() {
		return msgid;
	}

	public void setMsgid(String msgid) {
		this.msgid = msgid;
	}

	public boolean isIsreport() {
		return isreport;
	}

	public void setIsreport(boolean isreport) {
		this.isreport = isreport;
	}

	public Date getRecvTime() {
		return recvTime;
	}

	public void setRecvTime(Date recvTime) {
		this.recvTime = recvTime;
	}
	
}
