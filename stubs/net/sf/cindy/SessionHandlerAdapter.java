/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

/** A SessionHandler that does nothing. */
public class SessionHandlerAdapter implements SessionHandler {
	public void sessionStarted(Session session) throws Exception {
	}

	public void sessionClosed(Session session) throws Exception {
	}

	public void sessionTimeout(Session session) throws Exception {
	}

	public void exceptionCaught(Session session, Throwable cause) {
	}

	public void objectReceived(Session session, Object obj) throws Exception {
	}
}
