/*
 * Runs a CMPP 3.0 SMS gateway session over a socket. connect() and restart() log in by sending a
 * connect command and waiting on that command object until onDataReceive matches the reply by
 * sequence id in hmCommandSync, fills respCommand and notifies it. onDataReceive reads each frame
 * (length, command id, sequence id, body) and handles submit replies, inbound messages, status
 * reports and link tests. Every outgoing frame passes through socketSend, which numbers it from
 * trId under one lock. Login must succeed before queue.resume() lets queued messages go out, and
 * onActiveTimerTask checks link liveness against lastActiveTime.
 */
package com.calvolia.wireless.sms.cmpp3;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.SMSConnection;
import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.cmpp3.Command.CMPP3Command;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3ActiveCommand;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3ActiveCommandResp;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3ConnectCommand;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3ConnectCommandResp;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3DeliverCommand;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3DeliverCommandResp;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3SubmitCommand;
import com.calvolia.wireless.sms.cmpp3.Command.Cmpp3SubmitCommandResp;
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

public class CMPP3Connection extends SMSConnection{
    
    private Logger log = Logger.getLogger(this.getClass());
    
    /**
     * The constructors and the static factory all build an SMSServerConfig with the same leading
     * value 1; only the variants taking baseNum pass it on.
     */
    public CMPP3Connection(String username, String password,String serverIp, int serverPort){
         super(new SMSServerConfig(1, username, password, serverIp,serverPort));
    }
    public CMPP3Connection(String username, String password,String serverIp, int serverPort, String baseNum){
         super(new SMSServerConfig(1, username, password, serverIp,serverPort,baseNum));
    }
    public static SMSServerConfig getSMSServerConfig(String username, String password,String serverIp, int serverPort, String baseNum){
        return new SMSServerConfig(1, username, password, serverIp,serverPort,baseNum);
   }
    public CMPP3Connection(SMSServerConfig sconfig){
        super(sconfig);
    }
    @Override
    public void asyncSend(Message message)throws SMSException{
        Cmpp3SubmitCommand msg = new Cmpp3SubmitCommand(config,(CMPP3Message)message);
        send(msg);
    }
    @Override
    public BigInteger send(Message message)throws SMSException{
        Cmpp3SubmitCommand msg = new Cmpp3SubmitCommand(config,(CMPP3Message)message);
        return send(msg);
    }
    @Override
    public void start() throws IllegalArgumentException, UnknownHostException,
            IOException, SMSConnectionRunningException, InvalidUsernamePasswordException {
        // Refuses a second start while isServiceRunning is set; otherwise connect() validates the
        // config, opens the socket and logs in.
        if(isServiceRunning){
            throw new SMSConnectionRunningException();
        }
        connect();
    }
    @Override
    public void stop() {
        super.stop();
    }
    /**
     * CMPP3的重拨，需要重新登陆
     */
    @Override
    public void restart() {
        //如果出错了，线程等一会重连
        boolean bRestartSleep = true;
        // The sleep grows by 5 seconds per attempt but stops growing once the next step would pass
        // config.reconnecttime. For example, with reconnecttime 20 the waits are 5, 10, 15, 20, 20
        // seconds.
        int waitCount = 1;
        // The loop keeps retrying while the queue is paused and the thread is not interrupted. It
        // ends after the first attempt whose login is answered, whether that login succeeds or
        // fails; a login that times out is tried again.
        while(bRestartSleep && queue.isPause() && !Thread.currentThread().isInterrupted()){
            // stop(true) only calls stop(), so the old connection is closed before each sleep and
            // new attempt.
            stop(true);
            try {
                Thread.sleep(5000*waitCount);
                log.warn("等待"+waitCount*5+"秒，断线重拨开始！");
                if ((waitCount+1)*5<=config.reconnecttime) waitCount++;
            } catch (InterruptedException e1) {
                // 退出重连
                log.debug("重置网关参数,关闭断线重连");
                return;
            }
            // If something else resumed the queue during the sleep, the loop returns without
            // logging in again.
            if (!queue.isPause()) return;
            try {
                // Socket failures only log and go to the next attempt, which sleeps again first.
                super.innerStart();
            } catch (UnknownHostException e){
                log.warn("断线重拨失败！"+e.getMessage());
                continue;
            } catch (IOException e) {
                log.warn("断线重拨失败！"+e.getMessage());
                continue;
            }
            // A fresh connect command is built on each attempt, so a late reply to an earlier
            // attempt cannot wake this one.
            Cmpp3ConnectCommand cmdConnect = new Cmpp3ConnectCommand(config);
            try
            {
                socketSend(cmdConnect);
            }
            catch (IOException e)
            {
                log.warn("断线重拨失败！"+e.getMessage());
                continue;
            }
            //等待登陆响应
            synchronized (cmdConnect) {
                try{
                    // Checking respCommand while holding the lock keeps a reply that arrived
                    // between the send and the wait from being missed, because onDataReceive sets
                    // respCommand and notifies under the same lock.
                    if (cmdConnect.respCommand == null){
                        cmdConnect.wait(cmdConnect.getTimeOut());
                    }
                }catch(InterruptedException e){
                    log.debug("重置网关参数,关闭断线重连");
                    return;
                }
            }
            // onDataReceive calls setTimeOut(false) on the command when it matches the reply, so a
            // timeout here means no reply came within getTimeOut().
            if (!cmdConnect.isBTimeOut()){
                log.debug("cmdConnect 正常");
                Cmpp3ConnectCommandResp resp = (Cmpp3ConnectCommandResp)cmdConnect.respCommand;
                // A non-zero login status stops the connection but still ends the loop, so the
                // queue is resumed below even after a rejected login.
                if (resp.status != 0){
                    log.debug("restart 用户名密码错误 退出");
                    this.stop();
                }
            }else{
                log.debug("cmdConnect 超时");
                continue;
            }
            bRestartSleep = false;
        }
        // The queue resumes after any exit that reaches here: a login that succeeded or failed.
        this.queue.resume();
    }
    /**
     * Reads exactly length bytes in chunks of at most 8192 and returns null if the stream ends
     * first, dropping any partial data. A length of 0 or less returns an empty array without
     * reading. For example, length 20000 is read as 8192, 8192 and 3616 bytes when each read fills
     * its chunk.
     */
    public byte[] readActiveData(DataInputStream dis , int length) throws IOException 
    {
           int bodylengthNeedRead  = length	;
           // Clamping keeps the buffer small for short reads and avoids a negative array size when
           // length is negative.
           int chunkSize = Math.min(Math.max(bodylengthNeedRead, 0), 8192);
           ByteArrayOutputStream cmdBody = new ByteArrayOutputStream(chunkSize);
           byte[] chunk = new byte[chunkSize];
           int bodylengthRead  = 0;		
           while (bodylengthNeedRead > 0) {
               bodylengthRead = dis.read(chunk,0,Math.min(chunk.length,bodylengthNeedRead));
               if (bodylengthRead == -1) {
                   break;
               }
               cmdBody.write(chunk,0,bodylengthRead);
               bodylengthNeedRead = bodylengthNeedRead - bodylengthRead;
              }
           if (bodylengthRead == -1 )
           {
        	   return null;
           }
           return cmdBody.toByteArray();
    }

    @Override
    public void onDataReceive(InputStream is) throws IOException {   
    	      // Loops until the 4-byte length field cannot be read, which happens only at end of
    	      // stream. Each frame is a 4-byte total length, a 4-byte command id, a 4-byte
    	      // sequence id, then a body of length minus 12 bytes; a length of 33 gives a 21-byte
    	      // body.
    	      DataInputStream dis = new DataInputStream(is);        
              byte[] bLength = new byte[4];
              int readLength = -1;
              while ((bLength = readActiveData(dis,4)) != null)
              {
                 if (bLength != null)
                 {
                   // Every frame from the gateway shows the link alive.
                   lastActiveTime = Calendar.getInstance();
                   readLength = TypeConvert.byte2int(bLength);  
                   // A length below 12 cannot hold the header, so only its four length bytes are
                   // consumed and the next read starts right after them.
                   if (readLength >= 12)
                    {
                    int bodylengthNeedRead = readLength - 12;
                    byte[] tempInt = readActiveData(dis,4);
                    int iCommand_id = TypeConvert.byte2int(tempInt);
                    tempInt = readActiveData(dis,4);
                    int iSequence_id = TypeConvert.byte2int(tempInt);
                       
                    byte[] cmdBody = readActiveData(dis,bodylengthNeedRead);
                        
                    MessageHeader3 header = new MessageHeader3();
                    header.commandId = iCommand_id;
                    header.length = readLength;
                    header.sequenceId = iSequence_id;
                        
                    CMPP3Command resp = null;
                    // Command ids with the high bit set are responses (0x80000001 connect,
                    // 0x80000008 link test, 0x80000004 submit); 5 and 8 are requests from the
                    // gateway.
                    if (iCommand_id == 0x80000001 ){
                            log.debug("cmd CMPP_CONNECT_RESP");
                            resp = new Cmpp3ConnectCommandResp(cmdBody,header);
                     }else if (iCommand_id == 0x80000008){
                             // A link-test reply leaves resp null, but the matching below still
                             // wakes any sender registered under its sequence id.
                             log.debug("cmd CMPP_ACTIVE_TEST_RESP");
                     }else if (iCommand_id == 0x80000004 ){
                            log.debug("cmd CMPP_SUBMIT_RESP");
                             // 将发送的个数减少
                             queue.addAvailable();
                            log.debug(TypeConvert.byteArrayToHexString(cmdBody));
                             resp = new Cmpp3SubmitCommandResp(cmdBody,header);
                     }else if (iCommand_id == 5){ // 收到上行短信
                            log.debug("cmd CMPP_DELIVER");
                            log.debug(TypeConvert.byteArrayToHexString(cmdBody));
                            // DeliverCommandType 1 carries an inbound message and 2 a status
                            // report. Each is answered with the gateway's own sequence id and
                            // without registering for a reply, before the handler runs; a deliver
                            // whose message or report is null gets no answer.
                            Cmpp3DeliverCommand deliver = new Cmpp3DeliverCommand(cmdBody,header);
                            if (deliver.DeliverCommandType == 1){
                             if (deliver.getMsg() != null){
                                   // The content is decoded as gb2312 only for this log line; the
                                   // handler receives the message object unchanged.
                                   log.info("收到上行短信 msgFmt"+deliver.getMsg().getMsg_Fmt()+" "+new String(deliver.getMsg().getMsg_Content(),"gb2312")+"bytes:"+TypeConvert.byteArrayToHexString(deliver.getMsg().getMsg_Content()));
                                   resp = new Cmpp3DeliverCommandResp(config,deliver.getMsgId(),iSequence_id);
                                   socketSend(resp, false);
                                   // 处理上行短信
                                   onReceiveMsg(deliver.getMsg());
                             }
                            }else if (deliver.DeliverCommandType == 2){// 收到下行状态报告
                             if (deliver.getReport() != null){
                            	  log.info("收到下行状态报告 "+"短信号 "+deliver.getReport().getDest_terminal_Id()+" "+"状态为 "+deliver.getReport().getStat());
                                  resp = new Cmpp3DeliverCommandResp(config,deliver.getMsgId(),iSequence_id);
                                  socketSend(resp, false);
                                  onStateReportReceived(deliver);
                             }
                            }
                    }else if (iCommand_id == 8){
                            lastActiveTime = Calendar.getInstance();
                            log.debug("cmd CMPP_ACTIVE_TEST Sequence:"+iSequence_id);
                            // The link-test reply echoes the gateway's sequence id and is not
                            // registered for a reply.
                            resp = new Cmpp3ActiveCommandResp(config,iSequence_id);
                            socketSend(resp, false);
                    }else{
                            log.debug(TypeConvert.byteArrayToHexString(cmdBody));
                            log.warn("出错了，未定义的指令"+iCommand_id);
                            // Undefined commands skip the reply matching below.
                            continue;
                    }

                    // Only commands sent with needReply set are registered under their sequence
                    // id, and only a response (high bit set in its command id) answers one: a
                    // DELIVER or ACTIVE_TEST carries the gateway's own sequence id. The entry is
                    // removed before notifying, so each reply wakes its waiting sender at most once.
                    if ((iCommand_id & 0x80000000) != 0 && hmCommandSync.containsKey(new Long(iSequence_id))){
                            CMPP3Command currentCmd = (CMPP3Command)hmCommandSync.get(Long.valueOf(iSequence_id));
                            hmCommandSync.remove(new Long(iSequence_id));
                         if (currentCmd != null){
                            synchronized(currentCmd){
                             // Clearing the timeout flag and setting respCommand before notify is
                             // what the waiters in connect() and restart() read after they wake.
                             currentCmd.setTimeOut(false);
                             currentCmd.respCommand = resp;
                             currentCmd.notify();
                             // A submit reply with a non-zero result is given up once the
                             // command's getTimeOut() exceeds config.timeout * 2^(m_retryCount-1);
                             // with timeout 30 and m_retryCount 3 that limit is 120. Below it, the
                             // command stays in runningQueue with needRetry set and respCommand
                             // cleared.
                             if (resp instanceof Cmpp3SubmitCommandResp){
                                  Cmpp3SubmitCommandResp submitResp = (Cmpp3SubmitCommandResp)resp;
                                  Cmpp3SubmitCommand submitCommand = (Cmpp3SubmitCommand)currentCmd;
                                  submitCommand.getMsg().setSubmitEndTime(Calendar.getInstance());
                                  if (submitResp != null && submitResp.getResult() != 0){
                                    log.debug("cmpp2Submit 出现错误，错误号 "+submitResp.getResult());
                                    submitCommand.setTimeOut(false);
                                    log.debug("<><><><> "+submitCommand.getTimeOut()+" - "+(config.timeout * Math.pow(2,m_retryCount-1)));
                                    if (submitCommand.getTimeOut() > config.timeout * Math.pow(2,m_retryCount-1)){
                                       log.debug("cmpp2Submit 到达重试最大设置，放弃");
                                       submitCommand.respCommand = null; // 将这个指令放弃
                                       // Giving up removes the command from runningQueue and
                                       // reports the gateway's result code and description to the
                                       // receiver, if one is set.
                                       submitCommand.setNeedRetry(false);
                                       // 将这个指令放弃
                                       runningQueue.remove(submitCommand);
                                       if (receiver != null){
                                             receiver.OnError(currentCmd,new SMSException(submitResp.getErrDescription()+" 错误号："+submitResp.getResult(),submitResp.getResult()));
                                       }
                                    }else{
                                       log.debug("cmpp2Submit 重试");
                                       submitCommand.respCommand = null;
                                       submitCommand.setNeedRetry(true);
                                       submitCommand.setTimeOut(false);
                                    }
                                  }else{
                                       if  (resp == null){
                                    	  runningQueue.remove(submitCommand);
                                    	  log.debug("========================这里是很奇怪的出问题");
                                    	  if (receiver != null){
                                    		  receiver.OnError(currentCmd,new SMSException(submitResp.getErrDescription()+" 错误号："+submitResp.getResult(),-1));
                                    	  }
                                       }else {
                                              // On success the command leaves runningQueue and
                                              // onAsyncSend gets the gateway's msgId together with
                                              // the original command.
                                              runningQueue.remove(submitCommand);
                                              onAsyncSend( submitResp.getMsgId(),currentCmd);
                                       }
                                  }
                               }
                          } // synchronized
                        }
                       }
                     }
                 }else{
                     log.debug("未经过处理的数据");
                     TypeConvert.byteArrayToHexString(bLength);
                 }
              }
	}
    private Object mutex = new Object();
    /**
     * One lock covers numbering, registration and writing, so frames from the reading thread and
     * from senders never interleave and each non-reply command takes a distinct trId. Replies to
     * deliver and link-test frames reuse the gateway's sequence id, yet trId still advances on
     * every call.
     */
    protected void socketSend(CMPP3Command cmd, boolean needReply)throws IOException
    {
        synchronized (mutex) {
            //流水号
            if (cmd instanceof Cmpp3DeliverCommandResp) {
                cmd.header.sequenceId = ((Cmpp3DeliverCommandResp)cmd).getTrid();
            } else if (cmd instanceof Cmpp3ActiveCommandResp) {
                cmd.header.sequenceId = ((Cmpp3ActiveCommandResp)cmd).getTrid();
            } else {
                cmd.header.sequenceId = trId;
            }
            trId++;
            if (needReply) {
                // Registering before the write means a reply that comes back at once still finds
                // its entry in hmCommandSync.
                hmCommandSync.put(new Long(cmd.header.sequenceId), cmd);
            }
            // The submit time is stamped just before serialising, so it does not include time
            // spent waiting for the lock.
            if (cmd instanceof Cmpp3SubmitCommand) {
                    if (((Cmpp3SubmitCommand)cmd).getMsg() != null) {
                            ((Cmpp3SubmitCommand)cmd).getMsg().setSubmitTime(Calendar.
                                    getInstance());
                    }
            }
            byte[] bs = cmd.getBytes();
            log.debug(TypeConvert.byteArrayToHexString(bs));
            SocketSend(bs);
        }
    }
    /**
     * Writes the whole frame and flushes it right away, so the gateway can see each command
     * without waiting for later writes.
     */
    private void SocketSend(byte[] bs) throws IOException
    {
    	socket.getOutputStream().write(bs);
        socket.getOutputStream().flush();
    }

    @Override
    protected void socketSend(Command cmd) throws IOException {
        // Commands of any other type are dropped without error; every CMPP3 command sent this way
        // is registered to wait for a reply.
        if (cmd instanceof CMPP3Command)
        {
            socketSend((CMPP3Command)cmd,true);
        }
    }
    @Override
    public void onActiveTimerTask() {
        Calendar calCompare = Calendar.getInstance();
        // The link is treated as broken when nothing has been received for six active-test
        // intervals. For example, activetime 30 allows 180 seconds. Every frame received updates
        // lastActiveTime.
        calCompare.add(Calendar.SECOND, -1 * config.activetime * 6 );
        // 超时判断
        if (lastActiveTime.before(calCompare))
        {
                this.onError(new SocketException("network error"));
                // Resetting lastActiveTime after reporting the error keeps the next timer tick
                // from reporting the same silence again.
                lastActiveTime = Calendar.getInstance();
                return;
        }
        // While the link is alive, each tick sends a link test through socketSend(Command), so it
        // is registered under its sequence id.
        Cmpp3ActiveCommand cmd = new Cmpp3ActiveCommand(config);
        try {
                this.socketSend(cmd);
        } catch (IOException e) {
                this.onError(e);
        }
    }
    @Override
    protected void connect() throws UnknownHostException, IOException,
            InvalidUsernamePasswordException {
            // The spId must be 1 to 6 characters and the password non-empty; these checks throw
            // before any socket is opened.
            if (config.username==null || config.username.length() == 0){
                    throw new IllegalArgumentException("无效的spId");
            }else if (config.username.length() > 6){
                    throw new IllegalArgumentException("spId超出6位");
            }
            if (config.password == null || config.password.length() == 0){ throw new
            IllegalArgumentException("无效的passwd"); }
            super.innerStart();
            
            Cmpp3ConnectCommand cmdConnect = new Cmpp3ConnectCommand(config);
            this.socketSend(cmdConnect);
            //等待登陆响应
            synchronized (cmdConnect) {
                try{
                    // An interrupt during this wait is kept on the thread, and the method falls
                    // through to the timeout check.
                    if (cmdConnect.respCommand == null){
                        cmdConnect.wait(cmdConnect.getTimeOut());
                    }
                }catch(InterruptedException e){
                        Thread.currentThread().interrupt();
                }
            }
            // A timeout stops the connection and throws IOException; a non-zero status stops it
            // and throws InvalidUsernamePasswordException carrying that status.
            if (!cmdConnect.isBTimeOut()) {
                log.debug("cmdConnect 正常");
                Cmpp3ConnectCommandResp resp = (Cmpp3ConnectCommandResp)cmdConnect.respCommand;
                if (resp.status != 0){
                    this.stop();
                    throw new InvalidUsernamePasswordException("登陆错误 错误号："+resp.status);
                }
            } else {
                log.debug("cmdConnect 超时");
                this.stop();
                throw new IOException("接短信网关失败,cmdConnect 超时");
            }
            // The queue starts sending only after login.
            queue.resume();
    }
	@Override
	protected void stop(boolean isrestart) {
		stop();
	}
	
	
}
