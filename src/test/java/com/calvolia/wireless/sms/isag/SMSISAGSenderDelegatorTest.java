/*
 * Checks SMSISAGSenderDelegator.sendsms against an in-process IsagEndpoint. Each call's request is
 * recorded in isag.requests, so the test reads back the addresses, text, sender name, receipt
 * endpoint and correlator, and a wrong password must end in ServiceException.
 */
package com.calvolia.wireless.sms.isag;

import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import cn.com.chinatelecom.www.schema.ctcc.common.v2_1.ServiceException;
import gateway.IsagEndpoint;

public class SMSISAGSenderDelegatorTest {
	private IsagEndpoint isag;

	@Before
	public void setUp() throws Exception {
		isag = new IsagEndpoint("sp0001", "secret");
		// The receipt endpoint expected below is built from this host; the other settings stay
		// null.
		ISAGConfig.initIsagConfig("127.0.0.2", null, null, null);
	}

	@After
	public void tearDown() {
		isag.close();
	}

	@Test
	public void sendsAnSmsAndReturnsTheGatewaysIdentifier() throws Exception {
		String id = SMSISAGSenderDelegator.sendsms(isag.url(), "sp0001", "secret", "prod01", "10661", "10661",
				"18900189000", "您好，欢迎使用", "req-1", true, "");
		IsagEndpoint.Request r = isag.requests.get(0);
		assertEquals(r.result, id);
		assertEquals(Arrays.asList("tel:18900189000"), r.addresses);
		assertEquals("您好，欢迎使用", r.message);
		assertEquals("10661", r.senderName);
		// Port 9090 and the /sms path are not among the sendsms arguments, so they come from the
		// ISAG configuration.
		assertEquals("http://127.0.0.2:9090/sms", r.receiptEndpoint);
		assertEquals("req-1", r.correlator);

		String second = SMSISAGSenderDelegator.sendsms(isag.url(), "sp0001", "secret", "prod01", "10661", "10661",
				"18900189000", "no report", "req-2", false, "");
		assertNotEquals(id, second);
		// With the report flag false, the recorded correlator is empty instead of req-2.
		assertEquals("", isag.requests.get(1).correlator);
	}

	@Test(expected = ServiceException.class)
	public void aWrongPasswordEndsInTheDeclaredFault() throws Exception {
		SMSISAGSenderDelegator.sendsms(isag.url(), "sp0001", "guess", "prod01", "10661", "10661", "18900189000",
				"text", "req-3", true, "");
	}
}
