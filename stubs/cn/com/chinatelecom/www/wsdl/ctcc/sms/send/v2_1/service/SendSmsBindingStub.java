/* Stand-in for the classes generated from the Parlay X 2.1 "ctcc" WSDLs, which no package registry serves: only the members this library calls, on the real Axis 1.4. */
package cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1.service;

import java.net.URL;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.message.SOAPEnvelope;
import org.apache.axis.message.SOAPHeaderElement;
import org.apache.axis.types.URI;
import org.w3c.dom.Element;

import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.ChargingInformation;
import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.PolicyException;
import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.ServiceException;
import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.SimpleReference;
import cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1._interface.SendSms;

/** Posts sendSms as a document/literal SOAP request, with the headers set on this stub, to its endpoint. */
public class SendSmsBindingStub extends org.apache.axis.client.Stub implements SendSms {
	static final String NS = "http://www.chinatelecom.com.cn/wsdl/ctcc/sms/send/v2_1/local";

	public SendSmsBindingStub(URL endpointURL, Service service) {
		this.cachedEndpoint = endpointURL;
		this.service = service;
	}

	/** @return the identifier the gateway assigned to the request */
	public String sendSms(URI[] addresses, String senderName, ChargingInformation charging, String message,
			SimpleReference receiptRequest) throws RemoteException, PolicyException, ServiceException {
		// The charging argument is never written into the request in this stub, whereas the
		// Axis-generated stub serializes every sendSms parameter.
		SOAPEnvelope request = new SOAPEnvelope();
		SOAPEnvelope response;
		try {
			for (SOAPHeaderElement header : getHeaders())
				request.addHeader(header);
			SOAPBodyElement body = new SOAPBodyElement(NS, "sendSms");
			body.setPrefix("loc");
			for (URI address : addresses)
				body.addChildElement("addresses").addTextNode(address.toString());
			body.addChildElement("senderName").addTextNode(senderName);
			body.addChildElement("message").addTextNode(message);
			if (receiptRequest != null) {
				SOAPElement receipt = body.addChildElement("receiptRequest");
				receipt.addChildElement("endpoint").addTextNode(receiptRequest.getEndpoint().toString());
				receipt.addChildElement("interfaceName").addTextNode(receiptRequest.getInterfaceName());
				receipt.addChildElement("correlator").addTextNode(receiptRequest.getCorrelator());
			}
			request.addBodyElement(body);
			Call call = (Call) service.createCall();
			call.setTargetEndpointAddress(cachedEndpoint);
			call.setSOAPActionURI("");
			response = call.invoke(request);
		} catch (AxisFault fault) {
			throw typed(fault);
		} catch (SOAPException e) {
			throw AxisFault.makeFault(e);
		} catch (javax.xml.rpc.ServiceException e) {
			throw AxisFault.makeFault(e);
		}
		try {
			Iterator<?> it = response.getFirstBody().getChildElements();
			while (it.hasNext()) {
				Object child = it.next();
				if (child instanceof SOAPElement && "result".equals(((SOAPElement) child).getElementName().getLocalName()))
					return ((SOAPElement) child).getValue();
			}
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
		throw new AxisFault("sendSmsResponse has no result");
	}

	/** The fault as PolicyException or ServiceException when its detail names one. */
	private static AxisFault typed(AxisFault fault) {
		// Faults are typed only by the name of the detail element and keep just the fault string.
		// The generated stub instead deserializes the detail into the exception's fields.
		Element[] details = fault.getFaultDetails();
		for (int i = 0; details != null && i < details.length; i++) {
			String name = details[i].getLocalName() != null ? details[i].getLocalName() : details[i].getNodeName();
			if (name.endsWith("PolicyException"))
				return new PolicyException(fault.getFaultString());
			if (name.endsWith("ServiceException"))
				return new ServiceException(fault.getFaultString());
		}
		return fault;
	}
}
