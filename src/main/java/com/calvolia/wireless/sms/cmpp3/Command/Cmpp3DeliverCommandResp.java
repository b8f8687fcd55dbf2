/*
 * Builds the acknowledgement for a received deliver packet: a 12-byte header followed by a body
 * that holds the 8-byte message id and a 4-byte result. The result is always 0, and the
 * transaction id is kept for the caller but not serialized.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.math.BigInteger;

public class Cmpp3DeliverCommandResp extends CMPP3Command {
	public Cmpp3DeliverCommandResp(SMSServerConfig config, BigInteger msgId, long trId) {
		timeout = config.timeout;
		header = new MessageHeader3();
		header.commandId = CommandId;
		this.msgId = msgId;
		trid = trId;
	}

	private BigInteger msgId;
    private static int CommandId=0x80000005;
    // 正确
    private byte result=0;
    private long trid;
    /**
     * ToBytes
     */
    public byte[] getBytes(){
    	// Body layout: message id at offset 0 and result at offset 8.
    	byte[] body=new byte[12];
    	byte[] bMsgId = TypeConvert.long2byte(msgId);
    	System.arraycopy(bMsgId, 0, body, 0, bMsgId.length);
    	byte[] resultBytes=TypeConvert.int2byte(result);
    	// The int form of result 0 is four zero bytes, placed at offsets 8 to 11.
    	System.arraycopy(resultBytes, 0, body, 8, 4);
    	// 12 header bytes plus 12 body bytes makes 24.
    	header.length=24;
        byte[] bheader=header.getBytes();
        byte[] totalBytes=new byte[bheader.length+body.length];
        System.arraycopy(bheader, 0, totalBytes, 0 ,bheader.length);
        // Offset 12 assumes the header serializes to exactly 12 bytes.
        System.arraycopy(body, 0, totalBytes, 12 ,body.length);
        return totalBytes;
    }
    
	public void setMsgId(BigInteger msgId) {
		this.msgId = msgId;
	}
	public long getTrid() {
		return trid;
	}
}
