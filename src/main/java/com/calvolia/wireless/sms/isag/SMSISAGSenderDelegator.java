/*
 * Sends one SMS through an ISAG SendSms SOAP service in a single static call. It builds a receipt
 * reference pointing back at this host's notification endpoint and obtains an Axis stub for the
 * given service URL. It then attaches an authentication header carrying a time-stamped MD5
 * password and invokes sendSms for the single target number, returning the service's result
 * string.
 */
package com.calvolia.wireless.sms.isag;

import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.PolicyException;
import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.ServiceException;
import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.SimpleReference;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1.service.SendSmsBindingStub;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1.service.SendSmsServiceLocator;

import com.calvolia.framework.util.MD5Helper;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.xml.soap.SOAPException;

import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.types.URI;

public class SMSISAGSenderDelegator{
	/**
	 * 短信发送
	 * @param senderaddress isag中短信发送服务接口url地址
	 * @param spid isag中提供的spid
	 * @param spwd isag中提供的spwd
	 * @param productid isag中提供的productid
	 * @param fa 如果platform=6，则fa=真实接入号码；否则，fa=isag中提供的spnumber
	 * @param sourceNumber isag中提供的spnumber
	 * @param mobile 目标手机号
	 * @param content 短信内容
	 * @param requestIdentifier 请求标识 必须保证唯一
	 * @param needreport 是否需要isag报告短信状态
	 * @param linkId 请注意此参数与isag配置有关 如果未与isag约定此参数，请至为"";
	 * @return sendSms 服务返回的结果
	 * @throws PolicyException
	 * @throws ServiceException
	 * @throws RemoteException
	 * @throws URI.MalformedURIException
	 * @throws MalformedURLException
	 * @throws javax.xml.rpc.ServiceException
	 * @throws SOAPException
	 */
	public static String sendsms(
			String senderaddress,
			String spid,
			String spwd,
			String productid,
			String fa,
			String sourceNumber,
			String mobile,
			String content,
			String requestIdentifier,
			boolean needreport,
			String linkId)throws PolicyException,
			ServiceException, RemoteException, URI.MalformedURIException,
			MalformedURLException, javax.xml.rpc.ServiceException,
			SOAPException {
		SimpleReference receiptRequest = new SimpleReference();
		// The callback address comes from ISAGConfig.getMoIp(), so initIsagConfig should run
		// before sending if reports must reach this host; port 9090 and path /sms are fixed.
		receiptRequest.setEndpoint(new URI("http://" + ISAGConfig.getMoIp() + ":9090/sms"));
		receiptRequest.setInterfaceName("SmsNotification");
		if(!needreport)
		{
			// When no report is requested the correlator is empty; otherwise the request
			// identifier is what ties later reports to this send.
			receiptRequest.setCorrelator("");
		}else
		{
			receiptRequest.setCorrelator(requestIdentifier);
		}

		SendSmsServiceLocator smsSendLocator = new SendSmsServiceLocator();
		SendSmsBindingStub sendSmsService = (SendSmsBindingStub) smsSendLocator
				.getSendSms(new URL(senderaddress));
		SOAPHeaderElement header = new SOAPHeaderElement(
				"http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1",
				"RequestSOAPHeader");
		header.addChildElement("spId").setValue(spid);
		header.addChildElement("productId").setValue(productid);
		// 密码计算
		SimpleDateFormat sdf = new SimpleDateFormat("MMddHHmmss");
		// The timestamp has ten digits, month through second, with no year. The same string is
		// both hashed into the password and sent as timeStamp, so the receiver gets the exact
		// value that was hashed.
		String timeStamp = sdf.format(Calendar.getInstance().getTime());
		String newpass = MD5Helper.generateMD5HexString(spid + spwd
				+ timeStamp);
		header.addChildElement("spPassword").setValue(newpass);
		header.addChildElement("timeStamp").setValue(timeStamp);
		// OA and the single destination URI both use the tel: form of the target mobile.
		header.addChildElement("OA").setValue("tel:" + mobile);
		header.addChildElement("FA").setValue(fa);
		header.addChildElement("linkId").setValue(linkId);
		header.addChildElement("SAN");
		sendSmsService.setHeader(header);

		// sourceNumber is passed as the sender name, and the charging argument is null.
		return sendSmsService
				.sendSms(new URI[] { new URI("tel:" + mobile) },
						sourceNumber, null, content, receiptRequest);
	}

	
}
