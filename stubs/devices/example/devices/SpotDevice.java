/*
 * Stand-in for the PC-300SNT spot-check monitor (classic Bluetooth), on the frames of the app's
 * SpotCheck. Test code: once per link, 3 s after linking (as a user starts it), it measures
 * blood pressure (120/80, pulse 75, valid), SpO2 98 % (20 readings, as many as the app averages
 * into one spot record), temperature 36.50, glucose 5.5 mmol/L after offering its meter type,
 * uric acid 6.0 mg/dL, cholesterol 200 mg/dL and an ECG (pulse 75); it answers the version query,
 * the glucose meter type, the 12-bit ECG request and a firmware update (IAP).
 */
package example.devices;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class SpotDevice extends DeviceStandIn {
	/** ticks from linking to the first measurement */
	private static final int START = 30;
	private boolean twelveBit;
	private ByteArrayOutputStream firmware = new ByteArrayOutputStream();

	SpotDevice(String name) {
		super(name);
	}

	@Override
	protected void onLinked() {
		twelveBit = false;
	}

	@Override
	protected void tick(int n) throws IOException {
		n -= START;
		if (n == 5) {
			send(0x40, 0x01, 1);
		} else if (n > 5 && n < 14) {
			int p = n < 10 ? 60 + (n - 6) * 40 : 180 - (n - 9) * 20;
			send(0x40, 0x02, 0, p, p >> 8);
		} else if (n == 14) {
			send(0x40, 0x02, 1, 80, 0);
		} else if (n == 15) {
			send(0x40, 0x03, 0, 75, 93, 120, 0, 80, 1, 10);
			send(0x40, 0x01, 0);
		} else if (n >= 20 && n < 40) {
			send(0x50, 0x01, 98, 75, 0, 28, 0);
		} else if (n == 42) {
			send(0x60, 0x01, 0, 3650 & 0xFF, 3650 >> 8, 0, 0);
		} else if (n == 44) {
			send(0x70, 0x04, 2);
		} else if (n == 46) {
			send(0x70, 0x01, 55, 0, 0, 0);
		} else if (n == 48) {
			send(0x70, 0x06, 60, 0, 0);
		} else if (n == 50) {
			send(0x70, 0x07, 2000 & 0xFF, 2000 >> 8, 0);
		} else if (n == 55) {
			send(0x30, 0x04, 1, 1);
			send(0x30, 0x01, 1);
		} else if (n > 55 && n <= 85) {
			int[] p = new int[3 + (twelveBit ? 30 : 15)];
			p[0] = n - 55;
			p[1] = 75;
			p[2] = twelveBit ? 1 : 0;
			for (int i = 0; i < 15; i++) {
				int s = (n * 15 + i) % 120 < 6 ? 60 : 0;
				if (twelveBit) {
					p[3 + 2 * i] = 2048 + s * 16;
					p[4 + 2 * i] = (2048 + s * 16) >> 8;
				} else {
					p[3 + i] = 128 + s;
				}
			}
			send(0x30, 0x02, p);
		} else if (n == 86) {
			send(0x30, 0x03, 0, 75);
			send(0x30, 0x01, 0);
		}
	}

	@Override
	protected void onCommand(int id, int type, byte[] p) throws IOException {
		switch (id << 8 | type) {
		case 0xF081:
			send(0xF0, 0x01, 0x21, 0x13, 0, 3);
			send(0xF0, 0x02, with(name));
			break;
		case 0x3086:
			twelveBit = true;
			break;
		case 0x7084:
			send(0x70, 0x05, 1);
			break;
		case 0x1081:
			firmware.reset();
			send(0x10, 0x01, 0);
			break;
		case 0x1082:
			firmware.write(p, 2, p.length - 2);
			send(0x10, 0x02, p[0], p[1], 0);
			break;
		case 0x1083:
			int size = (p[0] & 0xFF) | (p[1] & 0xFF) << 8 | (p[2] & 0xFF) << 16 | (p[3] & 0xFF) << 24;
			send(0x10, 0x03, size == firmware.size() ? 0 : 1);
			break;
		default:
			break;
		}
	}
}
