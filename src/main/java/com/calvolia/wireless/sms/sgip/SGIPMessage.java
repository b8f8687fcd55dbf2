/*
 * Holds one SGIP short message and converts it to and from a fixed-width byte layout. The public
 * constructor checks string lengths and value ranges so that each field fits its slot. toBytes
 * then writes the fields in a set order: padded strings, single bytes, a 4-byte content length,
 * the content and 8 zero bytes. The byte-array constructor reads that same order back.
 * ParseFromSGIPDeliverCommand reads a shorter layout that starts with one user number. Read
 * failures are printed, and the object keeps whatever fields were read before the failure.
 */
package com.calvolia.wireless.sms.sgip;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.lang.StringUtils;

/**
 * SGIP 短信包结构
 */
public class SGIPMessage extends Message {
	/**
	 * Kept only in memory: neither toBytes nor either parser reads or writes it.
	 */
	private String ssoid;//用于与管理后台的ssoID对照
	private String spnumber;//SP 的接入号码
	private String chargenumber;//付费号码
	private String[] dest_Terminal_Id;//接受短信的用户的号码
	private String corpid;//企业代码
	private String serviceType;//业务代码
	private String fee_Type;//计费类型
	private String fee_Code;//该条短信的收费值
	private String givenValue;//赠送用户的话费值
	private int agentFlag;//代收费标志，0：应收；1：实收
	private int morelatetoMTFlag;//引起 MT 消息的原因	0-MO 点播引起的第一条 MT 消息；1-MO 点播引起的非第一条 MT 消息；2-非 MO 点播引起的 MT 消息；3-系统反馈引起的 MT 消息。
	private int priority;//优先级
	private Date valid_Time;//存活有效期
	private Date at_Time;//定时发送时间
	private int registered_Delivery;//状态报告标记

	private int tp_Pid;//GSM 协议类型 0表示普通数据。
	private int tp_Udhi;//GSM 协议类型 若为0，后面不携带任何header结构
	private int msg_Fmt;//消息格式：0，ASCII串；3：短信写卡操作；4：二进制信息；8：UCS2编码；15: 含 GB 汉字；
	/**
	 * Written as one byte straight after msg_Fmt, and read back in the same position.
	 */
	private int msgtype;//信息内容来源(要区分消息的来源以方便计费)，取值为:
						//0-短消息类型
						// 1 -彩信
	                    // 2 -WAP PUSH短信
	                    // 3 -乡信通消息，可含路由号码
	                    // 4 -号码簿自动更新
	                    // 5 -支持NOKIA 的Smart Message 格式
	                    // 6 -电子名片
	                    // 7 –贺卡
	                    // 8 –壁纸传情
	                    // 9 –F 信息

	private byte[] msg_Content;//消息内容

	/**
	 * setIsreport maps this flag onto registered_Delivery, which is the value actually serialized.
	 */
	private boolean isreport;//用于设置回执
	/**
	 * Starts as a 12-byte zero buffer and is not part of toBytes. setMsgId replaces the reference,
	 * and getMsgid hands out the same array, so changes a caller makes to it are seen here.
	 */
	private byte[] msgId=new byte[12];//消息ID

	/**
	 * Called only by ParseFromSGIPDeliverCommand, which fills the fields directly instead of going
	 * through the validating constructor.
	 */
	private SGIPMessage(){}

	/**
	 * Reads a 21-byte user number into a one-element dest_Terminal_Id, then optionally the SP
	 * number, tp_Pid, tp_Udhi, msg_Fmt, a 4-byte length and the content. No lengths or ranges are
	 * validated beyond the content length.
	 */
	public static SGIPMessage ParseFromSGIPDeliverCommand(byte[] data){
		SGIPMessage msg=new SGIPMessage();
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bis);
		try{
			msg.dest_Terminal_Id=new String[]{TypeConvert.bytes2String(dis,21)};//这里只是收到了一个用户号码
			// When only the user number is present, the remaining fields keep their defaults. When
			// 21 to 27 bytes remain, the later reads hit the end of the stream and the IOException
			// is caught below.
			if(dis.available() > 20){
				msg.spnumber=TypeConvert.bytes2String(dis,21);
				msg.tp_Pid=dis.readByte();
				msg.tp_Udhi=dis.readByte();
				msg.msg_Fmt=dis.readByte();
				int msglength=dis.readInt();
				// Checking before allocating stops a corrupt length from creating a huge or
				// negative array. For example, a length of 500 with 10 bytes left throws, and
				// msg_Content stays null.
				if(msglength<0 || msglength>dis.available()){
					throw new IOException("Invalid message length: "+msglength);
				}
				msg.msg_Content=new byte[msglength];
				dis.read(msg.msg_Content);
			}
			dis.close();
			bis.close();
		}catch(IOException e){
			// The partly filled message is still returned, so callers must allow for null fields.
			e.printStackTrace();
		}
		return msg;
	}

	/**
	 * Parses the exact layout that toBytes writes, field by field in the same order and widths,
	 * except that the 8 trailing reserved bytes are not read.
	 */
	public SGIPMessage(byte[] data){
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bis);
		try{
			byte[] spnumber = new byte[21];
			dis.read(spnumber);
		    this.spnumber=TypeConvert.bytes2String(spnumber);//接收短信的SP的接入号码

		    //付费号码只跳过，不保存
		    byte[] chargenumber = new byte[21];
			// Read only to move past the 21-byte slot so later offsets stay aligned; the
			// chargenumber field stays null.
			dis.read(chargenumber);
		    // A one-byte count comes first, followed by that many 21-byte numbers, mirroring the
		    // count byte that toBytes writes.
		    int dest_tl=dis.readByte();
		    dest_Terminal_Id=new String[dest_tl];//用户电话号码
		    for(int i=0;i<dest_Terminal_Id.length;i++){
		    	dest_Terminal_Id[i]=TypeConvert.bytes2String(dis,21).trim();
		    }
		    this.corpid=TypeConvert.bytes2String(dis,5).trim();//企业代码
		    this.serviceType=TypeConvert.bytes2String(dis,10).trim();//业务代码
		    // toBytes writes the fee type as Byte.parseByte of the string. Turning the byte back
		    // into its decimal text round-trips it: byte 2 becomes "2", which toBytes parses back
		    // to 2.
		    this.fee_Type=String.valueOf(dis.readByte());//计费类型, a number as toBytes writes it
		    this.fee_Code=TypeConvert.bytes2String(dis,6).trim();//计费值
		    this.givenValue=TypeConvert.bytes2String(dis,6).trim();//赠送值
		    this.agentFlag=dis.readByte();
		    this.morelatetoMTFlag=dis.readByte();
		    this.priority=dis.readByte();
		    // Each date is 16 bytes of text. A ParseException is caught below, so every field
		    // after a bad date keeps its default value.
		    this.valid_Time=TypeConvert.String2SMPPDate(TypeConvert.bytes2String(dis,16).trim());
		    this.at_Time=TypeConvert.String2SMPPDate(TypeConvert.bytes2String(dis,16).trim());
		    this.registered_Delivery=dis.readByte();
		    this.tp_Pid=dis.readByte();
		    this.tp_Udhi=dis.readByte();

		    this.msg_Fmt=dis.readByte();
		    this.msgtype=dis.readByte();

			// The parsing constructor reads this 4-byte slot as a signed int. It is checked
			// against the bytes remaining before the array is allocated.
			int message_length=dis.readInt();//msglength
			if(message_length<0 || message_length>dis.available()){
				throw new IOException("Invalid message length: "+message_length);
			}
			this.msg_Content=new byte[message_length];
			dis.read(this.msg_Content);

		    dis.close();
			bis.close();
		}catch(IOException e){

			e.printStackTrace();
		} catch (ParseException e) {

			e.printStackTrace();
		}

	}


	/**
	 * Validates every width-limited string and ranged number before assigning anything, so a
	 * rejected call leaves no object behind. The checks keep each value within the slot widths
	 * that toBytes pads to.
	 */
	public SGIPMessage(String spnumber,//接入号码
                       String chargenumber, //付费号码
                       String[] dest_Terminal_Id, //终端用户的号码
                       String corpid, //企业代码
                       String serviceType, //业务代码
                       String fee_Type,//计费类型
                       String fee_Code, //该条短信的收费值
                       String givenvalue,//赠送用户的话费值
                       int agentflag, //代收费标志，0：应收；1：实收
                       int morelatetomtflag, //引起 MT 消息的原因 0-MO 点播引起的第一条 MT 消息；1-MO 点播引起的 非第一条 MT 消息；2-非 MO 点播引起的 MT 消息；3-系统反馈引起的 MT 消息。
                       int priority, //优先级
                       Date valid_Time, //存活有效期
                       Date at_Time, //定时发送时间
                       int registered_Delivery, //状态报告
                       int tp_Pid, //GSM 协议类型 0表示普通数据。
                       int tp_Udhi,//GSM 协议类型
                       int msg_Fmt,//表示消息的编码，msg_Fmt=0 表示短息的内容采用的是ASCII 编码，msg_Fmt=8 表示短息的内容采用的是UCS-2 编码。
                       int msgType, //消息类型
		               byte[] msg_Content //短信体
    )throws IllegalArgumentException{

		//检查各个字段的合法性。
		if(StringUtils.isEmpty(spnumber) || spnumber.length()>21)throw new IllegalArgumentException("SP 的接入号码(SPNumber)字符串长度不得为空，且不得大于21");
		if(StringUtils.isEmpty(chargenumber) || chargenumber.length()>21)throw new IllegalArgumentException("付费号码(ChargeNumber)字符串长度不得为空，且不得大于21");
		if(StringUtils.isEmpty(corpid) || corpid.length()>5)throw new IllegalArgumentException("企业代码(CorpId)字符串长度不得为空，且不得大于5");
		// Unlike spnumber, chargenumber and corpid, the service type and the fee fields below may
		// be empty.
		if(serviceType.length()>10)throw new IllegalArgumentException("业务代码(ServiceType)字符串长度不得大于10");
		// toBytes turns this one character into a byte with Byte.parseByte, so it must also be a
		// digit such as "2". A non-digit makes toBytes return null.
		if(fee_Type.length()>1)throw new IllegalArgumentException("计费类型（FeeType）字符串串长度不得大于1");
		if(fee_Code.length()>6)throw new IllegalArgumentException("计费代码（FeeValue）字符串长度不得大于6");
		if(givenvalue.length()>6)throw new IllegalArgumentException("赠送代码（GivenValue）字符串长度不得大于6");
		if(priority<0 || priority >9 )throw new IllegalArgumentException("信息级别（Priority)值必须在0和255之间");
		if(registered_Delivery<0 || registered_Delivery>3)throw new IllegalArgumentException("回馈状态报告（ReportFlag）值须在0和3之间");
		if(tp_Pid<0 || tp_Pid>255)throw new IllegalArgumentException("tp_Pid必须在0和255之间");
		if(tp_Udhi<0 || tp_Udhi>255)throw new IllegalArgumentException("tp_Udhi必须在0和255之间");
		if(msg_Fmt<0 || msg_Fmt>255)throw new IllegalArgumentException("信息格式（MessageCoding）必须在0和255之间");

		// Each destination must fit its own 21-byte slot. The number of destinations is not
		// checked here.
		for(int i=0;i<dest_Terminal_Id.length;i++){
			if(dest_Terminal_Id[i].length()>21)throw new IllegalArgumentException("接受短信的号码(UserNumber)长度不得大于21");
		}

		this.spnumber=spnumber;
		this.chargenumber=chargenumber;
		this.dest_Terminal_Id=dest_Terminal_Id;
		this.corpid=corpid;
		this.serviceType=serviceType;
		this.fee_Type=fee_Type;
		this.fee_Code=fee_Code;
		this.givenValue=givenvalue;
		this.agentFlag=agentflag;
		this.morelatetoMTFlag=morelatetomtflag;
		this.priority=priority;
		this.registered_Delivery=registered_Delivery;
		this.tp_Pid=tp_Pid;
		this.tp_Udhi=tp_Udhi;
		this.msg_Fmt=msg_Fmt;
		this.msgtype=msgType;
		// The dates are not checked here; toBytes formats them as 16-byte text.
		this.valid_Time=valid_Time;
		this.at_Time=at_Time;
		this.msg_Content=msg_Content;
	}

	/**
	 * Total size is 123 fixed bytes, plus 21 per destination, plus the content length. One
	 * destination with 10 content bytes gives 123 + 21 + 10 = 154 bytes.
	 */
	@Override
	public byte[] toBytes() {
		ByteArrayOutputStream bos=new ByteArrayOutputStream();
		try{
			bos.write(TypeConvert.String2Bytes(spnumber,21,true));
			bos.write(TypeConvert.String2Bytes(chargenumber,21,true));
			// A single count byte lets the parser know how many 21-byte number slots follow.
			bos.write((byte)dest_Terminal_Id.length);
			for(int i=0;i<dest_Terminal_Id.length;i++){
				bos.write(TypeConvert.String2Bytes(dest_Terminal_Id[i],21,true));//USER NUMBER
			}
			bos.write(TypeConvert.String2Bytes(corpid,5,true));
			bos.write(TypeConvert.String2Bytes(serviceType,10,true));

			bos.write(Byte.parseByte(fee_Type));
			bos.write(TypeConvert.String2Bytes(fee_Code,6,true));
			bos.write(TypeConvert.String2Bytes(givenValue,6,true));

			bos.write((byte)agentFlag);
			bos.write((byte)morelatetoMTFlag);
			bos.write((byte)priority);
			// Dates are turned to text and padded to 16 bytes, matching the 16-byte reads in the
			// parsing constructor.
			bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(valid_Time),16,false));
			bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(at_Time),16,false));
			bos.write((byte)registered_Delivery);
			bos.write((byte)tp_Pid);
			bos.write((byte)tp_Udhi);
			bos.write((byte)msg_Fmt);
			bos.write((byte)msgtype);

			// The parsing constructor reads this slot back as a 4-byte int to size msg_Content.
			bos.write(TypeConvert.int2byte(msg_Content.length));//消息长度
			bos.write(msg_Content);
			// Eight zero bytes are reserved at the end; the parsing constructor never reads them.
			for(int i=0 ; i < 8 ; i++){//保留8个字节
				bos.write(0);
			}

		}catch(Exception e){
			// Any failure, including a non-numeric fee_Type, yields null rather than a partial
			// byte array.
			e.printStackTrace();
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
	public String getFee_Type() {
		return fee_Type;
	}
	public void setFee_Type(String fee_Type) {
		this.fee_Type = fee_Type;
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
	public int getRegistered_Delivery() {
		return registered_Delivery;
	}
	public void setRegistered_Delivery(int registered_Delivery) {
		this.registered_Delivery = registered_Delivery;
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

	public byte[] getMsgid() {
		return msgId;
	}

	public String getSsoid() {
		return ssoid;
	}

	public void setSsoid(String ssoid) {
		this.ssoid = ssoid;
	}

	public int getAgentFlag() {
		return agentFlag;
	}

	public void setAgentFlag(int agentFlag) {
		this.agentFlag = agentFlag;
	}

	public String getChargenumber() {
		return chargenumber;
	}

	public void setChargenumber(String chargenumber) {
		this.chargenumber = chargenumber;
	}

	public String getCorpid() {
		return corpid;
	}

	public void setCorpid(String corpid) {
		this.corpid = corpid;
	}

	public String getGivenValue() {
		return givenValue;
	}

	public void setGivenValue(String givenValue) {
		this.givenValue = givenValue;
	}

	public int getMorelatetoMTFlag() {
		return morelatetoMTFlag;
	}

	public void setMorelatetoMTFlag(int morelatetoMTFlag) {
		this.morelatetoMTFlag = morelatetoMTFlag;
	}

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public String getServiceType() {
		return serviceType;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public String getSpnumber() {
		return spnumber;
	}

	public void setSpnumber(String spnumber) {
		this.spnumber = spnumber;
	}

	public boolean isIsreport() {
		return isreport;
	}

	/**
	 * Keeps the boolean and the serialized report flag in step: true gives 1 and false gives 2.
	 */
	public void setIsreport(boolean isreport) {
		this.isreport = isreport;
		if(isreport){
			registered_Delivery=1;
		}else{
			registered_Delivery=2;
		}
	}

	/**
	 * Replaces the buffer reference. toBytes never writes this value.
	 */
	public void setMsgId(byte[] msgId) {
		this.msgId = msgId;
	}

}
