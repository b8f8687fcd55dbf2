/*
 * Serializes a login request into a fixed 45-byte packet: 12 header bytes, then a 33-byte body
 * holding the config's username and password and the current timestamp.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.esms.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ESMSLoginCommand extends ESMSCommand {
	private static int CommandId=0x00000001;
	/**
	 * Each login command sends the account of the config it was built with.
	 */
	private SMSServerConfig config;
	public ESMSLoginCommand(SMSServerConfig sconfig)
	{
		config=sconfig;
		timeout=config.timeout;
		header=new MessageHeader();
		header.requestId=CommandId;
		
	}

	public int getCommandId()
	{
		return CommandId;
	}
	public byte[] getBytes()
	{
		byte[] body=new byte[33];
		System.arraycopy(config.username.getBytes(),0,body,0,config.username.getBytes().length);
		// The password starts at byte 12, so the username must fit in 12 bytes, and the timestamp
		// written at byte 28 overwrites any password bytes past byte 27.
		System.arraycopy(config.password.getBytes(),0,body,12,config.password.getBytes().length);
		int itimestamp = 0;
		String stimestamp = "";
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		stimestamp = sdf.format(calendar.getTime());
		// Parsing MMddHHmmss as an int drops the leading zero: March 5 at 14:07:09 formats as
		// 0305140709 and becomes 305140709. The largest value, 1231235959, still fits in an int.
		itimestamp = Integer.parseInt(stimestamp);
		byte[] timestamp =TypeConvert.int2byte(itimestamp);
		System.arraycopy(timestamp,0,body,28,timestamp.length);
		body[32]=17;
		header.length=45;
		byte[] bheader=header.getBytes();
		byte[] totalBytes=new byte[45];
		System.arraycopy(bheader,0,totalBytes,0,12);
		System.arraycopy(body,0,totalBytes,12,33);
		return totalBytes;
	}
}
