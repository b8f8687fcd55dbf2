/*
 * Builds the connection request carrying the configured system id and password. Each getBytes()
 * call assembles a 37-byte body from the config and puts a 20-byte header in front, so the header
 * length field is 57.
 */
package com.calvolia.wireless.ussd.command;

import com.calvolia.wireless.sms.util.TypeConvert;
import com.calvolia.wireless.ussd.Command;
import com.calvolia.wireless.ussd.MessageHeader;
import com.calvolia.wireless.ussd.USSDCConfig;

/**
 * USSD连接类
 * <p>
 * 作为连接请求命令
 * 
 *
 */
public class UssdBindCommand extends Command {
	
	private static int CommandId = 101;
	
	private USSDCConfig config;

	/**
	 * Each instance's getBytes() sends the config it was built with.
	 */
	public UssdBindCommand(USSDCConfig config) {
		this.config = config;
		timeout = config.timeout;
		header = new MessageHeader();
		header.commandId = CommandId;
	}
	
	public int getCommandId(){
		return CommandId;
	}
	
	/* (non-Javadoc)
	 * @see com.calvolia.wireless.ussd.Command#getBytes()
	 */
	public byte[] getBytes(){
		//命令体
		byte[] body = new byte[37]; // systemId(0) + password(11) + systemType(20) + 接口版本(33)
		// The body array starts zeroed, so each slot is zero-padded after its text.
		System.arraycopy(config.systemId.getBytes(), 0, body, 0, config.systemId.getBytes().length);
		System.arraycopy(config.password.getBytes(), 0, body, 11, config.password.getBytes().length);
		// The system type text starts at offset 20, written here as 11+9.
		System.arraycopy("USSD".getBytes(), 0, body, 11+9, "USSD".getBytes().length);
		// Interface version 0 is copied at offset 33. arraycopy throws if the converted array is
		// longer than the 4 bytes left.
		byte[] bInterfaceVersion = TypeConvert.int2byte(0);
		System.arraycopy(bInterfaceVersion, 0, body, 33, bInterfaceVersion.length);
		//命令头
		header.length = 20+37;
		byte[] bheader = header.getBytes();
		
		byte[] totalBytes = new byte[20+37];
		System.arraycopy(bheader, 0, totalBytes, 0, 20);
		System.arraycopy(body, 0, totalBytes, 20, 37);
		return totalBytes;
	}

}
