package com.fennolor.ecg;

import com.fennolor.base.BaseDate;
import com.fennolor.base.FrameParser;
import com.fennolor.base.SendThread;

import java.util.Vector;

/**
 * Parser of the ECG recorders PC-80B (classic Bluetooth) and H600 (BLE); both send 12-bit samples
 * around 2048, each as wL wH (the low 12 bits count). Frames as in BaseProtocol (AA 55 id len type
 * payload CRC); 16-bit values are little-endian.
 * 
 * <pre>
 * host -> device
 *   F0/81  -                        query versions (answer F0/01)
 *   F0/83  -                        battery query, the heartbeat every 1.2 s (answer F0/03)
 *   80/81  code                     accept a transfer 80/01, echoing its code; sent by this parser
 * device -> host
 *   F0/01  hw sw alg                versions as nibbles h.l                OnGetDeviceVer
 *   F0/03  power                    battery 0-3                            OnGetPower
 *   80/01  mac(6) smooth code model...  transfer begins: code 0 real time,
 *                                   1 file; smooth 0x80 = smoothing on     OnGetRequest
 *   80/02  st gain n wL wH...       preparing; st bit0 = leads off;
 *                                   n frame number                         OnGetRealTimePrepare
 *   80/03  st tp hr pw gain n wL wH...  measuring; tp 0, or 2 on the last
 *                                   frame; pw battery 0-3                  OnGetRealTimeMeasure
 *                                   (gain: the wave scale, 0 = x0.5; the callbacks' last
 *                                   argument, shown and saved as the gain by StaticReceive)
 *   80/04  tp result hr yH yL mo d h mi s   result (0xFF = none)           OnGetRealTimeResult
 *   80/05  seq last b...            file packet seq (from 0), last = 1 on
 *                                   the final one                          OnGetFileProgress each,
 *                                   OnGetFileTransmit(1, all bytes) after the last; b... are bytes
 *                                   of the recorded file ('S' 'C' 'P' ..., see
 *                                   FileOperation.AnalyseSCPFile); a packet out
 *                                   of order gives OnGetFileTransmit(3), 5 s without one
 *                                   OnReceiveTimeOut(0)
 *   81/01  hr                       H600 heart rate                        onGetH600HR
 *   81/02  status                   H600 1 started, 0 stopped              onH600StartOrStop
 *   81/03  st wL wH...              H600 wave, st bit0 = leads off         OnGetRealTimeMeasure
 * </pre>
 */
public class AnalyseData extends FrameParser {
	static final int ID_INFO = 0xF0;
	static final int ID_ECG = 0x80;
	static final int ID_H600 = 0x81;
	private static final long FILE_TIMEOUT = 5000;

	/** The H600's own reports, passed on when the callback also implements this. */
	public interface IH600HR {
		void onGetH600HR(int heartRate);

		/** 1 started, 0 stopped */
		void onH600StartOrStop(int status);
	}

	private IECGCallBack mCallBack;
	private SendThread mSend;
	private Vector<Integer> fileData;
	private int nextPacket;
	private long lastPacketTime;
	private int power, h600HR;

	public AnalyseData(IECGCallBack callBack, SendThread send) {
		mCallBack = callBack;
		mSend = send;
	}

	@Override
	protected void onFrame(int id, int type, byte[] p) {
		// id and type are combined into one switch key, e.g. 0x80 << 8 | 0x03 = 0x8003.
		switch (id << 8 | type) {
		case ID_INFO << 8 | 0x01:
			mCallBack.OnGetDeviceVer(ver(p[0]), ver(p[1]), ver(p[2]));
			break;
		case ID_INFO << 8 | 0x03:
			// The battery level is kept so that H600 wave frames, which carry none, can report the
			// last known level.
			power = u(p, 0);
			mCallBack.OnGetPower(power);
			break;
		case ID_ECG << 8 | 0x01:
			// A negative Byte formats as two hex digits, because Formatter adds 2^8 to it, so 0xAB
			// prints as "AB".
			String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X", p[0], p[1], p[2], p[3], p[4], p[5]);
			int code = u(p, 7);
			// Only a file transfer (code 1) collects bytes. Code 0 drops any file in progress, so
			// its later 80/05 packets are ignored.
			fileData = code == 1 ? new Vector<Integer>() : null;
			nextPacket = 0;
			lastPacketTime = System.currentTimeMillis();
			// The transfer is accepted by echoing the code, and this is sent before the callback
			// runs.
			mSend.send(SendThread.frame(ID_ECG, 0x81, code));
			mCallBack.OnGetRequest(mac, text(p, 8), u(p, 6), code);
			break;
		case ID_ECG << 8 | 0x02:
			// Byte offsets are st 0, gain 1, n 2, and samples from 3.
			mCallBack.OnGetRealTimePrepare((p[0] & 0x01) != 0, samples(u(p, 2), p, 3), u(p, 1));
			break;
		case ID_ECG << 8 | 0x03:
			power = u(p, 3);
			// Byte offsets are st 0, tp 1, hr 2, pw 3, gain 4, n 5, and samples from 6.
			mCallBack.OnGetRealTimeMeasure((p[0] & 0x01) != 0, samples(u(p, 5), p, 6), u(p, 1), u(p, 2),
					power, u(p, 4));
			break;
		case ID_ECG << 8 | 0x04:
			mCallBack.OnGetRealTimeResult(time(p, 3), u(p, 0), u(p, 1), u(p, 2));
			break;
		case ID_ECG << 8 | 0x05:
			filePacket(p);
			break;
		case ID_H600 << 8 | 0x01:
			h600HR = u(p, 0);
			if (mCallBack instanceof IH600HR) {
				((IH600HR) mCallBack).onGetH600HR(h600HR);
			}
			break;
		case ID_H600 << 8 | 0x02:
			if (mCallBack instanceof IH600HR) {
				((IH600HR) mCallBack).onH600StartOrStop(u(p, 0));
			}
			break;
		case ID_H600 << 8 | 0x03:
			// An H600 wave frame has no frame number, tp or gain, so these are passed as 0. It
			// uses the last 81/01 heart rate and the last battery level.
			mCallBack.OnGetRealTimeMeasure((p[0] & 0x01) != 0, samples(0, p, 1), 0, h600HR, power, 0);
			break;
		default:
			break;
		}
	}

	private void filePacket(byte[] p) {
		if (fileData == null) {
			return;
		}
		// seq is one byte, so only the low 8 bits are compared: packet 256 is expected with seq 0.
		if (u(p, 0) != (nextPacket & 0xFF)) {
			// A break in the sequence drops everything collected so far. Later packets are ignored
			// until a new 80/01 arrives.
			fileData = null;
			mCallBack.OnGetFileTransmit(3, new Vector<Integer>());
			return;
		}
		nextPacket++;
		lastPacketTime = System.currentTimeMillis();
		// Everything after seq and last is file content.
		for (int i = 2; i < p.length; i++) {
			fileData.add(u(p, i));
		}
		mCallBack.OnGetFileProgress(nextPacket);
		if (p[1] == 1) {
			// fileData is cleared before the callback, so no later packet can append to the
			// delivered file.
			Vector<Integer> file = fileData;
			fileData = null;
			mCallBack.OnGetFileTransmit(1, file);
		}
	}

	@Override
	protected void onIdle() {
		// The timeout only runs while a file is being collected, and it is measured from the last
		// accepted packet.
		if (fileData != null && System.currentTimeMillis() - lastPacketTime > FILE_TIMEOUT) {
			fileData = null;
			mCallBack.OnReceiveTimeOut(0);
		}
	}

	private static BaseDate.ECGData samples(int frameNum, byte[] p, int from) {
		BaseDate.ECGData ecg = new BaseDate.ECGData();
		ecg.frameNum = frameNum;
		// An odd trailing byte is ignored. Example: wL 0x00, wH 0x18 gives 0x1800 & 0x0FFF = 0x800
		// = 2048, the baseline.
		for (int i = from; i + 1 < p.length; i += 2) {
			ecg.data.add(new BaseDate.Wave(u16(p, i) & 0x0FFF, 0));
		}
		return ecg;
	}
}
