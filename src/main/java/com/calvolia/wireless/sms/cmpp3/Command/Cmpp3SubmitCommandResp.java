/*
 * Parses a CMPP3 submit reply body into an 8-byte message id and a 4-byte result code. It also
 * offers a Chinese text description of the result and returns the message id as a decimal string
 * built from those 8 bytes.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.cmpp3.MessageHeader3;
import com.calvolia.wireless.sms.util.TypeConvert;

public class Cmpp3SubmitCommandResp extends CMPP3Command {
    
    private static int CommandId = 0x80000004;
    //---------------------------------------
    // member data
    //---------------------------------------
    private byte[] msgId = new byte[8];
    private int result = 0;

    //----------------------------------------------------------------------
    //	CONSTRUCTOR
    //----------------------------------------------------------------------
    
    public Cmpp3SubmitCommandResp(byte[] bytes,MessageHeader3 header) {

        this.header=header;
        // The bytes passed in are the body only: message id at 0 to 7 and result at 8 to 11. A
        // body shorter than 12 bytes makes arraycopy throw.
        System.arraycopy(bytes, 0, msgId, 0,8);
        byte[] resultBytes=new byte[4];
        System.arraycopy(bytes,8, resultBytes, 0,4);
        result=TypeConvert.byte2int(resultBytes);
    }
    
    //----------------------------------------------------------------------
    //	PROPERTY
    //----------------------------------------------------------------------
    public String getErrDescription() {
        // The default covers result 0 and also any code outside 1 to 9, so an unknown code such as
        // 12 is reported as success text; for example, 8 maps to the flow-control error.
        String ErrDesc = "正确";
        switch (result) {
        case 1:
            ErrDesc = "消息结构错";
            break;
        case 2:
            ErrDesc = "命令字错";
            break;
        case 3:
            ErrDesc = "消息序号重复";
            break;
        case 4:
            ErrDesc = "消息长度错";
            break;
        case 5:
            ErrDesc = "资费代码错";
            break;
        case 6:
            ErrDesc = "超过最大信息长";
            break;
        case 7:
            ErrDesc = "业务代码错";
            break;
        case 8:
            ErrDesc = "流量控制错";
            break;
        case 9:
            ErrDesc = "其他错误";
            break;
        }
        return ErrDesc;
    }

    
    public byte[] getBytes(){
    	return null;
    }
    
    public String getMsgId(){
    	// Converts the 8 id bytes to a long and then to its decimal text.
    	return TypeConvert.byte2long(msgId)+"";
    }
    
    public int getResult(){
    	return result;
    }
    
	/**
	 * Unlike the other commands, this getter is static and can be called without an instance.
	 */
	public static int getCommandId() {
		return CommandId;
	}
}
