/*
 * Wraps an SGIPMessage as an SGIP submit. One constructor builds an outgoing command with command
 * ID 3 and the config timeout, and another decodes a received body with its header. getBytes
 * prefixes the message bytes with the header.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.sgip.MessageHeader;
import com.calvolia.wireless.sms.sgip.SGIPMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class SGIPSubmitCommand extends SGIPCommand {
    private SMSServerConfig config;
    private static int CommandId = 3;
    private SGIPMessage msg;

    /**
     * Leaves header and msg null, so header must be set before getCommandId or getBytes is called.
     */
    public SGIPSubmitCommand() {
        super();
    }


    public SGIPSubmitCommand(SMSServerConfig sconfig, SGIPMessage msg) {
        super();
        config = sconfig;
        this.msg = msg;
        timeout = config.timeout;
        header = new MessageHeader();
        header.commandId = CommandId;
    }

    public SGIPSubmitCommand(byte[] cmdBody, MessageHeader header) {
        super();
        msg = new SGIPMessage(cmdBody);
        this.header = header;
    }

    public int getCommandId() {
        return header.commandId;
    }


    @Override
    public byte[] getBytes() {
        byte[] bbMsg = msg.toBytes();
        // The total length is the body plus the 20-byte header, so a 143-byte body gives 163.
        header.length = (bbMsg.length + 20);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(header.getBytes());
            bos.write(bbMsg);
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    public SGIPMessage getMsg() {
        return msg;
    }
}
