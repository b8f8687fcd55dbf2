/*
 * Abstract base for an SMS message: subclasses supply the byte form through toBytes, and the base
 * keeps a timeout flag and value, a submit time and a send deadline, and baseNum. SMSConnection
 * overwrites baseNum from its current config just before passing a received message to the
 * receiver.
 */
package com.calvolia.wireless.sms;

import java.util.Calendar;

/**
 * 短信提交接口定义抽象类
 */
public abstract class Message {
	protected boolean bTimeOut = false;// 是否超时

	protected int timeout = 20;// 超时时间

	protected String baseNum = "";

	protected Calendar submitTime;// 短信提交时间

	protected Calendar submitEndTime;// 短信发送截止时间

	protected abstract byte[] toBytes();

	public boolean isBTimeOut() {
		return this.bTimeOut;
	}

	public void setBTimeOut(boolean timeOut) {
		this.bTimeOut = timeOut;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public Calendar getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(Calendar submitTime) {
		this.submitTime = submitTime;
	}

	public Calendar getSubmitEndTime() {
		return submitEndTime;
	}

	public void setSubmitEndTime(Calendar submitEndTime) {
		this.submitEndTime = submitEndTime;
	}

	public String getBaseNum() {
		return baseNum;
	}

	public void setBaseNum(String baseNum) {
		this.baseNum = baseNum;
	}
}
