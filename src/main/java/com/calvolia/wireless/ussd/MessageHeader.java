/*
 * Holds the five 32-bit header fields and packs them into the 20-byte prefix of a packet, in the
 * byte order the receive side decodes with byte2intle.
 */
package com.calvolia.wireless.ussd;

import com.calvolia.wireless.sms.util.TypeConvert;

/**
 * USSD包头
 *
 */
public class MessageHeader {
	public int commandId ;
	public int length ;
	public int commandStatus =0;
	public int senderId = -1;
	public int receiverId = -1;
	 

	/**
	 * Fields go in the order length, commandId, commandStatus, senderId, receiverId at offsets 0,
	 * 4, 8, 12 and 16. length must count the whole packet, header included, because the reader
	 * subtracts 20 to size the body.
	 */
	public byte[] getBytes(){
		byte[] headerBytes = new byte[20];

		byte[] bLength = TypeConvert.int2bytele(length);
		System.arraycopy(bLength, 0, headerBytes, 0, 4);

		byte[] bCommandId = TypeConvert.int2bytele(commandId);
		System.arraycopy(bCommandId, 0, headerBytes, 4, 4);
		
		byte[] bCommandStatus = TypeConvert.int2bytele(commandStatus);
		System.arraycopy(bCommandStatus, 0, headerBytes, 8, 4);
			
		byte[] bSenderId = TypeConvert.int2bytele(senderId);
		System.arraycopy(bSenderId, 0, headerBytes, 12, 4);
		
		byte[] bReceiverId = TypeConvert.int2bytele(receiverId);
		System.arraycopy(bReceiverId, 0, headerBytes, 16, 4);
		 
		 
		return headerBytes;
	}
}
