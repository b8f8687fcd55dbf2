/*
 * Checked exception that carries an optional message and no extra state, so callers must catch or
 * declare it.
 */
package com.calvolia.wireless.sms.exception;

public class InvalidUsernamePasswordException extends Exception {

	private static final long serialVersionUID = -719115121411475420L;
	public InvalidUsernamePasswordException()
	{
		super();
	}
	public InvalidUsernamePasswordException(String msg)
	{
		super(msg);
	}
}
