/*
 * Decodes a status report body into read-only fields, read in order from one stream: an 8-byte
 * message id, a 7-byte status, two 10-byte times, a 21-byte terminal number and a 4-byte sequence.
 * Each slot is read into a fixed-size buffer so later offsets stay aligned. toBytes returns null,
 * so this type is only decoded.
 */
package com.calvolia.wireless.sms.sgip;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

/**
 * SGIP 状态报告的解析
 */
public class SGIPStateReport extends Message {

	private BigInteger msgId;//SGIP 状态报告包中的消息标识，用BigInteger 格式表述。
	private String stat;//SGIP 状态报告包中的消息状态字段，消息状态用7 个字节表示。

	private Date submit_time;//消息提交时间，10 个字节

	private Date done_time;//消息结束时间，10 个字节

	private String dest_terminal_Id;//SGIP 状态报告包中的终端号码。

	private int smsc_sequence;//SGIP 状态报告包中短信网关自己的计数序列。
	public SGIPStateReport(byte[] data){
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bis);
		try{
			byte[] messagesId= new byte[8];
			dis.read(messagesId);
			// The 8 raw bytes are converted by TypeConvert.byte2long into the BigInteger id.
			msgId=TypeConvert.byte2long(messagesId);


			byte[] bStat=new byte[7];
			// The actual count read bounds the string; at end of input read returns -1, which
			// gives an empty status.
			int statLength=Math.max(dis.read(bStat),0);
			stat=new String(bStat,0,statLength,"iso8859-1");

			byte[] bSubmit_time=new byte[10];
			dis.read(bSubmit_time);
			// A bad time raises ParseException, which is caught below, so every field after it
			// stays null or 0.
			submit_time=TypeConvert.DeliveryStateReportSMPPDateBytes2Date(bSubmit_time);

			byte[] bDone_time =new byte[10];
			dis.read(bDone_time);
			done_time=TypeConvert.DeliveryStateReportSMPPDateBytes2Date(bDone_time);

			byte[] bDest_terminal_Id =new byte[21];
			// As with the status, the real read count bounds the string, and trim strips padding.
			// This string uses the platform default charset rather than ISO-8859-1.
			int length=Math.max(dis.read(bDest_terminal_Id),0);
			dest_terminal_Id=new String(bDest_terminal_Id,0,length);
			dest_terminal_Id=dest_terminal_Id.trim();

			byte[]  bSmsc_sequence =new byte[4];
			dis.read(bSmsc_sequence);
			smsc_sequence=TypeConvert.byte2int(bSmsc_sequence);

			dis.close();
			bis.close();
		}catch(IOException e){
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always null: reports are only parsed here, never encoded.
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
