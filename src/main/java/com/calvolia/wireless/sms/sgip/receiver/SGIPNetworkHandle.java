/*
 * Handles one SGIP connection. Each decoded frame becomes a task on the loader's shared pool, and
 * that task parses the 20-byte header: length, command id and 12-byte sequence id. Bind, unbind,
 * report and deliver commands each get a response that echoes the sequence id. Reports and
 * delivered messages are then passed to the receiver through tasks on a second static pool. Every
 * response goes out through SocketSend, which sends on the session while holding that session's
 * lock.
 */
package com.calvolia.wireless.sms.sgip.receiver;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.IReceiver;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.sgip.Command.SGIPDeliverCommand;
import com.calvolia.wireless.sms.sgip.Command.SGIPReportCommand;
import com.calvolia.wireless.sms.sgip.CommandType;
import com.calvolia.wireless.sms.sgip.MessageHeader;
import com.calvolia.wireless.sms.sgip.SGIPMessage;
import com.calvolia.wireless.sms.util.TypeConvert;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.ThreadPoolExecutor;

import net.sf.cindy.Session;
import net.sf.cindy.SessionHandlerAdapter;

import org.apache.log4j.Logger;

public class SGIPNetworkHandle extends SessionHandlerAdapter {
	protected static Logger log = Logger.getLogger(SGIPNetworkHandle.class);
	IReceiver receiver;
	/**
	 * Shared by both pools' saturation policy: when no thread or queue slot is free, the
	 * submitting thread runs the task itself instead of dropping it.
	 */
	private static java.util.concurrent.RejectedExecutionHandler rejectedExecutionHandler = new ThreadPoolExecutor.CallerRunsPolicy();  
	  
	/**
	 * Receiver callbacks run here with 30 core threads. Threads beyond the core, up to 500, are
	 * only created once the 100-slot queue is full, and they exit after 3 idle seconds.
	 */
	public static ThreadPoolExecutor dhMmsPool = new ThreadPoolExecutor(  
	        30, 500, 3, java.util.concurrent.TimeUnit.SECONDS,  
	        new java.util.concurrent.ArrayBlockingQueue<Runnable>(100),  
	        rejectedExecutionHandler);
	
	public SGIPNetworkHandle(SGIPReceiverSocketServerLoader mipServerLoader,IReceiver receiver) {
		this.mipServerLoader = mipServerLoader;
		this.receiver = receiver;
	}

	private final SGIPReceiverSocketServerLoader mipServerLoader;

	public SGIPReceiverSocketServerLoader getMipServerLoader() {
		return mipServerLoader;
	}


	/**
	 * Also reached from sessionTimeout. complete() is called on the close result, and any
	 * exception from closing is ignored.
	 */
	@Override
	public void sessionClosed(Session session) {
		log.info("sgip disconnected.");
		try {
			session.close().complete();
		} catch (Exception e) {
		}
	}

	@Override
	public void sessionStarted(Session session) throws Exception {
		log.info(session.getRemoteAddress().toString() + " SGIP Client connected.");
	}

	@Override
	public void sessionTimeout(Session session) throws Exception {
		sessionClosed(session);
	}

	/**
	 * The test is on the wrapped cause, so an exception that wraps an IOException is not logged,
	 * while one with no cause is.
	 */
	@Override
	public void exceptionCaught(Session session, Throwable cause) {
		if (!(cause.getCause() instanceof IOException)) {
			log.warn("", cause);
		}
	}

	@Override
	public void objectReceived(Session session, Object obj) throws Exception {
		// Parsing and replying run on the loader's pool, off the session's own thread.
		NetworkObjectReceivedExecutorThread norThread = new NetworkObjectReceivedExecutorThread((byte[]) obj, session,this);
		SGIPReceiverSocketServerLoader.sgipServerPool.execute(norThread);
	}

	public static void SocketSend(Session session, byte[] pBytes){
		SocketSend(session, pBytes, 0, pBytes.length);
	}
	
	/**
	 * Example: SocketSend(s, b, 8, 12) sends a new 12-byte array holding b[8] through b[19]. The
	 * lock keeps sends on one session from several pool tasks from overlapping.
	 */
	public static void SocketSend(Session session, byte[] pBytes, int offset, int length) {
		byte[] pSendBytes = new byte[length];
		System.arraycopy(pBytes, offset, pSendBytes, 0, length);
		synchronized (session) {
			session.send(pSendBytes);
		}
	}

	/**
	 * Although it extends Thread, it is only submitted to a pool as a Runnable, so the thread name
	 * is not applied.
	 */
	private class NetworkObjectReceivedExecutorThread extends Thread {
		private byte[] receivedBytes;
		private Session session;

		public NetworkObjectReceivedExecutorThread(byte[] receivedBytes,
				Session session, SGIPNetworkHandle handle) {
			super("NetworkObjectReceivedExecutorThread");
			this.receivedBytes = receivedBytes;
			this.session = session;
		}

		@SuppressWarnings("unused")
		public void run() {
			// A frame shorter than 20 bytes cannot hold a full header, so it is dropped without a
			// reply.
			if(receivedBytes.length<20){ return;}
			DataInputStream di = new DataInputStream(new ByteArrayInputStream(receivedBytes));
			MessageHeader header = new MessageHeader();
			header.sequenceId = new byte[12];
			byte[] sequence_id = null;
			byte[] cmdBody = null;
			try {
				header.length = di.readInt();
				header.commandId = di.readInt();
				di.read(header.sequenceId);
				sequence_id = header.sequenceId;
				// The body is what remains after the 4-byte length, the 4-byte command id and the
				// 12-byte sequence id. Example: a length of 29 gives a 9-byte body.
				cmdBody = new byte[header.length - 4 - 4 - 12];
				di.read(cmdBody);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					di.close();
				} catch (IOException e) {
				}
			}
			int iCommand_id = header.commandId;
			if (iCommand_id == CommandType.SGIP_BIND) {
				log.info("SGIP 上行通道登陆成功");
				// Bind is acknowledged with command id 0x80000001 and a result of 0.
				SocketSend(this.session, toRespByte((byte) 1,sequence_id, (byte) 0));
			} else if (iCommand_id == CommandType.SGIP_UNBIND) {
				log.info("SGIP_UNBIND");
				// The unbind response has no body: it is 20 bytes long with command id 0x80000002
				// (byte -128 is 0x80).
				byte[] returnBytes = new byte[4 + 4 + 12];
				returnBytes[0] = 0;
				returnBytes[1] = 0;
				returnBytes[2] = 0;
				returnBytes[3] = 20;
				returnBytes[4] = -128;
				returnBytes[5] = 0;
				returnBytes[6] = 0;
				returnBytes[7] = 2;
				System.arraycopy(sequence_id, 0, returnBytes, 8, 12);
				SocketSend(session, returnBytes);
			} else if (iCommand_id == CommandType.SGIP_REPORT) {
				log.info("SGIP_REPORT");
				// The report is acknowledged before it is parsed or handed on, so the reply does
				// not wait for the receiver.
				SocketSend(this.session, toRespByte((byte) 5,sequence_id, (byte) 0));
				SGIPReportCommand deliver = new SGIPReportCommand(cmdBody,header);
				log.info("收到下行状态报告 状态为 "+deliver.getState());
				onStateReportReceived(deliver);
			} else if (iCommand_id == CommandType.SGIP_DELIVER) {
				log.info("SGIP_DELIVER");
				// The deliver is acknowledged with command 0x80000004 before it is parsed. The
				// content is logged both as a string in the platform charset and as hex.
				SocketSend(this.session, toRespByte((byte) 4,sequence_id, (byte) 0));
				SGIPDeliverCommand deliver = new SGIPDeliverCommand(cmdBody,header);
				log.debug("收到上行短信 "+new String(deliver.getMsg().getMsg_Content())+"bytes:"+TypeConvert.byteArrayToHexString(deliver.getMsg().getMsg_Content()));
				onReceiveMsg(deliver.getMsg());
			}
		}
	}

	// builds the response packet for the given command: header, sequence id, a result byte and 8 reserved bytes
	private byte[] toRespByte(byte code, byte[] sequence_id, byte state) {
		byte[] returnBytes = new byte[4 + 4 + 12 + 1 + 8];
		returnBytes[0] = 0;
		returnBytes[1] = 0;
		returnBytes[2] = 0;
		// The total length is 29, which is 4 + 4 + 12 + 1 result byte + 8 reserved bytes.
		returnBytes[3] = 29;
		// Byte 4 is 0x80, so the command id is 0x80000000 plus code. Example: code 5 gives
		// 0x80000005.
		returnBytes[4] = -128;
		returnBytes[5] = 0;
		returnBytes[6] = 0;
		returnBytes[7] = code;
		System.arraycopy(sequence_id, 0, returnBytes, 8, 12);
		// The result byte sits at offset 20, and bytes 21 to 28 stay zero.
		returnBytes[20] = state;
		return returnBytes;
	}
	
	/**
	 * Runs on dhMmsPool. The message must be an SGIPMessage, because its SP number is copied into
	 * the base number before the receiver sees it.
	 */
	class OnReceiveMsgRecallThread extends Thread {
		private Message msg;

		public OnReceiveMsgRecallThread(Message msg) {
			super("OnReceiveMsgRecallThread");
			this.msg = msg;
		}

		public void run() {
			// With no receiver set, the message is dropped after it has already been acknowledged.
			if (receiver != null) {
				msg.setBaseNum(((SGIPMessage) msg).getSpnumber());
				receiver.OnReceiveMessage(msg);
			}
		}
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
	 * Receiver callbacks are queued on dhMmsPool, so the parsing task returns without waiting,
	 * unless the pool is saturated and runs the callback in this thread.
	 */
	public void onStateReportReceived(Command msg) {
		OnStateReportReceivedRecallThread thread = new OnStateReportReceivedRecallThread(msg);
		dhMmsPool.execute(thread);
	}

	public void onReceiveMsg(Message msg) {
		OnReceiveMsgRecallThread thread = new OnReceiveMsgRecallThread(msg);
		dhMmsPool.execute(thread);
	}

	public void setReceiver(IReceiver receiver) {
		this.receiver = receiver;
	}
	
}
