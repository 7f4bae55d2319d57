package com.fennolor.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reader on a classic Bluetooth socket's input stream. It only takes what has already arrived, so
 * a paused or stopped parser never takes bytes meant for someone else (the firmware update reads
 * the same stream).
 */
public class InputStreamReader implements Ireader {
	private InputStream mIn;

	public InputStreamReader(InputStream in) {
		mIn = in;
	}

	@Override
	public int read(byte[] buf) throws IOException {
		// Only bytes already available are read, so read never blocks and the caller can still see
		// stop and pause.
		int n = mIn.available();
		if (n <= 0) {
			return 0;
		}
		n = mIn.read(buf, 0, Math.min(n, buf.length));
		// -1 means the stream ended; it is reported like any other link failure.
		if (n < 0) {
			throw new IOException("end of stream");
		}
		return n;
	}
}
