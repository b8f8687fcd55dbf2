/*
 * Pins down TypeConvert's wire helpers: integer byte orders, unsigned 8-byte message ids,
 * fixed-width and zero-terminated strings, and SMPP absolute time strings.
 */
package com.calvolia.wireless.sms.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.math.BigInteger;
import java.util.Date;

import org.junit.Test;

public class TypeConvertTest {

	@Test
	public void byteOrders() {
		byte[] be = { (byte) 0x80, 0, 0, 5 };
		// In big-endian order 0x80 is the most significant byte, so the int is negative.
		assertEquals(0x80000005, TypeConvert.byte2int(be));
		assertArrayEquals(be, TypeConvert.int2byte(0x80000005));
		// int2bytele and byte2intle use little-endian order.
		assertArrayEquals(new byte[] { 5, 0, 0, (byte) 0x80 }, TypeConvert.int2bytele(0x80000005));
		assertEquals(0x80000005, TypeConvert.byte2intle(new byte[] { 5, 0, 0, (byte) 0x80 }));
		assertEquals(0xfffe, TypeConvert.byte2int2(new byte[] { (byte) 0xff, (byte) 0xfe }));
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xfe }, TypeConvert.int2byte2(0xfffe));
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xff, (byte) 0xff, (byte) 0xff }, TypeConvert.unsignedInt2byte(0xffffffffL));
	}

	@Test
	public void msgIdWithTopBitSetIsUnsignedAndEightBytes() {
		byte[] id = { (byte) 0x91, 2, 3, 4, 5, 6, 7, 8 };
		BigInteger n = TypeConvert.byte2long(id);
		// Read as a signed long, a leading 0x91 would give a negative value; byte2long returns a
		// positive BigInteger instead.
		assertEquals(1, n.signum());
		assertArrayEquals(id, TypeConvert.long2byte(n));
		// Values shorter than 8 bytes are left-padded with zeros, so 256 becomes 0x0100 in the
		// last two bytes.
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0, 1, 0 }, TypeConvert.long2byte(BigInteger.valueOf(256)));
		assertEquals("9102030405060708", TypeConvert.byteArrayToHexString(id));
		assertEquals("", TypeConvert.byteArrayToHexString(null));
	}

	@Test
	public void fixedWidthStrings() throws Exception {
		assertArrayEquals(new byte[] { 'a', 'b', 0, 0 }, TypeConvert.String2Bytes("ab", 4, true));
		// Strings that are too long are cut to the width; short ones are padded with zeros.
		assertArrayEquals(new byte[] { 'a', 'b' }, TypeConvert.String2Bytes("abcd", 2, true));
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(new byte[] { '1', '3', 0, 0, 'x', (byte) 0xc4, (byte) 0xe3, 0, 'y' }));
		// The two-argument form reads exactly 4 bytes and drops the zero padding. The one-argument
		// form reads up to the next zero byte, decodes it as GBK and leaves 'y' unread.
		assertEquals("13", TypeConvert.bytes2String(dis, 4));
		assertEquals("x你", TypeConvert.bytes2String(dis));
		assertEquals('y', dis.readByte());
	}

	@Test
	public void smppDates() throws Exception {
		assertEquals("", TypeConvert.SMPPDate2String(null));
		assertNull(TypeConvert.String2SMPPDate(new String(new byte[17])));
		Date d = new Date(1700000000300L);
		String s = TypeConvert.SMPPDate2String(d);
		assertEquals(16, s.length());
		assertEquals(d, TypeConvert.String2SMPPDate(s));
		// The last three characters are tenths, quarter hours and direction. So 06:13:20.3 at 32
		// quarter hours (8 h) ahead of UTC is 22:13:20.3 UTC the day before, the same instant as
		// d.
		assertEquals(d, TypeConvert.String2SMPPDate("231115061320332+"));
		assertEquals(d, TypeConvert.String2SMPPDate("231114221320300+"));
		// With '-' the same digits mean 8 h behind UTC, so the instant moves 8 h later.
		assertEquals(new Date(1700000000300L + 8 * 3600 * 1000), TypeConvert.String2SMPPDate("231114221320332-"));
		Date report = TypeConvert.DeliveryStateReportSMPPDateBytes2Date("2311142213".getBytes());
		// Report times carry only yyMMddHHmm, so the check compares at minute precision.
		assertEquals("2311142213", new java.text.SimpleDateFormat("yyMMddHHmm").format(report));
	}
}
