/*
 * Holds the three header values and packs them into 12 bytes: length at offsets 0-3, commandId at
 * 4-7 and sequenceId at 8-11.
 */
package com.calvolia.wireless.sms.cmpp2;

import com.calvolia.wireless.sms.util.TypeConvert;

/**
 * 消息头
 */
public class MessageHeader {

    /**
     * 消息总长度(含消息头及消息体)
     */
    public int length;

    /**
     * 命令或响应类型
     */
    public int commandId;

    /**
     * 消息流水号, 顺序累加, 取值范围 1 -> 2^32-1
     */
    public long sequenceId;

    public byte[] getBytes() {
        byte[] headerBytes = new byte[12];
        byte[] bLength = TypeConvert.int2byte(length);
        System.arraycopy(bLength, 0, headerBytes, 0, 4);
        byte[] bCommandId = TypeConvert.int2byte(commandId);
        System.arraycopy(bCommandId, 0, headerBytes, 4, 4);
        // sequenceId is a long because its range reaches 2^32-1, above the maximum of int;
        // unsignedInt2byte packs it into 4 bytes.
        byte[] bSequenceId = TypeConvert.unsignedInt2byte(sequenceId);
        System.arraycopy(bSequenceId, 0, headerBytes, 8, 4);
        return headerBytes;
    }
}
