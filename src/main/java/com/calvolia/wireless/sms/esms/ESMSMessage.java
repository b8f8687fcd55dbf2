/*
 * Holds one ESMS text message and converts it between objects and the gateway's byte layout.
 * toBytes writes the source number, a one-byte count and the destination numbers each followed by
 * a zero byte, then an optional 14-character send time, the report flag, the content and a final
 * zero. The byte[] constructor reads 40-byte number fields and up to 200 content bytes, while
 * ParseFromESMSDeliverCommand reads a delivered message's fields in order with
 * TypeConvert.bytes2String. The public field constructor enforces the length limits.
 */
package com.calvolia.wireless.sms.esms;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ESMS短信内容封装类
 *
 */
public class ESMSMessage extends Message{
	
	/**
	 * Used only by ParseFromESMSDeliverCommand, which fills the fields directly.
	 */
	private ESMSMessage(){}
	
	/**
	 * 从下发的短信指令解析短信
	 * @param data 消息数据
	 * @return ESMSMessage
	 */
	public static ESMSMessage ParseFromESMSDeliverCommand(final byte[] data){
		ESMSMessage msg = new ESMSMessage();
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			msg.srcTermID = TypeConvert.bytes2String(dis);
			msg.dest_Terminal_Id = new String[]{TypeConvert.bytes2String(dis)};
			msg.msgid = TypeConvert.bytes2String(dis);
			// A flag of 1 marks an ordinary message, and any other value marks a status report.
			// Example: 0 sets isreport to true.
			int isreport = dis.readByte();
			if(isreport==1) msg.isreport = false;
			else msg.isreport = true;
			String msgcontent =TypeConvert.bytes2String(dis);
			// The decoded text is encoded again as GB2312 bytes, the same charset onDataReceive
			// uses to log it.
			msg.msg_Content = msgcontent.getBytes("gb2312");
			dis.close();
			bis.close();
		} catch (IOException e) {
			// On a read failure the partly filled message is still returned.
			e.printStackTrace();
		}
		return msg;
	}
	
	public ESMSMessage(byte[] data){
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			// Number fields have a fixed width of 40 bytes and are trimmed of padding.
			srcTermID = TypeConvert.bytes2String(dis, 40).trim();
			int dest_tl = dis.readByte();
			dest_Terminal_Id = new String[dest_tl];
			for(int i = 0;i<dest_tl;i++){
				dest_Terminal_Id[i] = TypeConvert.bytes2String(dis, 40).trim();
			}
			// 定时发送时间
			byte dateAtTime = dis.readByte();
			// A zero first byte means no scheduled time, so at_Time stays null.
			if(dateAtTime!=0){
				SimpleDateFormat sdftmp = new SimpleDateFormat("yyyyMMddHHmmss");
				String dateAtTimeStart = (new Byte(dateAtTime)).toString();
				String dateAtTimeEnd =TypeConvert.bytes2String(dis, 13);
				dateAtTimeStart += dateAtTimeEnd;
				at_Time = sdftmp.parse(dateAtTimeStart);
	        }
			needreport = dis.readByte();
			// Always a 200-byte array. A short read leaves the remaining bytes zero.
			msg_Content = new byte[200];
			dis.read(msg_Content);
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 转换数据
	 * @return
	 */
	public byte[] toBytes(){
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try{
		// Numbers are encoded with the platform default charset, each ending in a zero byte.
		bos.write(srcTermID.getBytes());
		bos.write(0);
		// The count occupies one byte, so only the low 8 bits of the array length are written.
		bos.write((byte)this.dest_Terminal_Id.length);
		for(int i = 0;i<dest_Terminal_Id.length;i++){
			bos.write(dest_Terminal_Id[i].getBytes());
			bos.write(0);
		}
		// 定时发送时间
		if(at_Time == null)
		{	
			bos.write(0);
		}
        else
        {
           SimpleDateFormat sdftmp = new SimpleDateFormat("yyyyMMddHHmmss");
           String at_dateTime = sdftmp.format(at_Time);
           // A scheduled time takes the form of a 14-character yyyyMMddHHmmss field; without one,
           // a single zero byte marks an immediate send.
           bos.write(TypeConvert.String2Bytes(at_dateTime, 14, true));
        }
		bos.write((byte)needreport);
		bos.write(msg_Content);
		bos.write(0);
		}catch(Exception e){
			e.printStackTrace();
			// Any failure, such as a null msg_Content, yields null instead of a partial packet.
			return null;
		}
		return bos.toByteArray();
	}
	
	private int needreport = 0;

	private Date at_Time;
	
	private String srcTermID = "";
	
	private String[] dest_Terminal_Id;
	
	private byte[] msg_Content;
	
	
	/**
	 * 异步唯一标识
	 */
	private String ssoid;
	
	/**
	 * 预留字段
	 */
	private String reserve;


	/**
	 * 短信指令识别标志
	 */
	private String msgid;
	
	/**
	 * 短信指令类型标志
	 */
	private boolean isreport;
	
	private Date recvTime;
	
	/**
	 * 构造一个短信对象
	 * @param needreport 是否需要状态返回
	 * @param at_Time 定时发送时间 null表示立即发送
	 * @param srcTermID 源终端号码 
	 * @param dest_Terminal_Id 目标号码组
	 * @param msg_Content 消息内容 长度小于200字节
	 * @throws IllegalArgumentException 短信内容达到 200字节或者源号码达到 40字节或者目标号码达到 40字节
	 */
	public ESMSMessage(int needreport,Date at_Time,String srcTermID,String[] dest_Terminal_Id,byte[] msg_Content) throws IllegalArgumentException{
		this.needreport = needreport;
		this.at_Time = at_Time;
		this.srcTermID = srcTermID;
		this.dest_Terminal_Id = dest_Terminal_Id;
		this.msg_Content = msg_Content;
		// All limits are exclusive and measured in default-charset bytes, so at most 39 bytes per
		// number and 199 content bytes are allowed. The fields are assigned before the checks, and
		// a null array raises NullPointerException.
		if(this.srcTermID.getBytes().length>=40) throw new IllegalArgumentException("主显号码超长 40个字节");
		for(int i =0;i<dest_Terminal_Id.length;i++)
			if(this.dest_Terminal_Id[i].getBytes().length>=40) throw new IllegalArgumentException("目标号码超过 40个字节");
		if(msg_Content.length>=200) throw new IllegalArgumentException("内容超长 200个字节");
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

	public String getSsoid() {
		return ssoid;
	}

	public void setSsoid(String ssoid) {
		this.ssoid = ssoid;
	}

	public int getNeedreport() {
		return needreport;
	}

	public void setNeedreport(int needreport) {
		this.needreport = needreport;
	}

	public String getSrcTermID() {
		return srcTermID;
	}

	public void setSrcTermID(String srcTermID) {
		this.srcTermID = srcTermID;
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
