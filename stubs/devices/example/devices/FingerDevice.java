/*
 * Stand-in for the finger oximeters PC-60NW (classic Bluetooth), POD and PC-60F (BLE), on the
 * frames of the app's FingerOximeter. Test code: it sends SpO2 97 %, pulse 66/min, PI 3.1 %,
 * battery level 3 at 3.0 V every 0.1 s and a pleth wave once the app switches it on. The PC-60F
 * also runs one point measurement per link: start, a 5 s count-down, result 96 %/70 and result
 * code 0. It answers the version query.
 */
package example.devices;

import java.io.IOException;

class FingerDevice extends DeviceStandIn {
	private boolean waveOn;
	private int sample;

	FingerDevice(String name) {
		super(name);
	}

	@Override
	protected void onLinked() {
		waveOn = false;
	}

	@Override
	protected void tick(int n) throws IOException {
		if (waveOn) {
			int[] w = new int[5];
			for (int i = 0; i < w.length; i++, sample++) {
				// 66 beats/min at 50 samples/s: a beat every 45 samples
				int phase = sample % 45;
				w[i] = (phase < 9 ? 30 + phase * 10 : 120 - (phase - 9) * 2) | (phase == 0 ? 0x80 : 0);
			}
			send(0x0F, 0x02, w);
		}
		send(0x0F, 0x01, 97, 66, 0, 31, 0, 3, 30);
		if (name.contains("PC-60F")) {
			if (n == 10) {
				send(0x0F, 0x03, 1, 1, 0, 0, 0);
			} else if (n > 10 && n <= 60 && n % 10 == 0) {
				send(0x0F, 0x03, 1, 2, 6 - n / 10, 0, 0);
			} else if (n == 65) {
				send(0x0F, 0x03, 1, 3, 96, 70, 0);
			} else if (n == 66) {
				send(0x0F, 0x03, 1, 4, 0, 0, 0);
			}
		}
	}

	@Override
	protected void onCommand(int id, int type, byte[] p) throws IOException {
		if (id == 0xF0 && type == 0x81) {
			send(0xF0, 0x01, with(name, 0x11, 0x22));
		} else if (id == 0x0F && type == 0x85) {
			waveOn = p[0] == 1;
		}
	}
}
