/*
 * Holds one session's identity: the local clientid that keys the connection's session map, the
 * gateway's serverId, the phone number, which side started it, the service code, the version and
 * an app id.
 */
package com.calvolia.wireless.ussd;

/**
 * 代表一个USSD会话
 *
 */
public class USSDSession {
	//session 标识ID
	private int clientid;
	/**
	 * Set from the senderId of each gateway packet for this session, so it holds the gateway's
	 * latest id.
	 */
	private int serverId;
	/**
	 *  会话发起移动台号码
	 */
	private String msisdn;
	
	/**
	 *  USSD_OPTYPE_START_SP      0      由SP发起
		USSD_OPTYPE_START_MOBILE  1      由移动用户发起 默认为1
	 */
	private int startby = CommandType.USSD_OPTYPE_START_MOBILE;
	
	
	/**
	 * Starts empty rather than null, as appid does.
	 */
	private String serviceCode = "";
	
	private int ussdVersion;
	
	private String appid = "";
	
	public int getClientid() {
		return clientid;
	}
	public void setClientid(int clientid) {
		this.clientid = clientid;
	}
	public String getMsisdn() {
		return msisdn;
	}
	public void setMsisdn(String msisdn) {
		this.msisdn = msisdn;
	}
	public int getServerId() {
		return serverId;
	}
	public void setServerId(int serverId) {
		this.serverId = serverId;
	}
	public int getStartby() {
		return startby;
	}
	public void setStartby(int startby) {
		this.startby = startby;
	}
	public String getServiceCode() {
		return serviceCode;
	}
	public void setServiceCode(String serviceCode) {
		this.serviceCode = serviceCode;
	}
	public int getUssdVersion() {
		return ussdVersion;
	}
	public void setUssdVersion(int ussdVersion) {
		this.ussdVersion = ussdVersion;
	}
	public String getAppid() {
		return appid;
	}
	public void setAppid(String appid) {
		this.appid = appid;
	}
}
