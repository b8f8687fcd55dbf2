/*
 * Decodes a delivery status report body into its message id and its text fields. The constructor
 * skips a 3-byte prefix, turns the next 10 bytes into a hex string id, then splits the remaining
 * text on spaces and picks fields by position. Parse and I/O errors are printed, and any field not
 * reached stays null.
 */
package com.calvolia.wireless.sms.smgp;

import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SMGPStateReport {

	private String msgId;
	private String sub;
	private String dlvrd;
	private Date submit_time;
	private Date done_time;
	private String stat;
	private String err ;
	private String txt ;
	
	public SMGPStateReport(byte[] data){
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		
		try{
			byte[] ids = new byte[3];
			dis.read(ids);
			
			byte[] id = new byte[10];
			dis.read(id);
			this.msgId = TypeConvert.byteArrayToHexString(id);
			
			// The text runs from byte 14 to the end, decoded with the platform charset; a body of
			// 14 bytes or fewer gives an empty string, and then every text field stays null.
			String subString = data.length > 14 ? new String(data, 14, data.length -14) : "";
			
			String submit_date = "";
			String done_date = "";
			
			// Fields are chosen by token position after splitting on single spaces. Each keeps
			// only the text between its first and second colon, and positions 2 and 4 are never
			// read, so the dates come from tokens 3 and 5.
			String[] subParts = subString.split(" ");
			if (subParts.length > 0 && subParts[0].split(":").length > 1){
				this.sub = subParts[0].split(":")[1];
			}

			if (subParts.length > 1 && subParts[1].split(":").length > 1){
				this.dlvrd = subParts[1].split(":")[1];
			}
			
			if (subParts.length > 3 && subParts[3].split(":").length > 1){
				submit_date = subParts[3].split(":")[1];
			}
			
			if (subParts.length > 5 && subParts[5].split(":").length > 1){
				done_date = subParts[5].split(":")[1];
			}
			
			if (subParts.length > 6 && subParts[6].split(":").length > 1){
				this.stat = subParts[6].split(":")[1];
			}
			
			if (subParts.length > 7 && subParts[7].split(":").length > 1){
				this.err = subParts[7].split(":")[1];
			}
			
			if (subParts.length > 8 && subParts[8].split(":").length > 1){
				this.txt = subParts[8].split(":")[1];
			}

			// Both dates use the yyMMddHHmm pattern. An empty or malformed value throws
			// ParseException, which is printed and leaves that time null; if the submit date fails
			// first, done_time also stays null and the streams are not closed.
			SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmm");
			this.submit_time = sdf.parse(submit_date);
			this.done_time = sdf.parse(done_date);
			
			dis.close();
			bis.close();
		}catch(IOException e){
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	public String getDlvrd() {
		return dlvrd;
	}

	public void setDlvrd(String dlvrd) {
		this.dlvrd = dlvrd;
	}

	public Date getDone_time() {
		return done_time;
	}

	public void setDone_time(Date done_time) {
		this.done_time = done_time;
	}

	public String getErr() {
		return err;
	}

	public void setErr(String err) {
		this.err = err;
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

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public Date getSubmit_time() {
		return submit_time;
	}

	public void setSubmit_time(Date submit_time) {
		this.submit_time = submit_time;
	}

	public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}
	
}
