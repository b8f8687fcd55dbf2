/*
 * Runs an SGIP client connection to an SMS gateway. It binds with the configured credentials,
 * writes numbered submit commands, and keeps a receive thread that parses incoming frames and
 * pairs responses with the commands waiting for them by their 12-byte sequence id. Every write
 * goes through socketSend under mutex, which assigns sequence ids from trId, registers commands
 * needing a reply in hmCommandSync, then writes the bytes; onDataReceive removes the entry, stores
 * the response and notifies the waiter. A static loader shared by all instances hosts the separate
 * receiver server on config.listenPort. send reconnects and rebinds after 29 idle seconds, and
 * restart makes up to three rebind attempts while the queue is paused.
 */
package com.calvolia.wireless.sms.sgip;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.SMSConnection;
import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.SupportedType;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.exception.SMSConnectionRunningException;
import com.calvolia.wireless.sms.exception.SMSException;
import com.calvolia.wireless.sms.sgip.Command.SGIPBindCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPBindCommandResp;
import com.calvolia.wireless.sms.sgip.Command.SGIPCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPDeliverCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPDeliverCommandResp;
import com.calvolia.wireless.sms.sgip.Command.SGIPReportCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPReportCommandResp;
import com.calvolia.wireless.sms.sgip.Command.SGIPSubmitCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPSubmitCommandResp;
import com.calvolia.wireless.sms.sgip.Command.SGIPUnbindCommandResp;
import com.calvolia.wireless.sms.sgip.receiver.SGIPReceiverSocketServerLoader;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;

import org.apache.log4j.Logger;

public class SGIPConnection extends SMSConnection
{

	private Logger log = Logger.getLogger(getClass());

	/**
	 * Static, so every instance's start and stop act on the same receiver server.
	 */
	private static SGIPReceiverSocketServerLoader loader = new SGIPReceiverSocketServerLoader();

	/**
	 * sgipserverid must be set here because generateSequence puts it into the first four bytes of
	 * every sequence id.
	 */
	public static SMSServerConfig getSMSServerConfig( String username, String password, String serverIp, int serverPort,
			int sgipserverid, String baseNum ) {
		SMSServerConfig serverConfig = new SMSServerConfig( SupportedType.SGIP, username, password, serverIp,
				serverPort, baseNum );
		serverConfig.sgipserverid = sgipserverid;
		return serverConfig;
	}

	/**
	 * listenPort is the port start asks the shared receiver server to listen on.
	 */
	public static SMSServerConfig getSMSServerConfig( String username, String password, String serverIp, int serverPort,
			int sgipserverid, String baseNum, int listenPort ) {
		SMSServerConfig serverConfig = new SMSServerConfig( SupportedType.SGIP, username, password, serverIp,
				serverPort, baseNum );
		serverConfig.sgipserverid = sgipserverid;
		serverConfig.listenPort = listenPort;
		return serverConfig;
	}

	/**
	 * The SMSServerConfig constructor takes no server id, so it is written into config after super
	 * returns.
	 */
	public SGIPConnection( String username, String password, String serverIp, int serverPort, int sgipserverid ) {
		super( new SMSServerConfig( SupportedType.SGIP, username, password, serverIp, serverPort ) );
		config.sgipserverid = sgipserverid;
	}

	public SGIPConnection( String username, String password, String serverIp, int serverPort, int sgipserverid,
			String baseNum ) {
		super( new SMSServerConfig( SupportedType.SGIP, username, password, serverIp, serverPort, baseNum ) );
		config.sgipserverid = sgipserverid;
	}

	public SGIPConnection( String username, String password, String serverIp, int serverPort, int sgipserverid,
			String baseNum, int listenPort ) {
		super( new SMSServerConfig( SupportedType.SGIP, username, password, serverIp, serverPort, baseNum,
				listenPort ) );
		config.sgipserverid = sgipserverid;
	}

	/**
	 * The given config is used as is, so its sgipserverid must already be set for sequence ids to
	 * carry it.
	 */
	public SGIPConnection( SMSServerConfig sconfig ) {
		super( sconfig );
	}

	@Override
	public void asyncSend(Message message)
			throws SMSException {
		// The id is assigned here rather than in socketSend, which leaves submit commands' ids
		// untouched, so this value is both what goes on the wire and the hmCommandSync key.
		SGIPSubmitCommand msg = new SGIPSubmitCommand( config, ( SGIPMessage ) message );
		synchronized( mutex ) {// the receive thread numbers its responses from the same counter
			msg.header.sequenceId = generateSequence( trId );
			trId++;
		}
		send( msg );
	}

	/**
	 * Time of the previous send call; send compares it with now to decide whether the link has
	 * been idle long enough to rebuild.
	 */
	private Calendar last = Calendar.getInstance();

	/**
	 * Rebuilds the link: closes the old socket, opens a new one, starts a receive thread for it,
	 * then binds and waits for the bind response. Every failure is reported through onError and
	 * thrown as IllegalArgumentException, which SocketSend catches to stop the connection.
	 */
	private void reGetConnect() throws SMSException {
		// 如果是关闭服务后，重新连接由于未经过登陆验证,是不能自动连上网关的。
		if( !isServiceRunning ) {
			throw new IllegalArgumentException( "未连接短信网关，请联系管理员连接短信网关再使用本业务" );
		}
		try {
			// 首先关闭上次链接
			if( socket != null ) {
				try {
					socket.shutdownInput();
				} catch( Exception e1 ) {
				}
				try {
					socket.shutdownOutput();
				} catch( Exception e1 ) {
				}
				try {
					socket.close();
				} catch( Exception e1 ) {
				}
				socket = null;
			}

			InetAddress address = InetAddress.getByName( config.serverIP );
			socket = new Socket();
			socket.setKeepAlive( true );
			// A read blocked for 45 seconds throws SocketTimeoutException, which readActiveData
			// turns into null, ending the onDataReceive loop and so this receive thread.
			socket.setSoTimeout( 45000 );
			socket.connect( new InetSocketAddress( address, config.serverPort ), config.timeout );
			log.info( "Server Connected." );
			receive = new Thread( "receiveThread" ) {
				@Override
				public void run() {
					try {
						InputStream in = socket.getInputStream();
						onDataReceive( in );
					} catch( IOException e ) {
						e.printStackTrace();
					}
				}
			};
			receive.start();
		} catch( IOException e2 ) {
			e2.printStackTrace();

			log.warn( "无法连接短信网关，网络连接失败" );
			onError( new SocketException( "" ) );
			throw new IllegalArgumentException( "无法连接短信网关，网络连接失败" );
		}
		SGIPBindCommand cmdConnect = new SGIPBindCommand( config );
		try {
			// Sent through the Command overload so it is registered for a reply; a send failure is
			// only printed, and the wait below then runs out.
			socketSend( cmdConnect );
		} catch( IOException e1 ) {
			e1.printStackTrace();
		}
		// respCommand is checked under the same lock the receive thread takes before notifying, so
		// a response that arrived before the wait is not missed.
		synchronized( cmdConnect ) {
			try {
				if( cmdConnect.respCommand == null ) {
					cmdConnect.wait( cmdConnect.getTimeOut() );
				}
			} catch( InterruptedException e ) {
			}
		}
		// onDataReceive calls setTimeOut(false) when it stores a response, so the flag read here
		// tells whether the bind was answered.
		if( !cmdConnect.isBTimeOut() ) {
			log.debug( "cmdConnect 正常" );
			SGIPBindCommandResp resp = ( SGIPBindCommandResp ) cmdConnect.respCommand;
			if( resp.status != 0 ) {
				log.debug( "接短信网关失败,登陆错误 错误号" + resp.status );
				onError( new SocketException( "" ) );
				throw new IllegalArgumentException( "登陆错误 错误号：" + resp.status );
			}
		} else {
			log.debug( "cmdConnect 超时" );
			onError( new SocketException( "" ) );
			throw new IllegalArgumentException( "接短信网关失败,cmdConnect 超时" );
		}

	}

	/**
	 * Reconnects first when 29 or more whole seconds have passed; for example, a previous send at
	 * 10:00:00 and this one at 10:00:31 give 31 and trigger reGetConnect, while 28.9 seconds
	 * truncates to 28 and does not.
	 */
	@Override
	public BigInteger send(Message message) throws SMSException {
		Calendar now = Calendar.getInstance();
		long difference = ( now.getTimeInMillis() - last.getTimeInMillis() ) / 1000;
		if( difference >= 29 ) {
			reGetConnect();
		}
		// Not reached when reGetConnect throws, so the next send tries the reconnect again.
		last = now;

		SGIPSubmitCommand msg = new SGIPSubmitCommand( config, ( SGIPMessage ) message );
		synchronized( mutex ) {
			msg.header.sequenceId = generateSequence( trId );
			trId++;
		}
		send( msg );

		// BigInteger reads the 12 bytes as a signed big-endian number, so a server id with its top
		// bit set yields a negative value.
		return new BigInteger( msg.header.sequenceId );
	}

	/**
	 * After binding, the shared receiver server is loaded if none runs, or stopped and reloaded
	 * when it listens on a port other than this config's.
	 */
	@Override
	public void start() throws IllegalArgumentException, UnknownHostException, IOException,
			SMSConnectionRunningException, InvalidUsernamePasswordException {
		if( isServiceRunning ) {
			throw new SMSConnectionRunningException();
		} else {
			connect();

			if( !SGIPReceiverSocketServerLoader.isStart ) {
				loader.loadSGIPReceiverSocketServer( receiver, config.listenPort );
			} else if( SGIPReceiverSocketServerLoader.isStart
					&& SGIPReceiverSocketServerLoader.sgipAcceptor.getListenPort() != config.listenPort ) {
				loader.stopSGIPReceiverSocketServer();
				loader.loadSGIPReceiverSocketServer( receiver, config.listenPort );
			}
		}
	}

	/**
	 * isRestart true keeps the shared receiver server up across a reconnect; false stops it for
	 * every instance.
	 */
	@Override
	public void stop( boolean isRestart ) {
		super.stop();
		if( !isRestart ) {
			loader.stopSGIPReceiverSocketServer();
		}
	}

	@Override
	public void stop() {
		stop( false );
	}

	/**
	 * Up to three attempts, pausing 5, 10 and 15 seconds before each; it returns at once when the
	 * queue is not paused or the thread is interrupted. A bind refused with a nonzero status stops
	 * without further attempts, and a bind timeout moves to the next attempt.
	 */
	@Override
	public void restart() {
		for( int i = 1; i <= 3; i++ ) {
			if( !queue.isPause() || Thread.currentThread().isInterrupted() ) {
				return;
			}
			// 1.重置网关参数
			stop( true );
			// 2.设置沉睡时间
			try {
				Thread.sleep( i * 5000 );
				log.warn( "等待" + i * 5 + "秒，断线重拨开始！" );
			} catch( InterruptedException e1 ) {
				log.debug( "重置网关参数,关闭断线重连" );
				return;
			}

			try {
				super.innerStart();
			} catch( IOException e1 ) {
				log.warn( "断线重拨失败！" + e1.getMessage() );
				continue;
			}

			// 应该采用同步机制，防止发生命令顺序颠倒
			SGIPBindCommand cmdConnect = new SGIPBindCommand( config );
			try {
				socketSend( cmdConnect );
			} catch( IOException e1 ) {
				log.warn( "断线重拨失败！" + e1.getMessage() );
				continue;
			}
			synchronized( cmdConnect ) {
				try {
					if( cmdConnect.respCommand == null ) {
						cmdConnect.wait( cmdConnect.getTimeOut() );
					}
				} catch( InterruptedException e ) {
					log.debug( "重置网关参数,关闭断线重连" );
					return;
				}
			}
			if( !cmdConnect.isBTimeOut() ) {
				log.debug( "cmdConnect 正常" );
				SGIPBindCommandResp resp = ( SGIPBindCommandResp ) cmdConnect.respCommand;
				if( resp.status != 0 ) {
					log.debug( "restart 用户名密码错误 退出" );
					stop( true );
					return;
				}
				// Only a successful bind resumes the queue, which also makes the pause check above
				// end later restarts.
				queue.resume();
				if( !SGIPReceiverSocketServerLoader.isStart ) {
					loader.loadSGIPReceiverSocketServer( receiver, config.listenPort );
				}
				return;
			}
			log.debug( "cmdConnect 超时" );
		}
	}

	/**
	 * Reads exactly length bytes, looping over partial reads, and returns null on end of stream,
	 * read timeout or a closed-socket error; a length of zero gives an empty array. The buffer
	 * grows with the data: for 20000 bytes it starts at 8192, grows by min(11808, 8192) to 16384,
	 * then by min(3616, 16384) to 20000.
	 */
	public byte[] readActiveData( DataInputStream dis, int length ) throws IOException {
		int bodylengthNeedRead = length;
		// 缓冲区随实际读到的数据逐步扩大，最终长度为 length
		byte[] cmdBody = new byte[Math.min( bodylengthNeedRead, 8192 )];
		int bodylengthRead = 0;
		int offset = 0;

		try {
			while( bodylengthNeedRead > 0 ) {
				if( offset == cmdBody.length ) {
					int grow = Math.min( bodylengthNeedRead, Math.max( offset, 8192 ) );
					cmdBody = Arrays.copyOf( cmdBody, offset + grow );
				}
				bodylengthRead = dis.read( cmdBody, offset, cmdBody.length - offset );
				// 流已结束
				if( bodylengthRead == -1 ) {
					break;
				}
				offset = offset + bodylengthRead;
				bodylengthNeedRead = bodylengthNeedRead - bodylengthRead;
			}
		} catch( SocketTimeoutException e ) {// 读取超时时返回 null
			return null;
		} catch( SocketException e ) {
			if( e.getMessage().endsWith( "socket closed" ) ) {
				return null;
			}
			throw e;
		}
		if( bodylengthRead == -1 ) {
			return null;
		} else {
			return cmdBody;
		}
	}

	/**
	 * Each frame is a 4-byte total length, a 4-byte command id, a 12-byte sequence id and a body
	 * of length minus 20 bytes; the loop runs until the length read returns null. A length under
	 * 12 skips only those four bytes, so the next four are read as a new length.
	 */
	@Override
	public void onDataReceive(InputStream is)
			throws IOException {
		log.debug( "------onDataReceive----" );
		int readLength = -1;
		DataInputStream dis = new DataInputStream( is );
		byte[] bLength = new byte[4];
		try {
			while( ( bLength = readActiveData( dis, 4 ) ) != null ) {
				if( bLength == null ) {
					log.debug( "未经过处理的数据" );
					TypeConvert.byteArrayToHexString( bLength );
					continue;
				}
				readLength = TypeConvert.byte2int( bLength );
				if( readLength < 12 ) {
					continue;
				}

				byte[] tempInt = readActiveData( dis, 4 );

				int iCommand_id = TypeConvert.byte2int( tempInt );
				// 获取 Sequence_id: 12 bytes
				tempInt = readActiveData( dis, 12 );

				byte[] bSequence_id = tempInt;

				// 包 Data
				int bodylengthNeedRead = readLength - 20;
				byte[] cmdBody = readActiveData( dis, bodylengthNeedRead );

				MessageHeader header = new MessageHeader();
				header.commandId = iCommand_id;
				header.length = readLength;
				header.sequenceId = bSequence_id;
				SGIPCommand resp = null;

				if(CommandType.SGIP_BIND_RESP == iCommand_id) { // Bind 返回
					log.debug( "cmd SGIP_BIND_RESP" );
					resp = new SGIPBindCommandResp( cmdBody, header );
				} else if(CommandType.SGIP_SUBMIT_RESP == iCommand_id) { // SUBMIT 返回
					log.debug( "cmd SGIP_SUBMIT_RESP" );
					// Frees a slot in the send queue as soon as the gateway answers a submit,
					// whatever its result.
					queue.addAvailable();
					log.debug( TypeConvert.byteArrayToHexString( cmdBody ) );
					resp = new SGIPSubmitCommandResp( cmdBody, header );
				} else if(CommandType.SGIP_DELIVER == iCommand_id) { // Deliver
					log.debug( "cmd SGIP_DELIVER" );
					log.debug( TypeConvert.byteArrayToHexString( cmdBody ) );
					// The DELIVER_RESP reuses the deliver's sequence id and is written without
					// registering for a reply; when getMsg is null no reply is sent and resp stays
					// null.
					SGIPDeliverCommand deliver = new SGIPDeliverCommand( cmdBody, header );
					if( deliver.getMsg() != null ) {
						log.info( "收到上行短信 msgFmt" + deliver.getMsg().getMsg_Fmt() + " "
								+ new String( deliver.getMsg().getMsg_Content(), "gb2312" ) + "bytes:"
								+ TypeConvert.byteArrayToHexString( deliver.getMsg().getMsg_Content() ) );
						resp = new SGIPDeliverCommandResp( config, deliver.getMsgId(), bSequence_id );
						socketSend( ( SGIPDeliverCommandResp ) resp, false );
						onReceiveMsg( deliver.getMsg() );
					}
				} else if(CommandType.SGIP_REPORT == iCommand_id) { // Report
					SGIPReportCommand deliver = new SGIPReportCommand( cmdBody, header );
					log.info( "收到下行状态报告 短信号 " + deliver.getUsernumber() + " 状态为 " + deliver.getErrorCode() );
					resp = new SGIPReportCommandResp( cmdBody, header );
					socketSend( ( SGIPReportCommandResp ) resp, false );
					onStateReportReceived( deliver );
				} else if( iCommand_id == CommandType.SGIP_UNBIND ) {
					resp = new SGIPUnbindCommandResp();
					socketSend( resp, false );
				} else {
					log.debug( TypeConvert.byteArrayToHexString( cmdBody ) );
					log.warn( "出错了，未定义的指令" + iCommand_id );
					// Unknown commands are skipped before pairing, so nothing waiting on that
					// sequence id is woken.
					continue;
				}

				// 根据返回的包，获取到发送的包，进行回调
				String hmSyncKey = TypeConvert.byteArrayToHexString( bSequence_id );
				if( hmCommandSync.containsKey( hmSyncKey ) ) {
					SGIPCommand currentCmd = ( SGIPCommand ) hmCommandSync.get( hmSyncKey );
					hmCommandSync.remove( hmSyncKey );
					if( currentCmd != null ) {
						synchronized( currentCmd ) {
							currentCmd.setTimeOut( false );
							currentCmd.respCommand = resp;
							// 激活等待线程
							currentCmd.notify();
							// For a failed submit, the command's timeout is compared with
							// config.timeout times 2 to the power m_retryCount minus 1; with 5000
							// and a retry count of 3 that limit is 20000. Past it the command
							// leaves runningQueue and the receiver gets OnError; otherwise it is
							// flagged for retry. A zero result removes it and passes the gateway's
							// message id to onAsyncSend.
							if( resp instanceof SGIPSubmitCommandResp ) {
								SGIPSubmitCommandResp submitResp = ( SGIPSubmitCommandResp ) resp;
								SGIPSubmitCommand submitCommand = ( SGIPSubmitCommand ) currentCmd;
								submitCommand.getMsg().setSubmitEndTime( Calendar.getInstance() );
								if( null != submitResp && submitResp.getResult() != 0 ) {
									log.debug( "sgip2Submit 出现错误，错误号 " + submitResp.getResult() );
									submitCommand.setTimeOut( false );
									log.debug( "<><><><> " + submitCommand.getTimeOut() + " - "
											+ config.timeout * Math.pow( 2, m_retryCount - 1 ) );
									if( submitCommand.getTimeOut() > config.timeout * Math.pow( 2, m_retryCount - 1 ) ) {
										log.debug( "sgip2Submit 到达重试最大设置，放弃" );
										submitCommand.respCommand = null;
										submitCommand.setNeedRetry( false );
										runningQueue.remove( submitCommand );
										// 出错回调
										if( receiver != null ) {
											receiver.OnError( currentCmd,
													new SMSException( submitResp.getErrDescription() + " 错误号："
															+ submitResp.getResult(), submitResp.getResult() ) );
										}
									} else {
										log.debug( "sgip2Submit 重试" );
										submitCommand.respCommand = null;
										submitCommand.setNeedRetry( true );
										// 防止有重发的可能
										submitCommand.setTimeOut( false );
									}
								} else if( resp == null ) {
									runningQueue.remove( submitCommand );
									log.debug( "========================这里是很奇怪的出问题" );
									if( receiver != null ) {
										receiver.OnError( currentCmd,
												new SMSException( submitResp.getErrDescription() + " 错误号："
														+ submitResp.getResult(), -1 ) );// -1:System error
									}
								} else {
									runningQueue.remove( submitCommand );
									onAsyncSend( submitResp.getMsgId(), currentCmd );
								}
							}
						}
					}
				}
			}
		} catch( Exception e ) {
			log.debug( e.getMessage() );
		}
	}

	/**
	 * Guards trId, sequence assignment and each write, so ids are unique and frames from different
	 * threads do not interleave on the socket.
	 */
	private Object mutex = new Object();

	/**
	 * A deliver reply takes the deliver's sequence id but still advances trId; submit commands and
	 * report replies keep the id already set. Registration in hmCommandSync happens before the
	 * write so a fast response always finds its entry.
	 */
	protected void socketSend(SGIPCommand cmd, boolean needReply)
			throws IOException {
		synchronized( mutex ) {
			if( cmd instanceof SGIPDeliverCommandResp ) {
				cmd.header.sequenceId = ( ( SGIPDeliverCommandResp ) cmd ).getTrid();
				trId++;
			} else if( !( cmd instanceof SGIPSubmitCommand ) && !( cmd instanceof SGIPReportCommandResp ) ) {// a REPORT_RESP keeps the REPORT's sequence
				cmd.header.sequenceId = generateSequence( trId );
				trId++;
			}

			if( needReply ) {// 需要返回结果的
				String hmSyncKey = TypeConvert.byteArrayToHexString( cmd.header.sequenceId );
				hmCommandSync.put( hmSyncKey, cmd );
			}
			if( cmd instanceof SGIPSubmitCommand ) {
				if( ( ( SGIPSubmitCommand ) cmd ).getMsg() != null ) {
					( ( SGIPSubmitCommand ) cmd ).getMsg().setSubmitTime( Calendar.getInstance() );
				}
			}

			byte[] bs = cmd.getBytes();

			log.debug( TypeConvert.byteArrayToHexString( bs ) );
			SocketSend( bs );
		}
	}

	/**
	 * Makes sure a receive thread is alive before writing. On SocketException it rebuilds the link
	 * and writes the same bytes again; if rebuilding fails the connection is stopped and the frame
	 * is dropped without an exception reaching the caller.
	 */
	private void SocketSend(byte[] bs)
			throws IOException {
		try {
			boolean hasreceive = ( receive != null && receive.isAlive() );
			log.debug( "has receive" + hasreceive );
			if( !hasreceive ) {
				// The thread reads the socket of this write, so a reconnect that replaces the socket
				// never leaves two threads reading the new one.
				final Socket current = socket;
				receive = new Thread( "receiveThread" ) {
					@Override
					public void run() {
						try {
							InputStream in = current.getInputStream();
							onDataReceive( in );
						} catch( IOException e ) {
							e.printStackTrace();
						}
					}
				};
				receive.start();
			}

			socket.getOutputStream().write( bs );
			socket.getOutputStream().flush();
		}
		// 当超时的话，会断掉这个socket，然后会产生一个socketexception
		catch( SocketException e ) {
			try {
				reGetConnect();
			} catch( IllegalArgumentException e1 ) {
				stop();
				return;
			} catch( SMSException e1 ) {
				stop();
				return;
			}
			SocketSend( bs );
		}
	}

	/**
	 * Every command sent through the inherited path is registered to wait for a reply.
	 */
	@Override
	protected void socketSend(Command cmd)
			throws IOException {
		socketSend( ( SGIPCommand ) cmd, true );
	}

	@Override
	public void onActiveTimerTask() {
	}

	// 发送序列号
	public byte[] generateSequence(long trid) {
		int sequence1 = config.sgipserverid;
		byte[] bSequence1 = TypeConvert.int2byte( sequence1 );
		Calendar c = Calendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat( "MMddHHmmss" );
		String sequence2s = sdf.format( c.getTime() );
		int sequence2 = Integer.parseInt( sequence2s );
		byte[] bSequence2 = TypeConvert.int2byte( sequence2 );
		byte[] bSequence3 = TypeConvert.int2byte( ( int ) trid );
		byte[] sequenceTotal = new byte[12];
		System.arraycopy( bSequence1, 0, sequenceTotal, 0, 4 );
		System.arraycopy( bSequence2, 0, sequenceTotal, 4, 4 );
		System.arraycopy( bSequence3, 0, sequenceTotal, 8, 4 );
		return sequenceTotal;

	}

	/**
	 * Checks that the username has 1 to 16 characters and the password is not empty, sets the bind
	 * timeout to five seconds, opens the link and binds. Success resumes the queue; a nonzero
	 * status calls stop(), which also stops the shared receiver server, before throwing
	 * InvalidUsernamePasswordException.
	 */
	@Override
	protected void connect()
			throws UnknownHostException, IOException, InvalidUsernamePasswordException {
		if( config.username == null || config.username.length() == 0 ) {
			throw new IllegalArgumentException( "无效的loginname" );
		}
		if( config.username.length() > 16 ) {
			throw new IllegalArgumentException( "loginname超出16位" );
		}
		if( config.password == null || config.password.length() == 0 ) {
			throw new IllegalArgumentException( "无效的passwd" );
		}

		config.timeout = 5000;// 认证超时时间设置五秒
		try {
			super.innerStart();
		} catch( IOException e1 ) {
			log.warn( "无法连接短信网关，网络连接失败" );
			throw new IOException( "无法连接短信网关，网络连接失败" );
		}

		SGIPBindCommand cmdConnect = new SGIPBindCommand( config );
		socketSend( cmdConnect );
		synchronized( cmdConnect ) {
			try {
				if( cmdConnect.respCommand == null ) {
					cmdConnect.wait( cmdConnect.getTimeOut() );
				}
			} catch( InterruptedException e ) {
				// The interrupt flag is restored so the caller can still see it; the timeout check
				// below then decides the outcome.
				Thread.currentThread().interrupt();
			}
		}
		if( !cmdConnect.isBTimeOut() ) {
			log.debug( "cmdConnect 正常" );
			SGIPBindCommandResp resp = ( SGIPBindCommandResp ) cmdConnect.respCommand;
			if( resp.status != 0 ) {
				log.warn( "接短信网关失败,登陆错误 错误号：" + resp.status );
				stop();
				throw new InvalidUsernamePasswordException( "登陆错误 错误号：" + resp.status );
			}
			queue.resume();
		} else {
			log.warn( "接短信网关失败,cmdConnect 超时" );
			stop( true );// frees the socket and threads; the receiver server start() loads is left alone
			throw new IOException( "接短信网关失败,cmdConnect 超时" );
		}
	}
}
