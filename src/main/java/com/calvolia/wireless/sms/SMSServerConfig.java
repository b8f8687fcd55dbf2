/*
 * Holds gateway connection and tuning settings. Each constructor sets the identity fields, then
 * overrides tuning values from sms.properties on the classpath when it can be read. equals and
 * hashCode compare only content type, username, password, IP and port, which reSetConfig relies on
 * to decide whether to reconnect.
 */
package com.calvolia.wireless.sms;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.util.Properties;

public class SMSServerConfig {
	
	public int SMSContentType = 1;
	
	public String username;// 短信网关的用户名
	
	public String password;// 短信网关的密码
	
	public String serverIP;// 短信网关的ip
	
	public int serverPort = 7789;// 短信网关的端口
	
	public int activetime = 20;// 激活心跳时间和逻辑层从短信网关上取短信发送报告的特征值
	
	public int timeout = Command.DEFAULT_TIMEOUT;// 连接短信网关及报文等待返回的超时时间(毫秒)
	
	public int sgipserverid = 1234;
	
	/**
	 * Passed to the send queue on start along with slidelimit.
	 */
	public int speedlimit = 0;// 每秒的最大流速，0为流速限制，单位:每秒条数。即这几秒钟，发送的短信总条数为 limit * valveSlide
	
	public int slidelimit = 0;// 滑动阀门值，0为流速限制
	
	public String baseNum = "";// 扩充的基本的号码
	
	public int reconnecttime = Integer.MAX_VALUE;
	
	/**
	 * send compares runningQueue size plus one with this and queueabortsize; with the defaults the
	 * warning fires from 2101 and the drop from 3001.
	 */
	public int queuewarningsize = 2100;// 队列大小警告
	
	public int queueabortsize = 3000;// 队列堵塞大小，消息将不会进入该队列
	
	public int listenPort = 8801;// 作为网关时的监听端口

	/**
	 * 初始化短信网关
	 * @param SMSContentType 短信编码类型
	 */
	public SMSServerConfig(int SMSContentType, String username, String password, String serverIP, int serverPort, String baseNum) {
		// baseNum is set after the delegated constructor, so it is kept even when the properties
		// file cannot be read.
		this(SMSContentType, username, password, serverIP, serverPort);
		this.baseNum = baseNum;
	}
	
	public SMSServerConfig(int SMSContentType, String username, String password, String serverIP, int serverPort, String baseNum, int listenPort) {
		this(SMSContentType, username, password, serverIP, serverPort);
		this.baseNum = baseNum;
		this.listenPort = listenPort;
	}
	
	/**
	 * 初始化短信网关
	 * @param SMSContentType 短信编码类型
	 */
	public SMSServerConfig(int SMSContentType, String username, String password, String serverIP, int serverPort) {
		this.SMSContentType = SMSContentType;
		this.username = username;
		this.password = password;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
		
		Properties p = new Properties();
		InputStream in = null;
		try {
			in = new BufferedInputStream( SMSConnection.class.getClassLoader().getResourceAsStream( "sms.properties" ) );
			p.load( in );
			in.close();
		} catch (Exception e) {
			return;
		}
		
		try {
			// A missing key gives null, which parseInt rejects with NumberFormatException, so the
			// default stays.
			this.slidelimit = Integer.parseInt( p.getProperty("coreserver.sms.slidelimit") );
		} catch (NumberFormatException e) {
		}
		try {
			this.speedlimit = Integer.parseInt( p.getProperty("coreserver.sms.speedlimit") );
		} catch (NumberFormatException e) {
		}
		try {
			// The file gives seconds: "45" becomes 45000 ms. Values over 2147483 seconds overflow
			// to a negative number and, like 0, are reset to 30000 below.
			this.timeout = Integer.parseInt( p.getProperty("coreserver.sms.timeout") ) * 1000;
		} catch (NumberFormatException e) {
		}
		if (this.timeout <= 0) {
			this.timeout = Command.DEFAULT_TIMEOUT;
		}
		try {
			this.queuewarningsize = Integer.parseInt( p.getProperty("coreserver.sms.queuewarningsize") );
		} catch (NumberFormatException e) {
		}
		try {
			this.queueabortsize = Integer.parseInt( p.getProperty("coreserver.sms.queueabortsize") );
		} catch (NumberFormatException e) {
		}
		try {
			this.reconnecttime = Integer.parseInt( p.getProperty("coreserver.sms.reconnecttime") );
		} catch (NumberFormatException e) {
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + SMSContentType;
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((serverIP == null) ? 0 : serverIP.hashCode());
		result = prime * result + serverPort;
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Other fields such as limits and baseNum are ignored, matching hashCode.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SMSServerConfig other = (SMSServerConfig) obj;
		if (SMSContentType != other.SMSContentType)
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (serverIP == null) {
			if (other.serverIP != null)
				return false;
		} else if (!serverIP.equals(other.serverIP))
			return false;
		if (serverPort != other.serverPort)
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}
}
