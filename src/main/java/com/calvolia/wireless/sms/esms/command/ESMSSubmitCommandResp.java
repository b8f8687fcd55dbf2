/*
 * Parses a submit reply into a signed result byte and a message id, and maps the result code to a
 * short Chinese error description.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.esms.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ESMSSubmitCommandResp extends ESMSCommand {
	private static int requestId=0x80000002;
	/**
	 * These ten zero bytes remain if reading fails before the id is read, so getMsgId then returns
	 * ten NUL characters.
	 */
	private byte[] msgId=new byte[10];
	private int result=0;
	public ESMSSubmitCommandResp(byte[] bytes,MessageHeader header)
	{
		this.header = header;
		ByteArrayInputStream bis=new ByteArrayInputStream(bytes); 
		DataInputStream dis=new DataInputStream(bis);		
		try	{
			// readByte is signed, so a wire byte of 0x80 or above becomes negative and matches no
			// case below.
			result=dis.readByte();

			msgId=TypeConvert.bytes2String(dis).getBytes();
			dis.close();
			bis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	public String getErrDescription(){

		String ErrDesc="正确";
		// Codes 0x01 to 0x16 have entries, several sharing the reserved text. Any other value,
		// including 0, keeps the default. For example, 0x0C gives the duplicate sequence number
		// text.
		switch(result){
		case 0x01 : ErrDesc="系统忙"; break;
		case 0x02 : ErrDesc="超过最大连接数"; break;
		case 0x03 : ErrDesc="保留";break;
		case 0x04 : ErrDesc="保留";break;
		case 0x05 : ErrDesc="保留";break;
		case 0x06 : ErrDesc="保留";break;
		case 0x07 : ErrDesc="保留";break;
		case 0x08 : ErrDesc="保留";break;
		case 0x09 : ErrDesc="保留";break;
		case 0x0A : ErrDesc="消息结构错"; break;
		case 0x0B : ErrDesc="命令字错";break;
		case 0x0C : ErrDesc="序列号重复"; break;
		case 0x0D : ErrDesc="保留";break;
		case 0x0E : ErrDesc="保留";break;		
		case 0x0F : ErrDesc="保留";break;
		case 0x10 : ErrDesc="保留";break;
		case 0x11 : ErrDesc="保留";break;
		case 0x12 : ErrDesc="保留";break;
		case 0x13 : ErrDesc="保留";break;
		case 0x14 : ErrDesc="IP地址错";break;
		case 0x15 : ErrDesc="认证错";break;
		case 0x16 : ErrDesc="版本太高";break;
        
		}
		return ErrDesc;
	}
	public byte[] getBytes()
	{
		
		return null;
	}
	public String getMsgId() {
		return new String(msgId);
	}
	public int getResult() {
		return result;
	}
	public static int getCommandId()
	{
		return requestId;
	}
}
