/*
 * Builds the CMPP3 login request. Each call to getBytes takes a fresh timestamp, signs the
 * username and password with it through MD5, and then writes the 12-byte header followed by a
 * 27-byte body. Because the timestamp is read again on every call, two calls give different
 * authenticators.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Cmpp3ConnectCommand extends CMPP3Command {
	private static int CommandId=0x00000001;
	/**
	 * Each command keeps the config it was built with.
	 */
	private SMSServerConfig config;
	public Cmpp3ConnectCommand(SMSServerConfig sconfig) {
		config = sconfig;
		timeout = config.timeout;
		header = new MessageHeader3();
		header.commandId = CommandId;
	}

	public int getCommandId() {
		return CommandId;
	}
	public byte[] getBytes(){
		// Body layout: source address at 0 to 5 (username bytes, zero-padded, so the username must
		// fit in 6 bytes), authenticator at 6 to 21, version at 22, and timestamp at 23 to 26.
		byte[] body=new byte[27];
		System.arraycopy(config.username.getBytes(), 0, body, 0 ,config.username.getBytes().length);
		int itimestamp=0;
		String stimestamp="";
		Calendar calendar=Calendar.getInstance();
		SimpleDateFormat sdf=new SimpleDateFormat("MMddHHmmss");
		stimestamp=sdf.format(calendar.getTime());
		// The MMddHHmmss string is at most 1231235959, which still fits in an int, so parseInt
		// cannot overflow.
		itimestamp=Integer.parseInt(stimestamp);
		byte[] btimestam=TypeConvert.int2byte(itimestamp);
		MessageDigest mDigest=null;
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {}
		// The digest input is the username, nine NUL characters, the password, and the same
		// timestamp string that goes into the body, so the gateway can rebuild the value from the
		// timestamp it receives.
		byte[] authenticatorSource=mDigest.digest((
				config.username 
				+ "\0\0\0\0\0\0\0\0\0"
				+ config.password 
				+ stimestamp).getBytes());
		System.arraycopy(authenticatorSource, 0, body, 6 ,authenticatorSource.length);
		// 0x30 只持CMPP3
		body[22]= 0x30;
		
		System.arraycopy(btimestam, 0, body, 23 ,btimestam.length);
		// 12 header bytes plus 27 body bytes makes 39, and this length also sizes totalBytes.
		header.length=12+body.length;
		byte[] bheader=header.getBytes();
		byte[] totalBytes=new byte[header.length];
		System.arraycopy(bheader, 0, totalBytes, 0 ,bheader.length);
		System.arraycopy(body, 0, totalBytes, bheader.length ,body.length);
		return totalBytes;
	}
}
