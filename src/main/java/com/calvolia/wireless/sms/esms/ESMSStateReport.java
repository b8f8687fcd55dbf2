/*
 * Builds a delivery report from report text decoded as GB2312, stamped with the local time of
 * parsing.
 */
package com.calvolia.wireless.sms.esms;

import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;

/**
 * 短信状态报告报文体封装类
 *
 */
public class ESMSStateReport{

	public ESMSStateReport(byte[] data,String msgId){
		this.msgId = msgId;
		try {
			String msgContent = new String(data,"gb2312");
			done_time = Calendar.getInstance().getTime();
			// Any text starting with SUCCESS becomes DELIVERED, and other text is kept as the
			// status. If GB2312 is unavailable, stat stays empty and done_time stays null.
			if(msgContent.startsWith("SUCCESS"))
				stat="DELIVERED";
			else
				stat=msgContent;
		} catch (UnsupportedEncodingException e) {
			
		}
	}
	
	private Date done_time;
	
	private String msgId="";
	
	private String stat="";

	public Date getDone_time() {
		return done_time;
	}

	public void setDone_time(Date done_time) {
		this.done_time = done_time;
	}

	public String getMsgId() {
		return msgId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public String getStat() {
		return stat;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}
}
