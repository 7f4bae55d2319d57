/*
 * Stand-in for the ECG recorders PC-80B (classic Bluetooth) and H600 (BLE), on the frames of the
 * app's ecg package. Test code. Both send 12-bit samples around 2048. The PC-80B, once per link,
 * 3 s after linking (as a user starts it), asks to send a real-time measurement and, when the app
 * accepts, sends 1 s of preparing frames, 4500 samples (30 s at 150/s, sent in 1.2 s) of measuring
 * frames at pulse 75 and gain x2 and the result (index 0, pulse 75); 4 s later (the app's save loop
 * runs every 2.5 s and has stored the measurement by then) it asks to send the file it recorded an
 * hour before ('S' 'C' 'P', 4500 samples) and sends it in 166 packets.
 * The H600, 3 s after linking (as a user puts it on), reports it started, then sends its wave and
 * pulse 72 every second. Both answer the version and battery queries.
 */
package example.devices;

import java.io.IOException;
import java.util.Arrays;
import java.util.Calendar;

class EcgDevice extends DeviceStandIn {
	private static final int FILE_PACKETS = 166;
	private volatile int accepted;
	private int step, frame, sample;
	private int[] file;

	EcgDevice(String name) {
		super(name);
	}

	@Override
	protected void onLinked() {
		accepted = -1;
		step = 0;
		frame = 0;
	}

	@Override
	protected void tick(int n) throws IOException {
		if (name.contains("H600")) {
			if (n < 30) {
				return;
			}
			if (n == 30) {
				send(0x81, 0x02, 1);
			}
			int[] w = new int[31];
			for (int i = 0; i < 15; i++) {
				int v = wave(sample++);
				w[1 + 2 * i] = v;
				w[2 + 2 * i] = v >> 8;
			}
			send(0x81, 0x03, w);
			if (n % 10 == 0) {
				send(0x81, 0x01, 72);
			}
			return;
		}
		// PC-80B: request, wait for the app, prepare, measure, result, then the file
		if (step == 0 && n == 30) {
			request(0);
			step = 1;
		} else if (step == 1 && accepted == 0) {
			frame = 0;
			step = 2;
		} else if (step == 2) {
			send(0x80, 0x02, samples(0, 2, ++frame));
			if (frame == 10) {
				frame = 0;
				step = 3;
			}
		} else if (step == 3) {
			for (int i = 0; i < 15; i++) {
				boolean last = ++frame == 180;
				send(0x80, 0x03, samples(0, last ? 2 : 0, 75, 3, 2, frame));
				if (last) {
					Calendar c = Calendar.getInstance();
					int y = c.get(Calendar.YEAR);
					send(0x80, 0x04, 2, 0, 75, y >> 8, y, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
							c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
					frame = 0;
					step = 4;
					break;
				}
			}
		} else if (step == 4 && ++frame == 40) {
			request(1);
			step = 5;
		} else if (step == 5 && accepted == 1) {
			frame = 0;
			file = scpFile();
			step = 6;
		} else if (step == 6) {
			for (int i = 0; i < 20 && frame < FILE_PACKETS; i++, frame++) {
				int from = file.length * frame / FILE_PACKETS;
				int[] p = new int[2 + file.length * (frame + 1) / FILE_PACKETS - from];
				p[0] = frame;
				p[1] = frame == FILE_PACKETS - 1 ? 1 : 0;
				System.arraycopy(file, from, p, 2, p.length - 2);
				send(0x80, 0x05, p);
			}
		}
	}

	private void request(int code) throws IOException {
		accepted = -1;
		send(0x80, 0x01, with(name, 0x00, 0x15, 0x83, 0x00, 0x80, 0x0B, 0x80, code));
	}

	/** the given leading values, then 25 samples as wL wH */
	private int[] samples(int... head) {
		int[] p = new int[head.length + 50];
		System.arraycopy(head, 0, p, 0, head.length);
		for (int i = head.length; i < p.length; i += 2) {
			int v = wave(sample++);
			p[i] = v;
			p[i + 1] = v >> 8;
		}
		return p;
	}

	/**
	 * The recorded file as FileOperation.AnalyseSCPFile reads it: time (an hour ago), result 0,
	 * pulse 75, gain 2, smoothing on, samples (high byte first), checksum.
	 */
	private static int[] scpFile() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.HOUR_OF_DAY, -1);
		int n = 4500;
		int[] f = { 'S', 'C', 'P', c.get(Calendar.YEAR) - 2000, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
				c.get(Calendar.SECOND), 0, 75, 2, 0x80, n >> 8, n & 0xFF };
		f = Arrays.copyOf(f, f.length + 2 * n + 1);
		int sum = 0;
		for (int i = 0; i < f.length - 1; i++) {
			if (i >= 15) {
				int v = wave((i - 15) / 2);
				f[i] = (i - 15) % 2 == 0 ? v >> 8 : v & 0xFF;
			}
			sum += f[i];
		}
		f[f.length - 1] = sum & 0xFF;
		return f;
	}

	/** 12-bit sample around 2048: a QRS-like spike every 120 samples (75/min at 150 samples/s) */
	private static int wave(int s) {
		int phase = s % 120;
		return 2048 + 16 * (phase < 3 ? 20 * (phase + 1) : phase < 6 ? -15 : 0);
	}

	@Override
	protected void onCommand(int id, int type, byte[] p) throws IOException {
		if (id == 0xF0 && type == 0x81) {
			send(0xF0, 0x01, 0x10, 0x20, 0x30);
		} else if (id == 0xF0 && type == 0x83) {
			send(0xF0, 0x03, 3);
		} else if (id == 0x80 && type == 0x81) {
			accepted = p[0];
		}
	}
}
