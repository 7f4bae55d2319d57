/*
 * Runs a background loop that decodes oximeter reply frames from the shared Receive.originalData
 * byte list and turns each one into a call on IAP_SP_OximeterCallBack. Each frame is 0xAA 0x55, a
 * device id, a length byte, then that many bytes: the type, the payload and a trailing check byte.
 * So a frame spans length + 4 bytes. run polls the buffer and holds its lock while analyse
 * consumes frames from the front. In analyse the outer switch picks the device group by id and the
 * inner one picks the message by type. Decoding errors are reported through onException and
 * logged.
 */
package com.fennolor.ap_sp_oximeter;

import android.util.Log;

import com.fennolor.base.BYTEO;
import com.fennolor.base.BaseDate;
import com.fennolor.base.BaseProtocol;
import com.fennolor.base.Receive;
import com.fennolor.tools.BaseThread;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析接收到的数据
 */
public class AnalyseData extends BaseThread {
	private static final String TAG = "AP_SP_Oximeter";
	/**
	 * Every decoded value goes out through this callback, on this analysing thread.
	 */
	private IAP_SP_OximeterCallBack mCallBack;
	/**
	 * Used only to count the complete frames at the front of the buffer before each decoding pass.
	 */
	private BaseProtocol mVerifier;

	public AnalyseData(IAP_SP_OximeterCallBack callBack) {
		this.mCallBack = callBack;
		mVerifier = new Verifier();
	}

	@Override
	public void run() {
		super.run();
		try {
			while (!stop) {
				// Holding this object's monitor is what lets wait() suspend the loop while pause
				// is set. The thread resumes only after something notifies this object.
				synchronized (this) {
					/**如果线程被挂起**/
					if (pause) {
						try {
							wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					if(Receive.originalData.size()>0){
						// analyse expects its caller to hold this lock; it never takes the lock
						// itself.
						synchronized (Receive.originalData) { analyse(); }
					}else{
						// With nothing buffered, the loop sleeps 50 ms rather than spinning, and
						// it stays inside the monitor of this object while it does.
						sleep(50);
					}
				}
			}
		} catch (Exception e) {
			// Anything that escapes the loop ends the thread for good, after one onException
			// report and a log line.
			mCallBack.onException(e.getMessage());
			Log.e(TAG,"AnalyseData Exception:" + e.getMessage());
		} finally {
			Log.d(TAG, "AnalyseData exit");
		}
	}


	// 解析数据
		private static final byte TYPE_SPO2_PARAM = 0x01;
		/**
		 * Type codes are read per id, so 0x01 means SpO2 parameters under id 0x0F but a version
		 * reply under id 0xF0. The command frames in ApSpSendCMDThread send the same codes with
		 * 0x80 added, e.g. 0x82 for the serial number against 0x02 here.
		 */
		private static final byte TYPE_SPO2_WAVE = 0x02;
		private static final byte TYPE_BACK_LIGHT_LVL_AP = 0x04;
		private static final byte TYPE_SET_BACK_LIGHT_LVL_AP = 0x05;
		private static final byte TYPE_CUSTOM_CMI_AP=0x06;
		private static final byte TYPE_INQUIRE_VERSION = 0x01;
		private static final byte TYPE_INQUIRE_SN = 0x02;
		private static final byte TYPE_INQUIRE_CHARGE = 0x03;
		private static final byte TYPE_INQUIRE_TIME = 0x06;

		private static final byte TYPE_ENABLE_SPO2_PARAM=0x04;
		private static final byte TYPE_ENABLE_SPO2_WAVE=0x05;

		private static final byte TYPE_SETTING_TIME = 0x07;
		private static final byte TYPE_INQUIRE_ALARM = 0x11;
		private static final byte TYPE_SETTING_ALARM = 0x12;

	@SuppressWarnings("static-access")
	public void analyse() throws Exception {
		// size is the number of complete frames that mVerifier counts at the front of the buffer.
		// Each pass below trims the buffer back to the bytes that follow its frame.
		int size = mVerifier.checkIntactCnt(Receive.originalData);
		for (int i = 0; i < size; i++) {
			try {
				// The frame is logged before any byte is removed, because receiveLog reads it in
				// place.
				receiveLog();
				// bytes left once this frame is gone (the reader waits while analyse holds the buffer)
				int rest = Receive.originalData.size() - ((Receive.originalData.get(3) & 0xFF) + 4);
				// 跳过两个包头字节
				Receive.originalData.remove(0);
				Receive.originalData.remove(0);
				// id and len are masked to 0–255 so that an id such as 0xF0 matches its int case
				// label instead of a negative value.
				int id = Receive.originalData.remove(0) & 0xFF;
				int len = Receive.originalData.remove(0) & 0xFF;
				byte type = Receive.originalData.remove(0);
				switch (id) {
				case 0xF0:
					switch (type) {
					case TYPE_INQUIRE_VERSION:
						// The two hardware bytes are each split by BYTEO.getH4/getL4 into two
						// numbers, giving four dotted parts. The single software byte is split the
						// same way into two.
						byte _hardVersion_h2 = Receive.originalData.remove(0);
						byte _hardVersion_l2 = Receive.originalData.remove(0);
						int hard_h1 = BYTEO.getH4(_hardVersion_h2);
						int hard_l1 = BYTEO.getL4(_hardVersion_h2);
						int hard_h2 = BYTEO.getH4(_hardVersion_l2);
						int hard_l2 = BYTEO.getL4(_hardVersion_l2);
						String hardVersion = hard_h1 + "." + hard_l1 + "."
								+ hard_h2 + "." + hard_l2;

						byte _softVersion = Receive.originalData.remove(0);
						int software_h1 = BYTEO.getH4(_softVersion);
						int software_l2 = BYTEO.getL4(_softVersion);
						String softVersion = software_h1 + "." + software_l2;
						// len counted the type, the three version bytes and the check byte, so len
						// - 5 bytes of text remain; a len of 7 leaves two.
						len = len - 5;
						byte[] version_info = new byte[len];
						for (int i1 = 0; i1 < len; i1++) {
							version_info[i1] = Receive.originalData.remove(0);
						}

						// new String(byte[]) decodes with the platform's default charset.
						mCallBack.onGetDeviceVer(hardVersion, softVersion, new String(
								version_info));
						break;

					case TYPE_INQUIRE_SN:
						// Everything between the type and the check byte is the serial number
						// text, which is len - 2 bytes.
						len = len - 2;
						byte[] sn = new byte[len];
						for (int i1 = 0; i1 < len; i1++) {
							sn[i1] = Receive.originalData.remove(0);
						}
						mCallBack.onGetDeviceSN(new String(sn));
						break;

					case TYPE_INQUIRE_CHARGE:
						// Masked so that the charge arrives as 0–255 rather than a signed byte.
						int charge = Receive.originalData.remove(0) & 0xFF;
						mCallBack.onGetDeviceCharge(charge);
						break;
					case TYPE_BACK_LIGHT_LVL_AP:
						// The level is only read when len is 3 (type, level, trailing byte). Other
						// lengths leave their payload unread; it goes with the trailing byte.
						if (3 == len) {
							byte level = Receive.originalData.remove(0);
							mCallBack.onGetBackLight_ap(level);
						}
						break;
					case TYPE_SET_BACK_LIGHT_LVL_AP:

						if (3 == len) {
							byte level = Receive.originalData.remove(0);
							mCallBack.onSetBackLight_ap(level);
						}
						break;
					case TYPE_CUSTOM_CMI_AP:
						len = len - 2;
						byte[] customInfo = new byte[len];
						for (int i1 = 0; i1 < len; i1++) {
							customInfo[i1] = Receive.originalData.remove(0);
						}
						mCallBack.onGetCustomInfo_ap(new String(
								customInfo));
						break;

					default:
						break;
					}
					break;

					case 0x2D://鼾声测试
						switch (type)
						{
							case 0x01:
								// These are two little-endian 16-bit samples: bytes 0x34 then 0x12
								// give 0x1234 = 4660. The second pair gives the second value the
								// same way.
								int wave0 = Receive.originalData.remove(0) & 0xFF;
								int wave1 = Receive.originalData.remove(0) & 0xFF;
								int wave2 = Receive.originalData.remove(0) & 0xFF;
								int wave3 = Receive.originalData.remove(0) & 0xFF;
								mCallBack.onRespirationAndSnoreWave_ap((wave1 << 8) + wave0, (wave3 << 8) + wave2);
								break;

							case 0x02:
								// The byte after the rate is removed unread.
								byte rate = Receive.originalData.remove(0);
								Receive.originalData.remove(0);
								mCallBack.onRespirationRate_ap(rate);
								break;
							case 0x03:

								byte enable3 =Receive.originalData.remove(0);
								mCallBack.onSetEnableParamResult_Snore_ap(enable3);
								break;
							case 0x04:

								byte enable4 =Receive.originalData.remove(0);
								mCallBack.onSetEnableWaveResult_Snore_ap(enable4);
								break;
							default:
								break;
						}
						break;
					case 0x5a://重力加速度
						switch (type){
							case 0x01:
								byte enablePara =Receive.originalData.remove(0);
								mCallBack.onSetEnableWaveResult_3Asix_ap(enablePara);
								break;
							case 0x02:
								// Each axis is 12 bits. The first byte is the low part and only
								// the low nibble of the second byte is kept, so 0xFF then 0x1F
								// give 0xFFF = 4095.
								int X1 = Receive.originalData.remove(0) & 0xFF;
								int X2 = Receive.originalData.remove(0) & 0xFF;
								int Y1 = Receive.originalData.remove(0) & 0xFF;
								int Y2 = Receive.originalData.remove(0) & 0xFF;
								int Z1 = Receive.originalData.remove(0) & 0xFF;
								int Z2 = Receive.originalData.remove(0) & 0xFF;
								mCallBack.onGet3AsixAccelerometerWave_ap(X1+ ((X2 & 0xf) << 8), Y1+ ((Y2 & 0xf) << 8), Z1+ ((Z2 & 0xf) << 8));
								break;
						}
						break;
					case 0x3C://体温测量
						switch (type)
						{
							case 0x01:
								// This is decoded only when len is 5 (type, state, two temperature
								// bytes, check byte). Any other length is left to the trailing
								// trim.
								if (len== 0x05) {
									int state = Receive.originalData.remove(0)&0xff;
									int th = Receive.originalData.remove(0)&0xff;
									int tl = Receive.originalData.remove(0)&0xff;
									// Temperature is big-endian hundredths: 0x0E, 0x42 give 3650,
									// which is 36.5. Bit 0 of state is reset and bits 1–2 are
									// workmode.
									float t=((float)((th<<8)+tl))/100;
									int reset=(state&0x01);
									int workmode=(state>>1)&0x03;
									mCallBack.onGetTemperature_sp(t,reset,workmode);
								}
								break;
						}
						break;
					case 0xE1://用户ID
						switch (type)
						{
							case 0x01:
								len = len - 2;
								byte[] userId = new byte[len];
								for (int i1 = 0; i1 < len; i1++) {
									userId[i1] = Receive.originalData.remove(0);
								}
								mCallBack.onGetUserId(new String(userId));
								break;
							case 0x02:
								byte setResult = Receive.originalData.remove(0);
								mCallBack.onSetUserIdResult_ap(setResult);
								break;
							default:
								break;
						}
						break;

				case 0x0F:

					switch (type) {
					case TYPE_SPO2_PARAM:
						int spo2 = Receive.originalData.remove(0) & 0xFF;
						// The pulse rate is little-endian, so 0x48 then 0x00 give 72.
						int pr = Receive.originalData.remove(0) & 0xFF;
						pr += (Receive.originalData.remove(0) & 0xFF) << 8;
						int pi = Receive.originalData.remove(0) & 0xFF;
						int status = Receive.originalData.remove(0) & 0xFF;
						int searchNoPin = Receive.originalData.remove(0) & 0xFF;
						// Only the top two bits of this byte are kept, which gives 0–3.
						searchNoPin=(searchNoPin>>6)&0x03;
						// A clear status bit 1 means a finger is present, and bits 6–7 give
						// badFinger. For example, 0x42 yields isFinger false and badFinger 1.
						boolean isFinger = (status & 0x02) >>> 1 == 0;
						int badFinger = (status & 0xC0) >>> 6;

						// pi arrives in tenths, so 25 is reported as 2.5.
						mCallBack.OnGetSpO2Param(spo2, pr, pi / 10f,
								isFinger, badFinger,searchNoPin);
						break;

					case TYPE_SPO2_WAVE:
						// Each byte between the type and the check byte is one sample. The low 7
						// bits are the value and a set top bit sets flag to 1, so 0x85 becomes
						// data 5 with flag 1.
						len = len - 2;
						List<BaseDate.Wave> dataList = new ArrayList<BaseDate.Wave>();
						for (int i1 = 0; i1 < len; i1++) {
							BaseDate.Wave wave = new BaseDate.Wave();
							int data = Receive.originalData.remove(0) & 0xFF;
							wave.data = (data & 0x7F);
							if (data > 127)
								wave.flag = 1;
							dataList.add(wave);
						}
						mCallBack.onGetSpo2Wave(dataList);
						break;
					case TYPE_ENABLE_SPO2_PARAM:
						 int enable1 =Receive.originalData.remove(0) & 0xFF;
						 mCallBack.onSetEnableParamResult_SpO2(enable1);
						break;
					case TYPE_ENABLE_SPO2_WAVE:
						 int enable2 =Receive.originalData.remove(0) & 0xFF;
						 mCallBack.onSetEnableWaveResult_SpO2(enable2);
						break;
					case TYPE_INQUIRE_ALARM:
						int item = Receive.originalData.remove(0) & 0xFF;
						int lvl = Receive.originalData.remove(0) & 0xFF;
						mCallBack.onGetSpO2AlertInfo(item, lvl);
						break;
					case TYPE_SETTING_ALARM:
						item = Receive.originalData.remove(0) & 0xFF;
						int result = Receive.originalData.remove(0) & 0xFF;
						mCallBack.onSetSpO2AlertResult(item, result);
						break;
					case TYPE_SETTING_TIME:
						// Only bit 0 of the reply byte is passed on as the result.
						result = (Receive.originalData.remove(0) & 0x01);
						mCallBack.onSetTimeResult(result);
						break;
					case TYPE_INQUIRE_TIME:
						 int y=Receive.originalData.remove(0)&0xff;;
				         int d=Receive.originalData.remove(0)&0xff;;
				         // The year is sent high byte first, so year = y * 256 + d.
				         int year=(y<<8)|d;
				         byte month=Receive.originalData.remove(0);
				         byte day=Receive.originalData.remove(0);
				         byte hour=Receive.originalData.remove(0);
				         byte minute=Receive.originalData.remove(0);
				         byte second=Receive.originalData.remove(0);
				         // Fields below 10 get a leading zero, so month 5 becomes "05" in the
				         // year-MM-dd HH:mm:ss string.
				         String m=month<10 ? "0"+month:String.valueOf(month);
				         String dd=day<10 ? "0"+day:String.valueOf(day);
				         String h=hour<10 ? "0"+hour:String.valueOf(hour);
				         String min=minute<10 ? "0"+minute:String.valueOf(minute);
				         String s=second<10 ? "0"+second:String.valueOf(second);
				         String timeStr=year+"-"+m+"-"+dd+" "+h+":"+min+":"+s;
				         mCallBack.onGetDeviceTime(timeStr);
						break;
					default:
						break;
					}
					break;
				default:
					break;
				}
				// 丢弃包尾的校验字节, with any payload the cases above did not read
				while (Receive.originalData.size() > rest) {
					Receive.originalData.remove(0);
				}

			} catch (Exception e) {
				// A failing frame is reported and ends this pass. Frames still counted wait for
				// the next call from run.
				mCallBack.onException(e.getMessage());
				Log.e(TAG,"AnalyseData Exception:" + e.getMessage());
				break;
			}
		}
	}
	
	/**
	 * Dumps the frame at the front of the buffer as hex, len + 4 bytes from the header on, and
	 * only while ApSpSendCMDThread.bPrint is set. It reads without removing anything.
	 */
	private void receiveLog() {
		if (!ApSpSendCMDThread.bPrint) {
			return;
		}
		int len = Receive.originalData.get(3) & 0xFF;
		String msg = "";
		for (int i = 0; i < len + 4; i++) {
			msg = msg + String.format("%02x", Receive.originalData.get(i)) + " ";
		}
		Log.d("frf", "receive->" + msg);
	}

}
