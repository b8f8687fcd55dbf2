/* Stand-in for China Telecom ISAG's Parlay X 2.1 SendSms endpoint, which these machines lack: a SOAP/HTTP endpoint on a loopback port. */
package gateway;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Parses each sendSms request, checks spPassword = MD5(spId + password + timeStamp) from its RequestSOAPHeader, and
 * answers sendSmsResponse with a request identifier of its own, or a SOAP fault whose detail is a ServiceException.
 */
public class IsagEndpoint implements AutoCloseable {
	static final String COMMON = "http://www.chinatelecom.com.cn/schema/ctcc/common/v2_1";
	static final String LOCAL = "http://www.chinatelecom.com.cn/wsdl/ctcc/sms/send/v2_1/local";

	/** A sendSms request as received. */
	public static class Request {
		public String spId, productId, timeStamp, oa, fa, linkId, senderName, message, receiptEndpoint, interfaceName,
				correlator, result;
		public final List<String> addresses = new ArrayList<String>();
	}

	private final HttpServer server;
	private final String spId, password;
	private final AtomicInteger nextId = new AtomicInteger(1);
	public final List<Request> requests = new CopyOnWriteArrayList<Request>();

	public IsagEndpoint(String spId, String password) throws IOException {
		this.spId = spId;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// This answers every path, not only the one url() names.
		server.createContext("/", this::exchange);
		server.start();
	}

	/** Where SendSms is served. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/SendSmsService/services/SendSms";
	}

	public void close() {
		server.stop(0);
	}

	private static String child(Element parent, String name) {
		NodeList l = parent.getElementsByTagNameNS("*", name);
		return l.getLength() == 0 ? null : l.item(0).getTextContent();
	}

	private void exchange(HttpExchange ex) throws IOException {
		int status = 200;
		String body;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			Document doc = f.newDocumentBuilder().parse(ex.getRequestBody());
			Element header = (Element) doc.getElementsByTagNameNS(COMMON, "RequestSOAPHeader").item(0);
			Element send = (Element) doc.getElementsByTagNameNS(LOCAL, "sendSms").item(0);
			Request r = new Request();
			r.spId = child(header, "spId");
			r.productId = child(header, "productId");
			r.timeStamp = child(header, "timeStamp");
			r.oa = child(header, "OA");
			r.fa = child(header, "FA");
			r.linkId = child(header, "linkId");
			NodeList addresses = send.getElementsByTagNameNS("*", "addresses");
			for (int i = 0; i < addresses.getLength(); i++)
				r.addresses.add(addresses.item(i).getTextContent());
			r.senderName = child(send, "senderName");
			r.message = child(send, "message");
			r.receiptEndpoint = child(send, "endpoint");
			r.interfaceName = child(send, "interfaceName");
			r.correlator = child(send, "correlator");
			String expected = hex(Gateway.md5((spId + password + r.timeStamp).getBytes(StandardCharsets.UTF_8)));
			if (spId.equals(r.spId) && expected.equals(child(header, "spPassword"))) {
				r.result = String.valueOf(nextId.getAndIncrement());
				body = "<ns1:sendSmsResponse xmlns:ns1=\"" + LOCAL + "\"><ns1:result>" + r.result + "</ns1:result></ns1:sendSmsResponse>";
			} else {
				status = 500;
				body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>SVC0001: invalid spId or spPassword</faultstring>"
						+ "<detail><ns1:ServiceException xmlns:ns1=\"" + COMMON + "\"><messageId>SVC0001</messageId>"
						+ "<text>invalid spId or spPassword</text></ns1:ServiceException></detail></soapenv:Fault>";
			}
			requests.add(r);
		} catch (Exception e) {
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + e + "</faultstring></soapenv:Fault>";
		}
		byte[] out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		ex.sendResponseHeaders(status, out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(out);
		}
	}

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}
}
