/*
 * Checks the frame helpers against fixed bytes. getCRC writes the last byte of a buffer. frame
 * builds the header, length, type, payload and CRC. checkIntactCnt trims a byte list that holds
 * garbage, a bad frame and a partial frame.
 */
package com.fennolor.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class BaseProtocolTest {

	@Test
	public void getCRCWritesCrc8MaximOfAllBytesBeforeIt() {
		byte[] version = { (byte) 0xAA, 0x55, (byte) 0xF0, 0x02, (byte) 0x81, 0 };
		// The CRC covers the bytes before the last one and is written into that last byte.
		BaseProtocol.getCRC(version, version.length);
		assertEquals((byte) 0x19, version[5]);
		// The length 0x09 counts the type, the seven payload bytes and the CRC, but not the two
		// header bytes or the id.
		assertArrayEquals(new byte[] { (byte) 0xAA, 0x55, 0x0F, 0x09, (byte) 0x87, 0x07, (byte) 0xE8, 1, 2, 3, 4, 5,
				(byte) 0xCC }, SendThread.frame(0x0F, 0x87, 0x07, 0xE8, 1, 2, 3, 4, 5));
	}

	@Test
	public void checkIntactCntDropsGarbageAndBadFramesAndWaitsForTheRest() {
		byte[] good = SendThread.frame(0x0F, 0x01, 98, 72, 0, 25, 0, 0);
		byte[] bad = FakeLink.badCrc(SendThread.frame(0x0F, 0x02, 1, 2));
		// The list starts with three garbage bytes, one of them a lone first header byte, and ends
		// with a header that has no length yet.
		List<Byte> data = bytes(FakeLink.concat(new byte[] { 1, (byte) 0xAA, 7 }, good, bad, good,
				new byte[] { (byte) 0xAA, 0x55, 0x0F }));
		BaseProtocol p = new BaseProtocol();

		// the bad frame stops the count; it is dropped once the frame before it is taken
		assertEquals(1, p.checkIntactCnt(data));
		// Only the three garbage bytes are gone; the good frame stays for the caller to take.
		assertEquals(good.length + bad.length + good.length + 3, data.size());
		data.subList(0, good.length).clear();
		assertEquals(1, p.checkIntactCnt(data));
		// The bad frame has been dropped, leaving the second good frame and the three trailing
		// bytes.
		assertEquals(good.length + 3, data.size());
	}

	private static List<Byte> bytes(byte[] b) {
		List<Byte> l = new ArrayList<Byte>();
		for (byte x : b) {
			l.add(x);
		}
		return l;
	}
}
