package com.fennolor.SpotCheck;

import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseDevice;
import com.fennolor.base.FrameParser;
import com.fennolor.base.Ireader;
import com.fennolor.base.Isender;

/**
 * Spot-check monitors PC-300SNT, PC-200 (classic Bluetooth) and PC-100 (classic or BLE): NIBP,
 * SpO2, temperature, glucose/uric acid/cholesterol and ECG. Frames as in BaseProtocol
 * (AA 55 id len type payload CRC); 16-bit values are little-endian.
 * 
 * <pre>
 * host -> device
 *   F0/80  -                        heartbeat every 1.2 s, not answered
 *   F0/81  -                        query version (answer F0/01, F0/02)
 *   30/86  -                        send ECG as 12-bit samples from now on
 *   70/84  -                        accept the glucose meter type (answer 70/05)
 *   10/8x                           firmware update, see IAP
 * device -> host
 *   F0/01  hw sw smooth power       versions as nibbles h.l; battery 0-3    OnGetDeviceVer
 *   F0/02  name...                                                          OnGetDeviceName
 *   F0/03  -                        powering off                            OnGetPowerOff
 *   F0/04  id...                    custom user id                          onCustomUserId
 *   F0/05  hw tL tH fw              firmware-update loader version          onIAP_version
 *   30/01  action                   ECG 0 idle, 1 measuring                 OnGetECGAction
 *   30/02  n hr st w...             ECG frame n; st bit0 = 12-bit samples
 *                                   (2 bytes each, else 1)                  OnGetECGRealTime
 *   30/03  lead hr                  ECG result (lead 255 = none)            OnGetECGResult
 *   30/04  gain showGain                                                    onGetECGGain
 *   30/05  mac(6) model...                                                  OnGetECGVer
 *   40/01  action                   NIBP                                    OnGetNIBPAction
 *   40/02  st pL pH                 cuff pressure; st bit0 = deflated       OnGetNIBPRealTime
 *   40/03  st hr mean sysL sysH dia rank err   st bit0 = irregular beat;
 *                                   err 10 = valid                          OnGetNIBPResult
 *   40/04  mode                                                             OnGetNIBPMode
 *   40/05  -                        static pressure check begins            NIBP_StartStaticAdjusting
 *   40/06  cuff adjust over cal hz                                          OnGetNIBPStatus
 *   50/01  spo2 prL prH pi st       pi in 0.1 %; st bit1 = no finger,
 *                                   bits 6-7 probe fault                    OnGetSpO2Param
 *   50/02  action                                                           OnGetSpO2Action
 *   50/03  mode report interval result hz                                   OnGetSpO2Status
 *   60/01  st tL tH unit status     0.01 degree; st bit0 manual start,
 *                                   bit1 probe off; status 0 = valid        OnGetTmp
 *   60/02  hw sw id model result                                            OnGetTmpStatus
 *   60/03  action                                                           OnGetTMPAction
 *   60/04  mode unit                                                        onGetTMP_Mode
 *   70/01  vL vH size unit          glucose in 0.1; size 0 = result;
 *                                   unit 0 mmol/L, 1 mg/dL                  OnGetGlu
 *   70/02  action                                                           OnGetGLUAction
 *   70/03  duration stop unit resultUnit hz                                 OnGetGluStatus
 *   70/04  type                     meter type, 2 = with uric acid          OnGetGLU_DeviceType
 *   70/05  result                   answer to 70/84, 1 = accepted           OnSetGLU_DeviviceType
 *   70/06  vL vH unit               uric acid in 0.1 mg/dL                  OnGetUA
 *   70/07  vL vH unit               cholesterol in 0.1 mg/dL                OnGetCHOL
 * </pre>
 */
public class SpotCheck extends BaseDevice {
	/**
	 * These frame ids are the high byte of the switch key in Parser.
	 */
	static final int ID_INFO = 0xF0;
	static final int ID_ECG = 0x30;
	static final int ID_NIBP = 0x40;
	static final int ID_SPO2 = 0x50;
	static final int ID_TMP = 0x60;
	static final int ID_GLU = 0x70;

	private ISpotCheckCallBack mCallBack;

	public SpotCheck(Ireader reader, Isender sender, ISpotCheckCallBack callBack) {
		super(reader);
		mCallBack = callBack;
		// Both mParser and mSend must be set here because BaseDevice.Start starts them directly.
		// onLost lets a failed heartbeat report the lost link through the single guarded path.
		mParser = new Parser();
		mSend = new SpotSendCMDThread(sender, onLost);
	}

	@Override
	protected void onConnectLose() {
		mCallBack.OnConnectLose();
	}

	public void QueryDeviceVer() {
		SpotSendCMDThread.QueryDeviceVer();
	}

	private class Parser extends FrameParser {
		@Override
		protected void onFrame(int id, int type, byte[] p) {
			ISpotCheckCallBack cb = mCallBack;
			// Gives one key per frame, e.g. ECG id 0x30 with type 0x02 gives 0x3002.
			switch (id << 8 | type) {
			case ID_INFO << 8 | 0x01:
				cb.OnGetDeviceVer(ver(p[0]), ver(p[1]), u(p, 2), u(p, 3));
				break;
			case ID_INFO << 8 | 0x02:
				cb.OnGetDeviceName(text(p, 0));
				break;
			case ID_INFO << 8 | 0x03:
				cb.OnGetPowerOff();
				break;
			case ID_INFO << 8 | 0x04:
				cb.onCustomUserId(text(p, 0));
				break;
			case ID_INFO << 8 | 0x05:
				// tL tH form one little-endian 16-bit value. fw is passed as the raw signed byte.
				cb.onIAP_version(u(p, 0), u16(p, 1), p[3]);
				break;
			case ID_ECG << 8 | 0x01:
				cb.OnGetECGAction(u(p, 0));
				break;
			case ID_ECG << 8 | 0x02:
				// Bit 0 of the status byte picks the sample width. Samples start after the frame
				// number, heart rate and status bytes.
				boolean is12 = (p[2] & 0x01) != 0;
				BaseDate.ECGData ecg = new BaseDate.ECGData();
				ecg.frameNum = u(p, 0);
				for (int i = 3; i < p.length; i += is12 ? 2 : 1) {
					// 12-bit samples take two bytes with the top 4 bits dropped, so values stay
					// within 0-4095; 8-bit samples stay within 0-255. The flag is always 0.
					ecg.data.add(new BaseDate.Wave(is12 ? u16(p, i) & 0x0FFF : u(p, i), 0));
				}
				cb.OnGetECGRealTime(ecg, u(p, 1), is12, is12 ? 4095 : 255);
				break;
			case ID_ECG << 8 | 0x03:
				cb.OnGetECGResult(u(p, 0), u(p, 1));
				break;
			case ID_ECG << 8 | 0x04:
				cb.onGetECGGain(u(p, 0), u(p, 1));
				break;
			case ID_ECG << 8 | 0x05:
				// %02X on a byte prints its unsigned value, so 0xA5 appears as "A5" rather than a
				// negative number.
				cb.OnGetECGVer(String.format("%02X:%02X:%02X:%02X:%02X:%02X", p[0], p[1], p[2], p[3], p[4], p[5]),
						text(p, 6));
				break;
			case ID_NIBP << 8 | 0x01:
				cb.OnGetNIBPAction(u(p, 0));
				break;
			case ID_NIBP << 8 | 0x02:
				// Cuff pressure in mmHg, little-endian.
				cb.OnGetNIBPRealTime((p[0] & 0x01) != 0, u16(p, 1));
				break;
			case ID_NIBP << 8 | 0x03:
				cb.OnGetNIBPResult((p[0] & 0x01) != 0, u(p, 1), u(p, 2), u16(p, 3), u(p, 5), u(p, 6), u(p, 7));
				break;
			case ID_NIBP << 8 | 0x04:
				cb.OnGetNIBPMode(u(p, 0));
				break;
			case ID_NIBP << 8 | 0x05:
				cb.NIBP_StartStaticAdjusting();
				break;
			case ID_NIBP << 8 | 0x06:
				cb.OnGetNIBPStatus(u(p, 0), u(p, 1), u(p, 2), u(p, 3), u(p, 4));
				break;
			case ID_SPO2 << 8 | 0x01:
				// pi is in 0.1 %, e.g. 25 gives 2.5. The finger flag is true when bit 1 is clear,
				// and bits 6-7 give the probe fault 0-3.
				cb.OnGetSpO2Param(u(p, 0), u16(p, 1), u(p, 3) / 10f, (p[4] & 0x02) == 0, (p[4] & 0xC0) >> 6);
				break;
			case ID_SPO2 << 8 | 0x02:
				cb.OnGetSpO2Action(u(p, 0));
				break;
			case ID_SPO2 << 8 | 0x03:
				cb.OnGetSpO2Status(u(p, 0), u(p, 1), u(p, 2), u(p, 3), u(p, 4));
				break;
			case ID_TMP << 8 | 0x01:
				// Temperature is in 0.01 degree, e.g. 3665 gives 36.65.
				cb.OnGetTmp((p[0] & 0x01) != 0, (p[0] & 0x02) != 0, u16(p, 1) / 100f, u(p, 3), u(p, 4));
				break;
			case ID_TMP << 8 | 0x02:
				cb.OnGetTmpStatus(u(p, 0), u(p, 1), u(p, 2), u(p, 3), u(p, 4));
				break;
			case ID_TMP << 8 | 0x03:
				cb.OnGetTMPAction(u(p, 0));
				break;
			case ID_TMP << 8 | 0x04:
				cb.onGetTMP_Mode(u(p, 0), u(p, 1));
				break;
			case ID_GLU << 8 | 0x01:
				// The value is in 0.1 units, e.g. 56 gives 5.6 mmol/L when unit is 0.
				cb.OnGetGlu(u16(p, 0) / 10f, u(p, 2), u(p, 3));
				break;
			case ID_GLU << 8 | 0x02:
				cb.OnGetGLUAction(u(p, 0));
				break;
			case ID_GLU << 8 | 0x03:
				cb.OnGetGluStatus(u(p, 0), u(p, 1), u(p, 2), u(p, 3), u(p, 4));
				break;
			case ID_GLU << 8 | 0x04:
				cb.OnGetGLU_DeviceType(u(p, 0));
				break;
			case ID_GLU << 8 | 0x05:
				cb.OnSetGLU_DeviviceType(u(p, 0));
				break;
			case ID_GLU << 8 | 0x06:
				cb.OnGetUA(u16(p, 0) / 10f, u(p, 2));
				break;
			case ID_GLU << 8 | 0x07:
				cb.OnGetCHOL(u16(p, 0) / 10f, u(p, 2));
				break;
			// Unknown frames are dropped without a callback.
			default:
				break;
			}
		}
	}
}
