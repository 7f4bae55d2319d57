package com.fennolor.base;

import java.io.IOException;

/**
 * The link a parser reads from: a classic socket (InputStreamReader) or a BLE link (ReaderBLE).
 */
public interface Ireader {
	/**
	 * Copies the bytes received so far into buf without waiting.
	 * 
	 * @return the number of bytes copied, 0 when nothing is waiting
	 * @throws IOException
	 *             when the link is gone
	 */
	int read(byte[] buf) throws IOException;
}
