/*
 * Starts and stops the TCP listener that accepts SGIP connections. The acceptor and the isStart
 * flag are static, so every instance shares them. Each accepted session gets its own decoder,
 * encoder and SGIPNetworkHandle bound to the given receiver. sgipServerPool is the pool those
 * handlers use to parse incoming frames.
 */
package com.calvolia.wireless.sms.sgip.receiver;

import com.calvolia.wireless.sms.IReceiver;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sf.cindy.Session;
import net.sf.cindy.SessionAcceptor;
import net.sf.cindy.SessionAcceptorHandler;
import net.sf.cindy.SessionType;
import net.sf.cindy.session.SessionFactory;

import org.apache.log4j.Logger;

public class SGIPReceiverSocketServerLoader {
	protected Logger log = Logger.getLogger(SGIPReceiverSocketServerLoader.class);

	public static boolean isStart = false;

  /**
   * Frame parsing runs here: 20 core threads and up to 500 in total. Threads beyond the core are
   * kept no time once idle. When the queue of 100 is full, the session's thread parses the frame
   * itself.
   */
  public static ThreadPoolExecutor sgipServerPool = new ThreadPoolExecutor(20, 500, 0, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(100),
      new ThreadPoolExecutor.CallerRunsPolicy());
	public static SessionAcceptor sgipAcceptor;

	public SGIPReceiverSocketServerLoader() {

	}

	/**
	 * The acceptor reference is kept after closing, so a later load closes it again before
	 * replacing it.
	 */
	public void stopSGIPReceiverSocketServer()  {
		if(sgipAcceptor!=null) {
			sgipAcceptor.close();
		}
		isStart = false;
	}

	public void loadSGIPReceiverSocketServer(final IReceiver receiver, final int port) {
	  final SGIPReceiverSocketServerLoader inner = this;
		// Closing the previous acceptor first means a reload, for example on a new port, does not
		// leave the old listener running.
		if(sgipAcceptor!=null) {
			sgipAcceptor.close();
		}
		sgipAcceptor = SessionFactory.createSessionAcceptor(SessionType.TCP);
		sgipAcceptor.setListenPort(port);
		sgipAcceptor.setAcceptorHandler(new SessionAcceptorHandler() {
			
			
			
			public void exceptionCaught(SessionAcceptor acceptor,Throwable cause){
        log.warn("loadSGIPReceiverSocketServer::exceptionCaught", cause);
			}
			public void sessionAccepted(SessionAcceptor acceptor,Session session) throws Exception{
        session.setPacketDecoder(new SGIPMessageDecoder());
        session.setPacketEncoder(new SGIPMessageEncoder());
        session.setSessionHandler(new SGIPNetworkHandle(inner, receiver));
        // A session idle for 30000 ms times out, and the handler then closes it.
        session.setSessionTimeout(30000);
        session.start();
			}
		});
		sgipAcceptor.start();
		// isStart is only set to true when the acceptor reports that it started listening.
		if (sgipAcceptor.isStarted()) {
			isStart = true;
			log.info("===================");
			log.info("SGIP Receiver Socket Server listen on " + sgipAcceptor.getListenAddress());
			log.info("===================");
		}
	}
}
