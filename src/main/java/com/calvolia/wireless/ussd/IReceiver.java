/*
 * Callbacks the connection calls from its receive thread for gateway-started, continued and
 * aborted sessions, and from its error handling with a null command.
 */
package com.calvolia.wireless.ussd;

import com.calvolia.wireless.ussd.command.UssdAbortCommand;
import com.calvolia.wireless.ussd.command.UssdBeginCommand;
import com.calvolia.wireless.ussd.command.UssdContinueCommand;

/**
 * USSD消息接收器
 *
 */
public interface IReceiver{
	public void OnUssdBegin(UssdBeginCommand cmd,USSDSession session);
	public void OnUssdAbord(UssdAbortCommand cmd,USSDSession session);
	public void OnUssdContinue(UssdContinueCommand cmd,USSDSession session);
 
	public void OnError(Command cmd,Exception e);
}
