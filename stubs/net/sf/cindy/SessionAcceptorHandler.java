/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy;

public interface SessionAcceptorHandler {
	void exceptionCaught(SessionAcceptor acceptor, Throwable cause);

	void sessionAccepted(SessionAcceptor acceptor, Session session) throws Exception;
}
