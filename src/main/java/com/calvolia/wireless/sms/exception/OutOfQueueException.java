/*
 * Checked exception that must be created with a message; it adds no state.
 */
package com.calvolia.wireless.sms.exception;

public class OutOfQueueException extends Exception {
	
	private static final long serialVersionUID = 8451354420288836113L;


	public OutOfQueueException(String message)
	{
		super(message);
	}
}
