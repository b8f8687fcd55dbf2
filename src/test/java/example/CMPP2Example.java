/*
 * Starts an Ismg on loopback and connects a CMPP2Connection to it. It sends one message that asks
 * for a report, then waits up to 10 s for both OnAsyncSend and the state report. Afterwards it
 * stops the connection and the gateway and exits with 0, or with 1 on timeout.
 */
package example;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.IReceiver;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.cmpp2.CMPP2Connection;
import com.calvolia.wireless.sms.cmpp2.CMPP2Message;
import com.calvolia.wireless.sms.cmpp2.CMPP2StateReport;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2DeliverCommand;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import gateway.Ismg;

/** Sends one SMS through CMPP2Connection to the stand-in ISMG and prints the callbacks. */
public class CMPP2Example {
	public static void main(String[] args) throws Exception {
		// One count is for OnAsyncSend and one for the state report.
		final CountDownLatch done = new CountDownLatch(2);
		Ismg ismg = new Ismg(0x20, "901234", "secret");
		CMPP2Connection conn = new CMPP2Connection("901234", "secret", "127.0.0.1", ismg.getPort(), "10658");
		conn.setReceiver(new IReceiver() {
			public void OnAsyncSend(String msgId, Command msg) {
				System.out.println("OnAsyncSend: Msg_Id " + msgId);
				done.countDown();
			}

			public void OnStateReportReceived(Command msg) {
				// A report arrives as a Cmpp2DeliverCommand, whose getReport holds the msgId,
				// status and destination.
				CMPP2StateReport report = ((Cmpp2DeliverCommand) msg).getReport();
				System.out.println("OnStateReportReceived: Msg_Id " + report.getMsgId() + " " + report.getStat() + " "
						+ report.getDest_terminal_Id());
				done.countDown();
			}

			public void OnReceiveMessage(Message msg) {
			}

			public void OnCommandResp() {
			}

			public void OnError(Command msg, Exception ex) {
			}
		});
		conn.start();
		conn.asyncSend(new CMPP2Message(1, 1, 1, 0, "TEST", 0, "", 0, 0, 15, "901234", "01", "0", null, null, "10658",
				new String[] { "13800138000" }, "你好".getBytes("GBK")));
		boolean ok = done.await(10, TimeUnit.SECONDS);
		conn.stop();
		ismg.close();
		System.exit(ok ? 0 : 1);
	}
}
