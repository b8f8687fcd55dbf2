/*
 * Decodes a submit response. The constructor keeps the received header, uses its sequenceId as the
 * message ID, retags the header with command ID 0x80000003 and reads the first body byte as
 * result. getErrDescription turns that result into Chinese error text, and getMsgId turns the
 * message ID into hex.
 */
package com.calvolia.wireless.sms.sgip.Command;

import com.calvolia.wireless.sms.sgip.MessageHeader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class SGIPSubmitCommandResp extends SGIPCommand {
    /**
     * The constructor always replaces this 12-byte array with header.sequenceId, so this array is
     * never the one read.
     */
    private byte[] msgId = new byte[12];
    private int result = 0;

    private static int commandId = 0x80000003;


    public SGIPSubmitCommandResp(byte[] bytes, MessageHeader header) {
        super();
        // This is the same array as header.sequenceId, not a copy.
        this.msgId = header.sequenceId;
        this.header = header;
        this.header.commandId = commandId;
        //解析报告
        ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // readByte is signed, so body byte 0xC8 gives -56, which falls to the default case and
            // reads as another error. Empty input prints an EOFException and leaves result 0.
            this.result = dis.readByte();
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Codes 1 to 11 describe login, connection, format, phone number, message ID, length, sequence
     * and node-busy errors. Codes 21 to 33 describe routing, billing number, handset, system and
     * SMS center queue failures.
     */
    public String getErrDescription() {
        // Code 0 keeps this default text; a nonzero code without a case (12 to 20, or anything
        // above 33) reads as another error.
        String ErrDesc = "正确";
        switch (result) {

            case 1:
                ErrDesc = "非法登录，如登录名、口令出错、登录名与口令不符等";
                break;
            case 2:
                ErrDesc = "重复登录，如在同一TCP/IP 连接中连续两次以上请求登录。";
                break;
            case 3:
                ErrDesc = "连接过多，指单个节点要求同时建立的连接数过多。";
                break;
            case 4:
                ErrDesc = "登录类型错，指bind 命令中的logintype 字段出错。";
                break;
            case 5:
                ErrDesc = "参数格式错，指命令中参数值与参数类型不符或与协议规定的范围不符。";
                break;
            case 6:
                ErrDesc = "非法手机号码，协议中所有手机号码字段出现非联通号码或手机号码前未加“86”时都应报错";
                break;
            case 7:
                ErrDesc = "消息ID 错";
                break;
            case 8:
                ErrDesc = "信息长度错";
                break;
            case 9:
                ErrDesc = "非法序列号，包括序列号重复、序列号格式错误等";
                break;
            case 10:
                ErrDesc = "非法操作GNS";
                break;
            case 11:
                ErrDesc = "节点忙，指本节点存储队列满或其他原因，暂时不能提供服务的情况";
                break;
            case 21:
                ErrDesc = "目的地址不可达，指路由表存在路由且消息路由正确但被路由的节点暂时不能提供服务的情况";
                break;
            case 22:
                ErrDesc = "路由错，指路由表存在路由但消息路由出错的情况，如转错SMG等";
                break;
            case 23:
                ErrDesc = "路由不存在，指消息路由的节点在路由表中不存在";
                break;
            case 24:
                ErrDesc = "计费号码无效，鉴权不成功时反馈的错误信息";
                break;
            case 25:
                ErrDesc = "用户不能通信（如不在服务区、未开机等情况）";
                break;
            case 26:
                ErrDesc = "手机内存不足";
                break;
            case 27:
                ErrDesc = "手机不支持短消息";
                break;
            case 28:
                ErrDesc = "手机接收短消息出现错误";
                break;
            case 29:
                ErrDesc = "不知道的用户";
                break;
            case 30:
                ErrDesc = "不提供此功能";
                break;
            case 31:
                ErrDesc = "31 非法设备";
                break;
            case 32:
                ErrDesc = "系统失败";
                break;
            case 33:
                ErrDesc = "短信中心队列满";
                break;
            default:
                if (result != 0)
                    ErrDesc = "其他错误";
        }
        return ErrDesc;

    }


    @Override
    public byte[] getBytes() {
        return null;
    }

    public String getMsgId() {
        // Converts with TypeConvert.byteArrayToHexString on each call, so the string follows any
        // later change to header.sequenceId.
        return TypeConvert.byteArrayToHexString(msgId);
    }

    public int getResult() {
        return result;
    }

    public static int getCommandId() {
        // Because this is static, the response command ID can be read without an instance.
        return commandId;
    }
}
