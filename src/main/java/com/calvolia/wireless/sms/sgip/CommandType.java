package com.calvolia.wireless.sms.sgip;

/**
 * 命令类型(SGIP协议)
 */
public class CommandType {

	/** SGIP协议绑定请求(BIND) 命令ID */
	public static final int SGIP_BIND = 0x00000001;
	/** SGIP协议绑定应答(BIND_RESP) 命令ID */
	public static final int SGIP_BIND_RESP = 0x80000001;
	/** SGIP协议撤销绑定(UNBIND) 命令ID */
	public static final int SGIP_UNBIND = 0x00000002;
	/** SGIP协议撤销绑定应答(UNBIND_RESP) 命令ID */
	public static final int SGIP_UNBIND_RESP = 0x80000002;
	/** SGIP协议提交短消息(SUBMIT) 命令ID */
	public static final int SGIP_SUBMIT = 0x00000003;
	/** SGIP协议提交短消息应答(SUBMIT_RESP) 命令ID */
	public static final int SGIP_SUBMIT_RESP = 0x80000003;
	/** SGIP协议短消息投递(DELIVER) 命令ID */
	public static final int SGIP_DELIVER = 0x00000004;
	/** SGIP协议短消息投递应答(DELIVER_RESP) 命令ID */
	public static final int SGIP_DELIVER_RESP = 0x80000004;
	/** SGIP协议短消息状态报告(REPORT) 命令ID */
	public static final int SGIP_REPORT = 0x00000005;
	/** SGIP协议短消息状态报告应答(REPORT_RESP) 命令ID */
	public static final int SGIP_REPORT_RESP = 0x80000005;

}
