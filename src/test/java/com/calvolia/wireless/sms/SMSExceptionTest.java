/*
 * Checks that SMSException keeps raw message and code, that getInnermsg gives a fixed description
 * for code 3, and that code 20 falls back to the raw message.
 */
package com.calvolia.wireless.sms;

import static org.junit.Assert.*;

import org.junit.Test;

import com.calvolia.wireless.sms.exception.SMSException;

public class SMSExceptionTest {

	@Test
	public void knownCodeIsDescribedUnknownKeepsTheMessage() {
		SMSException known = new SMSException("raw", 3);
		assertEquals(3, known.getCode());
		assertEquals("raw", known.getMessage());
		assertEquals("错误代码：3 错误描述：认证错误:登录密码错误，取得正确的密码重新登录", known.getInnermsg());
		assertEquals("raw", new SMSException("raw", 20).getInnermsg());
	}
}
