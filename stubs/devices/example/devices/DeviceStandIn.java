/*
 * Device stand-in base: plays a Bluetooth measuring device under Robolectric's Bluetooth shadows
 * (test code, not part of the app). It speaks the frames AA 55 id len type payload CRC
 * (CRC-8/MAXIM over all bytes before it) that the app's parsers read, over a ClassicLink (bonded
 * device and RFCOMM socket) or a BleLink (GATT serial service). A device sends its measurements on
 * a 100 ms tick while the app is linked, and answers the commands it gets.
 */
package example.devices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public abstract class DeviceStandIn {
	/** time between two calls of tick */
	public static final int TICK = 100;

	/** the transport of one session */
	interface Link {
		void write(byte[] data) throws IOException;
	}

	public final String name;
	private Object transport;
	private volatile Link link;
	private List<Byte> received = new ArrayList<Byte>();

	protected DeviceStandIn(String name) {
		this.name = name;
	}

	/**
	 * Makes a stand-in for the device name and links it the way that device links: SP-20, PC-60NW,
	 * PC_300SNT and PC80B as bonded classic devices; AP-20, POD, PC-60F and H600 as BLE devices the
	 * app's scan finds. One classic stand-in at a time (Robolectric shares one RFCOMM socket).
	 */
	public static DeviceStandIn pair(String name) {
		DeviceStandIn d;
		boolean ble;
		if (name.contains("SP-20") || name.contains("AP-20")) {
			d = new ApSpDevice(name);
			ble = name.contains("AP-20");
		} else if (name.contains("PC-60NW") || name.contains("POD") || name.contains("PC-60F")) {
			d = new FingerDevice(name);
			ble = !name.equals("PC-60NW");
		} else if (name.contains("PC_300SNT")) {
			d = new SpotDevice(name);
			ble = false;
		} else if (name.contains("PC80B") || name.contains("H600")) {
			d = new EcgDevice(name);
			ble = name.contains("H600");
		} else {
			throw new IllegalArgumentException("no stand-in for " + name);
		}
		d.transport = ble ? new BleLink(d) : new ClassicLink(d);
		return d;
	}

	/** Switches the device off: the link ends and it is no longer found. */
	public void stop() {
		if (transport instanceof ClassicLink) {
			((ClassicLink) transport).stop();
		} else {
			((BleLink) transport).stop();
		}
	}

	public boolean isLinked() {
		return link != null;
	}

	/** Measurement frames of the n-th tick of this session (from 0). */
	protected abstract void tick(int n) throws IOException;

	/** A command from the app. */
	protected abstract void onCommand(int id, int type, byte[] payload) throws IOException;

	/** A new session begins: reset the session's state. */
	protected void onLinked() {
	}

	void sessionStarted(final Link l) {
		synchronized (received) {
			received.clear();
		}
		onLinked();
		link = l;
		Thread t = new Thread(name + " stand-in") {
			@Override
			public void run() {
				int n = 0;
				try {
					while (link == l) {
						tick(n++);
						sleep(TICK);
					}
				} catch (IOException | InterruptedException e) {
					sessionEnded(l);
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	void sessionEnded(Link l) {
		if (link == l) {
			link = null;
		}
	}

	/** Bytes the app wrote; each whole command goes to onCommand. */
	void received(byte[] data) throws IOException {
		List<byte[]> commands = new ArrayList<byte[]>();
		synchronized (received) {
			for (byte b : data) {
				received.add(b);
			}
			while (received.size() >= 4) {
				if ((received.get(0) & 0xFF) != 0xAA || (received.get(1) & 0xFF) != 0x55) {
					received.remove(0);
					continue;
				}
				int len = received.get(3) & 0xFF;
				if (received.size() < len + 4) {
					break;
				}
				byte[] f = new byte[len + 4];
				for (int i = 0; i < f.length; i++) {
					f[i] = received.get(i);
				}
				if (crc(f, f.length - 1) == f[f.length - 1]) {
					received.subList(0, f.length).clear();
					commands.add(f);
				} else {
					received.remove(0);
				}
			}
		}
		for (byte[] f : commands) {
			byte[] payload = new byte[f.length - 6];
			System.arraycopy(f, 5, payload, 0, payload.length);
			onCommand(f[2] & 0xFF, f[4] & 0xFF, payload);
		}
	}

	/** Sends AA 55 id len type payload CRC. */
	protected void send(int id, int type, int... payload) throws IOException {
		byte[] f = new byte[payload.length + 6];
		f[0] = (byte) 0xAA;
		f[1] = 0x55;
		f[2] = (byte) id;
		f[3] = (byte) (payload.length + 2);
		f[4] = (byte) type;
		for (int i = 0; i < payload.length; i++) {
			f[5 + i] = (byte) payload[i];
		}
		f[f.length - 1] = crc(f, f.length - 1);
		Link l = link;
		if (l == null) {
			throw new IOException("not linked");
		}
		l.write(f);
	}

	/** payload bytes of text, after the given leading values */
	protected static int[] with(String text, int... first) {
		int[] p = new int[first.length + text.length()];
		System.arraycopy(first, 0, p, 0, first.length);
		for (int i = 0; i < text.length(); i++) {
			p[first.length + i] = text.charAt(i);
		}
		return p;
	}

	private static byte crc(byte[] b, int n) {
		int crc = 0;
		for (int i = 0; i < n; i++) {
			crc ^= b[i] & 0xFF;
			for (int j = 0; j < 8; j++) {
				crc = (crc & 1) != 0 ? (crc >>> 1) ^ 0x8C : crc >>> 1;
			}
		}
		return (byte) crc;
	}
}
