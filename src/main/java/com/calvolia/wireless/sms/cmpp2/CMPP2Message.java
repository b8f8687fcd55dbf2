/*
 * Represents one CMPP2 short message and converts it between fields and the byte layout of a
 * message body. Bytes come in through ParseFromCmpp2DeliverCommand, which reads a shorter layout,
 * or through the byte[] constructor, which reads the full layout with fee, time and
 * multi-destination fields. The validating constructor builds a message from values instead.
 * toBytes writes the full layout in exactly the order the byte[] constructor reads it, so the two
 * must change together. All paths fill the same private fields, and msgId stays zero unless one of
 * the parsers sets it.
 */
package com.calvolia.wireless.sms.cmpp2;

import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.util.Date;

public class CMPP2Message extends Message {

    /**
     * Neither parser reads ssoid and toBytes does not write it; only its getter and setter touch
     * it.
     */
    private String ssoid; //sso id

    private int pk_Total; //相同信息总数[1,255]

    private int pk_Number; //相同信息的序号[1,255]

    private int registered_Delivery; // 是否要求返回状态确认报告 0 不需要 1 需要 2 产生SMC话单(该类型短信仅供网关计费使用，不发送给目的终端)

    private int msg_Level; //信息级别

    private String service_Id; //业务标识

    private int fee_UserType; //计费用户类型字段 0: 对目的终端MSISDN计费；1：对源终端MSISDN计费；2：对SP计费 3：表示本字段无效，对谁计费参见fee_Terminal_Id字段。

    private String fee_Terminal_Id; //被计费用户的号码

    private int tp_Pid; //GSM协议类型

    private int tp_Udhi; //GSM协议类型

    private int msg_Fmt; //信息格式 0：ASCII串；3：写卡操作；4：二进制信息；8：UCS2编码；15：GB码（GBK扩展编码）

    private String msg_Src; //信息内容来源(SP_Id)

    //资费类别01：对“计费用户号码”免费02：对“计费用户号码”按条计信息费03：对“计费用户号码”按包月收取信息费04：对“计费用户号码”的信息费封顶05：对“计费用户号码”的收费是由SP实现 
    private String fee_Type; //资费类别 

    private String fee_Code; //资费标准编码(分)

    private Date valid_Time; //存活有效期

    private Date at_Time; //定时发送时间

    private String src_Terminal_Id; //源号码

    private String[] dest_Terminal_Id; //接收短信的号码

    private byte[] msg_Content; //短信内容

    /**
     * Eight zero bytes make this BigInteger zero. There is no setter, so a message built by the
     * validating constructor keeps zero, and toBytes writes it through TypeConvert.long2byte.
     */
    private BigInteger msgId = new BigInteger(new byte[8]);

    /**
     * Used only by ParseFromCmpp2DeliverCommand, which fills a subset of fields; every other field
     * keeps its Java default (0 or null).
     */
    private CMPP2Message() {

    }

    /**
     * 从接收到的cmpp2_Deliver指令中获取上行信息
     * @param data cmpp2_Deliver命令内容
     */
    public static CMPP2Message ParseFromCmpp2DeliverCommand(byte[] data) {
        CMPP2Message msg = new CMPP2Message();
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            // Layout read here, in order: 8-byte id, 21-byte receiving number, 10-byte service id,
            // one byte each for tp_Pid, tp_Udhi and msg_Fmt, 21-byte sender number, one byte
            // registered_Delivery, one length byte, then the content. The content therefore starts
            // at offset 65.
            byte[] messagesId = new byte[8];
            dis.read(messagesId);
            msg.msgId = TypeConvert.byte2long(messagesId);
            // The single number is wrapped in a one-element array so it fits the same field a
            // multi-destination message uses. Unlike in the byte[] constructor, strings read here
            // are not trimmed.
            msg.dest_Terminal_Id = new String[] { TypeConvert.bytes2String(dis, 21) }; //接收短信的手机号，即本设备服务号码
            msg.service_Id = TypeConvert.bytes2String(dis, 10); //业务标识
            msg.tp_Pid = dis.readByte(); //GSM协议类型
            msg.tp_Udhi = dis.readByte(); //GSM协议类型
            msg.msg_Fmt = dis.readByte(); //信息格式 0：ASCII串；3：写卡操作；4：二进制信息；8：UCS2编码；15：GB码（GBK扩展编码）
            msg.src_Terminal_Id = TypeConvert.bytes2String(dis, 21); //短信息发送方的手机号
            msg.registered_Delivery = dis.readByte();
            // readByte is signed, so lengths above 127 come back negative; adding 256 restores the
            // 0..255 range. For example, 0xC8 reads as -56 and becomes 200.
            int msglength = dis.readByte(); //消息长度
            if (msglength < 0) {
                msglength = msglength + 256;
            }
            msg.msg_Content = new byte[msglength];
            dis.read(msg.msg_Content);
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return msg;
    }

    /**
     * Reads the full layout field by field and trims padding from every text field. With one
     * destination and 5 content bytes this body is 144 bytes long. The 8 trailing zero bytes that
     * toBytes appends are not consumed.
     */
    public CMPP2Message(byte[] data) {
        ByteArrayInputStream bis = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bis);
        try {
            byte[] messagesId = new byte[8];
            dis.read(messagesId);
            msgId = TypeConvert.byte2long(messagesId);
            pk_Total = dis.readByte();
            pk_Number = dis.readByte();
            registered_Delivery = dis.readByte();
            msg_Level = dis.readByte();
            service_Id = TypeConvert.bytes2String(dis, 10).trim();
            fee_UserType = dis.readByte();
            fee_Terminal_Id = TypeConvert.bytes2String(dis, 21).trim();
            tp_Pid = dis.readByte();
            tp_Udhi = dis.readByte();
            msg_Fmt = dis.readByte();
            msg_Src = TypeConvert.bytes2String(dis, 6).trim();
            fee_Type = TypeConvert.bytes2String(dis, 2).trim();
            fee_Code = TypeConvert.bytes2String(dis, 6).trim();
            // Both 17-byte time fields pass through TypeConvert.String2SMPPDate. A ParseException
            // jumps to the catch below and leaves every later field unset.
            valid_Time = TypeConvert.String2SMPPDate(TypeConvert.bytes2String(dis, 17).trim());
            at_Time = TypeConvert.String2SMPPDate(TypeConvert.bytes2String(dis, 17).trim());
            src_Terminal_Id = TypeConvert.bytes2String(dis, 21).trim();
            // The destination count is read unsigned (0..255), and each destination takes 21
            // bytes, so this count decides where the content length byte lies.
            int dest_tl = dis.readUnsignedByte();
            dest_Terminal_Id = new String[dest_tl];
            for (int i = 0; i < dest_tl; i++) {
                dest_Terminal_Id[i] = TypeConvert.bytes2String(dis, 21).trim();
            }
            // Same signed-to-unsigned correction as in ParseFromCmpp2DeliverCommand.
            int message_length = dis.readByte();
            if (message_length < 0) {
                message_length = message_length + 256;
            }
            msg_Content = new byte[message_length];
            dis.read(msg_Content);
            dis.close();
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }

    }

    /**
     * Every check runs before any field is assigned, so a failed check throws without storing
     * anything. Text lengths must not exceed the fixed widths toBytes gives them: service_Id 10,
     * fee_Type 2, fee_Code 6, and 21 for each number. Numeric fields must fit one unsigned byte,
     * and at most 100 destinations are allowed. A null among the checked strings or arrays throws
     * NullPointerException from its length call.
     */
    public CMPP2Message(int pk_Total, int pk_Number, int registered_Delivery, int msg_Level, String service_Id,
            int fee_UserType, String fee_Terminal_Id, int tp_Pid, int tp_Udhi, int msg_Fmt, String msg_Src,
            String fee_Type, String fee_Code, Date valid_Time, Date at_Time, String src_Terminal_Id,
            String[] dest_Terminal_Id, byte[] msg_Content) throws IllegalArgumentException {
        if (pk_Total < 1 || pk_Total > 255) {
            throw new IllegalArgumentException("信息总数（pk_total）值须在1和255之间");
        }
        if (pk_Number < 1 || pk_Number > 255) {
            throw new IllegalArgumentException("信息序号（pk_Number）值须在1和255之间");
        }
        // registered_Delivery accepts only 0, 1 or 2, which is narrower than its byte.
        if (registered_Delivery < 0 || registered_Delivery > 2) {
            throw new IllegalArgumentException("回馈状态报告（registered_Delivery）值须在0和2之间");
        }
        if (msg_Level < 0 || msg_Level > 255) {
            throw new IllegalArgumentException("信息级别（msg_Level)值必须在0和255之间");
        }
        if (service_Id.length() > 10) {
            throw new IllegalArgumentException("业务类型（service_Id）字符串长度不得大于10");
        }
        if (fee_UserType < 0 || fee_UserType > 3) {
            throw new IllegalArgumentException("计费用户类型(fee_UserType)必须在0和3之间");
        }
        if (fee_Terminal_Id.length() > 21) {
            throw new IllegalArgumentException("被计费用户号码(fee_Terminal_Id)字符串长度不得大于21");
        }
        if (tp_Pid < 0 || tp_Pid > 255) {
            throw new IllegalArgumentException("tp_Pid必须在0和255之间");
        }
        if (tp_Udhi < 0 || tp_Udhi > 255) {
            throw new IllegalArgumentException("tp_Udhi必须在0和255之间");
        }
        if (msg_Fmt < 0 || msg_Fmt > 255) {
            throw new IllegalArgumentException("信息格式（msg_Fmt）必须在0和255之间");
        }
        if (fee_Type.length() > 2) {
            throw new IllegalArgumentException("资费类型（fee_Type）字符串串长度不得大于2");
        }
        if (fee_Code.length() > 6) {
            throw new IllegalArgumentException("资费代码（fee_Code）字符串长度不得大于6");
        }
        if (src_Terminal_Id.length() > 21) {
            throw new IllegalArgumentException("原号码(src_Terminal_Id)字符串长度不得大于21");
        }
        if (dest_Terminal_Id.length > 100) {
            throw new IllegalArgumentException("接受短信的用户总数不得大于100");
        }
        // Each destination number is checked separately against the 21-byte field, counting
        // characters.
        for (int i = 0; i < dest_Terminal_Id.length; i++) {
            if (dest_Terminal_Id[i].length() > 21)
                throw new IllegalArgumentException("接受短信的号码(dest_Terminal_Id)长度不得大于21");
        }

        // Arrays are stored as given, so later changes by the caller to dest_Terminal_Id or
        // msg_Content show up in toBytes.
        this.pk_Total = pk_Total;
        this.pk_Number = pk_Number;
        this.registered_Delivery = registered_Delivery;
        this.msg_Level = msg_Level;
        this.service_Id = service_Id;
        this.fee_UserType = fee_UserType;
        this.fee_Terminal_Id = fee_Terminal_Id;
        this.tp_Pid = tp_Pid;
        this.tp_Udhi = tp_Udhi;
        this.msg_Fmt = msg_Fmt;
        this.msg_Src = msg_Src;
        this.fee_Type = fee_Type;
        this.fee_Code = fee_Code;
        this.valid_Time = valid_Time;
        this.at_Time = at_Time;
        this.src_Terminal_Id = src_Terminal_Id;
        this.dest_Terminal_Id = dest_Terminal_Id;
        this.msg_Content = msg_Content;
    }

    @Override
    public byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            bos.write(TypeConvert.long2byte(msgId)); //Msg_Id
            bos.write((byte) pk_Total); //Pk_total
            bos.write((byte) pk_Number); //pk_Number
            bos.write((byte) registered_Delivery); //registered_Delivery
            bos.write((byte) msg_Level); //Msg_level
            bos.write(TypeConvert.String2Bytes(service_Id, 10, true)); //service_Id
            bos.write((byte) fee_UserType); //FeeUserType
            bos.write(TypeConvert.String2Bytes(fee_Terminal_Id, 21, true)); //fee_Terminal_Id
            bos.write((byte) tp_Pid); //tp_Pid
            bos.write((byte) tp_Udhi); //tp_Udhi
            bos.write((byte) msg_Fmt); //msg_Fmt
            bos.write(TypeConvert.String2Bytes(msg_Src, 6, true)); //msg_Src
            bos.write(TypeConvert.String2Bytes(fee_Type, 2, true)); //fee_Type
            bos.write(TypeConvert.String2Bytes(fee_Code, 6, true)); //fee_Code
            // Each time goes through TypeConvert.SMPPDate2String before being fitted into its
            // 17-byte field.
            bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(valid_Time), 17, false)); //valid_Time
            bos.write(TypeConvert.String2Bytes(TypeConvert.SMPPDate2String(at_Time), 17, false)); //at_Time
            bos.write(TypeConvert.String2Bytes(src_Terminal_Id, 21, true)); //src_Terminal_Id
            // The count byte is the array length. The validating constructor caps it at 100, but
            // setDest_Terminal_Id does not.
            bos.write((byte) dest_Terminal_Id.length); //dest_Terminal_Id_Total
            for (int i = 0; i < dest_Terminal_Id.length; i++) {
                bos.write(TypeConvert.String2Bytes(dest_Terminal_Id[i], 21, true));
            }
            // Only the low 8 bits of the content length are written, so 300 content bytes would be
            // announced as 44 while all 300 are still written.
            bos.write((byte) msg_Content.length); //MsgLength
            bos.write(msg_Content); //Msg_Content
            //添加8个字节的填充段
            for (int i = 0; i < 8; i++) {
                bos.write(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * @return the at_Time
     */
    public Date getAt_Time() {
        return at_Time;
    }

    /**
     * @param at_Time
     *            the at_Time to set
     */
    public void setAt_Time(Date at_Time) {
        this.at_Time = at_Time;
    }

    /**
     * @return the dest_Terminal_Id
     */
    public String[] getDest_Terminal_Id() {
        // Returns the stored array itself, so changing its elements changes what toBytes writes.
        return dest_Terminal_Id;
    }

    /**
     * @param dest_Terminal_Id
     *            the dest_Terminal_Id to set
     */
    public void setDest_Terminal_Id(String[] dest_Terminal_Id) {
        // Setters store values without the range and length checks of the validating constructor.
        this.dest_Terminal_Id = dest_Terminal_Id;
    }

    /**
     * @return the fee_Code
     */
    public String getFee_Code() {
        return fee_Code;
    }

    /**
     * @param fee_Code
     *            the fee_Code to set
     */
    public void setFee_Code(String fee_Code) {
        this.fee_Code = fee_Code;
    }

    /**
     * @return the fee_Terminal_Id
     */
    public String getFee_Terminal_Id() {
        return fee_Terminal_Id;
    }

    /**
     * @param fee_Terminal_Id
     *            the fee_Terminal_Id to set
     */
    public void setFee_Terminal_Id(String fee_Terminal_Id) {
        this.fee_Terminal_Id = fee_Terminal_Id;
    }

    /**
     * @return the fee_Type
     */
    public String getFee_Type() {
        return fee_Type;
    }

    /**
     * @param fee_Type
     *            the fee_Type to set
     */
    public void setFee_Type(String fee_Type) {
        this.fee_Type = fee_Type;
    }

    /**
     * @return the fee_UserType
     */
    public int getFee_UserType() {
        return fee_UserType;
    }

    /**
     * @param fee_UserType
     *            the fee_UserType to set
     */
    public void setFee_UserType(int fee_UserType) {
        this.fee_UserType = fee_UserType;
    }

    /**
     * @return the msg_Content
     */
    public byte[] getMsg_Content() {
        // Returns the stored content array itself rather than a copy.
        return msg_Content;
    }

    /**
     * @param msg_Content
     *            the msg_Content to set
     */
    public void setMsg_Content(byte[] msg_Content) {
        this.msg_Content = msg_Content;
    }

    /**
     * @return the msg_Fmt
     */
    public int getMsg_Fmt() {
        return msg_Fmt;
    }

    /**
     * @param msg_Fmt
     *            the msg_Fmt to set
     */
    public void setMsg_Fmt(int msg_Fmt) {
        this.msg_Fmt = msg_Fmt;
    }

    /**
     * @return the msg_Level
     */
    public int getMsg_Level() {
        return msg_Level;
    }

    /**
     * @param msg_Level
     *            the msg_Level to set
     */
    public void setMsg_Level(int msg_Level) {
        this.msg_Level = msg_Level;
    }

    /**
     * @return the msg_Src
     */
    public String getMsg_Src() {
        return msg_Src;
    }

    /**
     * @param msg_Src
     *            the msg_Src to set
     */
    public void setMsg_Src(String msg_Src) {
        this.msg_Src = msg_Src;
    }

    /**
     * @return the pk_Number
     */
    public int getPk_Number() {
        return pk_Number;
    }

    /**
     * @param pk_Number
     *            the pk_Number to set
     */
    public void setPk_Number(int pk_Number) {
        this.pk_Number = pk_Number;
    }

    /**
     * @return the pk_Total
     */
    public int getPk_Total() {
        return pk_Total;
    }

    /**
     * @param pk_Total
     *            the pk_Total to set
     */
    public void setPk_Total(int pk_Total) {
        this.pk_Total = pk_Total;
    }

    /**
     * @return the registered_Delivery
     */
    public int getRegistered_Delivery() {
        return registered_Delivery;
    }

    /**
     * @param registered_Delivery
     *            the registered_Delivery to set
     */
    public void setRegistered_Delivery(int registered_Delivery) {
        this.registered_Delivery = registered_Delivery;
    }

    /**
     * @return the service_Id
     */
    public String getService_Id() {
        return service_Id;
    }

    /**
     * @param service_Id
     *            the service_Id to set
     */
    public void setService_Id(String service_Id) {
        this.service_Id = service_Id;
    }

    /**
     * @return the src_Terminal_Id
     */
    public String getSrc_Terminal_Id() {
        return src_Terminal_Id;
    }

    /**
     * @param src_Terminal_Id
     *            the src_Terminal_Id to set
     */
    public void setSrc_Terminal_Id(String src_Terminal_Id) {
        this.src_Terminal_Id = src_Terminal_Id;
    }

    /**
     * @return the tp_Pid
     */
    public int getTp_Pid() {
        return tp_Pid;
    }

    /**
     * @param tp_Pid
     *            the tp_Pid to set
     */
    public void setTp_Pid(int tp_Pid) {
        this.tp_Pid = tp_Pid;
    }

    /**
     * @return the tp_Udhi
     */
    public int getTp_Udhi() {
        return tp_Udhi;
    }

    /**
     * @param tp_Udhi
     *            the tp_Udhi to set
     */
    public void setTp_Udhi(int tp_Udhi) {
        this.tp_Udhi = tp_Udhi;
    }

    /**
     * @return the valid_Time
     */
    public Date getValid_Time() {
        return valid_Time;
    }

    /**
     * @param valid_Time
     *            the valid_Time to set
     */
    public void setValid_Time(Date valid_Time) {
        this.valid_Time = valid_Time;
    }

    /**
     * @return the msgId
     */
    public BigInteger getMsgId() {
        return msgId;
    }

    /**
     * @return the ssoid
     */
    public String getSsoid() {
        return ssoid;
    }

    /**
     * @param ssoid
     *            the ssoid to set
     */
    public void setSsoid(String ssoid) {
        this.ssoid = ssoid;
    }

}
