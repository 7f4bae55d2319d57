/*
 * Stand-in for the eBody-Scale weight scale (BLE), on the frame the app's WeightActivity reads:
 * A0/01 wL wH st, the weight in 0.1 kg (little-endian), st bit0 = 1 for the settled weight. Test
 * code: once per link someone steps on it; the weight climbs from 60.0 kg in 0.5 kg steps and
 * settles at 65.0 kg, which it then repeats as final. It takes no commands.
 */
package example.devices;

import java.io.IOException;

public class ScaleDevice extends DeviceStandIn {
	public static final int FINAL = 650;
	private final BleLink mLink;

	public ScaleDevice() {
		super("eBody-Scale");
		mLink = new BleLink(this);
	}

	@Override
	public void stop() {
		mLink.stop();
	}

	@Override
	protected void tick(int n) throws IOException {
		int w = Math.min(600 + 5 * n, FINAL);
		send(0xA0, 0x01, w, w >> 8, w == FINAL ? 1 : 0);
	}

	@Override
	protected void onCommand(int id, int type, byte[] payload) {
	}
}
