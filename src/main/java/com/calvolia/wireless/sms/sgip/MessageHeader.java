/*
 * Packs an SGIP message header into 20 bytes: length at offset 0, commandId at 4, then the first
 * 12 bytes of sequenceId, which must hold at least 12.
 */
package com.calvolia.wireless.sms.sgip;

import com.calvolia.wireless.sms.util.TypeConvert;

public class MessageHeader {
	public int length;
	public int commandId;
	public byte[] sequenceId;

	public byte[] getBytes() {
		byte[] header = new byte[20];
		byte[] bLen = TypeConvert.int2byte(length);
		System.arraycopy(bLen, 0, header, 0, 4);
		byte[] bID = TypeConvert.int2byte(commandId);
		System.arraycopy(bID, 0, header, 4, 4);
		System.arraycopy(sequenceId, 0, header, 8, 12);
		return header;
	}

}
