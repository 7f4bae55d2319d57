package com.fennolor.base;

import java.util.List;

/**
 * The frame all the device families share, in both directions:
 * 
 * <pre>
 * AA 55 id len type payload... CRC
 * </pre>
 * 
 * len counts type, payload and CRC (a frame is len + 4 bytes); CRC is CRC-8/MAXIM (reflected
 * polynomial 0x8C, init 0) over every byte before it, AA 55 included. A host command sets bit 7 of
 * type; the device answers with the same type, bit 7 clear.
 */
public class BaseProtocol {
	private static final int HEAD1 = 0xAA;
	private static final int HEAD2 = 0x55;

	/**
	 * Counts the whole frames with a good CRC at the head of data, after dropping what cannot start
	 * one there (bytes before AA 55, a frame with a bad CRC or a len below 2). A frame not yet
	 * complete ends the count.
	 */
	public int checkIntactCnt(List<Byte> data) {
		int cnt = 0;
		int pos = 0;
		// Four bytes are the least that show both head bytes and len; with fewer, the bytes stay
		// for the next call.
		while (data.size() - pos >= 4) {
			boolean bad = (data.get(pos) & 0xFF) != HEAD1 || (data.get(pos + 1) & 0xFF) != HEAD2;
			int len = data.get(pos + 3) & 0xFF;
			// len counts type and CRC, so below 2 no frame fits; it is dropped one byte at a time
			// like a bad head.
			if (!bad && len < 2) {
				bad = true;
			}
			if (!bad) {
				if (data.size() - pos < len + 4) {
					break;
				}
				int crc = 0;
				// Covers AA 55 id len type payload. For len 2 the frame is 6 bytes: CRC over bytes
				// 0..4, CRC at byte 5.
				for (int i = pos; i < pos + len + 3; i++) {
					crc = crc8(crc, data.get(i));
				}
				bad = crc != (data.get(pos + len + 3) & 0xFF);
			}
			if (bad) {
				if (cnt > 0) {
					// the frames counted so far go first; this one is dropped on the next call
					break;
				}
				// Only reached with cnt 0, so pos is still 0 and index 0 is the byte being tried.
				data.remove(0);
				continue;
			}
			cnt++;
			// Counted frames stay in data; the caller removes them.
			pos += len + 4;
		}
		return cnt;
	}

	/**
	 * Writes the CRC of cmd[0 .. len-2] into cmd[len-1] and returns it.
	 */
	public static byte getCRC(byte[] cmd, int len) {
		// len must be at least 1; cmd[len-1] is overwritten.
		int crc = 0;
		for (int i = 0; i < len - 1; i++) {
			crc = crc8(crc, cmd[i]);
		}
		cmd[len - 1] = (byte) crc;
		return (byte) crc;
	}

	private static int crc8(int crc, byte b) {
		crc ^= b & 0xFF;
		for (int i = 0; i < 8; i++) {
			// Reflected form: shift right, XOR 0x8C when the bit shifted out was 1.
			crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
		}
		return crc;
	}
}
