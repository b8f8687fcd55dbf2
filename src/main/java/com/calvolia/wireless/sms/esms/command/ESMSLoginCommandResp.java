/*
 * Parses a login reply by taking the first body byte as a signed status, so 0xFF reads as -1.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.esms.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ESMSLoginCommandResp extends ESMSCommand{
	private static int CommandId=0x80000001;
	public int status;
	public ESMSLoginCommandResp(byte[] data,MessageHeader header)
	{
		this.header=header;
		ByteArrayInputStream bis=new ByteArrayInputStream(data); 
		DataInputStream dis=new DataInputStream(bis);
		try	{
			byte[] statusbytes = new byte[1];
			// On an empty body, read returns -1 and the byte stays 0; an IOException is only
			// printed, so status is 0 in both cases.
			dis.read(statusbytes);
			status=statusbytes[0];
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public int getCmdId()
	{
		return CommandId;
	}
	public byte[] getBytes()
	{
		return null;
	}
}
