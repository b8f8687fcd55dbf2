/*
 * Checks the per-second timeout sweep of a never-started CMPP2Connection: two commands are filed
 * under a second three seconds past, and one run of SecondCheckTimerTask must report both and
 * empty the check list.
 */
package com.calvolia.wireless.sms;

import static com.calvolia.wireless.sms.RecordingReceiver.next;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

import com.calvolia.wireless.sms.cmpp2.CMPP2Connection;
import com.calvolia.wireless.sms.exception.SMSException;

public class SMSConnectionTest {

	static Command command(int timeout) {
		Command c = new Command() {
			public byte[] getBytes() {
				return new byte[0];
			}
		};
		c.setTimeOut(timeout);
		return c;
	}

	@Test
	public void aSkippedSecondIsCheckedAndARetryThatCannotBeSentIsReported() throws Exception {
		CMPP2Connection conn = new CMPP2Connection("901234", "secret", "127.0.0.1", 1);
		RecordingReceiver receiver = new RecordingReceiver();
		conn.setReceiver(receiver);
		// The errors queue must first yield an SMSException with code -1, then retried paired with
		// an IllegalArgumentException.
		Command expired = command(Integer.MAX_VALUE), retried = command(1000);
		conn.hmSmsSendAndWaitCheckList.put(System.currentTimeMillis() / 1000 - 3, new ArrayList<Command>(Arrays.asList(expired, retried)));

		conn.new SecondCheckTimerTask().run();
		assertEquals(-1, ((SMSException) next(receiver.errors, 1)[1]).getCode());
		Object[] notSent = next(receiver.errors, 1);
		assertSame(retried, notSent[0]);
		assertTrue(notSent[1] instanceof IllegalArgumentException);
		assertTrue(conn.hmSmsSendAndWaitCheckList.isEmpty());
	}
}
