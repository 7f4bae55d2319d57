package com.fennolor.base;

import java.io.IOException;

/**
 * The link a parser sends its commands to: a classic socket (OutputStreamSender) or a BLE link
 * (SenderBLE).
 */
public interface Isender {
	/**
	 * Failures are thrown to the caller, which decides whether the link is lost.
	 */
	void send(byte[] data) throws IOException;
}
