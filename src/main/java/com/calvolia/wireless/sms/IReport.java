package com.calvolia.wireless.sms;

/**
 * 链接状态报告接口
 */
public interface IReport {
	/**
	 * 连接建立回调函数
	 */
	public abstract void onLinkUp();
	
	/**
	 * 断线回调函数
	 */
	public abstract void onLinkDown();
}
