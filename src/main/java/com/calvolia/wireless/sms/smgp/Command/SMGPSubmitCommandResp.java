/*
 * Parses the reply to a submit, where the first 10 bytes are the message id and the next 4 are the
 * result code. getErrDescription maps that code to a fixed Chinese text, and getMsgId renders the
 * id as hex.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.smgp.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

public class SMGPSubmitCommandResp  extends SMGPCommand {

	private static int requestId = 0x80000002;
	
	private byte[] msgId = new byte[10];
	private int result  = 0;

	
	public SMGPSubmitCommandResp(byte[] bytes, MessageHeader header){
		this.header = header;
		// The body must hold at least 14 bytes, or arraycopy throws.
		System.arraycopy(bytes, 0, msgId, 0, 10);
		byte[] result = new byte[4];
		System.arraycopy(bytes, 10, result, 0, 4);
		
		this.result = TypeConvert.byte2int(result);
	}
	
	public String getErrDescription(){
		// Code 0 keeps this default text, meaning correct. Codes 1 through 0x16 each get a fixed
		// text, and many of them are only marked reserved.
		String ErrDesc = "正确";
		switch(result){
		case 0x00000001:
			ErrDesc =  "系统忙";
			break;
		case 0x00000002:
			ErrDesc =  "超过最大连接数";
			break;
		case 0x00000003:
			ErrDesc =  "保留";
			break;
		case 0x00000004:
			ErrDesc =  "保留";
			break;
		case 0x00000005:
			ErrDesc =  "保留";
			break;
		case 0x00000006:
			ErrDesc =  "保留";
			break;
		case 0x00000007:
			ErrDesc =  "保留";
			break;
		case 0x00000008:
			ErrDesc =  "保留";
			break;
		case 0x00000009:
			ErrDesc =  "保留";
			break;
		case 0x0000000a:
			ErrDesc =  "消息结构错";
			break;
		case 0x0000000b:
			ErrDesc =  "命令字错";
			break;
		case 0x0000000c:
			ErrDesc =  "序列号重复";
			break;
		case 0x0000000d:
			ErrDesc =  "保留";
			break;
		case 0x0000000e:
			ErrDesc =  "保留";
			break;
		case 0x0000000f:
			ErrDesc =  "保留";
			break;
		case 0x00000010:
			ErrDesc =  "保留";
			break;
		case 0x00000011:
			ErrDesc =  "保留";
			break;
		case 0x00000012:
			ErrDesc =  "保留";
			break;
		case 0x00000013:
			ErrDesc =  "保留";
			break;
		case 0x00000014:
			ErrDesc =  "IP地址错";
			break;
		case 0x00000015:
			ErrDesc =  "认证错";
			break;
		case 0x00000016:
			ErrDesc =  "版本太高";
			break;
			// Any code outside 1-0x16, including negative values, falls through to the default
			// text, so a result of 0x17 yields the same text as 0.
			default:
				break;
		}
		return ErrDesc;
	}

	public byte[] getBytes() {
		return null;
	}

	public String getMsgId(){
		return TypeConvert.byteArrayToHexString(msgId);
	}

	public int getResult() {
		return result;
	}

	/**
	 * Static, unlike the other getters, so it can be read without a parsed response.
	 */
	public static int getCommandId() {
		return requestId;
	}
}
