/* Stand-in for the net.sf.cindy NIO framework, which no package registry serves: only the members this library calls, over java.net. */
package net.sf.cindy.session;

import net.sf.cindy.SessionAcceptor;
import net.sf.cindy.SessionType;

public class SessionFactory {
	public static SessionAcceptor createSessionAcceptor(SessionType type) {
		return new SocketSessionAcceptor();
	}
}
