/*
 * Runs the client side of an SMGP gateway link on top of SMSConnection: logging in, sending
 * submit, keep-alive and acknowledgement packets, and parsing every packet the gateway sends.
 * Outgoing commands go through socketSend, which stamps a sequence id from trId and, when a reply
 * is expected, parks the command in hmCommandSync. onDataReceive reads each framed packet, answers
 * DELIVER and ACTIVE_TEST itself, and wakes a waiting command whose sequence id matches the
 * response. lastActiveTime, refreshed by the reader, lets onActiveTimerTask judge whether the link
 * is dead.
 */
package com.calvolia.wireless.sms.smgp;

import com.calvolia.wireless.sms.Command;
import com.calvolia.wireless.sms.Message;
import com.calvolia.wireless.sms.SMSConnection;
import com.calvolia.wireless.sms.SMSServerConfig;
import com.calvolia.wireless.sms.SupportedType;
import com.calvolia.wireless.sms.exception.InvalidUsernamePasswordException;
import com.calvolia.wireless.sms.exception.SMSConnectionRunningException;
import com.calvolia.wireless.sms.exception.SMSException;
import com.calvolia.wireless.sms.smgp.Command.SMGPActiveCommand;
import com.calvolia.wireless.sms.smgp.Command.SMGPActiveCommandResp;
import com.calvolia.wireless.sms.smgp.Command.SMGPCommand;
import com.calvolia.wireless.sms.smgp.Command.SMGPConnectCommand;
import com.calvolia.wireless.sms.smgp.Command.SMGPConnectCommandResp;
import com.calvolia.wireless.sms.smgp.Command.SMGPDeliverCommand;
import com.calvolia.wireless.sms.smgp.Command.SMGPDeliverCommandResp;
import com.calvolia.wireless.sms.smgp.Command.SMGPSubmitCommand;
import com.calvolia.wireless.sms.smgp.Command.SMGPSubmitCommandResp;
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

public class SMGPConnection extends SMSConnection {
    private Logger log = Logger.getLogger(this.getClass());

    public SMGPConnection(String username, String password, String serverIp, int serverPort) {
        super(new SMSServerConfig(SupportedType.SMGP, username, password, serverIp, serverPort));
    }

    /**
     * 创建一个SMGP连接，可指定 baseNum
     *
     * @param username   用户名
     * @param password   密码
     * @param serverIp   服务ip
     * @param serverPort 服务端口
     * @param baseNum    号码扩展位
     */
    public SMGPConnection(String username, String password, String serverIp, int serverPort, String baseNum) {
        super(new SMSServerConfig(SupportedType.SMGP, username, password, serverIp, serverPort, baseNum));
    }

    /**
     * Builds an SMGP server config without creating or opening a connection.
     */
    public static SMSServerConfig getSMSServerConfig(String username, String password, String serverIp, int serverPort,
                                                     String baseNum) {
        return new SMSServerConfig(SupportedType.SMGP, username, password, serverIp, serverPort, baseNum);
    }

    public SMGPConnection(SMSServerConfig sconfig) {
        super(sconfig);
    }

    public void asyncSend(Message message) throws SMSException {
        // The cast requires an SMGPMessage; any other Message type fails with ClassCastException.
        // Whatever send returns is discarded.
        SMGPSubmitCommand msg = new SMGPSubmitCommand(this.config, (SMGPMessage) message);
        send(msg);
    }

    public BigInteger send(Message message) throws SMSException {
        SMGPSubmitCommand msg = new SMGPSubmitCommand(this.config, (SMGPMessage) message);
        return this.send(msg);
    }

    public void start() throws IllegalArgumentException, UnknownHostException, IOException, SMSConnectionRunningException, InvalidUsernamePasswordException {
        // A second start on a running connection is refused before any socket is opened.
        if (this.isServiceRunning) throw new SMSConnectionRunningException();
        this.connect();
    }

    public void stop() {
        super.stop();
    }

    /**
     * Reconnects while the send queue is paused, sleeping longer on each failed round. The step
     * grows only while (retryCount+1)*5 stays within config.reconnecttime. With reconnecttime 20
     * the waits are 5, 10, 15, 20, 20… seconds. An interrupt during a wait returns without
     * resuming the queue.
     */
    public void restart() {
        int retryCount = 1;
        boolean retryRestart = true;
        while (retryRestart && queue.isPause() && !Thread.currentThread().isInterrupted()) {
            stop(true);
            try {
                Thread.sleep(retryCount * 5000);
                log.warn("等待" + retryCount * 5 + "秒，断线重拨开始！");
                if ((retryCount + 1) * 5 <= config.reconnecttime) retryCount++;
            } catch (InterruptedException e1) {
                log.debug("重置网关参数,关闭断线重连");
                return;
            }
            try {
                // A failed socket open goes straight to the next round instead of attempting the
                // login.
                super.innerStart();
            } catch (IOException e1) {
                log.warn("断线重拨失败！" + e1.getMessage());
                continue;
            }
            SMGPConnectCommand cmdConnect = new SMGPConnectCommand(config);
            try {
                this.socketSend(cmdConnect);
            } catch (IOException e1) {
                log.warn("断线重拨失败！" + e1.getMessage());
                continue;
            }
            // respCommand is checked under the same monitor the reader uses for notify. A response
            // that arrived before the wait therefore is not missed.
            synchronized (cmdConnect) {
                try {
                    if (cmdConnect.respCommand == null)
                        cmdConnect.wait(cmdConnect.getTimeOut());
                } catch (InterruptedException e) {
                    log.debug("重置网关参数,关闭断线重连");
                    return;
                }
            }
            // When the reader pairs a response it clears the timeout flag with setTimeOut(false).
            // A flag still set means no CONNECT_RESP came within getTimeOut().
            if (cmdConnect.isBTimeOut() == false) {
                log.debug("cmdConnect 正常");
                SMGPConnectCommandResp resp = (SMGPConnectCommandResp) cmdConnect.respCommand;
                // A nonzero login status stops the connection and breaks out of the loop. Retrying
                // credentials the gateway rejects would not help, and queue.resume still runs
                // after the break.
                if (resp.status != 0) {
                    log.debug("restart 用户名密码错误 退出");
                    this.stop();
                    break;
                }
            } else {
                log.debug("cmdConnect 超时");
                continue;
            }

            retryRestart = false;
        }//end while
        queue.resume();
    }

    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * Collects exactly length bytes, reading at most READ_CHUNK_SIZE at a time, so a 20000-byte
     * body takes at least three reads. A length of 0 skips the loop and returns an empty array, as
     * for a header-only 12-byte packet. If the stream ends first, the bytes read so far are
     * dropped and null is returned.
     */
    public byte[] readActiveData(DataInputStream dis, int length) throws IOException {
        int bodylengthNeedRead = length;
        byte[] buffer = new byte[Math.min(bodylengthNeedRead, READ_CHUNK_SIZE)];
        ByteArrayOutputStream cmdBody = new ByteArrayOutputStream(buffer.length);
        int bodylengthRead = 0;
        while (bodylengthNeedRead > 0) {
            bodylengthRead = dis.read(buffer, 0, Math.min(buffer.length, bodylengthNeedRead));
            // end of stream: stop reading instead of spinning
            if (bodylengthRead == -1) {
                break;
            }
            cmdBody.write(buffer, 0, bodylengthRead);
            bodylengthNeedRead -= bodylengthRead;
        }
        // bodylengthRead keeps the last read's result, so it is -1 only when the loop stopped at
        // end of stream.
        if (bodylengthRead == -1) {
            return null;
        } else return cmdBody.toByteArray();
    }

    /**
     * Reads packets in a loop until the stream ends. Each packet is a 4-byte length, a 4-byte
     * command id, a 4-byte sequence id, then length−12 body bytes.
     */
    @Override
    public void onDataReceive(InputStream is)
            throws IOException {
        int readLength = -1;

        DataInputStream dis = new DataInputStream(is);
        byte[] bLength = new byte[4];
        while ((bLength = readActiveData(dis, 4)) != null) {
            if (bLength != null) {
                // Every packet from the gateway shows the link alive.
                lastActiveTime = Calendar.getInstance();
                readLength = TypeConvert.byte2int(bLength);

                if (readLength >= 12) {
                    //解析itcommandid
                    byte[] tempInt = readActiveData(dis, 4);

                    int iCommand_id = TypeConvert.byte2int(tempInt);

                    tempInt = readActiveData(dis, 4);
                    int iSequence_id = TypeConvert.byte2int(tempInt);
                    // The declared length counts the 12 header bytes, so a packet of length 37
                    // carries 25 body bytes.
                    int bodylengthNeedRead = readLength - 12;
                    byte[] cmdBody = readActiveData(dis, bodylengthNeedRead);

                    MessageHeader header = new MessageHeader();
                    header.requestId = iCommand_id;
                    header.length = readLength;
                    header.sequenceId = iSequence_id;
                    SMGPCommand resp = null;
                    if (iCommand_id == CommandType.SMGP_CONNECT_RESP) {
                        log.debug("cmd SMGP_CONNECT_RESP");
                        resp = new SMGPConnectCommandResp(cmdBody, header);
                    } else if (iCommand_id == CommandType.SMGP_ACTIVE_TEST_RESP) {
                        log.debug("cmd SMGP_ACTIVE_TEST_RESP");
                    } else if (iCommand_id == CommandType.SMGP_SUBMIT_RESP) {
                        log.debug("cmd SMGP_SUBMIT_RESP");
                        // A slot is returned to the send queue for every submit response, before
                        // its body is parsed or its result checked.
                        queue.addAvailable();

                        //进行解析提交响应命令
                        log.debug(TypeConvert.byteArrayToHexString(cmdBody));

                        resp = new SMGPSubmitCommandResp(cmdBody, header);

                    } else if (iCommand_id == CommandType.SMGP_DELIVER) {
                        log.debug("cmd SMGP_DELIVER");

                        log.debug(TypeConvert.byteArrayToHexString(cmdBody));
                        //进行命令解析

                        SMGPDeliverCommand deliver = new SMGPDeliverCommand(cmdBody, header);
                        // Type 1 carries an uplink message and type 2 a status report. Each is
                        // acknowledged before the callback runs, and neither acknowledgement is
                        // registered to await a reply.
                        if (deliver.DeliverCommandType == 1) {
                            if (deliver.getMsg() != null) {
                                log.info("收到上行短信 msgFmt" + deliver.getMsg().getMsgFormat() + " " + new String(deliver.getMsg().getMsg_Content(), "gb2312") + "bytes:" + TypeConvert.byteArrayToHexString(deliver.getMsg().getMsg_Content()));
                                // The acknowledgement is built with the gateway's sequence id,
                                // which socketSend copies back into the header via getTrid.
                                resp = new SMGPDeliverCommandResp(config, deliver.getMsgId(), iSequence_id);
                                socketSend(resp, false);
                                onReceiveMsg(deliver.getMsg());//回调上行短信接收处理事件
                            }
                        } else if (deliver.DeliverCommandType == 2) {
                            if (deliver.getReport() != null) {
                                log.info("收到下行状态报告 状态为 " + deliver.getReport().getStat() + " 错误信息 " + deliver.getReport().getErr() + " 短信内容 " + deliver.getReport().getTxt());
                                resp = new SMGPDeliverCommandResp(config, deliver.getMsgId(), iSequence_id);
                                socketSend(resp, false);
                                onStateReportReceived(deliver);//回调状态报告接收处理事件
                            }
                        }
                    } else if (iCommand_id == CommandType.SMGP_ACTIVE_TEST) {
                        lastActiveTime = Calendar.getInstance();
                        log.debug("cmd SMGP_ACTIVE_TEST Sequence:" + iSequence_id);
                        // The keep-alive reply echoes the gateway's sequence id in the same way.
                        resp = new SMGPActiveCommandResp(config, iSequence_id);
                        socketSend(resp, false);
                    } else {
                        log.debug(TypeConvert.byteArrayToHexString(cmdBody));
                        log.warn("出错了，未定义的指令" + iCommand_id);
                        // Unknown command ids skip pairing and go on to the next packet.
                        continue;
                    }

                    // Only a response (high bit set in its command id) answers a waiting command: a
                    // DELIVER or ACTIVE_TEST carries the gateway's own sequence id.
                    if ((iCommand_id & 0x80000000) != 0 && hmCommandSync.containsKey(new Long(iSequence_id))) {
                        SMGPCommand currentCmd = (SMGPCommand) hmCommandSync.get(new Long(iSequence_id));
                        // The entry is removed as soon as it is found, so a sequence id is paired
                        // at most once.
                        hmCommandSync.remove(new Long(iSequence_id));
                        if (currentCmd != null) {
                            // Notifying under the command's own monitor wakes the thread blocked
                            // in wait() on it, such as connect or restart.
                            synchronized (currentCmd) {
                                currentCmd.setTimeOut(false);
                                currentCmd.respCommand = resp;
                                currentCmd.notify();
                                if (resp instanceof SMGPSubmitCommandResp) {
                                    SMGPSubmitCommandResp submitResp = (SMGPSubmitCommandResp) resp;
                                    SMGPSubmitCommand submitCommand = (SMGPSubmitCommand) currentCmd;
                                    submitCommand.getMsg().setSubmitEndTime(Calendar.getInstance());
                                    // A nonzero result means the gateway rejected the submit.
                                    if ((submitResp != null) && (submitResp.getResult() != 0)) {
                                        //提交短信页失败
                                        log.debug("SMGP_Submit 出现错误，错误号 " + submitResp.getResult());
                                        submitCommand.setTimeOut(false);
                                        log.debug("<><><><> " + submitCommand.getTimeOut() + " - " + Command.DEFAULT_TIMEOUT * Math.pow(2, (m_retryCount - 1)));
                                        // Gives up once the command's timeout exceeds
                                        // DEFAULT_TIMEOUT × 2^(m_retryCount−1). With m_retryCount
                                        // 3 that bound is four times DEFAULT_TIMEOUT.
                                        if (submitCommand.getTimeOut() > Command.DEFAULT_TIMEOUT * Math.pow(2, (m_retryCount - 1))) {
                                            log.debug("SMGP_Submit 到达重试最大设置，放弃");
                                            submitCommand.respCommand = null;
                                            submitCommand.setNeedRetry(false);
                                            // On giving up, the command leaves runningQueue and
                                            // the receiver gets the gateway's error description
                                            // and result code.
                                            runningQueue.remove(submitCommand);
                                            if (this.receiver != null) {
                                                this.receiver.OnError(currentCmd, new SMSException(submitResp.getErrDescription() + " 错误号：" + submitResp.getResult(), submitResp.getResult()));
                                            }
                                        } else {
                                            log.debug("SMGP_Submit 重试");
                                            submitCommand.respCommand = null;
                                            // On retry, the command stays in runningQueue with its
                                            // response cleared and needRetry set.
                                            submitCommand.setNeedRetry(true);
                                            submitCommand.setTimeOut(false);
                                        }
                                    } else if (resp == null) {
                                        runningQueue.remove(submitCommand);
                                        log.debug("========================这里是很奇怪的出问题");
                                        if (this.receiver != null) {
                                            this.receiver.OnError(currentCmd, new SMSException(submitResp.getErrDescription() + " 错误号：" + submitResp.getResult(), -1));
                                        }
                                    } else {
                                        // An accepted submit leaves runningQueue and is reported
                                        // with the gateway-assigned message id.
                                        runningQueue.remove(submitCommand);
                                        this.onAsyncSend(submitResp.getMsgId(), currentCmd);
                                    }
                                }//end submit resp事件处理
                            }//end pair sync
                        }//end has pair cmd
                    }//end get pair
                }//end readLength>=12
            }//end bLength!=null
            else {
                log.debug("未经过处理的数据");
                TypeConvert.byteArrayToHexString(bLength);
            }
        }//end while
    }

    /**
     * Serialises sequence numbering and socket writes. The reader thread's acknowledgements and
     * the senders' commands cannot interleave bytes or lose trId increments.
     */
    private Object mutex = new Object();

    protected void socketSend(SMGPCommand cmd, boolean needReply) throws IOException {
        synchronized (mutex) {
            // Replies to gateway requests reuse the gateway's sequence id; every other command
            // takes the current trId. trId advances on every send, replies included.
            if (cmd instanceof SMGPDeliverCommandResp) {
                cmd.header.sequenceId = ((SMGPDeliverCommandResp) cmd).getTrid();
            } else if (cmd instanceof SMGPActiveCommandResp) {
                cmd.header.sequenceId = ((SMGPActiveCommandResp) cmd).getTrid();
            } else {
                cmd.header.sequenceId = this.trId;
            }
            this.trId++;

            // The command is registered before its bytes are written, so a fast response already
            // finds it in hmCommandSync.
            if (needReply)
                this.hmCommandSync.put(new Long(cmd.header.sequenceId), cmd);

            if ((cmd instanceof SMGPSubmitCommand) && (((SMGPSubmitCommand) cmd).getMsg() != null)) {
                ((SMGPSubmitCommand) cmd).getMsg().setSubmitTime(Calendar.getInstance());
            }
            byte[] bs = cmd.getBytes();
            log.debug(TypeConvert.byteArrayToHexString(bs));
            SocketSend(bs);
        }
    }

    /**
     * Writes and flushes the raw bytes. Callers go through socketSend, which holds mutex around
     * this.
     */
    private void SocketSend(byte[] bs) throws IOException {
        this.socket.getOutputStream().write(bs);
        this.socket.getOutputStream().flush();
    }

    /**
     * Only SMGP commands are sent, and each one sent this way is registered to await a reply. Any
     * other Command is ignored without error.
     */
    protected void socketSend(Command cmd) throws IOException {
        if (cmd instanceof SMGPCommand) {
            socketSend((SMGPCommand) cmd, true);
        }
    }

    /**
     * Treats the link as dead after 6 × activetime seconds with no incoming packet; with
     * activetime 30 that is 180 seconds. lastActiveTime is reset after reporting, so the next tick
     * does not report the same silence again.
     */
    public void onActiveTimerTask() {
        Calendar calCompare = Calendar.getInstance();
        calCompare.add(Calendar.SECOND, -1 * config.activetime * 6);
        if (lastActiveTime.before(calCompare)) {
            this.onError(new SocketException("network error"));
            lastActiveTime = Calendar.getInstance();
            return;
        }
        SMGPActiveCommand cmd = new SMGPActiveCommand(config);
        try {
            this.socketSend(cmd);
        } catch (IOException e) {
            this.onError(new SocketException(e.getMessage()));
        }

    }


    /**
     * Checks the credentials, opens the socket, sends CONNECT and blocks until the reader answers
     * or the wait expires. The queue is resumed only after a successful login.
     */
    protected void connect() throws UnknownHostException, IOException, InvalidUsernamePasswordException {
        if ((config.username == null) || (config.username.length() == 0)) {
            throw new IllegalArgumentException("无效的spId");
        }
        if ((config.password == null) || (config.password.length() == 0)) {
            throw new IllegalArgumentException("无效的passwd");
        }

        super.innerStart();

        SMGPConnectCommand cmdConnect = new SMGPConnectCommand(config);
        socketSend(cmdConnect);
        synchronized (cmdConnect) {
            try {
                if (cmdConnect.respCommand == null)
                    cmdConnect.wait(cmdConnect.getTimeOut());
            } catch (InterruptedException e) {
                // The interrupt flag is restored and control falls through to the timeout check
                // below.
                Thread.currentThread().interrupt();
            }
        }
        if (cmdConnect.isBTimeOut() == false) {
            log.debug("cmdConnect 正常");
            SMGPConnectCommandResp resp = (SMGPConnectCommandResp) cmdConnect.respCommand;
            // A nonzero status means the gateway refused the login, so the socket is stopped
            // before throwing.
            if (resp.status != 0)
            {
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
     * The isrestart flag is not used; both paths end in the same stop().
     */
    @Override
    protected void stop(boolean isrestart) {
        this.stop();
    }

}
