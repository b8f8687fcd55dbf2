/*
 * Decodes the connect response body in order: a status byte, a 16-byte ISMG authenticator and a
 * version byte. getBytes returns null, so this type cannot be serialized.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.cmpp2.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class Cmpp2ConnectCommandResp extends Cmpp2Command {
    private static int CommandId=0x80000001;
	public byte status;
	public byte[] authenticatorISMG;
	public byte version;
	
	public Cmpp2ConnectCommandResp(byte[] data, MessageHeader header) {
	    this.header=header;
	    ByteArrayInputStream bis=new ByteArrayInputStream(data);
	    DataInputStream      dis=new DataInputStream(bis);
		try {
			this.status = dis.readByte();
			this.authenticatorISMG=new byte[16];
			// A short body fills fewer than 16 bytes here. The next readByte then throws
			// EOFException, which is printed, and version stays 0.
			dis.read(this.authenticatorISMG);
			this.version = dis.readByte();
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public int getCmdId() {
		return CommandId;
	}
	@Override
	public byte[] getBytes() {
		return null;
	}
}
