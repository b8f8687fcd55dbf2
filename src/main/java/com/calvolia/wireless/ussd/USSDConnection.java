/*
 * Keeps one TCP link to a USSD gateway and runs sessions over it. start opens the socket, spawns a
 * receive thread and a keep-alive timer, then sends a bind and blocks until the receive thread
 * hands back the reply or the wait expires. Outgoing commands go through socketSend, which
 * registers commands that expect a reply in cmdHashMap by senderId. onDataReceive decodes each
 * packet, updates sessions in ussdSessionMap, calls the receiver and wakes the matching waiter.
 * The timer sends enquire-link packets and calls restart after six silent periods; socket errors
 * also lead to restart through onError.
 */
package com.calvolia.wireless.ussd;

import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.util.TypeConvert;
import com.calvolia.wireless.ussd.command.UssdAbortCommand;
import com.calvolia.wireless.ussd.command.UssdBeginCommand;
import com.calvolia.wireless.ussd.command.UssdBindCommand;
import com.calvolia.wireless.ussd.command.UssdBindCommandResp;
import com.calvolia.wireless.ussd.command.UssdContinueCommand;
import com.calvolia.wireless.ussd.command.UssdEndCommand;
import com.calvolia.wireless.ussd.command.UssdEnquireLinkCommand;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * 这个类 用来连接到USSD节点
 * 
 */
public class USSDConnection {

	private Logger log = Logger.getLogger(this.getClass());
	/**
	 * 与USSD网关的socket连接
	 */
	protected  Socket socket;
	 
	/**
	 * Service是否正在运行
	 */
	protected boolean isServiceRunning;

	/**
	 * USSD配置
	 */
	protected  USSDCConfig ussdConfig;

	/**
	 * 消息接收器
	 */
	protected IReceiver receiver; 
	

	/**
	 * Updated by every packet received; when it is older than six times activetime the timer
	 * task reconnects.
	 */
	protected Calendar lastActiveTime = Calendar.getInstance();
	
	
	/**
	 * Next local session id, shared by beginUssd and the receive thread under this object's lock.
	 * It runs from 1000 to 30000: the session that gets 30000 pushes it to 30001, which wraps to
	 * 1000.
	 */
	protected int trid = 1000;
	
	
	public USSDConnection(USSDCConfig ussdconfig) {
		this.ussdConfig = ussdconfig;
 	}
	 
	/**
	 * 启动USSD服务
	 * @throws InvalidUsernamePasswordException
	 * @throws UssdConnectionRunningException
	 * @throws IOException
	 */
	public void start() throws InvalidUsernamePasswordException,UssdConnectionRunningException,UnknownHostException, IOException{
		if(this.isServiceRunning){
			throw new UssdConnectionRunningException();
		}
		
		if(StringUtils.isEmpty(this.ussdConfig.systemId)){
			throw new IllegalArgumentException("无效的systemId");
		}
		if(this.ussdConfig.systemId.length()>11){
			throw new IllegalArgumentException("systemId超出11位");
		}
		
		if(StringUtils.isEmpty(this.ussdConfig.password)){
			throw new IllegalArgumentException("无效的Password");
		} 

		// The socket and receive thread must exist before the bind is sent, because the bind reply
		// arrives only through that thread.
		innerStart();

		UssdBindCommand cmdConnect = new UssdBindCommand(this.ussdConfig);
		 
		// needReply registers the bind in cmdHashMap under its header senderId, so onDataReceive
		// can find and notify it.
		this.socketSend(cmdConnect,true);
		
		// The null check inside the lock covers a reply that arrived between the send and the
		// wait; without it the wait would run its full timeout.
		synchronized (cmdConnect) {
			try{
				if(cmdConnect.respCommand == null){
					// getITimeOut is in seconds, so the default of 30 waits up to 30000 ms.
					cmdConnect.wait(cmdConnect.getITimeOut() * 1000);
				}
			}catch(InterruptedException e){}
		}

		// An interrupted or expired wait both reach the else branch, which only logs and leaves
		// the connection running.
		if(!cmdConnect.isBTimeOut()){
			log.debug("USSD_BIND 正常" );
			UssdBindCommandResp resp = (UssdBindCommandResp) cmdConnect.respCommand;
			if(resp.status != 0){
				// Stopped first, so a rejected bind leaves no socket, thread or timer behind.
				this.stop();
				throw new InvalidUsernamePasswordException("登陆错误 错误号："+resp.status);
			}
		}else{
			log.debug("USSD_BIND 超时" );
		}
		
	}
	

	/**
	 * stop cancels and nulls this timer; innerStart, or restart's failure path, then creates a new
	 * one.
	 */
	private Timer tActive = new Timer();
	/**
	 * Repeats start's connect and bind, but a rejected bind only stops the connection instead of
	 * throwing, and a timed-out bind leaves it running.
	 */
	public void restart()	throws IOException {
		this.stop();
		 
		try {
			innerStart();
		} catch (IOException e) {
			// stop() cancelled the timer; a new one tries again after another silent spell.
			lastActiveTime = Calendar.getInstance();
			tActive = new Timer();
			tActive.schedule(new ActiveTimerTask(), 1000, this.ussdConfig.activetime * 1000);
			throw e;
		}
		
		UssdBindCommand cmdConnect = new UssdBindCommand(this.ussdConfig);
		this.socketSend(cmdConnect, true);
		
		synchronized (cmdConnect) {
			try{
				if(cmdConnect.respCommand == null){
					cmdConnect.wait(cmdConnect.getITimeOut() * 1000);
				}
			}catch(InterruptedException e){}
		}

		if(!cmdConnect.isBTimeOut()){
			log.debug("USSD_BIND 正常" );
			UssdBindCommandResp resp = (UssdBindCommandResp) cmdConnect.respCommand;
			if(resp.status != 0){
				log.debug("restart 用户名密码错误 退出");
				this.stop();
			}
		}else{
			log.debug("cmdConnect 超时" );
		}
		
	}
	
	/**
	 * Closes any earlier socket and connects a new one with a 100000 ms read timeout, so a link
	 * silent that long ends the read with an exception.
	 */
	protected void innerStart() throws UnknownHostException, IOException{
		if(socket !=null){
			try{ socket.shutdownInput();}catch(Exception ee){}
			try{ socket.shutdownOutput();}catch(Exception ee){}
			try{ socket.close();}catch(Exception ee){}
			socket = null;
		}

		InetAddress address = InetAddress.getByName(this.ussdConfig.serverIP);
		socket = new Socket(); 
		socket.setKeepAlive(true);
		socket.setSoTimeout(100000);
		socket.connect(new InetSocketAddress(address,ussdConfig.serverPort) ,ussdConfig.timeout * 1000); 
		log.info("USSD Server Connected.");
		// onError gives a SocketException with the message "connected" to the receiver without
		// restarting, so this call only reports the new link.
		onError(new SocketException("connected"));
		
		// The thread keeps its own socket, so after a restart it can tell that the field now holds
		// a different one.
		final Socket current = socket;
		final Thread receive = new Thread("receiveThread"){
			@Override
			public void run() {
				try {
					InputStream in = current.getInputStream();
					onDataReceive(in);
				} catch (IOException e) {
					e.printStackTrace(); 
					// A read that times out or fails on the live link reconnects; one ended by stop
					// or a restart closing this socket does not.
					if(isServiceRunning && current == socket){
						onError(new SocketException(""));
					}
				}
			}
		};
		receive.start();
		 
		// 停止后的定时器已被取消，重新启动时需要新建
		if(tActive==null)
			tActive = new Timer();
		// The first run comes after one second, then every activetime seconds, which is 5 by
		// default.
		tActive.schedule(new ActiveTimerTask(), 1000, this.ussdConfig.activetime * 1000);
		// Set only after the connect succeeds and the thread and timer are running.
		this.isServiceRunning = true;
		
	}
	
	/**
	 * stop
	 */
	public  void stop(){ 
		// Cleared first, so the receive thread that closing the socket ends does not reconnect.
		isServiceRunning = false;
		if(socket !=null){
			// Each step is tried on its own, so a failed shutdown still closes the socket.
			try{ socket.shutdownInput();}catch(IOException e){}
			try{ socket.shutdownOutput();}catch(IOException e){}
			try{ socket.close();}catch(IOException e){}
		}
		log.debug("USSD Service Halt Active Stop");
		if(tActive!=null) {
			tActive.cancel();
			tActive = null;
		}
	}

	
	/**
	 * Starts a session from this side: takes a clientid, stores the session, then sends the begin
	 * command without waiting. Later continue, end and abort calls take the returned session.
	 */
	public  USSDSession beginUssd(int ussdVersion,int ussdOpType,String msisdn,String serviceCode,
			int codeScheme,String ussdContent){
		log.debug("USSD_BEGIN SENT");
		USSDSession session = new USSDSession();
		// The receive thread takes ids for gateway-started sessions from the same counter.
		synchronized (this) {
			session.setClientid(trid);
			 
			session.setMsisdn(msisdn);
			session.setServiceCode(serviceCode);
			session.setUssdVersion(ussdVersion);
			// Session is stored before the begin command is sent, so a quick reply finds it.
			session.setStartby(CommandType.USSD_OPTYPE_START_SP);
			trid++;
			if(trid>30000)
			trid = 1000;
		}
		
		UssdBeginCommand ussdBeginCmd = new UssdBeginCommand(this.ussdConfig, session, ussdVersion, ussdOpType, msisdn,serviceCode, codeScheme, ussdContent);
		
		ussdSessionMap.put(session.getClientid(), session);
		// With no connected socket, socketSend only logs, and the session stays in the map with
		// nothing sent.
		socketSend(ussdBeginCmd, false);
		return session;
	}
	
	/**
	 * The session stays in ussdSessionMap for further steps.
	 */
	public  void continueUssd(USSDSession session,int ussdOpType,
			int codeScheme,String ussdContent){
		log.debug("USSD_CONTINUE SENT");
		UssdContinueCommand ussdContinueCmd = new UssdContinueCommand(this.ussdConfig, session, ussdOpType, codeScheme, ussdContent);
		socketSend(ussdContinueCmd, false);
	}
	
	
	public  void endUssd(USSDSession session,int codeScheme,String ussdContent){
		log.debug("USSD_END SENT");
		UssdEndCommand ussdEndCommand = new UssdEndCommand(this.ussdConfig, session, codeScheme, ussdContent);
		socketSend(ussdEndCommand, false);
		// Once the session is removed, a later gateway continue or abort for this clientid is
		// logged as unknown and never reaches the receiver.
		if(ussdSessionMap.containsKey(session.getClientid())){
			ussdSessionMap.remove(session.getClientid());
		} 
	}
	

	public  void abortUssd(USSDSession session){
		log.debug("USSD_ABORT SENT");
		UssdAbortCommand ussdAbortCommand = new UssdAbortCommand(this.ussdConfig, session);
		socketSend(ussdAbortCommand, false); 
		if(ussdSessionMap.containsKey(session.getClientid())){
			ussdSessionMap.remove(session.getClientid());
		}
	}
	


	
	/**
	 * Commands waiting for a reply, keyed by their header senderId. onDataReceive removes an entry
	 * when a packet carries that value as its receiverId.
	 */
	protected ConcurrentHashMap cmdHashMap = new ConcurrentHashMap();
	
	
	/**
	 * Live sessions keyed by clientid. Entries are added for begins from either side and removed
	 * by endUssd, abortUssd or a gateway abort.
	 */
	public ConcurrentHashMap ussdSessionMap =new  ConcurrentHashMap();
	
	/**
	 * 有数据到达时的处理操作
	 * @param is
	 * @throws IOException
	 */
	public void onDataReceive(final InputStream is)throws IOException {
		// Reads packets until end of stream. Each is a 4-byte total length, four 4-byte header
		// fields, then length minus 20 body bytes; for example, a length of 32 gives a 12-byte
		// body.
		int readLength = -1;
		DataInputStream dis = new DataInputStream(is);
		byte[] bLength = new byte[4];
		while((readLength = dis.read(bLength))!=-1){
			// read may return fewer than 4 bytes; readFully fills the rest, so the length is never
			// built from a partial prefix.
			if(readLength!=4){
				dis.readFully(bLength, readLength, 4 - readLength);
			}
			readLength = TypeConvert.byte2intle(bLength);
			// Every packet from the gateway shows the link alive.
			lastActiveTime = Calendar.getInstance();
			// A length below 20 cannot hold a header, so only its 4 bytes are consumed and the
			// next 4 are read as a new length.
			if(readLength<20){
				continue;
			}
			
			byte[] tmpInt = new byte[4];
			
			dis.readFully(tmpInt);
			int commandId = TypeConvert.byte2intle(tmpInt);

			dis.readFully(tmpInt);
			int commandStatus = TypeConvert.byte2intle(tmpInt);

			dis.readFully(tmpInt);
			int senderId = TypeConvert.byte2intle(tmpInt);

			dis.readFully(tmpInt);
			int receiverId = TypeConvert.byte2intle(tmpInt);

 
			byte[] cmdBody = readBody(dis, readLength-20); // readLength 是命令总长 减去前面20个字节的包头
			 
			log.debug("USSD Message Body: "+TypeConvert.byteArrayToHexString(cmdBody));

 
			MessageHeader header = new MessageHeader();
			header.commandId = commandId;
			header.length = readLength;
			header.senderId = senderId;
			header.receiverId = receiverId;
			header.commandStatus = commandStatus;
			log.debug("commandStatus "+commandStatus);
			Command resp = null;
			// The ids are matched as the logs name them: bind reply, gateway begin, continue,
			// abort and enquire-link reply. resp stays null for all but the bind reply.
			if(commandId == 103){
				log.debug("cmd USSD_BIND_RESP");
				resp= new UssdBindCommandResp(cmdBody,header);
			}else if(commandId == 111 ){//由网关启动的USSD
				log.debug("cmd USSD_BEGIN");
				UssdBeginCommand cmd = new UssdBeginCommand(this.ussdConfig,cmdBody,header);
				
		 
				// A gateway-started session takes a clientid from the shared counter and keeps the
				// gateway's senderId as serverId.
				USSDSession session = new USSDSession();
				synchronized (this) {
					session.setClientid(trid);
					session.setMsisdn(cmd.getMsisdn());
					session.setServerId(cmd.header.senderId);
					session.setServiceCode(cmd.getServiceCode());
					session.setStartby(CommandType.USSD_OPTYPE_START_MOBILE);
					session.setUssdVersion(cmd.getUssdVersion());
					trid++;
					if(trid>30000)
					trid = 1000;
				}
				
				// Stored before the receiver is called, so an endUssd or abortUssd made inside the
				// callback removes it.
				ussdSessionMap.put(session.getClientid(), session);
				if(receiver!=null){
					receiver.OnUssdBegin(cmd,session);
				}
			}else if(commandId == 112){//会话已经进行中，继续会话
				log.debug("cmd USSD_CONTINUE");
				UssdContinueCommand cmd = new UssdContinueCommand(this.ussdConfig, cmdBody, header);
				// The gateway addresses a continue by receiverId, which has to equal the clientid
				// this side uses.
				if(ussdSessionMap.containsKey(header.receiverId)){
					USSDSession session = (USSDSession) ussdSessionMap.get(header.receiverId);
					session.setServerId(header.senderId);
					if(receiver!=null){
						receiver.OnUssdContinue(cmd,session);
					}
				}else{
					log.warn("客户端 USSD_CONTINUE 服务器上居然找不到Session 怎么会走到这里");
				}
			}else if(commandId == 114 ){//由网关中止的USSD
 
				log.debug("cmd USSD_ABORT");
				UssdAbortCommand cmd = new UssdAbortCommand(this.ussdConfig,  header);
				if(ussdSessionMap.containsKey(header.receiverId)){
					USSDSession session = (USSDSession) ussdSessionMap.get(header.receiverId);
					session.setServerId(header.senderId);
					
					// A gateway abort ends the session, so it is removed before the receiver is
					// told.
					ussdSessionMap.remove(header.receiverId);
					
					if(receiver!=null){
						receiver.OnUssdAbord(cmd,session);
					}
				}else{
					log.warn("客户端 USSD_ABORT 服务器上居然找不到Session 怎么会走到这里");
				}
			}else if(commandId == 132 ){//心跳
				lastActiveTime = Calendar.getInstance();
				log.debug("cmd USSD_ENQUIRE_LINK_RESP");
			}
			else{
				log.debug(TypeConvert.byteArrayToHexString(cmdBody));
				log.warn("出错了，未定义的指令"+commandId );
				// Unknown ids skip the reply matching below, so they never wake a waiting command.
				continue;
			} 
			
			// Any known packet wakes the command registered under its receiverId, and the waiter
			// then sees respCommand set and bTimeOut false.
			if(cmdHashMap.containsKey(receiverId)){
				Command currentCmd = (Command) cmdHashMap.get(receiverId);
				cmdHashMap.remove(receiverId);
				if(currentCmd!=null){
					// Setting the fields and calling notify under the command's lock pairs with
					// the wait in start and restart.
					synchronized (currentCmd) {
						currentCmd.setTimeOut(false);
						currentCmd.respCommand = resp;
						currentCmd.notify();
					}
				}
			}
			
		}
	}
	
	/**
	 * Reads exactly length bytes in chunks of up to 4096 and throws EOFException if the stream
	 * ends early; a length of 0 returns an empty array.
	 */
	private byte[] readBody(DataInputStream dis, int length) throws IOException {
		byte[] buf = new byte[4096];
		// The initial capacity is capped at 4096, so a large declared length is not allocated all
		// at once.
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, buf.length));
		int remaining = length;
		while (remaining > 0) {
			int n = dis.read(buf, 0, Math.min(remaining, buf.length));
			if (n == -1) {
				throw new EOFException();
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Serialises writes from callers, the timer thread and restarts, so the bytes of different
	 * packets never interleave on the socket.
	 */
	private Object mutex = new Object();
	
	/**
	 * 发送命令，需要应答的命令先登记以便收到响应时唤醒
	 *
	 */
	protected void socketSend(final Command cmd, boolean needReply){
		// With no connected socket the command is dropped with only a warning, and nothing is
		// registered for a reply.
		if(socket==null || socket.isClosed() || !socket.isConnected()){
			log.warn("未与UUSD网关发生连接");
		}else{
			synchronized (this.mutex) {
				if(needReply){
					cmdHashMap.put(new Integer(cmd.header.senderId), cmd);//由于需要相应 先把留下线索放这里
				}
				byte[] bs = cmd.getBytes();
				log.debug(TypeConvert.byteArrayToHexString(bs));
				try {
					socket.getOutputStream().write(bs);
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
					// onError restarts the link for a SocketException on this same thread while
					// mutex is held. The lock is reentrant, so the restart's bind send can take it
					// again.
					onError(e);
				}
			}
		}
	}
	
	/**
	 * 发送活跃命令 判断是否需要重连之用
	 */
	public void onActiveTimerTask(){
		// Reconnects when no packet has arrived for six activetime periods, which is 30 seconds
		// with the default of 5. Otherwise it sends an enquire-link, whose reply refreshes
		// lastActiveTime.
		Calendar calCompare = Calendar.getInstance();
		calCompare.add(Calendar.SECOND, -1 * this.ussdConfig.activetime * 6);
		
		if(lastActiveTime.before(calCompare)){//需要重新连接
			try {
				lastActiveTime = Calendar.getInstance();//重连需要一定的时间
				this.restart();
			}catch(UnknownHostException e1){
				if(receiver!=null){
					receiver.OnError(null, e1);
				}
			}catch (IOException e) {
				// Told to the receiver; the timer that restart left tries again.
				if(receiver!=null){
					receiver.OnError(null, e);
				}
			}
		}else{
			//不需要重新链接 发送活跃命令
			UssdEnquireLinkCommand cmd = new UssdEnquireLinkCommand(ussdConfig);
			try{
				socketSend(cmd, false);
			}catch(Exception ex){
				this.onError(ex);
			}
		}
	}
	
 
	 
	/**
	 * A SocketException other than the "connected" marker triggers restart, and other exceptions
	 * are logged. In every case e is then passed to the receiver with a null command, after any
	 * restart failure.
	 */
	public void onError(Exception e){
		if(e instanceof SocketException &&( !e.getMessage().equals("connected"))){
			try {
				this.restart();
			} catch (IOException e1) {
				if(receiver!=null){
					receiver.OnError(null, e1);
				}
			}
		}else if(e instanceof SocketException &&( e.getMessage().equals("connected"))){
		}else{
			log.warn("",e);
		}
		if(receiver!=null){
			receiver.OnError(null, e);
		}
	}
	
	/** 设置消息接收模块*/
	public void setReceiver(IReceiver receiver) {
		this.receiver = receiver;
	}

	
	/**
	 * 活跃包发送定时器
	 *
	 */
	protected class ActiveTimerTask extends TimerTask{ 
		public ActiveTimerTask() {
		}

		@Override
		public void run() {
			onActiveTimerTask();
		}
	}
 
	
}
