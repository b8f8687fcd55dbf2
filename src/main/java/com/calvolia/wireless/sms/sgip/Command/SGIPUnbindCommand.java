/*
 * Builds the SGIP unbind request, which is only a header with command ID 2 and no body. getBytes
 * returns that header's encoding unchanged.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.sgip.MessageHeader;

public class SGIPUnbindCommand extends SGIPCommand {
    private static int CommandId = 2;


    public SGIPUnbindCommand(SMSServerConfig sconfig) {
        super();
        header = new MessageHeader();
        header.commandId = CommandId;

    }

    public int getCommandId() {
        return CommandId;
    }

    @Override
    public byte[] getBytes() {
        return header.getBytes();
    }

}
