/*
 * Base for every USSD command sent or received: each carries a header, a slot for the matched
 * reply, a timeout flag and a reply wait in seconds, and subclasses supply their wire bytes
 * through getBytes.
 */
package com.calvolia.wireless.ussd;

/**
 * 服务器命令
 *
 */
public abstract class Command {
	public static final int DEFAULT_TIMEOUT = 30;
    public MessageHeader header;
    public Command respCommand; 
    /**
     * Starts true; the connection clears it when a reply is matched, so a waiter that wakes with
     * it still true knows no reply came.
     */
    protected boolean bTimeOut = true;
    protected int timeout = DEFAULT_TIMEOUT;
    
    /**
     * 是否指令超时
	 * @return the bTimeOut
	 */
	public boolean isBTimeOut() {
		return bTimeOut;
	}
	/**
	 * 设置指令超时
	 * @param bsTimeOut the bTimeOut to set
	 */
	public void setTimeOut(boolean bsTimeOut) {
		this.bTimeOut = bsTimeOut;
	}
	
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
 
	/**
	 * setTimeout and setITimeOut both write this same field.
	 */
	public int getITimeOut() {
		return timeout;
	}
 
	public void setITimeOut(int timeout) {
		this.timeout = timeout;
	}
	 
	public abstract byte[] getBytes();
	
	private boolean needRetry = false;
	
	
	public boolean isNeedRetry() {
		return needRetry;
	}
	public void setNeedRetry(boolean needRetry) {
		this.needRetry = needRetry;
	}
	
}
