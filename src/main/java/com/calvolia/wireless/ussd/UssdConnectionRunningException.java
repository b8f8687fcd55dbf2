/*
 * Thrown by start when the connection is already running; it carries nothing but an optional
 * message.
 */
package com.calvolia.wireless.ussd;

public class UssdConnectionRunningException extends Exception{

	 
	private static final long serialVersionUID = -401986345274901372L;

	public UssdConnectionRunningException() {
		super();
		 
	}

	public UssdConnectionRunningException(String msg) {
		super(msg);  
		 
	}

}
