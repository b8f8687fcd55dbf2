/*
 * Builds the reply to a link check: a new header with the response command id and no body.
 * getBytes() sets the length to 20 and returns only the header.
 */
package com.calvolia.wireless.ussd.command;

import com.calvolia.wireless.ussd.Command;
import com.calvolia.wireless.ussd.MessageHeader;
import com.calvolia.wireless.ussd.USSDCConfig;

/**
 * ussd消息体类
 * <p>
 * 作为连接检测命令响应
 * 
 *
 */
public class UssdEnquireLinkCommandResp extends Command {

	private static int CommandId = 132;
	
	public UssdEnquireLinkCommandResp(USSDCConfig config) {
		timeout = config.timeout;
		header = new MessageHeader();
		header.commandId = CommandId;
	}

	/* (non-Javadoc)
	 * @see com.calvolia.wireless.ussd.Command#getBytes()
	 */
	public byte[] getBytes() {
		header.length = 20;
		return header.getBytes();
	}

}
