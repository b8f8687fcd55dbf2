/*
 * Holds process-wide settings for the ISAG SMS services: the local IP used for delivery-report
 * callbacks and one shared implementation each of SmsNotification, SendSms and ReceiveSms.
 * initIsagConfig overwrites all four at once. Each getter, when its field is still null, tries to
 * load a named binding class by reflection and falls back to the matching default implementation
 * if loading or instantiating fails in any way. Passing null for an implementation to
 * initIsagConfig therefore leaves it to that lazy path.
 */
package com.calvolia.wireless.sms.isag;

import cn.com.chinatelecom.www.wsdl.ctcc.sms.notification.v2_1._interface.SmsNotification;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.notification.v2_1.service.SmsNotificationBindingDefImpl;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.receive.v2_1._interface.ReceiveSms;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.receive.v2_1.service.ReceiveSmsBindingDefImpl;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1._interface.SendSms;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1.service.SendSmsBindingDefImpl;

public class ISAGConfig {
	private static SmsNotification smsNotificationImpl = null;
	private static SendSms sendSmsImpl = null;
	private static ReceiveSms receiveSmsimpl = null;
	/**
	 * Stays at loopback until initIsagConfig runs; SMSISAGSenderDelegator puts this value into the
	 * receipt endpoint URL.
	 */
	private static String moIp="127.0.0.1";

	/**
	 * 配置IP和客户端消息通知类
	 * @param moip 本机IP
	 * @param smsNotificationImp 实现SmsNotification接口的客户端消息通知类，如果为null则使用系统默认的注册消息通知 
	 * @param sendSmsImp 短信服务提供接口
	 * @param receiveSmsimp 短信收取接口
	 */
	public static void initIsagConfig(String moip,SmsNotification smsNotificationImp,SendSms sendSmsImp,ReceiveSms receiveSmsimp)
	{
		moIp=moip;
		sendSmsImpl=sendSmsImp;
		receiveSmsimpl=receiveSmsimp;
		smsNotificationImpl=smsNotificationImp;
	}
	public static String getMoIp() {
		return moIp;
	}
	/**
	 * 获取本机短信消息通知类
	 * @return SmsNotification
	 */
	public static SmsNotification getSmsNotificationImpl() {
		if(smsNotificationImpl==null)
		{
			try{
				// Any exception here, such as the class being absent from the classpath, goes to
				// the catch and selects the default implementation, which is then kept in the
				// field.
				smsNotificationImpl=(SmsNotification)Class.forName("cn.com.chinatelecom.www.wsdl.ctcc.sms.notification.v2_1.service.SmsNotificationBindingImpl").newInstance();
			}catch(Exception e)
			{
				smsNotificationImpl=new SmsNotificationBindingDefImpl();
			}
		}
		return smsNotificationImpl;
	}
	/**
	 * 获取本机短信服务提供接口
	 * @return SendSms
	 */
	public static SendSms getSendSmsImpl() {
		if(sendSmsImpl==null)
		{
			try{
				sendSmsImpl=(SendSms)Class.forName("cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1.service.SendSmsBindingImpl").newInstance();
			}catch(Exception e)
			{
				sendSmsImpl=new SendSmsBindingDefImpl();
			}
		}
		return sendSmsImpl;
	}
	
	public static ReceiveSms getReceiveSmsimpl() {
		if(receiveSmsimpl==null)
		{
			try{
				receiveSmsimpl=(ReceiveSms)Class.forName("cn.com.chinatelecom.www.wsdl.ctcc.sms.receive.v2_1.service.ReceiveSmsBindingImpl").newInstance();
			}catch(Exception e)
			{
				receiveSmsimpl=new ReceiveSmsBindingDefImpl();
			}
		}
		return receiveSmsimpl;
	}

}
