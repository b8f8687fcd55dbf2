/*
 * Runs one TCP link to an SMS gateway. innerStart opens the socket, starts a thread that hands the
 * input stream to onDataReceive, starts an SMSQueueSentThread2 that drains the send queue through
 * socketSend, and schedules a heartbeat and a once-per-second timeout check on one Timer. Commands
 * enter through send(Command), which counts new ones in runningQueue against the warning and abort
 * thresholds; the sender thread files each written command under the second its timeout expires,
 * and SecondCheckTimerTask resends still-flagged ones with doubled timeouts until a ceiling.
 * Socket failures reach onError, which stops the link and starts a RestartThread unless a restart
 * or reSetConfig is already under way.
 */
package com.calvolia.wireless.sms;

import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.exception.OutOfQueueException;
import com.calvolia.wireless.sms.exception.SMSConnectionRunningException;
import com.calvolia.wireless.sms.exception.SMSException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.log4j.Logger;

/**
 * 短信处理抽象类
 */
public abstract class SMSConnection {
	/**
	 * With all 500 threads busy and 100 tasks queued, the thread calling execute runs the callback
	 * itself, so callbacks are slowed rather than dropped.
	 */
	private static RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();

	/**
	 * Static, so every connection shares it: 30 core threads, up to 500, and threads above the
	 * core end after 3 idle seconds.
	 */
	public static ThreadPoolExecutor dhMmsPool = new ThreadPoolExecutor(30, 500, 3, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100), rejectedExecutionHandler);

	private Logger log = Logger.getLogger(getClass());

	protected Socket socket;// 连接短信网关的套接字

	protected IReceiver receiver;// 网关相关数据、状态接收接口

	protected boolean isServiceRunning;// 是否开启服务

	protected SMSServerConfig config;// 短信网关信息配置

	/** 队列发送线程 */
	protected SMSQueueSentThread2 sendThread;

	protected int m_retryCount = 4;// 重发次数

	/** 队列 */
	protected SmsSendQueue<Command> queue = new SmsSendQueue<Command>();// 短信发送队列

	/**
	 * Keys are Long epoch seconds at which a command's wait expires; values are ArrayLists of
	 * Commands. The sender thread adds to it and SecondCheckTimerTask empties it.
	 */
	protected ConcurrentHashMap hmSmsSendAndWaitCheckList = new ConcurrentHashMap();// 短信等待超时检查列表

	protected HashMap hmCommandSync = new HashMap();// 短信查询列表

	/**
	 * Holds first-time commands accepted by send; its size is what the warning and abort
	 * thresholds are checked against.
	 */
	protected ArrayList runningQueue = new ArrayList();// 待发送队列

	protected volatile long trId = 1;// 短信事务id

	private Timer innerTimer = null;// 内部定时器

	private Timer tActive = null;// 连接激活定时器，每activetime秒发送一次短信连接状态检测数据

	protected RestartThread restartThread = null;// 重载网关重启线程

	/**
	 * True while reSetConfig runs; isAbleToSend refuses sends and onError skips reconnecting while
	 * it is set.
	 */
	protected AtomicBoolean isConnectting = new AtomicBoolean(false);// 网关是否在重载或初始化过程中，即是否可以发短信

	protected Thread receive;// 短信上行接收

	protected Calendar lastActiveTime = Calendar.getInstance();// 最后更新时间

	public SMSConnection(SMSServerConfig sconfig) {
		this.config = sconfig;
	}

	/**
	 * 初始化并开启短信连接
	 * 
	 * @throws SMSConnectionRunningException
	 *             短信连接运行
	 * @throws InvalidUsernamePasswordException
	 *             无效的用户名和密码
	 * @throws IOException
	 *             读取异常
	 */
	public abstract void start() throws SMSConnectionRunningException, InvalidUsernamePasswordException, IOException;

	/**
	 * 内部使用init
	 * 
	 * @throws UnknownHostException
	 *             不知的host
	 * @throws IOException
	 *             读取异常
	 */
	protected void innerStart() throws UnknownHostException, IOException {
		// The old sender thread is told to stop before a new one replaces it, so two threads never
		// drain the same queue on purpose.
		if (this.sendThread != null) {
			synchronized (sendThread) {
				sendThread.isRunning = false;
				sendThread.interrupt();
			}
		}
		// A SocketException here is ignored; any other failure gets one more shutdown attempt
		// after 5 seconds, and later close errors are ignored so a fresh socket is always
		// attempted.
		if (this.socket != null) {
			try {
				this.socket.shutdownInput();
			} catch (SocketException se) {
			} catch (Exception ex) {
				ex.printStackTrace();
				try {
					Thread.sleep(5 * 1000);
				} catch (InterruptedException ie) {
					ie.printStackTrace();
				}
				try {
					this.socket.shutdownInput();
				} catch (Throwable th) {
				}
			}
			try {
				this.socket.shutdownOutput();
			} catch (Exception ex) {
			}
			try {
				this.socket.close();
			} catch (Exception ex) {
			}
			this.socket = null;
		}
		InetAddress address = InetAddress.getByName(this.config.serverIP);

		// 创建套接字，进行短信连接
		this.socket = new Socket();
		this.socket.setKeepAlive(true);
		// Each read blocks at most 60 seconds; the connect itself waits config.timeout
		// milliseconds, 30000 by default.
		this.socket.setSoTimeout(60 * 1000);
		this.socket.connect(new InetSocketAddress(address, this.config.serverPort), this.config.timeout);
		log.info("Server Connected.");

		// 新线程收数据
		this.onError(new SocketException("connected"));
		this.receive = new Thread("receiveThread") {
			public void run() {
				try {
					InputStream in = socket.getInputStream();
					onDataReceive(in);// 若有数据返回
				} catch (IOException ex) {
					// isServiceRunning is set only at the end of innerStart, so a read failure
					// during startup, or after stop, is not turned into a reconnect.
					if (isServiceRunning) {
						log.error("短信上行通道异常!");
						ex.printStackTrace();
						onError(new SocketException(""));
					}
				}
			}
		};
		this.receive.start();

		// 对QUEUE 进行配置
		this.queue.setSpeedlimit(this.config.speedlimit);
		this.queue.setSlidelimit(this.config.slidelimit);
		// 开启发送Thread
		this.sendThread = new SMSQueueSentThread2(this);
		this.sendThread.start();

		// 发送链路激活消息
		this.tActive = new Timer("tActive Timer");

		// 每隔(config.activetime)秒钟就发送一个链路激活消息。
		this.tActive.schedule(new ActiveTimerTask(), 20 * 1000, this.config.activetime * 1000);
		// 每隔1秒钟系统对SMS提交的消息进行超时检查，当超时达到设定值时，进行短信发送重试
		this.tActive.schedule(new SecondCheckTimerTask(), 1 * 1000, 1 * 1000);

		// Set last, so isAbleToSend keeps refusing sends until all threads and timers exist.
		this.isServiceRunning = true;
	}

	/**
	 * 断线重连
	 */
	protected abstract void restart();

	/**
	 * 初始化套接口，并连接
	 * 
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws InvalidUsernamePasswordException
	 */
	protected abstract void connect() throws UnknownHostException, IOException, InvalidUsernamePasswordException;

	/**
	 * 重新设置网关配置，配置变化或队列暂停时重新连接网关
	 * 
	 * @param config
	 *            短信网关对象
	 * @throws SMSException
	 * @throws IllegalArgumentException
	 * @throws IOException
	 * @throws InvalidUsernamePasswordException
	 */
	public void reSetConfig(SMSServerConfig config) throws SMSException, IllegalArgumentException, IOException, InvalidUsernamePasswordException {
		// 如果正在连接網關，不作處理. Setting the flag in the same step blocks sends and concurrent
		// reconnects for the duration; the finally releases it even if reconnecting throws.
		if (!isConnectting.compareAndSet(false, true)) {
			return;
		}
		try {
			// 进行重连，
			boolean rec = false;
			// Only the fields compared by SMSServerConfig.equals (content type, username,
			// password, IP, port) force a reconnect; changing only speedlimit or queue sizes swaps
			// the config without one, unless the queue is paused.
			if (!this.config.equals(config)) {
				rec = true;
			} else if (this.queue.isPause()) {
				rec = true;
			}
			// Replaced before reConnect so connect uses the new settings.
			this.config = config;

			if (rec) {
				reConnect();
			}
		} finally {
			isConnectting.set(false);
		}

	}

	/**
	 * 短信网关重载
	 * 
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws InvalidUsernamePasswordException
	 */
	private void reConnect() throws UnknownHostException, IOException, InvalidUsernamePasswordException {
		log.debug("网关参数重置,暂停发送队列,重新连接网关");
		// Waits for a running restart to end so it cannot run alongside the stop and connect
		// below.
		if ((restartThread != null) && !restartThread.isInterrupted()) {
			restartThread.interrupt();
			try {
				restartThread.join();
			} catch (InterruptedException e) {
			}
		}
		// 暂停網關
		stop(true);
		// 重新連接
		connect();
	}

	/**
	 * 断开短信连接
	 * 
	 * @param isShutDownQueue
	 *            是否关闭队列
	 */
	protected abstract void stop(boolean isShutDownQueue);

	/**
	 * 停止短信服务
	 */
	public void stop() {
		// 停暂队列发送
		this.queue.pause();
		// The queue is paused even on a second stop, before the running check returns.
		if (!this.isServiceRunning)
			return;
		this.isServiceRunning = false;
		log.debug("SMS Service Halt SendQueue Stop");
		// 停止队列发送线程
		if (this.sendThread != null) {
			synchronized (sendThread) {
				sendThread.isRunning = false;
				sendThread.interrupt();
			}
		}
		// 关闭套接字
		if (this.socket != null) {
			try {
				this.socket.shutdownInput();
			} catch (IOException ex) {
			}
			try {
				this.socket.shutdownOutput();
			} catch (IOException ex) {
			}
			try {
				this.socket.close();
			} catch (IOException ex) {
			}
		}
		// 关闭队列
		this.queue.shutdown();
		log.debug("SMS Service Halt Active Stop");
		// 关闭链路检测定时器
		if (this.tActive != null) {
			this.tActive.cancel();
			this.tActive = null;
		}
		log.debug("SMS Service Halt Server Stop");
		// 关闭内部定时器
		if (this.innerTimer != null) {
			this.innerTimer.cancel();
			this.innerTimer = null;
		}
	}

	/**
	 * 发送短信
	 * 
	 * @param msg
	 *            发送的短信
	 * @return 短信流水号
	 * @throws SMSException
	 */
	public abstract BigInteger send(Message msg) throws SMSException;

	/**
	 * 发送短信
	 * 
	 * @param msg
	 *            发送的短信
	 * @throws SMSException
	 */
	public abstract void asyncSend(Message msg) throws SMSException;

	/**
	 * 超时后重发消息，或新send
	 * 
	 * @param msg
	 * @throws IOException
	 */
	protected abstract void socketSend(Command msg) throws IOException;

	/**
	 * 短信上行接收处理
	 * 
	 * @param in
	 *            输入流
	 * @throws IOException
	 *             IO读取异常
	 */
	public abstract void onDataReceive(InputStream in) throws IOException;

	/**
	 * 发送链路检测
	 */
	public abstract void onActiveTimerTask();

	/**
	 * 每秒检查是否超时
	 */
	protected class SecondCheckTimerTask extends TimerTask {
		public void run() {
			// Every bucket whose second has come is examined, so one whose second a delayed timer
			// run skipped is processed on the next run.
			long now = Calendar.getInstance().getTimeInMillis() / 1000;
			// Keys are copied first so removing buckets inside the loop does not disturb the
			// iteration.
			for (Object second : hmSmsSendAndWaitCheckList.keySet().toArray()) {
				long thissecond = ((Long) second).longValue();
				if (thissecond > now)
					continue;
				ArrayList list = (ArrayList) (hmSmsSendAndWaitCheckList.get(new Long(thissecond)));
				for (int i = 0; i < list.size(); i++) {
					Command msg = (Command) list.get(i);
					if (msg != null) {
						// Still flagged since send queued it, so no response has cleared the flag.
						if (msg.isBTimeOut()) {
							msg.setTimeOut(false);
							queue.addAvailable();
							// Ceiling is config.timeout * 2^(m_retryCount-1); with 30000 and 4 it
							// is 240000. A command starting at 30000 is resent at 60000, 120000,
							// 240000 and 480000, and fails at the next expiry since 480000 >
							// 240000.
							if (msg.getTimeOut() > config.timeout * Math.pow(2, (m_retryCount - 1))) {
								log.debug("达到最大重试次数,短信发送超时失败");
								msg.respCommand = null;
								msg.setNeedRetry(false);
								// Final failure is where this task takes the command out of
								// runningQueue.
								runningQueue.remove(msg);
								if (receiver != null) {
									receiver.OnError(msg, new SMSException("短信发送超时", -1));
								}
							} else {
								log.debug("Submit 超时");
								log.debug("<><><><> " + msg.getTimeOut() + " - " + (config.timeout * Math.pow(2, (m_retryCount - 1))));
								msg.respCommand = null;
								// needRetry makes send skip the runningQueue add and threshold
								// checks; send clears it again once the command is queued.
								msg.setNeedRetry(true);
								msg.setTimeOut(msg.getTimeOut() * 2);
								try {
									// An IllegalArgumentException from send, while paused or
									// reconnecting, is caught so the Timer thread does not die.
									send(msg);
								} catch (SMSException | IllegalArgumentException ex) {
									// IllegalArgumentException: paused or reconnecting; reported so
									// the timer thread lives on.
									if (receiver != null) {
										receiver.OnError(msg, ex);
									}
								}
							}
						} else {
							// A command whose flag is cleared but which is still marked for retry
							// (send clears needRetry only after queuing) is resent with a doubled
							// timeout.
							if (msg.isNeedRetry()) {
								try {
									msg.setTimeOut(msg.getTimeOut() * 2);
									send(msg);
								} catch (SMSException | IllegalArgumentException ex) {
									if (receiver != null) {
										receiver.OnError(msg, ex);
									}
								}
							}
						}
					}
				}
				// The bucket is dropped after one pass, so each listed command is examined once
				// for that second.
				list.clear();
				hmSmsSendAndWaitCheckList.remove(new Long(thissecond));
			}
		}
	}

	/**
	 * 定时触发发送链路检测
	 */
	protected class ActiveTimerTask extends TimerTask {
		public ActiveTimerTask() {
		}

		public void run() {
			onActiveTimerTask();
		}
	}

	/**
	 * 设置最大发送速度 (条/秒)
	 * 
	 * @param limit
	 */
	public void setSpeedlimit(int limit) {
		// Acts on the live queue; innerStart overwrites it from config on the next start.
		this.queue.setSpeedlimit(limit);
	}

	/**
	 * 设置滑动窗口大小
	 * 
	 * @param limit
	 */
	public void setSlidelimit(int limit) {
		this.queue.setSlidelimit(limit);
	}

	/**
	 * 转换接口数据,消息分发
	 * 
	 * @param msg
	 */
	public void onReceiveMsg(Message msg) {
		// Dispatched to the pool so a slow receiver does not hold up the thread calling this.
		OnReceiveMsgRecallThread thread = new OnReceiveMsgRecallThread(msg);
		this.dhMmsPool.execute(thread);
	}

	/**
	 * Run as a plain Runnable by the pool, so the name given here is not the name of the thread
	 * that runs it.
	 */
	class OnReceiveMsgRecallThread extends Thread {
		private Message msg;

		public OnReceiveMsgRecallThread(Message msg) {
			super("OnReceiveMsgRecallThread");
			this.msg = msg;
		}

		public void run() {
			if (receiver != null) {
				msg.setBaseNum(config.baseNum);
				receiver.OnReceiveMessage(msg);
			}
		}
	}

	/**
	 * 转换接口数据,状态分发
	 * 
	 * @param msg
	 */
	public void onStateReportReceived(Command msg) {
		OnStateReportReceivedRecallThread thread = new OnStateReportReceivedRecallThread(msg);
		this.dhMmsPool.execute(thread);
	}

	class OnStateReportReceivedRecallThread extends Thread {
		private Command msg;

		public OnStateReportReceivedRecallThread(Command msg) {
			super("OnStateReportReceivedRecallThread");
			this.msg = msg;
		}

		public void run() {
			if (receiver != null) {
				receiver.OnStateReportReceived(msg);
			}
		}
	}

	/**
	 * 转换接口数据,异步发送后回调方法
	 * 
	 * @param cmccid
	 *            客户自定的每条短信唯一标示
	 * @param message
	 */
	public void onAsyncSend(String cmccid, Command message) {
		OnAsyncSendRecallThread thread = new OnAsyncSendRecallThread(cmccid, message);
		this.dhMmsPool.execute(thread);
	}

	class OnAsyncSendRecallThread extends Thread {
		private Command msg;
		private String cmccid;

		public OnAsyncSendRecallThread(String cmccid, Command message) {
			super("OnAsyncSendRecallThread");
			this.msg = message;
			this.cmccid = cmccid;
		}

		public void run() {
			if (receiver != null) {
				receiver.OnAsyncSend(this.cmccid, this.msg);
			}
		}
	}

	/**
	 * Every exception reaches the receiver with a null command first; only a SocketException other
	 * than the "connected" marker starts a reconnect, and other non-marker exceptions are logged
	 * as warnings.
	 */
	public void onError(Exception e) {
		if (receiver != null) {
			receiver.OnError(null, e);
		}
		if ((e instanceof SocketException) && (!e.getMessage().equals("connected"))) {
			// Either condition means a reconnect is already running, so at most one RestartThread
			// is started from here.
			if (((this.restartThread != null && this.restartThread.isRun) || this.isConnectting.get())) {
				log.debug("断线重连已启动,忽略此次请求");
				return;
			}
			log.debug("暂停发送队列,断线重连");
			// The link is stopped before the restart thread begins.
			this.stop(true);
			// 初始化重连SOCKET
			this.restartThread = new RestartThread();
			this.restartThread.start();
		} else if (!((e instanceof SocketException) && e.getMessage().equals("connected"))) {
			log.warn("", e);
		}
	}

	public void setRetryCount(int m_retryCount) {
		this.m_retryCount = m_retryCount;
	}

	public void setReceiver(IReceiver receiver) {
		this.receiver = receiver;
	}

	/**
	 * 当前短信队列大小
	 * 
	 * @return
	 */
	public int getRunningQueueSize() {
		return this.runningQueue.size();
	}

	/**
	 * New commands are counted before queuing; with queueabortsize 3000, a size of 2999 gives
	 * 3000, which is accepted with a warning (above 2100), while 3000 gives 3001, which is dropped
	 * with OnError and returns 0. Accepted commands return null.
	 */
	protected BigInteger send(Command msg) throws SMSException {
		if (!isAbleToSend()) {
			// Unchecked, not SMSException, which is why the timeout task catches both.
			throw new IllegalArgumentException("未连接短信网关，请联系管理员连接短信网关再使用本业务");
		}
		int runningQueueSize = this.runningQueue.size();
		log.debug("SMS queue Size " + runningQueueSize + " 　●●●●●●●●●●●●●●●▲▲▲▲◆■ " + msg.isNeedRetry());

		if (!msg.isNeedRetry()) {
			this.runningQueue.add(msg);
		}

		if (!msg.isNeedRetry() && (runningQueueSize + 1) > this.config.queueabortsize) {
			log.debug("超过丢弃门限，发出丢弃告警!!!!");
			this.runningQueue.remove(msg);
			if (receiver != null) {
				receiver.OnError(msg, new OutOfQueueException("短信队列超过丢弃门限，该短信已丢弃"));
			}
			return BigInteger.valueOf(0);
		} else if (!msg.isNeedRetry() && (runningQueueSize + 1) > this.config.queuewarningsize) {
			log.debug("超过警告门限，发出警告告警!!!!");
			if (receiver != null) {
				receiver.OnError(msg, new OutOfQueueException("短信队列超过警告门限，请处理"));
			}
		}

		// The timeout flag stays set until something clears it; the sender thread files the
		// command by getTimeOut.
		msg.setNeedRetry(false);
		msg.setTimeOut(true);
		this.queue.add(msg);

		return null;
	}

	/**
	 * isRun is true only while restart() runs; onError reads it to avoid a second restart.
	 */
	public class RestartThread extends Thread {
		public boolean isRun = false;

		public void run() {
			this.isRun = true;
			restart();
			this.isRun = false;
		}
	}

	public SMSServerConfig getConfig() {
		return this.config;
	}

	public void setConfig(SMSServerConfig config) {
		this.config = config;
	}

	/**
	 * Sends need all three: service started, queue not paused, no reSetConfig in progress.
	 */
	public boolean isAbleToSend() {
		if (this.isServiceRunning && !this.queue.isPause() && !this.isConnectting.get()) {
			return true;
		}
		return false;
	}
}
