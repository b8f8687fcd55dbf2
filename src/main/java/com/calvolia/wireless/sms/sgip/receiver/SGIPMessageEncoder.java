/*
 * Wraps each outgoing byte array, as passed to session.send by the handler, in a packet buffer of
 * exactly its length, with no extra framing.
 */
package com.calvolia.wireless.sms.sgip.receiver;

import net.sf.cindy.Packet;
import net.sf.cindy.PacketEncoder;
import net.sf.cindy.Session;
import net.sf.cindy.buffer.BufferFactory;
import net.sf.cindy.packet.DefaultPacket;

import org.apache.log4j.Logger;

public class SGIPMessageEncoder implements PacketEncoder {
	public static final Logger log = Logger.getLogger(SGIPMessageEncoder.class);

	@Override
	public Packet encode(Session session, Object obj) throws Exception {
		byte[] bytes = (byte[]) obj;
		// flip makes the written bytes readable, from the start of the buffer up to the array
		// length.
		return new DefaultPacket(BufferFactory.allocate(bytes.length)
				.put(bytes).flip());
	}
}
