/* Stand-in for the classes generated from the Parlay X 2.1 "ctcc" WSDLs, which no package registry serves: only the members this library calls, on the real Axis 1.4. */
package cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1.service;

import java.net.URL;

import cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1._interface.SendSms;

public class SendSmsServiceLocator extends org.apache.axis.client.Service {
	/** A SendSms stub that posts to the given address. */
	public SendSms getSendSms(URL portAddress) throws javax.xml.rpc.ServiceException {
		// Unlike the generated locator, this one sets no port name.
		return new SendSmsBindingStub(portAddress, this);
	}
}
