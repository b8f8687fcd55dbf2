/*
 * Parses the login response body into public fields: a 4-byte status, a 16-byte server
 * authenticator and a version byte, read in that order. The class only receives, so getBytes
 * returns null.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.smgp.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SMGPConnectCommandResp extends SMGPCommand {

	private static int CommandId = 0x80000001;

	public int status;
	public byte[] authenticatorServer;
	public byte version;


	public SMGPConnectCommandResp(byte[] data, MessageHeader header){
		this.header = header;
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bis);
		try {
			byte[] statusbytes = new byte[4];
			// On a short body, read fills fewer bytes without error. readByte then throws
			// EOFException, which is caught and printed, leaving later fields at their defaults.
			dis.read(statusbytes);
			status = TypeConvert.byte2int(statusbytes);
			authenticatorServer = new byte[16];
			dis.read(authenticatorServer);
			version = dis.readByte();
			dis.close();
			bis.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	public int getCmdId(){
		return CommandId;
	}
	public byte[] getBytes(){
		
		return null;
	}


}
