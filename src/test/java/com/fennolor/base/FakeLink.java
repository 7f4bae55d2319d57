package com.fennolor.base;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test link for the parsers: chunks queued in toApp are what the device sends, sent holds the
 * app's commands; broken makes both ends fail. calls records callback calls as "name[args]".
 */
public class FakeLink implements Ireader, Isender {
	public final BlockingQueue<byte[]> toApp = new LinkedBlockingQueue<byte[]>();
	public final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<byte[]>();
	public final BlockingQueue<String> calls = new LinkedBlockingQueue<String>();
	public volatile boolean broken;

	@Override
	public int read(byte[] buf) throws IOException {
		if (broken) {
			throw new IOException("broken");
		}
		byte[] c = toApp.poll();
		if (c == null) {
			// 0, not -1, so the reader sees no data yet rather than end of stream.
			return 0;
		}
		System.arraycopy(c, 0, buf, 0, c.length);
		return c.length;
	}

	@Override
	public void send(byte[] data) throws IOException {
		if (broken) {
			throw new IOException("broken");
		}
		// Cloned so later changes to the sender's buffer do not alter what the test reads.
		sent.add(data.clone());
	}

	/** A callback implementing the given interfaces that records each call in calls. */
	@SuppressWarnings("unchecked")
	public <T> T callBack(Class<T> type, Class<?>... more) {
		Class<?>[] all = Arrays.copyOf(more, more.length + 1);
		// The given type goes last; the proxy implements every listed interface.
		all[more.length] = type;
		return (T) Proxy.newProxyInstance(type.getClassLoader(), all, (proxy, m, args) -> {
			// args is null for methods without parameters, giving e.g. "onIAP_enter[]";
			// deepToString prints arrays inside args by content.
			calls.add(m.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
			// The proxy returns null, so it fits only callbacks returning void or an object.
			return null;
		});
	}

	/** The next call whose text starts with prefix, or null after 3 s. */
	public String next(String prefix) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		String c;
		// The wait is recomputed each pass so the whole search stays within 3 s; calls that do not
		// match are consumed and lost.
		while ((c = calls.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			if (c.startsWith(prefix)) {
				return c;
			}
		}
		return null;
	}

	/** The next command sent with this id and type, or null after 3 s. */
	public byte[] nextSent(int id, int type) throws InterruptedException {
		long end = System.currentTimeMillis() + 3000;
		byte[] c;
		while ((c = sent.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
			// In a frame the id is byte 2 and the type byte 4.
			if ((c[2] & 0xFF) == id && (c[4] & 0xFF) == type) {
				return c;
			}
		}
		return null;
	}

	/** Frame with a wrong CRC. */
	public static byte[] badCrc(byte[] frame) {
		byte[] f = frame.clone();
		// XOR with a nonzero value always changes the CRC byte.
		f[f.length - 1] ^= 0x5A;
		return f;
	}

	public static byte[] concat(byte[]... parts) {
		int n = 0;
		for (byte[] p : parts) {
			n += p.length;
		}
		byte[] all = new byte[n];
		n = 0;
		for (byte[] p : parts) {
			System.arraycopy(p, 0, all, n, p.length);
			n += p.length;
		}
		return all;
	}
}
