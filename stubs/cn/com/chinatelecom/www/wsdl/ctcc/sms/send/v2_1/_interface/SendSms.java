/* Stand-in for the classes generated from the Parlay X 2.1 "ctcc" WSDLs, which no package registry serves: only the members this library calls, on the real Axis 1.4. */
package cn.com.chinatelecom.www.wsdl.ctcc.sms.send.v2_1._interface;

/** The SendSms port type; none of its operations is called through this type. */
public interface SendSms extends java.rmi.Remote {
}
