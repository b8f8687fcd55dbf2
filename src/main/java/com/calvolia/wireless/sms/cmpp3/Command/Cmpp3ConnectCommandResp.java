/*
 * Parses a CMPP3 login reply from body bytes that the caller has already split from the header.
 * The status, the gateway authenticator and the version are read in that order into public fields.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.cmpp3.MessageHeader3;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Cmpp3ConnectCommandResp extends CMPP3Command {
	private static int CommandId=0x80000001;
	/**
	 * Stays 0xFF if reading fails before the status is read.
	 */
	public int status=0xFF;
	public byte[] authenticatorISMG;
	public byte version;

	//----------------------------------------------------------------------
	//	CONSTRUCTOR
	//----------------------------------------------------------------------
	public Cmpp3ConnectCommandResp(byte[] data,MessageHeader3 header){
		// Body bytes after the 12-byte header: status (4), ISMG authenticator (16), version (1).
		this.header=header;
		ByteArrayInputStream bis=new ByteArrayInputStream(data);
		DataInputStream dis=new DataInputStream(bis);
		try{
			// The data starts right after the header, so the first four bytes are the big-endian
			// status.
			status=dis.readInt();
			authenticatorISMG=new byte[16];
			dis.read(authenticatorISMG);
			version=dis.readByte();
			dis.close();
			bis.close();
		}
		catch(IOException e){
			// A body that is too short ends in an EOFException, and the fields read so far keep
			// their values while the rest keep their defaults.
			e.printStackTrace();
		}
	}

	public int getCmdId() {
		return CommandId;
	}
	public byte[] getBytes(){
		// The reply is only parsed and never sent, so it has no wire form.
		return null;
	}
}
