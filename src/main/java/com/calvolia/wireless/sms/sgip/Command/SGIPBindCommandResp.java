/*
 * Decodes a bind response and can also encode one. The constructor keeps the received header and
 * reads only the first body byte into status. getBytes emits a 29-byte packet.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.sgip.MessageHeader;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SGIPBindCommandResp extends SGIPCommand {
    private static int CommandId = 0x80000001;

    public byte status;

    public SGIPBindCommandResp(byte[] data, MessageHeader header) {
        super();
        this.header = header;
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // Empty data ends in an EOFException, which is printed, and status stays 0.
            status = dis.readByte();
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getCmdId() {
        return CommandId;
    }

    @Override
    public byte[] getBytes() {
        //计算总体长度
        header.length = 29;// Result 1 and Reserve 8 after the 20-byte header
        byte[] bheader = header.getBytes();
        byte[] reStatus = new byte[1];
        reStatus[0] = (byte) 0;
        byte[] totalBytes = new byte[header.length];
        System.arraycopy(bheader, 0, totalBytes, 0, bheader.length);
        // The result byte at offset 20 is always 0, whatever status holds, and the 8 bytes after
        // it stay zero.
        System.arraycopy(reStatus, 0, totalBytes, 20, 1);

        return totalBytes;
    }


}
