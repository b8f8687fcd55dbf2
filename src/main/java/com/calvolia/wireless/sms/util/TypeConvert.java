/*
 * Static, stateless converters between protocol byte fields and Java values: 2- and 4-byte big-
 * and little-endian ints, 8-byte unsigned longs through BigInteger, zero-padded fixed-length
 * strings, hex strings and the 16-character SMPP absolute time.
 */
package com.calvolia.wireless.sms.util;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 协议字段与 Java 类型之间的转换：整数字节序、定长字符串、SMPP 时间格式
 */
public class TypeConvert {

	/** 4 字节大端有符号整数 */
	public static int byte2int(byte[] b) {
		// Masking with 0xff stops a negative byte sign-extending over higher bits; bytes 00 00 01
		// 02 give 258.
		return ((b[0] & 0xff) << 24) | ((b[1] & 0xff) << 16) | ((b[2] & 0xff) << 8) | (b[3] & 0xff);
	}

	/** 4 字节小端整数 */
	public static int byte2intle(byte[] b) {
		return ((b[3] & 0xff) << 24) | ((b[2] & 0xff) << 16) | ((b[1] & 0xff) << 8) | (b[0] & 0xff);
	}

	/** 2 字节大端无符号整数 */
	public static int byte2int2(byte[] b) {
		return ((b[0] & 0xff) << 8) | (b[1] & 0xff);
	}

	/** 4 字节大端 */
	public static byte[] int2byte(int n) {
		return new byte[] { (byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n };
	}

	/** 4 字节小端 */
	public static byte[] int2bytele(int n) {
		return new byte[] { (byte) n, (byte) (n >>> 8), (byte) (n >>> 16), (byte) (n >>> 24) };
	}

	/** 2 字节大端 */
	public static byte[] int2byte2(int n) {
		return new byte[] { (byte) (n >>> 8), (byte) n };
	}

	/** 无符号 32 位整数（取低 32 位），4 字节大端 */
	public static byte[] unsignedInt2byte(long n) {
		// The cast keeps the low 32 bits, so 4294967295L encodes as FF FF FF FF.
		return int2byte((int) n);
	}

	/** 8 字节无符号整数 */
	public static BigInteger byte2long(byte[] b) {
		return new BigInteger(1, b);
	}

	/** 正好 8 字节，左补 0，不带符号字节 */
	public static byte[] long2byte(BigInteger n) {
		byte[] b = new byte[8];
		// toByteArray may add a leading 0x00 sign byte, as 2^63 gives 9 bytes; copying only the
		// last 8 drops it, and shorter values land right-aligned.
		byte[] v = n.toByteArray();
		int len = Math.min(v.length, 8);
		System.arraycopy(v, v.length - len, b, 8 - len, len);
		return b;
	}

	/**
	 * 定长字符串：正好 len 字节，超出截断，不足以 0x00 补齐
	 * 
	 * @param flag 日期字段为 false，其它字段为 true；两者都按同样规则补齐
	 */
	public static byte[] String2Bytes(String s, int len, boolean flag) {
		byte[] b = new byte[len];
		if (s != null) {
			// Encoded with the platform default charset, so the byte length of non-ASCII text
			// follows that charset and a cut can fall inside a multibyte character.
			byte[] v = s.getBytes();
			System.arraycopy(v, 0, b, 0, Math.min(v.length, len));
		}
		return b;
	}

	/** 读取正好 len 字节，返回第一个 0x00 之前的字符串 */
	public static String bytes2String(DataInputStream dis, int len) throws IOException {
		byte[] b = new byte[len];
		dis.readFully(b);
		return bytes2String(b);
	}

	/** 读到 0x00 为止（0x00 被读掉），按 GB2312 解码 */
	public static String bytes2String(DataInputStream dis) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte b;
		// readByte throws EOFException if the stream ends before a 0x00 arrives.
		while ((b = dis.readByte()) != 0)
			bos.write(b);
		return new String(bos.toByteArray(), "GB2312");
	}

	/** 第一个 0x00 之前的字符串 */
	public static String bytes2String(byte[] b) {
		int n = 0;
		while (n < b.length && b[n] != 0)
			n++;
		return new String(b, 0, n);
	}

	/** 每字节两位十六进制，无分隔符；null 返回 "" */
	public static String byteArrayToHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		if (b != null)
			for (byte x : b)
				sb.append(Character.forDigit((x >> 4) & 0xf, 16)).append(Character.forDigit(x & 0xf, 16));
		return sb.toString();
	}

	/** SMPP 绝对时间：yyMMddHHmmss + 十分之一秒 + 与 UTC 相差的刻钟数 + '+'/'-'，共 16 位；null 返回 "" */
	public static String SMPPDate2String(Date date) {
		if (date == null)
			return "";
		// Offset counted in quarter hours: UTC+8 is 32, so a time 0.45 s past its second in that
		// zone ends the string in 432+.
		int offset = TimeZone.getDefault().getOffset(date.getTime()) / (15 * 60 * 1000);
		// Adding 1000 before the second modulo keeps the remainder non-negative for times before
		// 1970.
		long tenths = (date.getTime() % 1000 + 1000) % 1000 / 100;
		return new SimpleDateFormat("yyMMddHHmmss").format(date) + tenths
				+ String.format("%02d", Math.abs(offset)) + (offset < 0 ? '-' : '+');
	}

	/** SMPPDate2String 的逆运算；空串或全 0x00 返回 null */
	public static Date String2SMPPDate(String s) throws ParseException {
		if (s == null || s.trim().length() == 0)
			return null;
		s = s.trim();
		if (s.length() < 16)
			throw new ParseException("SMPP 时间格式错误: " + s, s.length());
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss");
		// Chars 0-11 are parsed as UTC, char 12 adds tenths, 13-14 are quarters and 15 the sign;
		// 000000 with 32+ subtracts 8 hours, giving 16:00 UTC the previous day.
		int quarters = Integer.parseInt(s.substring(13, 15));
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		long utc = sdf.parse(s.substring(0, 12)).getTime() + (s.charAt(12) - '0') * 100L;
		return new Date(utc - (s.charAt(15) == '-' ? -1 : 1) * quarters * 15 * 60 * 1000L);
	}

	/** 状态报告中的 10 字节 ASCII 时间 yyMMddHHmm */
	public static Date DeliveryStateReportSMPPDateBytes2Date(byte[] b) throws ParseException {
		// Parsed in the default time zone from the first 10 bytes decoded with the platform
		// charset; a shorter array throws.
		return new SimpleDateFormat("yyMMddHHmm").parse(new String(b, 0, 10));
	}
}
