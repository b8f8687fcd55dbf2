package com.calvolia.wireless.sms.esms;

/**
 * 命令类型常量
 */
public class CommandType {

	/**
	 * 鉴别信息
	 */
	public static final int ESMS_LOGIN = 0x00000001;
	/**
	 * 鉴别信息响应
	 */
	public static final int ESMS_LOGIN_RESP = 0x80000001;
	/**
	 * 改变在线状态
	 */
	public static final int ESMS_LOGOUT = 0x00000002;

	/**
	 * 改变在线状态响应
	 */
	public static final int ESMS_LOGOUT_RESP = 0x80000002;
	/**
	 * 群发短信
	 */
	public static final int ESMS_SUBMIT = 0x00000004;
	/**
	 * 单发/群发短信
	 */
	public static final int ESMS_SUBMIT1 = 0x00000014;
	/**
	 * 定时单发/群发
	 */
	public static final int ESMS_SUBMIT2 = 0x00000024;
	/**
	 * 判断是否为营销短信许可，以及查询短信内容合法性
	 */
	public static final int ESMS_SUBMIT3 = 0x00000034;
	
	/**
	 * 群发短信响应
	 */
	public static final int ESMS_SUBMIT_RESP = 0x80000004;
	/**
	 * 下发短信
	 */
	public static final int ESMS_DELIVER = 0x00000005;
	/**
	 * 下发短信响应
	 */
	public static final int ESMS_DELIVER_RESP = 0x80000005;
	/**
	 * 发送链路检测
	 */
	public static final int ESMS_ACTIVE_TEST = 0x00000007;
	/**
	 * 发送链路检测响应
	 */
	public static final int ESMS_ACTIVE_TEST_RESP = 0x80000007;

}
