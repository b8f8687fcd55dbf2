/*
 * Builds the CMPP connect request: getBytes puts a 27-byte body after the 12-byte header, 39 bytes
 * in all. The body holds the username as source address at offset 0, the MD5 authenticator at 6, a
 * version byte at 22 and a 4-byte timestamp at 23. The timestamp is the current local time as
 * MMddHHmmss and goes both into the digest input and into the integer field, so each call gives a
 * new authenticator.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * SP->ISMG Connect(CMPP_CONNECT)：SP 与 ISMG 之间建立链接的认证命令
 */
public class Cmpp2ConnectCommand extends Cmpp2Command {
	private static int     CommandId=0x00000001;
	private SMSServerConfig config;
    public Cmpp2ConnectCommand(SMSServerConfig sconfig) {
		config=sconfig;
		this.timeout=sconfig.timeout;
		this.header=new MessageHeader();
		this.header.commandId=CommandId;
	}
    public int getCommandId() {
    	return CommandId;
    }
	@Override
	public byte[] getBytes() {
		byte[]       body=new byte[27];
		// The source address takes bytes 0 to 5, and a shorter username leaves zero bytes after
		// it.
		System.arraycopy(config.username.getBytes(), 0, body, 0, config.username.getBytes().length);
		int          itimestamp=0;
		String       stimestamp="";
		Calendar     calendar = Calendar.getInstance();
		SimpleDateFormat sdf= new SimpleDateFormat("MMddHHmmss"); 
		stimestamp=sdf.format(calendar.getTime()); 
		// Any MMddHHmmss value fits in an int: the largest, 1231235959, is below 2147483647. A
		// leading zero is dropped, so "0105093000" becomes 105093000.
		itimestamp=Integer.parseInt(stimestamp);
		byte[]       btimestam=TypeConvert.int2byte(itimestamp);
		
		MessageDigest mDigest=null;
		try {
			mDigest= MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
		}
		// The digest runs over the username, nine zero bytes, the password and the same timestamp
		// string that is sent at offset 23.
		byte[] authenticatorSource = mDigest.digest((config.username+"\0\0\0\0\0\0\0\0\0"+config.password+stimestamp).getBytes());

		
		System.arraycopy(authenticatorSource, 0,body,6,authenticatorSource.length);
		body[22]=0x20;
		System.arraycopy(btimestam, 0,body,23,btimestam.length);
		// 39 is 12 header bytes plus 27 body bytes, and it is set before the header is serialized.
		this.header.length=39;
		byte[]  bheader=this.header.getBytes();
		byte[]  totalBytes=new byte[39];
		System.arraycopy(bheader, 0, totalBytes, 0, 12);
		System.arraycopy(body, 0, totalBytes, 12, 27);
		return totalBytes;
	}
	
}
