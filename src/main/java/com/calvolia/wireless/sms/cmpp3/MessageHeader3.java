/*
 * Packs the three public fields into a 12-byte header: length in bytes 0 to 3, command id in 4 to
 * 7, and the long sequence id in 8 to 11 via unsignedInt2byte.
 */
package com.calvolia.wireless.sms.cmpp3;

import com.calvolia.wireless.sms.util.TypeConvert;

public class MessageHeader3 {

	public byte[] getBytes() {

		byte[] headerBytes = new byte[12];

		byte[] bLength = TypeConvert.int2byte(length);
		System.arraycopy(bLength, 0, headerBytes, 0, 4);

		byte[] bCommandId = TypeConvert.int2byte(commandId);
		System.arraycopy(bCommandId, 0, headerBytes, 4, 4);

		byte[] bSequenceId = TypeConvert.unsignedInt2byte(sequenceId);
		System.arraycopy(bSequenceId, 0, headerBytes, 8, 4);

		return headerBytes;
	}

	public int length;
	public int commandId; // turn byte[4] to int
	public long sequenceId; // turn byte[4] to long

}
