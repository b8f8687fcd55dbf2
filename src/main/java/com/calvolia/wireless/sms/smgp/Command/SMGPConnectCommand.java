/*
 * Builds the login request: a 30-byte body after a 12-byte header, carrying the account name, an
 * MD5 authenticator, a login mode, a timestamp and a version byte. The timestamp is taken fresh on
 * every getBytes call, so each call yields a new authenticator.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.smgp.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SMGPConnectCommand extends SMGPCommand {

	private static int CommandId = 0x00000001;
	private SMSServerConfig config;

	public SMGPConnectCommand(SMSServerConfig sconfig){
		config = sconfig;
		this.timeout = config.timeout;
		header = new MessageHeader();
		this.header.requestId = CommandId;
	}


	public int getCommandId(){
		return CommandId;
	}
	public byte[] getBytes(){
		// Body layout by offset is 0-7 name, 8-23 authenticator, 24 mode, 25-28 timestamp and 29
		// version, so 8+16+1+4+1 = 30 bytes.
		byte[] body = new byte[8+16+1+4+1];

		// Uses the default charset, and a name longer than 8 bytes makes arraycopy throw.
		System.arraycopy(config.username.getBytes(), 0, body, 0, config.username.getBytes().length);
		int itimestamp = 0;
		String stimestamp = "";
		Calendar calendar = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		stimestamp = sdf.format(calendar.getTime());
		// The string keeps its leading zero for the MD5 input while the int drops it: "0305140709"
		// parses to 305140709. The largest value, 1231235959, still fits in an int.
		itimestamp = Integer.parseInt(stimestamp);

		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {

		}

		// authenticator: MD5(username + 7 zero bytes + password + timestamp)
		byte[] authenticatorSource = mDigest.digest((config.username+"\0\0\0\0\0\0\0"+config.password+stimestamp).getBytes());
		System.arraycopy(authenticatorSource, 0, body, 8, authenticatorSource.length);

		// Offset 24 is the login mode byte, set to 2.
		body[24] = 0x0002;
		byte[] timestamp = TypeConvert.int2byte(itimestamp);
		System.arraycopy(timestamp, 0	, body, 25, timestamp.length);
		body[29]=0x30;

		// The total length of 12+30 = 42 must be set before header.getBytes so the header carries
		// it.
		header.length = 12 + body.length;
		byte[] bheader = header.getBytes();
		byte[] totalBytes = new byte[12+body.length];
		System.arraycopy(bheader, 0	, totalBytes, 0, 12);
		System.arraycopy(body, 0	, totalBytes, 12, body.length);

		return totalBytes;
	}
}
