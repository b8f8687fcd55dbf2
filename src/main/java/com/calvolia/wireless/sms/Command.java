package com.calvolia.wireless.sms;

/**
 * 短信发送接收的数据封装抽象类
 */
public abstract class Command {
	/**
	 * 默认超时时间
	 */
	public static final int DEFAULT_TIMEOUT = 30000;
	
	/**
	 * Despite the name, true marks a command that is sent and still awaiting its response; the
	 * per-second check treats a still-true flag as an expired wait and retries or fails it.
	 */
	protected boolean bTimeOut = true;//是否超时
	
	/**
	 * Milliseconds; the retry path doubles it on every resend, so it also counts how many attempts
	 * have been made.
	 */
	protected int timeout = DEFAULT_TIMEOUT;//超时时间

	/**
	 * 获取是否超时
	 * @return 是否超时
	 */
	public boolean isBTimeOut() {
		return this.bTimeOut;
	}

	/**
	 * 设置是否超时
	 * @param timeOut 是否超时
	 */
	public void setTimeOut(boolean timeOut) {
		this.bTimeOut = timeOut;
	}
	
	/**
	 * 设置超时时间
	 * @param timeout 超时时间
	 */
	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}
	/**
	 * 获取超时时间
	 * @return 超时时间
	 */
	public int getTimeOut() {
		return this.timeout;
	}
	
	/**
	 * 设置超时时间
	 * @param timeout 超时时间
	 */
	public void setTimeOut(int timeout) {
		this.timeout = timeout;
	}
	
	/**
	 * 获取的数据
	 * @return 封装的数据
	 */
	public abstract byte[] getBytes();
	
	/**
	 * Cleared to null whenever the per-second check times out or abandons this command.
	 */
	public Command respCommand;

	/**
	 * 是否是重试的消息，因为重试的消息不存现存Running列表中
	 */
	private boolean needRetry = false;
	
	public boolean isNeedRetry(){
		return this.needRetry;
	}
	
	public void setNeedRetry(boolean bNeedRetry){
		this.needRetry = bNeedRetry;
	}
}
