/*
 * Builds the SGIP bind request. The constructor sets command ID 1 and takes the config timeout.
 * getBytes then lays out a 61-byte packet: a 20-byte header followed by a 41-byte body whose first
 * byte is fixed at 1.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.sgip.MessageHeader;

public class SGIPBindCommand extends SGIPCommand {
    private static int CommandId = 1;
    /**
     * Each bind command encodes with the config it was built with.
     */
    private SMSServerConfig config;


    public SGIPBindCommand(SMSServerConfig sconfig) {
        super();
        config = sconfig;
        timeout = config.timeout;
        header = new MessageHeader();
        header.commandId = CommandId;

    }

    public int getCommandId() {
        return CommandId;
    }

    @Override
    public byte[] getBytes() {
        byte[] body = new byte[41];
        body[0] = (byte) 1;
        // The username starts at body offset 1 and the password at 17, both in the platform
        // default charset. A username over 40 bytes or a password over 24 bytes throws
        // IndexOutOfBoundsException.
        System.arraycopy(config.username.getBytes(), 0, body, 1, config.username.getBytes().length);
        System.arraycopy(config.password.getBytes(), 0, body, 17, config.password.getBytes().length);

        //计算总体长度
        header.length = 61;
        byte[] bheader = header.getBytes();
        byte[] totalBytes = new byte[61];
        System.arraycopy(bheader, 0, totalBytes, 0, 20);
        System.arraycopy(body, 0, totalBytes, 20, 41);

        return totalBytes;
    }

}
