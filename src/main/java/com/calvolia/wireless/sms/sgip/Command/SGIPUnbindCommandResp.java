/*
 * Builds the unbind response as a bare header carrying command ID 0x80000002, and getBytes returns
 * just that header's encoding.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.sgip.MessageHeader;

public class SGIPUnbindCommandResp extends SGIPCommand {
    private static int CommandId = 0x80000002;

    public SGIPUnbindCommandResp() {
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
