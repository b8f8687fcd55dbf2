/*
 * Connects to an SMS gateway over CMPP2. connect checks the account, opens the socket, sends a
 * login and waits on that command's monitor until onDataReceive fills in its reply or the timeout
 * ends. Every outgoing command goes through socketSend, which numbers it under one lock and
 * records commands that expect a reply in hmCommandSync. onDataReceive reads each frame, builds
 * the matching response, wakes the waiting command by sequence id, acknowledges deliveries and
 * handles submit results. onActiveTimerTask either sends keep-alives or reports a silent link, and
 * restart repeats the login with growing delays.
 */
package com.calvolia.wireless.sms.cmpp2;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.SMSConnection;
import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.SupportedType;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2ActiveCommand;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2ActiveCommandResp;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2Command;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2ConnectCommand;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2ConnectCommandResp;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2DeliverCommand;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2DeliverCommandResp;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2SubmitCommand;
import com.calvolia.wireless.sms.cmpp2.Command.Cmpp2SubmitCommandResp;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.exception.SMSConnectionRunningException;
import com.calvolia.wireless.sms.exception.SMSException;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * CMPP2 协议短信网关连接
 * 
 */
public class CMPP2Connection extends SMSConnection {

	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * 获取网关配置参数
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码：
	 * @param serverIp
	 *            服务器地址
	 * @param serverPort
	 *            端口
	 */
	public static SMSServerConfig getSMSServerConfig(String username, String password, String serverIp, int serverPort,
			String baseNum) {
		return new SMSServerConfig(SupportedType.CMPP2, username, password, serverIp, serverPort, baseNum);
	}

	/**
	 * 构造函数
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码：
	 * @param serverIp
	 *            服务器地址
	 * @param serverPort
	 *            端口
	 */
	public CMPP2Connection(String username, String password, String serverIp, int serverPort) {
		super(new SMSServerConfig(SupportedType.CMPP2, username, password, serverIp, serverPort));
	}

	/**
	 * 构造函数
	 * 
	 * @param username
	 *            用户名
	 * @param password
	 *            密码：
	 * @param serverIp
	 *            服务器地址
	 * @param serverPort
	 *            端口
	 */
	public CMPP2Connection(String username, String password, String serverIp, int serverPort, String baseNum) {
		super(new SMSServerConfig(SupportedType.CMPP2, username, password, serverIp, serverPort, baseNum));
	}

	/**
	 * 构造函数
	 */
	public CMPP2Connection(SMSServerConfig sconfig) {
		super(sconfig);
	}

	/**
	 * The cast throws ClassCastException for any message that is not a CMPP2Message. The result of
	 * send is dropped, so the caller learns the gateway message id only through onAsyncSend, once
	 * onDataReceive matches the submit reply.
	 */
	@Override
	public void asyncSend(Message message) throws SMSException {
		Cmpp2SubmitCommand msg = new Cmpp2SubmitCommand(config, (CMPP2Message) message);
		send(msg);
	}

	@Override
	public BigInteger send(Message message) throws SMSException {
		Cmpp2SubmitCommand msg = new Cmpp2SubmitCommand(config, (CMPP2Message) message);
		return send(msg);
	}

	/**
	 * A second start is refused while the service runs. Otherwise connect validates the account,
	 * opens the socket and logs in.
	 */
	@Override
	public void start() throws IllegalArgumentException, UnknownHostException, IOException,
			SMSConnectionRunningException, InvalidUsernamePasswordException {
		if (this.isServiceRunning) {
			throw new SMSConnectionRunningException();
		}
		connect();
	}

	@Override
	public void stop() {
		super.stop();
	}

	/**
	 * Loops while the send queue is paused and the thread is not interrupted. Each round stops the
	 * link, sleeps, reopens the socket, logs in and waits for the reply. A socket failure or a
	 * login timeout starts another round.
	 */
	@Override
	public synchronized void restart() {
		boolean retryRestart = true;
		int retryCount = 1; // 重拨次数
		while (retryRestart && this.queue.isPause() && Thread.currentThread().isInterrupted() == false) {
			this.stop(true);

			try {
				// The delay grows by 5 s per round while (retryCount+1)*5 stays within
				// config.reconnecttime. With reconnecttime 20 the waits are 5, 10, 15, 20, 20 s.
				Thread.sleep(retryCount * 5000);
				log.warn("等待" + (retryCount * 5) + "秒，断线重拨开始！");
				if ((retryCount + 1) * 5 <= config.reconnecttime) {
					retryCount++;
				}
			} catch (InterruptedException e1) {
				log.debug("重置网关参数,关闭断线重连");
				return;
			}

			try {
				super.innerStart();
			} catch (IOException e1) {
				log.warn("断线重拨失败！" + e1.getMessage());
				continue;
			}

			// 登陆
			Cmpp2ConnectCommand cmdConnect = new Cmpp2ConnectCommand(this.config);
			try {
				socketSend(cmdConnect);
			} catch (IOException e1) {
				log.warn("断线重拨失败！" + e1.getMessage());
				continue;
			}

			// onDataReceive notifies this same monitor after setting respCommand. Checking
			// respCommand first avoids a wait when the reply came back before this point.
			synchronized (cmdConnect) {
				try {
					if (cmdConnect.respCommand == null) {
						cmdConnect.wait(cmdConnect.getTimeOut());
					}
				} catch (InterruptedException e) {
					log.debug("重置网关参数,关闭断线重连");
					return;
				}
			}

			// 检查服务器时候有相应
			if (!cmdConnect.isBTimeOut()) {
				log.debug("cmdConnect 正常");
				Cmpp2ConnectCommandResp resp = (Cmpp2ConnectCommandResp) cmdConnect.respCommand;
				// A non-zero login status calls stop() and ends the retries. A timeout tries
				// again.
				if (resp.status != 0) {
					log.debug("restart 用户名密码错误 退出");

					stop();
				}
			} else {
				log.debug("cmdConnect 超时");
				continue;
			}
			retryRestart = false;
		}

		// Resumes submission once logged in, or after a rejected login; an interrupt returns
		// without resuming.
		queue.resume();
	}

	/**
	 * Loops because a single read may return fewer bytes than asked. Example: length 20 read as 8
	 * then 12 returns 20 bytes, but 8 then end of stream returns null and the 8 bytes are lost. A
	 * length of 0 skips the loop and returns an empty array.
	 */
	public byte[] readActiveData(DataInputStream dis, int length) throws IOException {
		int bodylengthNeedRead = length;
		// 按实际到达的数据逐块读取，不按声明长度预先分配整块缓冲
		byte[] buffer = new byte[Math.min(bodylengthNeedRead, 8192)];
		ByteArrayOutputStream cmdBody = new ByteArrayOutputStream(buffer.length);
		int bodylengthRead = 0;
		while (bodylengthNeedRead > 0) {
			bodylengthRead = dis.read(buffer, 0, Math.min(buffer.length, bodylengthNeedRead));
			// 流已结束
			if (bodylengthRead == -1)
				break;
			cmdBody.write(buffer, 0, bodylengthRead);
			bodylengthNeedRead -= bodylengthRead;
		}

		if (bodylengthRead == -1)
			return null;
		else
			return cmdBody.toByteArray();
	}

	/**
	 * Runs until the stream ends. Each frame is a 4-byte total length, a 4-byte command id and a
	 * 4-byte sequence id, followed by length minus 12 body bytes, all read through readActiveData.
	 */
	@Override
	public void onDataReceive(InputStream is) throws IOException {
		byte[] bLength = new byte[4];
		int readLength = -1;

		DataInputStream dis = new DataInputStream(is);
		while ((bLength = readActiveData(dis, 4)) != null) {
			if (bLength != null) {
				// Every frame from the gateway shows the link alive.
				this.lastActiveTime = Calendar.getInstance();
				readLength = TypeConvert.byte2int(bLength);
				// For a frame shorter than the 12-byte header only its length field is consumed,
				// so the next four bytes are read as a new length.
				if (readLength < 12) {
					// 错误的数据，长度不足消息头，忽略
				} else {
					// 读取CommandId Sequence Body
					byte[] tempInt = readActiveData(dis, 4);
					int iCommand_id = TypeConvert.byte2int(tempInt);
					tempInt = readActiveData(dis, 4);
					int iSequence_id = TypeConvert.byte2int(tempInt);
					// Example: a total length of 33 leaves 21 body bytes.
					int bodylengthNeedRead = readLength - 12;

					byte[] cmdBody = readActiveData(dis, bodylengthNeedRead);

					MessageHeader header = new MessageHeader();
					header.commandId = iCommand_id;
					header.length = readLength;
					header.sequenceId = iSequence_id;
					Cmpp2Command resp = null;
					// A reply id is its request id with the high bit set: 0x80000001 answers
					// connect, 0x80000004 submit and 0x80000008 keep-alive. Ids 5 and 8 are
					// deliver and keep-alive requests that the gateway starts.
					if (iCommand_id == 0x80000001) {
						log.debug("cmd CMPP_CONNECT_RESP");
						resp = new Cmpp2ConnectCommandResp(cmdBody, header);
					} else if (iCommand_id == 0x80000008) {
						// No response object is built here, so a keep-alive command waiting in
						// hmCommandSync is woken with respCommand null.
						log.debug("cmd CMPP_ACTIVE_TEST_RESP");

					} else if (iCommand_id == 0x80000004) {
						log.debug("cmd CMPP_SUBMIT_RESP");
						// Every submit reply returns one window slot to the send queue, whatever
						// its result, balancing the slot its take used up.
						queue.addAvailable();

						resp = new Cmpp2SubmitCommandResp(cmdBody, header);
						log.debug("CMPP_SUBMIT_RESP sequence_id: " + iSequence_id
								+ " CMPPID: " + ((Cmpp2SubmitCommandResp) resp).getMsgId());
					} else if (iCommand_id == 5) {
						log.debug("cmd CMPP_DELIVER");
						log.debug(TypeConvert.byteArrayToHexString(cmdBody));

						Cmpp2DeliverCommand deliver = new Cmpp2DeliverCommand(cmdBody, header);
						// Type 2 is a status report and type 1 an uplink message. Each is
						// acknowledged before its callback runs, and the gateway's sequence id
						// goes into the acknowledgement.
						if (deliver.DeliverCommandType == 2) {
							// 状态报告
							if (deliver.getReport() != null) {
								log.info("收到下行状态报告 短信号 " + deliver.getReport().getDest_terminal_Id() + " 状态为 "
										+ deliver.getReport().getStat());
								log.debug("CMPP_DELIVER " + " CMPPID" + deliver.getReport().getMsgId());

								resp = new Cmpp2DeliverCommandResp(config, deliver.getMsgId(), iSequence_id);
								// Sent with needReply false, so nothing is registered in
								// hmCommandSync and trId still advances.
								socketSend(resp, false);
								this.onStateReportReceived(deliver);
							}

						} else if (deliver.DeliverCommandType == 1) {
							// 上行短信
							if (deliver.getMsg() != null) {
								log.info("收到上行短信 msgFmt" + deliver.getMsg().getMsg_Fmt() + " "
										+ new String(deliver.getMsg().getMsg_Content(), "gb2312") + "bytes:"
										+ TypeConvert.byteArrayToHexString(deliver.getMsg().getMsg_Content()));
								resp = new Cmpp2DeliverCommandResp(config, deliver.getMsgId(), iSequence_id);
								socketSend(resp, false);

								this.onReceiveMsg(deliver.getMsg());
							}

						}

					} else if (iCommand_id == 8) {
						this.lastActiveTime = Calendar.getInstance();
						log.debug("cmd CMPP_ACTIVE_TEST Sequence:" + iSequence_id);
						// The keep-alive reply echoes the gateway's sequence id, which socketSend
						// takes from getTrid.
						resp = new Cmpp2ActiveCommandResp(this.config, iSequence_id);

						socketSend(resp, false);
					} else {
						log.debug(TypeConvert.byteArrayToHexString(cmdBody));
						log
								.warn("出错了，未定义的指令"
										+ iCommand_id);
						// continue skips the matching step below, so an unknown command id wakes
						// no waiting command.
						continue;
					}

					// Only commands sent with needReply are in hmCommandSync, and only a response
					// (high bit set in its command id) answers one: a DELIVER or ACTIVE_TEST carries
					// the gateway's own sequence id. The entry is removed before notify, so each
					// sequence id is answered once.
					if ((iCommand_id & 0x80000000) != 0 && this.hmCommandSync.containsKey(new Long(iSequence_id))) {
						Cmpp2Command currentCmd = (Cmpp2Command) this.hmCommandSync.get(new Long(iSequence_id));
						this.hmCommandSync.remove(new Long(iSequence_id));
						if (currentCmd != null) {
							synchronized (currentCmd) {
								currentCmd.setTimeOut(false);
								currentCmd.respCommand = resp;
								currentCmd.notify();

								if (resp instanceof Cmpp2SubmitCommandResp) {
									Cmpp2SubmitCommandResp submitResp = (Cmpp2SubmitCommandResp) resp;
									Cmpp2SubmitCommand submitCommand = (Cmpp2SubmitCommand) currentCmd;
									// The end time is stamped whatever the result, before deciding
									// between retry, failure and success.
									submitCommand.getMsg().setSubmitEndTime(Calendar.getInstance());

									if (submitResp != null && submitResp.getResult() != 0) {
										log
												.debug("cmpp2Submit 出现错误，错误号 "
														+ submitResp.getResult());
										submitCommand.setTimeOut(false);
										log.debug("<><><><> " + submitCommand.getTimeOut() + " - "
												+ config.timeout
												* Math.pow(2, this.m_retryCount - 1));
										// The command's timeout is compared with config.timeout *
										// 2^(m_retryCount-1). Example: timeout 30 with
										// m_retryCount 3 gives 120, so a value above 120 gives up
										// and anything else is retried.
										if (submitCommand.getTimeOut() > config.timeout
												* Math.pow(2, this.m_retryCount - 1)) {
											log.debug("cmpp2Submit 到达重试最大设置，放弃");
											// Clearing the reply and the retry flag and removing
											// the command from runningQueue ends its life;
											// receiver.OnError then gets the gateway's result
											// code.
											submitCommand.respCommand = null;
											submitCommand.setNeedRetry(false);
											this.runningQueue.remove(submitCommand);
											if (this.receiver != null) {
												this.receiver.OnError(currentCmd,
														new SMSException(submitResp.getErrDescription() + " 错误号："
																+ submitResp.getResult(), submitResp.getResult()));

											}
										} else {
											// The command stays in runningQueue with needRetry set
											// and no reply.
											log.debug("cmpp2Submit 重试");
											submitCommand.respCommand = null;
											submitCommand.setNeedRetry(true);
											submitCommand.setTimeOut(false);
										}
									} else {
										if (resp == null) {
											this.runningQueue.remove(submitCommand);
											log.debug("========================这里是很奇怪的出问题");
											if (this.receiver != null) {
												this.receiver.OnError(currentCmd,
														new SMSException(submitResp.getErrDescription() + " 错误号："
																+ submitResp.getResult(), -1));
											}
										} else {
											// The submit is removed from runningQueue before
											// onAsyncSend reports the gateway message id with the
											// command.
											this.runningQueue.remove(submitCommand);
											// 回调
											this.onAsyncSend(submitResp.getMsgId(), currentCmd);
										}
									}
								}
							}
						}
					}// if(containsKey)
				}// end if(length
			}// end of (bLength!=null)
			else {
				log.debug("未经过处理的数据");
				TypeConvert.byteArrayToHexString(bLength);
			}

		}// end while readLength
	}

	/**
	 * Lock held across numbering, registration and the socket write, so sequence ids go out in
	 * send order and frames from different threads do not interleave.
	 */
	private Object mutex = new Object();

	protected void socketSend(Cmpp2Command cmd, boolean needReply) throws IOException {
		synchronized (mutex) {
			// Replies to gateway requests reuse the gateway's id from getTrid, and every other
			// command takes the current trId. trId advances on every send, so with trId 7 a
			// deliver reply for gateway id 40 gets 40 and trId becomes 8.
			if (cmd instanceof Cmpp2DeliverCommandResp) {
				cmd.header.sequenceId = ((Cmpp2DeliverCommandResp) cmd).getTrid();
			} else if (cmd instanceof Cmpp2ActiveCommandResp) {
				cmd.header.sequenceId = ((Cmpp2ActiveCommandResp) cmd).getTrid();
			} else {
				cmd.header.sequenceId = this.trId;
			}
			this.trId++;

			// Registered before the write, so a reply that arrives before the sender starts
			// waiting still finds its command.
			if (needReply)
				this.hmCommandSync.put(new Long(cmd.header.sequenceId), cmd);
			if (cmd instanceof Cmpp2SubmitCommand && ((Cmpp2SubmitCommand) cmd).getMsg() != null) {
				((Cmpp2SubmitCommand) cmd).getMsg().setSubmitTime(Calendar.getInstance());
				log.debug("CMPP_SUBMIT sequence_id: " + cmd.header.sequenceId + " SSOID: "
						+ ((Cmpp2SubmitCommand) cmd).getMsg().getSsoid());
			}

			byte[] bs = cmd.getBytes();
			log.debug(TypeConvert.byteArrayToHexString(bs));
			SocketSend(bs);
		}
	}

	private void SocketSend(byte[] bs) throws IOException {
		socket.getOutputStream().write(bs);
		socket.getOutputStream().flush();
	}

	/**
	 * Commands sent this way always expect a reply. A command that is not a Cmpp2Command is not
	 * sent at all.
	 */
	@Override
	protected void socketSend(Command cmd) throws IOException {
		if (cmd instanceof Cmpp2Command) {
			socketSend((Cmpp2Command) cmd, true);
		}
	}

	@Override
	public void onActiveTimerTask() {
		Calendar calCompare = Calendar.getInstance();
		// The link counts as dead when nothing has arrived for activetime*6 seconds. Example: with
		// activetime 10 that is 60 s. lastActiveTime is updated on every frame received.
		calCompare.add(Calendar.SECOND, -1 * config.activetime * 6);

		// Resetting lastActiveTime after the error stops the next tick from reporting the same
		// silence at once. Otherwise a keep-alive goes out through the reply-expecting path.
		if (this.lastActiveTime.before(calCompare)) {
			this.onError(new SocketException("network error"));
			this.lastActiveTime = Calendar.getInstance();
		} else {
			Cmpp2ActiveCommand cmd = new Cmpp2ActiveCommand(config);
			try {
				socketSend(cmd);
			} catch (IOException e) {
				this.onError(new SocketException(e.getMessage()));
			}
		}
	}

	@Override
	protected void connect() throws UnknownHostException, IOException, InvalidUsernamePasswordException {

		// All three account checks throw before super.innerStart, so a bad spId or password never
		// opens a socket.
		if (config.username == null || config.username.length() == 0)
			throw new IllegalArgumentException("无效的spId");
		if (config.username.length() > 6)
			throw new IllegalArgumentException("spId超出6位");
		if (config.password == null || config.password.length() == 0)
			throw new IllegalArgumentException("无效的passwd");

		super.innerStart();

		Cmpp2ConnectCommand cmdConnect = new Cmpp2ConnectCommand(this.config);
		socketSend(cmdConnect);

		synchronized (cmdConnect) {
			try {
				if (cmdConnect.respCommand == null) {
					cmdConnect.wait(cmdConnect.getTimeOut());
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// 检查服务器时候有相应
		if (!cmdConnect.isBTimeOut()) {
			log.debug("cmdConnect 正常");
			Cmpp2ConnectCommandResp resp = (Cmpp2ConnectCommandResp) cmdConnect.respCommand;
			// A rejected login stops the connection and throws before queue.resume, so submission
			// stays paused.
			if (resp.status != 0) {
				stop();
				throw new InvalidUsernamePasswordException("登陆错误 错误号：" + resp.status);
			}

		} else {
			log.debug("cmdConnect 超时");
			stop();
			throw new IOException("接短信网关失败,cmdConnect 超时");
		}

		queue.resume();
	}

	/**
	 * The flag is ignored, so restart's stop(true) is a plain stop.
	 */
	@Override
	protected void stop(boolean isrestart) {
		stop();
	}
}
