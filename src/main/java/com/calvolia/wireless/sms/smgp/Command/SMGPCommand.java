/*
 * Base for SMGP commands, adding the shared message header to Command.
 */
package com.calvolia.wireless.sms.smgp.Command;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.smgp.MessageHeader;

public abstract class SMGPCommand extends Command{
	public MessageHeader header;
}
