/*
 * Integer codes for the supported gateway protocols, passed first to SMSServerConfig.
 */
package com.calvolia.wireless.sms;

/**
 * 支持短信协议常量
 * 
 */
public class SupportedType {

	public static final int CMPP2 = 1;
	public static final int CMPP3 = 2;
	public static final int SMGP = 3;
	public static final int ESMS = 4;
	public static final int SGIP = 5;
}
