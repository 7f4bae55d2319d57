package com.fennolor.FingerOximeter;

import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseDevice;
import com.fennolor.base.FrameParser;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;
import com.fennolor.base.SendThread;

import java.util.ArrayList;
import java.util.List;

/**
 * Finger oximeters: PC-60NW, PC-66C, POD, PC-68B, PC-60NW-1, PC-60F, OXY, PC-60B, BabyOximeter,
 * over classic Bluetooth or BLE. Frames as in BaseProtocol (AA 55 id len type payload CRC).
 * 
 * <pre>
 * host -> device
 *   F0/80  -                        heartbeat every 1.2 s, not answered
 *   F0/81  -                        query version (answer F0/01)
 *   0F/85  on                       wave stream on (1) / off (0)
 * device -> host
 *   F0/01  hw sw name...            versions as nibbles h.l; name ASCII    OnGetDeviceVer
 *   0F/01  spo2 prL prH pi st bat v pi in 0.1 %; st bit1 = no finger,
 *                                   bits 6-7 probe fault; bat bits 0-1 level 0-3;
 *                                   v battery voltage in 0.1 V (0 = none)  OnGetSpO2Param
 *   0F/02  w...                     wave samples: bits 0-6 value, bit 7 beat  OnGetSpO2Wave
 *   0F/03  mode step param prL prH  PC-60F work status                    onGetWorkStatus_60F
 * </pre>
 */
public class FingerOximeter extends BaseDevice {
	/**
	 * Frame id for version and heartbeat traffic, answered as F0/01.
	 */
	private static final int ID_INFO = 0xF0;
	/**
	 * Frame id for SpO2 parameter, wave and PC-60F status frames.
	 */
	private static final int ID_SPO2 = 0x0F;

	private IFingerOximeterCallBack mCallBack;

	public FingerOximeter(Ireader reader, Isender sender, IFingerOximeterCallBack callBack) {
		super(reader);
		mCallBack = callBack;
		mParser = new Parser();
		// The heartbeat frame F0/80 is handed to SendThread together with onLost. The device never
		// answers it.
		mSend = new SendThread(sender, SendThread.frame(ID_INFO, 0x80), onLost);
	}

	@Override
	protected void onConnectLose() {
		// Every link loss is forwarded to the callback, so the callback must be non-null from
		// construction on.
		mCallBack.OnConnectLose();
	}

	/** Switches the wave stream on or off. */
	public void SetWaveAction(boolean on) {
		// Sends payload byte 1 to switch the stream on and 0 to switch it off.
		mSend.send(SendThread.frame(ID_SPO2, 0x85, on ? 1 : 0));
	}

	public void QueryDeviceVer() {
		mSend.send(SendThread.frame(ID_INFO, 0x81));
	}

	private class Parser extends FrameParser {
		@Override
		protected void onFrame(int id, int type, byte[] p) {
			// Each branch reads fixed payload offsets, so it expects a payload of at least the
			// length shown in the class table.
			if (id == ID_INFO && type == 0x01) {
				mCallBack.OnGetDeviceVer(ver(p[0]), ver(p[1]), text(p, 2));
			} else if (id == ID_SPO2 && type == 0x01) {
				// Bit 1 of the status byte set means no finger. Bits 6-7 hold the probe fault, so
				// status 0x42 reports no finger with fault 1.
				int status = u(p, 4);
				// Raw pi 25 becomes 2.5 % and raw voltage 37 becomes 3.7 V. Only bits 0-1 of byte
				// 5 give the battery level, 0-3.
				mCallBack.OnGetSpO2Param(u(p, 0), u16(p, 1), u(p, 3) / 10f, (status & 0x02) == 0,
						(status & 0xC0) >> 6, u(p, 6) / 10f, u(p, 5) & 0x03);
			} else if (id == ID_SPO2 && type == 0x02) {
				// An empty payload still delivers an empty list.
				List<BaseDate.Wave> waves = new ArrayList<BaseDate.Wave>();
				for (byte b : p) {
					// Byte 0x95 gives value 21 with the beat flag set. The mask keeps signed bytes
					// above 0x7F positive.
					waves.add(new BaseDate.Wave(b & 0x7F, (b & 0x80) != 0 ? 1 : 0));
				}
				mCallBack.OnGetSpO2Wave(waves);
			} else if (id == ID_SPO2 && type == 0x03 && mCallBack instanceof IPC60FCallBack) {
				((IPC60FCallBack) mCallBack).onGetWorkStatus_60F(u(p, 0), u(p, 1), u(p, 2), u16(p, 3));
			}
		}
	}
}
