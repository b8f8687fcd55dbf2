/*
 * Sender loop for one SMSConnection: while isRunning, takes a command from the connection's queue,
 * writes it through socketSend, then files it in hmSmsSendAndWaitCheckList for
 * SecondCheckTimerTask. It ends on interrupt, when isRunning is false at the next check, or after
 * a write failure.
 */
package com.calvolia.wireless.sms;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * 短信发送线程类
 */
public class SMSQueueSentThread2 extends Thread {
	private Logger log = Logger.getLogger(getClass());

	private SMSConnection conn = null;// 短信连接对象

	public boolean isRunning = true;

	public SMSQueueSentThread2(SMSConnection conn) {
		super("queueThead");
		this.conn = conn;
	}

	public void run() {
		Command msg = null;
		try {
			while (this.isRunning && ((msg = this.conn.queue.take()) != null)) {
				try {
					this.log.debug("SUBMIT.......");
					this.log.debug("conn.queue size......." + this.conn.queue.size());
					this.conn.socketSend(msg);
					Calendar onHashMapCalendar = Calendar.getInstance();
					// Integer division picks the bucket: a 30000 ms timeout files the command 30
					// seconds ahead, 1500 ms only 1 second.
					onHashMapCalendar.add(Calendar.SECOND, (msg.getTimeOut() / 1000));
					long nextSecond = onHashMapCalendar.getTimeInMillis() / 1000;
					if (this.conn.hmSmsSendAndWaitCheckList.containsKey(new Long(nextSecond))) {
						((ArrayList) (this.conn.hmSmsSendAndWaitCheckList.get(new Long(nextSecond)))).add(msg);
					} else {
						ArrayList msgList = new ArrayList();
						msgList.add(msg);
						this.conn.hmSmsSendAndWaitCheckList.put(new Long(nextSecond), msgList);
					}
				} catch (IOException ex) {
					// The unsent command goes back on the queue and the loop ends; the connection
					// is told only while its service is running.
					this.conn.queue.add(msg);
					if (this.conn != null && this.conn.isServiceRunning) {
						log.error("短信下行通道异常!");
						ex.printStackTrace();
						this.conn.onError(new SocketException(""));
					}
					break;
				}
			}
		} catch (InterruptedException ex) {
		}
	}
}
