/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

public interface SessionHandler {
	void sessionStarted(Session session) throws Exception;

	void sessionClosed(Session session) throws Exception;

	void sessionTimeout(Session session) throws Exception;

	void exceptionCaught(Session session, Throwable cause);

	void objectReceived(Session session, Object obj) throws Exception;
}
