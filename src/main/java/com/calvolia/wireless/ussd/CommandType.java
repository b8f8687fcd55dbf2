package com.calvolia.wireless.ussd;

/**
 * USSD 协议常量
 */
public class CommandType {

	/** 由SP发起 */
	public static final int USSD_OPTYPE_START_SP = 0;

	/** 由移动用户发起 */
	public static final int USSD_OPTYPE_START_MOBILE = 1;

	/** USSD Phase II */
	public static final int USSD_VERSION_PHASE_II = 0x20;

	/** UssdOpType: PSSR/USSR 请求 */
	public static final int USSD_OPTYPE_PSSR_USSR = 1;
}
