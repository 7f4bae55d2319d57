package com.fennolor.base;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sender on a classic Bluetooth socket's output stream. Commands come from several threads, so
 * each one is written whole.
 */
public class OutputStreamSender implements Isender {
	private OutputStream mOut;

	public OutputStreamSender(OutputStream out) {
		mOut = out;
	}

	@Override
	public synchronized void send(byte[] data) throws IOException {
		// synchronized keeps the write and flush of one command together. The flush sends the
		// command now instead of leaving it buffered.
		mOut.write(data);
		mOut.flush();
	}
}
