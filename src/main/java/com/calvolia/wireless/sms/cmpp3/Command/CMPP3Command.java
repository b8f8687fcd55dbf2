/*
 * Gives every CMPP3 command a shared message header that subclasses fill in and serialize.
 */
package com.calvolia.wireless.sms.cmpp3.Command;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.cmpp3.MessageHeader3;

public abstract class CMPP3Command extends Command{
	public MessageHeader3 header;
}
