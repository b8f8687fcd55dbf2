/*
 * Builds the reply to a link test from the peer: a header with command id 0x80000008 followed by
 * one zero Reserved byte. The transaction id given to the constructor is kept for the caller and
 * is not written into the packet.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;

public class Cmpp3ActiveCommandResp extends CMPP3Command {
	public Cmpp3ActiveCommandResp(SMSServerConfig config,long trId){
		timeout=config.timeout;
		header=new MessageHeader3();
		header.commandId=CommandId;
		trid=trId;
	}
	
	/**
	 * Kept only so getTrid can return it; getBytes never serializes it.
	 */
	private long trid;
    private static int CommandId=0x80000008;
    /**
     * ToBytes
     * Cmpp主动测试应答
     */
    
    public byte[] getBytes(){
    	// The 12-byte header and a one-byte Reserved body, 13 bytes in all.
    	header.length = 13;
    	byte[] bheader=header.getBytes();
        // With a 12-byte header, copyOf appends one zero byte, which becomes the Reserved body.
        return java.util.Arrays.copyOf(bheader, 13);
    }
    
	public long getTrid() {
		return trid;
	}
}
