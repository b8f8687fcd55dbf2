package com.calvolia.wireless.sms.esms;

import com.calvolia.wireless.sms.util.TypeConvert;

/**
 * 消息头
 */
public class MessageHeader {
	/**
	 * 消息长度
	 */
	public int length;

	/**
	 * 命令号
	 */
	public int requestId;

	/**
	 * 标识(用作消息与响应一一对应)
	 */
	public long sequenceId;

	public MessageHeader() {
	}

	/**
	 * 转换为二进制流
	 */
	public byte[] getBytes() {
		// The 12-byte header is length, command id and sequence id, 4 bytes each in that order.
		byte[] headerBytes = new byte[12];
		// 命令字长度
		byte[] bLength = TypeConvert.int2byte(length);
		System.arraycopy(bLength, 0, headerBytes, 0, 4);
		// 命令字
		byte[] bCommandId = TypeConvert.int2byte(requestId);
		System.arraycopy(bCommandId, 0, headerBytes, 4, 4);
		// 包号
		// sequenceId is a long so values up to 2^32-1 are written as unsigned 4 bytes.
		byte[] bSequenceId = TypeConvert.unsignedInt2byte(sequenceId);
		System.arraycopy(bSequenceId, 0, headerBytes, 8, 4);
		return headerBytes;
	}
}
