/*
 * Stand-in for the SP-20 (classic Bluetooth: SpO2 and temperature) and the AP-20 (BLE: SpO2,
 * respiration and snore) oximeters, on the AP/SP protocol the app's ap_sp_oximeter package reads.
 * Test code: it sends SpO2 98 %, pulse 72/min, PI 2.5 % every 0.1 s and a pleth wave once the app
 * switches them on, the SP-20 a 36.50 degree temperature every 2 s, the AP-20 respiration 16/min
 * and its waves; it answers version, SN, charge, time, alarm, backlight and user-id commands.
 */
package example.devices;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

class ApSpDevice extends DeviceStandIn {
	private boolean paramOn, waveOn, snoreParamOn, snoreWaveOn;
	private int backLight = 3;
	private String userId = "0";
	private Map<Integer, Integer> alarms = new HashMap<Integer, Integer>();
	private int sample;

	ApSpDevice(String name) {
		super(name);
		alarms.put(1, 1); // alarm on
		alarms.put(2, 90); // SpO2 low
		alarms.put(3, 50); // PR low
		alarms.put(4, 120); // PR high
		alarms.put(5, 1); // pulse beep
	}

	@Override
	protected void onLinked() {
		paramOn = waveOn = snoreParamOn = snoreWaveOn = false;
	}

	@Override
	protected void tick(int n) throws IOException {
		if (waveOn) {
			int[] w = new int[5];
			for (int i = 0; i < w.length; i++, sample++) {
				// 72 beats/min at 50 samples/s: a beat every 42 samples, flagged at its start
				int phase = sample % 42;
				w[i] = (phase < 8 ? 40 + phase * 10 : 120 - (phase - 8) * 2) | (phase == 0 ? 0x80 : 0);
			}
			send(0x0F, 0x02, w);
		}
		if (paramOn) {
			send(0x0F, 0x01, 98, 72, 0, 25, 0, 0);
		}
		if (name.contains("SP-20") && n % 20 == 10) {
			send(0x3C, 0x01, 0, 0x0E, 0x42);
		}
		if (snoreWaveOn) {
			int r = 2048 + (int) (800 * Math.sin(n / 6.0)), s = 2048 + (n % 7) * 60;
			send(0x2D, 0x01, r, r >> 8, s, s >> 8);
		}
		if (snoreParamOn && n % 10 == 0) {
			send(0x2D, 0x02, 16, 0);
		}
	}

	@Override
	protected void onCommand(int id, int type, byte[] p) throws IOException {
		int answer = type & 0x7F;
		switch (id << 8 | type) {
		case 0xF081:
			send(0xF0, answer, with(name, 0x12, 0x34, 0x56));
			break;
		case 0xF082:
			send(0xF0, answer, with("SN20160801"));
			break;
		case 0xF083:
			send(0xF0, answer, 3);
			break;
		case 0xF084:
			send(0xF0, answer, backLight);
			break;
		case 0xF085:
			backLight = p[0];
			send(0xF0, answer, backLight);
			break;
		case 0xF086:
			send(0xF0, answer, with("stand-in"));
			break;
		case 0xE181:
			send(0xE1, answer, with(userId));
			break;
		case 0xE182:
			userId = new String(p);
			send(0xE1, answer, 1);
			break;
		case 0x0F84:
			paramOn = p[0] == 1;
			send(0x0F, answer, 1);
			break;
		case 0x0F85:
			waveOn = p[0] == 1;
			send(0x0F, answer, 1);
			break;
		case 0x0F86:
			Calendar c = Calendar.getInstance();
			int y = c.get(Calendar.YEAR);
			send(0x0F, answer, y >> 8, y, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			break;
		case 0x0F87:
			send(0x0F, answer, 1);
			break;
		case 0x0F91:
			send(0x0F, answer, p[0], alarms.containsKey((int) p[0]) ? alarms.get((int) p[0]) : 0);
			break;
		case 0x0F92:
			alarms.put((int) p[0], p[1] & 0xFF);
			send(0x0F, answer, p[0], 1);
			break;
		case 0x2D84: // respiration and snore values
			snoreParamOn = p[0] == 1;
			send(0x2D, answer, 1);
			break;
		case 0x2D83: // respiration and snore waves
			snoreWaveOn = p[0] == 1;
			send(0x2D, answer, 1);
			break;
		default:
			break;
		}
	}
}
