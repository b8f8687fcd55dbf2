/*
 * Checked exception with an optional message and no state beyond Exception.
 */
package com.calvolia.wireless.sms.exception;

public class SMSConnectionRunningException extends Exception {

	private static final long serialVersionUID = 70421818654146112L;
	public SMSConnectionRunningException()
	{
		super();
	}
	public SMSConnectionRunningException(String msg)
	{
		super(msg);
	}
}
