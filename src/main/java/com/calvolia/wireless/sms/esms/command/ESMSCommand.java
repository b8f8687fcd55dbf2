/*
 * Adds to Command a public message header that each ESMS subclass sets.
 */
package com.calvolia.wireless.sms.esms.command;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.esms.MessageHeader;

public abstract class ESMSCommand extends Command{
	public MessageHeader header;
}
