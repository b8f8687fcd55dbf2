/*
 * Settings the connection reads: login credentials, gateway address and port, the keep-alive
 * period and the socket connect timeout, both in seconds.
 */
package com.calvolia.wireless.ussd;

public class USSDCConfig {
	/**
	 * 登录用户名
	 */
	public String systemId;
	
	 
	/**
	 * 登录密码
	 */
	public String password;
	
	/**
	 * 网关ip
	 */
	public String serverIP;
	
	/**
	 * 收发消息的接口
	 */
	public int serverPort = 7789;
	
	/**
	 * 活跃激励命令时间，单位 秒
	 */
	public int activetime = 5;
	
	/**
	 * Socket链接超时时间，单位 秒
	 */
	public int timeout = 30;
	
	/**
	 * activetime and timeout keep their defaults of 5 and 30 unless set directly on the fields.
	 */
	public USSDCConfig(String systemId,String password,
			String serverIP,int serverPort){
		this.systemId = systemId;
		this.password = password;
		this.serverIP = serverIP;
		this.serverPort = serverPort;
	}
}
