/*
 * Builds the CMPP3 link-test request as a header-only packet with command id 8 and the configured
 * timeout, so nothing but the header is ever serialized.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;

public class Cmpp3ActiveCommand extends CMPP3Command {
	private static int CommandId = 8;
	
	public Cmpp3ActiveCommand(SMSServerConfig config) {
		timeout = config.timeout;
		header = new MessageHeader3();
		header.commandId = CommandId;
	}

	public byte[] getBytes() {
		// A length of 12 covers the header alone, because this request has no body.
		header.length = 12;
		return header.getBytes();
	}
}
