/*
 * Models the fixed 12-byte SMGP packet header and serialises it as three consecutive 4-byte
 * fields: total length, command id and sequence id.
 */
package com.calvolia.wireless.sms.smgp;

import com.calvolia.wireless.sms.util.TypeConvert;

public class MessageHeader {
    //	UNSIGNEDLONG
    public int length;//4

    //	INTEGER
    public int requestId;//4

    //	UNSIGNEDLONG
    public long sequenceId;

    public byte[] getBytes() {
        // Layout is bytes 0–3 length, 4–7 command id (the requestId field), and 8–11 sequence id.
        byte[] headerBytes = new byte[12];
        byte[] bLength = TypeConvert.int2byte(this.length);
        System.arraycopy(bLength, 0, headerBytes, 0, 4);


        byte[] bCommandId = TypeConvert.int2byte(this.requestId);
        System.arraycopy(bCommandId, 0, headerBytes, 4, 4);

        // sequenceId is a long so unsigned 32-bit values fit. Only its low four bytes are written.
        byte[] bSequenceId = TypeConvert.unsignedInt2byte(this.sequenceId);
        System.arraycopy(bSequenceId, 0, headerBytes, 8, 4);

        return headerBytes;
    }
}
