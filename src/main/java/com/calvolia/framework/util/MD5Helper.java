/*
 * Computes the MD5 digest of a string's bytes and formats it as 32 lowercase hex characters, two
 * per byte; a missing MD5 provider becomes an IllegalStateException.
 */
package com.calvolia.framework.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要工具
 */
public class MD5Helper {

	/**
	 * @return s 的 MD5 摘要，32 位小写十六进制
	 */
	public static String generateMD5HexString(String s) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
