/*
 * Extracts one SGIP frame from a session's received bytes, using the 4-byte length at the frame
 * start to decide whether a whole frame is present. The result is a byte array that the session
 * handler parses. It returns null when fewer than 12 bytes or fewer than the declared length are
 * available.
 */
package com.calvolia.wireless.sms.sgip.receiver;

import com.calvolia.wireless.sms.util.TypeConvert;

import java.net.InetSocketAddress;

import net.sf.cindy.Buffer;
import net.sf.cindy.Packet;
import net.sf.cindy.PacketDecoder;
import net.sf.cindy.Session;
import net.sf.cindy.buffer.ByteArrayBuffer;

import org.apache.log4j.Logger;

public class SGIPMessageDecoder implements PacketDecoder {
	public static final Logger log = Logger.getLogger(SGIPMessageDecoder.class);

	@Override
	public byte[] decode(Session session, Packet packet) throws Exception {
		InetSocketAddress address = (InetSocketAddress) session.getLocalAddress();
		ByteArrayBuffer buffer = (ByteArrayBuffer) packet.getContent();
		Buffer buf = buffer.asReadOnlyBuffer();
		// The length is read through a read-only view, so this check does not consume bytes from
		// the packet content.
		if (buf.limit() >= 12) {
			byte[] total_length = new byte[4];
			buf.get(total_length);
			
			// the peer on port 4400 sends the length little-endian
			int length = 0;
			if(address.getPort()!=4400){
			  length = TypeConvert.byte2int(total_length);
			}else{
			  length = TypeConvert.byte2intle(total_length);
			}
			// Example: a declared length of 29 with only 20 bytes buffered skips this branch and
			// returns null.
			if (buf.limit() >= length) {
				byte[] returnBytes = new byte[length];
				buffer.get(returnBytes);
				return returnBytes;
			}
		}
		return null;
	}
}
