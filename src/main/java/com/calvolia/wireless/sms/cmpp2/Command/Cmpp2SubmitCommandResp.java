/*
 * Decodes the submit response: the first 8 bytes are the message id and byte 8 is the result.
 * getErrDescription maps codes 1 to 9 to descriptions and 0 to success, and any other code counts
 * as another error. getMsgId returns the id converted by TypeConvert.byte2long as a decimal
 * string.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.cmpp2.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

public class Cmpp2SubmitCommandResp extends Cmpp2Command {
	private static int CommandId=0x80000004;
	//Submit_SM对应 Submit_SM_Resp
	private byte[] msgId=new byte[8];
	private int    result=0;
	public Cmpp2SubmitCommandResp(byte[] bytes, MessageHeader header) {
		this.header=header;
		// The body needs at least 9 bytes, or the copy or the read at index 8 throws.
		System.arraycopy(bytes, 0, msgId, 0, 8);
		// The byte is signed, so a value of 0x80 or more turns into a negative int, for example
		// 0xFF into -1, and falls to the default description.
		result=bytes[8];
	}
	public String getErrDescription() {
		String  ErrDesc="正确";
		switch(result)
		{
		case 0x00000001:ErrDesc="消息结构错";break;
		case 0x00000002:ErrDesc="命令字错";break;
		case 0x00000003:ErrDesc="消息序号重复";break;
		case 0x00000004:ErrDesc="消息长度错";break;
		case 0x00000005:ErrDesc="资费代码错";break;
		case 0x00000006:ErrDesc="超过最大信息长";break;
		case 0x00000007:ErrDesc="业务代码错";break;
		case 0x00000008:ErrDesc="流量控制错";break;
		case 0x00000009:ErrDesc="其他错误";break;
		case 0x00000000:ErrDesc="正确";break;
		default :ErrDesc="其他错误";break;
		}
		return ErrDesc;
	};
	@Override
	public byte[] getBytes()
	{
		return null;
	}
	public String getMsgId() {
		return ""+TypeConvert.byte2long(msgId);
	}
	public int getResult() {
		return result;
	}
	public static int getCommandId() {
		return CommandId;
	}
}
