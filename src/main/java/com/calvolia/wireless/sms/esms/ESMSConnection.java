/*
 * Manages one socket session with an ESMS gateway. connect() checks the credentials, opens the
 * link through the superclass, sends a login command and waits on that command object until the
 * reader thread stores its reply or the wait times out. Every outgoing command goes through
 * socketSend, which under a single lock stamps a sequence id, records commands that expect a reply
 * in hmCommandSync and writes the bytes. onDataReceive reads length-prefixed packets, answers
 * deliveries and heartbeats that the gateway starts, and hands each reply to the command waiting
 * on its sequence id. onActiveTimerTask sends heartbeats or reports a dead link, and restart()
 * retries the login with a growing delay while the queue is paused.
 */
package com.calvolia.wireless.sms.esms;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.SMSConnection;
import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.SupportedType;
import com.calvolia.wireless.sms.esms.command.ESMSActiveCommand;
import com.calvolia.wireless.sms.esms.command.ESMSActiveCommandResp;
import com.calvolia.wireless.sms.esms.command.ESMSCommand;
import com.calvolia.wireless.sms.esms.command.ESMSDeliverCommand;
import com.calvolia.wireless.sms.esms.command.ESMSDeliverCommandResp;
import com.calvolia.wireless.sms.esms.command.ESMSLoginCommand;
import com.calvolia.wireless.sms.esms.command.ESMSLoginCommandResp;
import com.calvolia.wireless.sms.esms.command.ESMSSubmitCommand;
import com.calvolia.wireless.sms.esms.command.ESMSSubmitCommandResp;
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
 * ESMSConnection连接ESMS短信网关
 * 
 * 
 */
public class ESMSConnection extends SMSConnection {
	private Logger log = Logger.getLogger(this.getClass());

	/**
	 * 构造ESMSConnection
	 * 
	 * @param username
	 *            用户名 最大长度为12
	 * @param password
	 *            密码 最大长度为16
	 * @param serverIp
	 *            ip地址
	 * @param serverPort
	 *            短信网关端口号
	 */
	public ESMSConnection(String username, String password, String serverIp,
			int serverPort) {
		// 4 为ESMS网关类型
		super(new SMSServerConfig(SupportedType.ESMS, username,
				password, serverIp, serverPort));
	}

	/**
	 * 构造ESMSConnection
	 * 
	 * @param username
	 *            用户名 最大长度为12
	 * @param password
	 *            密码 最大长度为16
	 * @param serverIp
	 *            ip地址
	 * @param serverPort
	 *            短信网关端口号
	 * @param baseNum
	 *            扩展号码
	 */
	public ESMSConnection(String username, String password, String serverIp,
			int serverPort, String baseNum) {
		super(new SMSServerConfig(SupportedType.ESMS, username,
				password, serverIp, serverPort, baseNum));
	}

	/**
	 * 构造ESMSConnection
	 * 
	 * @param sconfig
	 *            SMSServerConfig对象实例
	 */
	public ESMSConnection(SMSServerConfig sconfig) {
		super(sconfig);
	}

	/**
	 * 异步发送短信
	 * 
	 * @param message
	 *            Message对象实例
	 */
	public void asyncSend(Message message) throws SMSException {
		// The cast requires an ESMSMessage, so any other Message subtype raises
		// ClassCastException. The value returned by send(Command) is dropped here; the outcome
		// arrives later through onAsyncSend or the receiver's OnError when the submit reply is
		// read.
		ESMSSubmitCommand msg = new ESMSSubmitCommand(config,
				(ESMSMessage) message);
		send(msg);
	}

	/**
	 * 发送短信
	 * 
	 * @param message
	 *            Message对象实例
	 */
	public BigInteger send(Message message) throws SMSException {
		// Same conversion as asyncSend, but the result of the inherited send(Command) is passed
		// back to the caller.
		ESMSSubmitCommand msg = new ESMSSubmitCommand(config,
				(ESMSMessage) message);
		return send(msg);
	}

	/**
	 * 开始服务
	 * 
	 * @throws IllegalArgumentException
	 *             当传入的参数不正确时
	 * @throws UnknownHostException
	 *             给定ip地址不存在时
	 * @throws IOException
	 *             网络故障
	 * @throws SMSConnectionRunningException
	 *             服务正在运行
	 * @throws InvalidUsernamePasswordException
	 *             用户名,密码错误
	 */
	public void start() throws IllegalArgumentException, UnknownHostException,
			IOException, SMSConnectionRunningException,
			InvalidUsernamePasswordException {
		// A second start while the service runs is refused before any socket work; connect() may
		// still throw IllegalArgumentException for bad credentials.
		if (isServiceRunning) {
			throw new SMSConnectionRunningException();
		}
		connect();
	}

	/**
	 * 停止服务
	 */
	public void stop() {
		super.stop();
	}

	/**
	 * 设置断线重连
	 */
	public synchronized void restart() {
		// Multiplier for the 5-second wait before each attempt. Example with config.reconnecttime
		// = 20: the waits are 5, 10, 15, 20, 20, ... seconds, because retryCount stops growing
		// once (retryCount + 1) * 5 would pass 20.
		int retryCount = 1;// 重连次数基数
		boolean retryRestart = true;
		// Runs only while the queue is paused and the thread is not interrupted. Each pass first
		// closes the old link and then sleeps, so even the first attempt is delayed.
		while ((retryRestart == true) && (queue.isPause())
				&& (!Thread.currentThread().isInterrupted())) {
			stop(true);
			try {
				Thread.sleep(retryCount * 5000);
				log.warn("等待" + retryCount * 5 + "秒，断线重拨开始！");
				// 重新连接每5秒乘以1或2或3或4。。。直到配置文件规定的最大限制值，
				if ((retryCount + 1) * 5 <= config.reconnecttime) {
					retryCount += 1;
				}
			} catch (InterruptedException e) {
				log.debug("重置网关参数,关闭断线重连");
				return;
			}
			try {
				// If the socket cannot be reopened, continue starts another pass with the next,
				// longer delay.
				super.innerStart();
			} catch (IOException e) {
				log.warn("断线重拨失败！" + e.getMessage());
				continue;
			}
			ESMSLoginCommand cmdConnect = new ESMSLoginCommand(config);
			try {
				// The one-argument socketSend registers the login in hmCommandSync, which lets
				// onDataReceive find and notify it when the reply arrives.
				socketSend(cmdConnect);
			} catch (IOException e) {
				log.warn("断线重拨失败！" + e.getMessage());
				continue;
			}
			// 等待登录信息回应
			synchronized (cmdConnect) {
				try {
					// The reply may already have been stored between the send and this block.
					// Checking respCommand while holding the same lock that onDataReceive holds
					// for notify avoids waiting the full timeout for a notify that has already
					// happened.
					if (cmdConnect.respCommand == null)
						cmdConnect.wait(cmdConnect.getTimeOut());
				} catch (InterruptedException e) {
					log.debug("重置网关参数,关闭断线重连");
					return;
				}
			}
			// Once a login reply comes back, the loop ends and the queue resumes; a login that
			// timed out is tried again. A wrong password stops the connection instead.
			if (!cmdConnect.isBTimeOut()) {
				log.debug("cmdConnect 正常");
				ESMSLoginCommandResp resp = (ESMSLoginCommandResp) cmdConnect.respCommand;
				if (resp.status != 0) {// 状态信息
					// 这里出错了，只能退出了
					log.debug("restart 用户名密码错误 退出");
					stop();
				}
			} else {
				log.debug("cmdConnect 超时");
				continue;
			}
			retryRestart = false;
		}
		// Reached when the loop ends normally or is never entered. Interrupted passes return
		// earlier and leave the queue paused.
		queue.resume();
	}

	/**
	 * Reads exactly length bytes in chunks of at most 8192. Example: a length of 20000 takes at
	 * least three reads into an 8192-byte buffer. It returns null if the stream ends first,
	 * discarding partial data. A length of 0 gives an empty array without reading.
	 */
	public byte[] readActiveData(DataInputStream dis, int length)
			throws IOException {
		int bodylengthNeedRead = length;
		byte[] buffer = new byte[Math.min(bodylengthNeedRead, 8192)];
		ByteArrayOutputStream cmdBody = new ByteArrayOutputStream(buffer.length);
		// 最近一次读取的字节数
		int bodylengthRead = 0;
		while (bodylengthNeedRead > 0) {
			bodylengthRead = dis.read(buffer, 0,
					Math.min(buffer.length, bodylengthNeedRead));
			// 流已结束
			if (bodylengthRead == -1)
				break;
			cmdBody.write(buffer, 0, bodylengthRead);
			bodylengthNeedRead -= bodylengthRead;
		}
		if (bodylengthRead == -1)
			return null;
		return cmdBody.toByteArray();
	}

	/**
	 * 数据处理
	 */
	@Override
	public void onDataReceive(InputStream is) throws IOException {
		// 命令长度
		int readLength = -1;
		// 命令命令号
		int iCommand_id;
		// 标记
		int iSequence_id;
		// 包含包头数据流
		DataInputStream dis = new DataInputStream(is);
		byte[] bLength = new byte[4];

		// Each packet is a 4-byte total length, a 4-byte command id, a 4-byte sequence id and a
		// body of length - 12 bytes. Example: a length of 21 leaves a 9-byte body. The loop ends
		// when the stream ends.
		while ((bLength = readActiveData(dis, 4)) != null) {
			if (bLength != null) {
				// Every packet from the gateway shows the link alive.
				lastActiveTime = Calendar.getInstance();
				readLength = TypeConvert.byte2int(bLength);
				// 至少要readLength长度才是合理的包
				// 包头12个字节
				if (readLength >= 12) {
					byte[] tempInt = readActiveData(dis, 4);
					iCommand_id = TypeConvert.byte2int(tempInt);
					tempInt = readActiveData(dis, 4);
					iSequence_id = TypeConvert.byte2int(tempInt);
					// 去除包头剩余数据流
					int bodylengthNeedRead = readLength - 12;
					byte[] cmdBody = readActiveData(dis, bodylengthNeedRead);
					MessageHeader header = new MessageHeader();
					header.requestId = iCommand_id;
					header.length = readLength;
					header.sequenceId = iSequence_id;
					// Stays null for heartbeat replies, so a waiting heartbeat command is still
					// released, but with no response object.
					ESMSCommand resp = null;
					// A reply id has the top bit set: ESMS_LOGIN_RESP answers login and
					// ESMS_SUBMIT_RESP answers submit. ESMS_DELIVER and ESMS_ACTIVE_TEST are
					// requests from the gateway.
					if (iCommand_id == CommandType.ESMS_LOGIN_RESP) {
						log.debug("cmd ESMS_CONNECT_RESP");
						resp = new ESMSLoginCommandResp(cmdBody, header);
					} else if (iCommand_id == CommandType.ESMS_ACTIVE_TEST_RESP) {
						log.debug("cmd ESMS_ACTIVE_TEST_RESP");
					} else if (iCommand_id == CommandType.ESMS_SUBMIT_RESP) {
						log.debug("cmd ESMS_SUBMIT_RESP");
						// 收到回应, 可以再发下一条了
						queue.addAvailable();
						log.debug(TypeConvert.byteArrayToHexString(cmdBody));
						resp = new ESMSSubmitCommandResp(cmdBody, header);
					} else if (iCommand_id == CommandType.ESMS_DELIVER) {
						log.debug("cmd ESMS_DELIVER");
						log.debug(TypeConvert.byteArrayToHexString(cmdBody));
						ESMSDeliverCommand deliver = new ESMSDeliverCommand(cmdBody, header);
						if (deliver.DeliverCommandType == 1) {// 上行短信
							if (deliver.getMsg() != null) {
								log.info("收到上行短信 "+new String( deliver.getMsg().getMsg_Content(),"gb2312" )
										 +"bytes:"+TypeConvert.byteArrayToHexString(deliver.getMsg().getMsg_Content()));
								resp = new ESMSDeliverCommandResp(config,deliver.getMsgId() ,iSequence_id);
								// The acknowledgement reuses the gateway's sequence id (see
								// socketSend) and is not tracked for a reply. It goes out before
								// the message is passed to onReceiveMsg.
								socketSend(resp,false);
								onReceiveMsg(deliver.getMsg());
							}
						} else if (deliver.DeliverCommandType == 2) {// 下行状态报告
							if (deliver.getReport() != null) {
								log.info("收到下行状态报告 状态为 "+deliver.getReport().getStat());
								resp = new ESMSDeliverCommandResp(config,deliver.getMsgId() ,iSequence_id);
								socketSend(resp,false);
								onStateReportReceived(deliver);
							}
						}
					}  else if (iCommand_id == CommandType.ESMS_ACTIVE_TEST) {
						lastActiveTime = Calendar.getInstance();
						log.debug("cmd ESMS_ACTIVE_TEST Sequence:" + iSequence_id);
						// The heartbeat reply echoes the gateway's sequence id and is sent without
						// waiting for an answer.
						resp = new ESMSActiveCommandResp(config,iSequence_id);
						socketSend(resp,false);
					}else {
						log.debug(TypeConvert.byteArrayToHexString(cmdBody));
						log.warn("出错了，未定义的指令" + iCommand_id);
						// The body has already been consumed, so skipping an unknown command keeps
						// the stream aligned on the next packet.
						continue;
					}
			// The sequence id finds the command waiting for this reply. Removing it first means a
			// duplicate reply finds no waiter. Only a reply (top bit set) answers a command: a
			// DELIVER or heartbeat carries the gateway's own sequence id.
			if ((iCommand_id & 0x80000000) != 0 && hmCommandSync.containsKey(new Long(
					iSequence_id))) {
				ESMSCommand currentCmd = (ESMSCommand) hmCommandSync
						.get(new Long(iSequence_id));
				// 移除
				hmCommandSync.remove(new Long(
						iSequence_id));
				if (currentCmd != null) {
					// The fields are set and notify is called under the command's monitor, which
					// matches the synchronized wait in connect and restart.
					synchronized (currentCmd) {
						// 状态变更
						currentCmd.setTimeOut(false);
						currentCmd.respCommand = resp;
						currentCmd.notify();
						if (resp instanceof ESMSSubmitCommandResp) {
							ESMSSubmitCommandResp submitResp = (ESMSSubmitCommandResp) resp;
							ESMSSubmitCommand submitCommand = (ESMSSubmitCommand) currentCmd;
							submitCommand.getMsg().setSubmitEndTime(
									Calendar.getInstance());
							if (submitResp != null
									&& submitResp.getResult() != 0) {
								// 出错
								log.debug("ESMS_Submit 出现错误，错误号 "
										+ submitResp.getResult());
								submitCommand.setTimeOut(false);
								log.debug("<><><><> "
										+ submitCommand.getTimeOut()
										+ " - "
										+ config.timeout
										* Math.pow(2,
												m_retryCount - 1));
								// Gives up once the command's timeout exceeds config.timeout *
								// 2^(m_retryCount - 1). Example: timeout 30 and m_retryCount 3
								// give a cap of 120. Below the cap, the command is only marked for
								// retry.
								if (submitCommand.getTimeOut() > config.timeout
										* Math.pow(2,
												m_retryCount - 1)) {
									log
											.debug("ESMS_Submit 到达重试最大设置，放弃");
									submitCommand.respCommand = null;
									submitCommand.setNeedRetry(false);
									runningQueue.remove(submitCommand);
									if (receiver != null)
										receiver
												.OnError(
														currentCmd,
														new SMSException(
																submitResp
																		.getErrDescription()
																		+ " 错误号："
																		+ submitResp
																				.getResult(),
																submitResp
																		.getResult()));
								} else {
									log.debug("ESMS_Submit 重试");
									submitCommand.respCommand = null;
									submitCommand
											.setNeedRetry(true);
									submitCommand
											.setTimeOut(false);
								}
							} else {
								if (resp == null) {
									runningQueue
											.remove(submitCommand);
									log
											.debug("========================这里是很奇怪的出问题");
									if (receiver != null)
										receiver.OnError(currentCmd,
												new SMSException(
														submitResp
																.getErrDescription()
																+ " 错误号："
																+ submitResp
																		.getResult(),
														-1));
								} else {
									// On success the submit leaves runningQueue, and the gateway's
									// message id is reported through onAsyncSend.
									runningQueue
											.remove(submitCommand);
									onAsyncSend(
											submitResp
													.getMsgId(),
											currentCmd);
								}
							}
						}
					}
				}
			}
				}
			} else {
				log.debug("未经过处理的数据");
				TypeConvert.byteArrayToHexString(bLength);
			}
		}
	}

	/**
	 * Writes and flushes the whole packet. It is only called while mutex is held, so packets from
	 * different threads cannot interleave on the socket.
	 */
	private void SocketSend(byte[] bs) throws IOException {
		socket.getOutputStream().write(bs);
		socket.getOutputStream().flush();
	}

	/**
	 * 发送命令时使用的锁
	 */
	private Object mutex =new Object();
	/**
	 * 发送数据
	 * @param cmd
	 * @param needReply 是否需要回复
	 * @throws IOException
	 */
	protected void socketSend(ESMSCommand cmd,boolean needReply) throws IOException {
		// Holding the lock makes id assignment, registration and the write one step, so sequence
		// ids follow the order of packets on the wire.
		synchronized(mutex){
		// Replies to requests the gateway started must carry the gateway's sequence id. All other
		// commands take the next trId. trId still advances for every command, including these
		// replies.
		if (cmd instanceof ESMSDeliverCommandResp) {// 下行回应
			cmd.header.sequenceId = ((ESMSDeliverCommandResp) cmd)
			.getTrid();
		}else if(cmd instanceof ESMSActiveCommandResp){
			cmd.header.sequenceId = ((ESMSActiveCommandResp) cmd)
			.getTrid();
		} else {
			// 设置追踪号
			cmd.header.sequenceId = trId;
		}
		trId++;
		// 存入等待回应队列
		if(needReply) hmCommandSync.put(new Long(cmd.header.sequenceId), cmd);
		if (cmd instanceof ESMSSubmitCommand) {
			if (((ESMSSubmitCommand) cmd).getMsg() != null)
				((ESMSSubmitCommand) cmd).getMsg().setSubmitTime(
						Calendar.getInstance());
		} 
		byte[] bs = cmd.getBytes();
		log.debug(TypeConvert.byteArrayToHexString(bs));
		SocketSend(bs);
		}
	}

	/**
	 * Only ESMSCommand instances are sent, and they always wait for a reply, heartbeats included.
	 * Any other Command is ignored without error.
	 */
	protected void socketSend(Command cmd) throws IOException {
		if(cmd instanceof ESMSCommand){
			socketSend((ESMSCommand)cmd,true);
		}
	}

	@Override
	public void onActiveTimerTask() {
		// 心跳包
		Calendar calCompare = Calendar.getInstance();
		// The link counts as dead after six heartbeat periods with no packet at all. Example: an
		// activetime of 30 means 180 seconds of silence.
		calCompare.add(Calendar.SECOND, -1 * config.activetime * 6);
		if (lastActiveTime.before(calCompare)) {
			// 长时间未收到心跳，视为断开
			onError(new SocketException("network error"));
			// Resetting the time means the error is reported again only after a further six
			// periods of silence, not on every tick.
			lastActiveTime = Calendar.getInstance();
		} else {
			// 发送心跳命令
			ESMSActiveCommand cmd = new ESMSActiveCommand(config);
			try {
				socketSend(cmd);
			} catch (IOException e) {
				// 心跳发送失败，视为断开
				onError(new SocketException(e.getMessage()));
			}
		}	
	}
	
	/**
	 * 登录
	 * @throws UnknownHostException
	 * @throws IOException
	 * @throws InvalidUsernamePasswordException
	 */
	protected void connect() throws UnknownHostException, IOException,
			InvalidUsernamePasswordException {
		// 输入判断
		if (config.username == null || config.username.length() == 0
				|| config.username.length() > 12)
			throw new IllegalArgumentException("无效的spId");
		// The username must be 1–12 characters and the password 1–16. Both are checked before any
		// network activity, and a failure raises IllegalArgumentException.
		if (config.password == null || config.password.length() == 0
				|| config.password.length() > 16)
			throw new IllegalArgumentException("无效的passwd");
		// 初始化连接
		super.innerStart();
		ESMSLoginCommand cmdConnect = new ESMSLoginCommand(config);
		socketSend(cmdConnect);
		// 等待登录信息回应
		synchronized (cmdConnect) {
			try {
				// Same lost-notify guard as in restart().
				if (cmdConnect.respCommand == null)
					cmdConnect.wait(cmdConnect.getTimeOut());
			} catch (InterruptedException e) {
				// Restores the interrupt flag; the method then goes on to the timeout check.
				Thread.currentThread().interrupt();
			}
		}
		// On timeout the connection is stopped and the method throws.
		if (!cmdConnect.isBTimeOut()) {
			log.debug("cmdConnect 正常");
			ESMSLoginCommandResp resp = (ESMSLoginCommandResp) cmdConnect.respCommand;
			if (resp.status != 0) {// 状态信息
				// 这里出错了，只能退出了
				stop();
				throw new InvalidUsernamePasswordException("登陆错误 错误号："
						+ resp.status);
			}
		} else {
			log.debug("cmdConnect 超时");
			stop();
			throw new IOException("接短信网关失败,cmdConnect 超时");
		}
		// The queue is resumed only after a login reply with status 0.
		queue.resume();

	}
	
	/**
	 * 关闭连接
	 */
	protected void stop(boolean isrestart){
		// The flag is ignored; this just performs the normal stop.
		stop();
	}

}
