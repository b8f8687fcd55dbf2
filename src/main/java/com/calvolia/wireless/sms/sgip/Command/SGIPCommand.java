/*
 * Base for SGIP commands, giving each a public message header to fill and encode.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.sgip.MessageHeader;

public abstract class SGIPCommand extends Command {
    public MessageHeader header;

}
