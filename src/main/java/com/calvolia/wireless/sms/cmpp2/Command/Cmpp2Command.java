/*
 * Base for the CMPP2 commands, holding the message header that each subclass fills and serializes.
 */
package com.calvolia.wireless.sms.cmpp2.Command;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.cmpp2.MessageHeader;

public abstract class Cmpp2Command extends Command{
    public MessageHeader header;
}
