/*
 * Starts one device protocol object for a given equipment model, over supplied streams or a BLE
 * link, and turns its callbacks into Handler messages, broadcasts and saved records. Each callback
 * first posts its values to the current mHandler and then writes through the shared
 * SaveFileThread, but only when MainActivity.userInfo is set, since startReceive creates that
 * thread only in that case. Wave samples collect in the public WAVE_BUFFER and SPORECT_BUFFER
 * lists. NIBP, TMP, GLU and averaged SPO2_S results are queued as UploadPack entries in
 * mPackBuffDatas, and upLoad2serv sends them one per call. startReceive must run before any
 * callback, because it sets mContext, mHandler and settingEdit. StopReceive or StopReceiveBLE
 * stops the objects and clears the version fields.
 */
package com.fennolor.recvdata;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.ble.service.BLEHelper;
import com.ble.service.BLEManager;
import com.ble.service.ReaderBLE;
import com.ble.service.SenderBLE;
import com.fennolor.FingerOximeter.FingerOximeter;
import com.fennolor.FingerOximeter.IFingerOximeterCallBack;
import com.fennolor.FingerOximeter.IPC60FCallBack;
import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.SpotCheck.ISpotCheckCallBack;
import com.fennolor.SpotCheck.SpotCheck;
import com.fennolor.SpotCheck.SpotSendCMDThread;
import com.fennolor.ap_sp_oximeter.AP_SP_Oximeter;
import com.fennolor.ap_sp_oximeter.ApSpSendCMDThread;
import com.fennolor.ap_sp_oximeter.IAP_SP_OximeterCallBack;
import com.fennolor.base.BaseDate;
import com.fennolor.base.InputStreamReader;
import com.fennolor.base.OutputStreamSender;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.ecg.AnalyseData;
import com.fennolor.ecg.ECG;
import com.fennolor.ecg.IECGCallBack;
import com.fennolor.net.MyHttpClient;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.SaveFileThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class StaticReceive {
    public static final String TAG = "frf";
    /**
     * Registered at most once by either startReceive overload. On a "spo_save_mode_change"
     * broadcast it closes the pending spo batch through endSpoSaveData, passing the negation of
     * settingEdit.isSpoData() as read at that moment.
     */
    private static BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("spo_save_mode_change")) {
                endSpoSaveData(!settingEdit.isSpoData());
            }
        }
    };
    /**
     * Shared wave sink. ECG frames from SpotCallBack and ECGCallBack, finger wave samples, and
     * APSP wave samples that arrive while no IAPSPListener is set are all appended here. Nothing
     * in this class removes items, so emptying it is left to whoever reads it.
     */
    public static List<BaseDate.Wave> WAVE_BUFFER = new ArrayList<BaseDate.Wave>();
    /**
     * Every finger and APSP spo wave sample lands here whether or not a listener is set. It is
     * kept apart from WAVE_BUFFER, which the APSP path skips while a listener is present.
     */
    public static List<BaseDate.Wave> SPORECT_BUFFER = new ArrayList<BaseDate.Wave>();
    /**
     * Set true by each ECG wave or status path and set false by FingerCallBack.OnGetSpO2Wave, so a
     * reader of WAVE_BUFFER can tell which kind of sample came last.
     */
    public static boolean isECGData = false;
    /**
     * Target of every UI message. startReceive creates a fresh one, setmHandler replaces it and
     * removeHandler resets it. Most callbacks use it without a null check, so a callback arriving
     * before startReceive would fail.
     */
    private static Handler mHandler;
    private static Context mContext;
    /**
     * Set by the matching startReceive case, and stopped and set to null by either stop method.
     * Pause and Continue act on it only while it is non-null.
     */
    private static SpotCheck spotCheck;
    private static ECG ecg;
    private static FingerOximeter finger;
    /**
     * Exists only when a user was logged in at start. Its monitor is also the lock that
     * endSpoSaveData and saveASpo2Data share.
     */
    private static SaveFileThread saveFileThread;
    /**
     * Gate for saveASpo2Data. It is cleared after one averaged record is saved and set again by
     * endSpoSaveData when continuous saving is off. Either stop method sets it back to true.
     */
    public static boolean isNewSpoData = true;
    /**
     * Written from ECGCallBack.OnGetRequest and reset to 0 when the ECG connection is lost.
     */
    public static int smoothingMode = 0;
    private static SettingEdit settingEdit;
    /**
     * True while the ECG device reports recTp 0 in live measurement, false after recTp 2.
     */
    public static boolean isContinuityECG = false;
    // 待上传的数据
    public static List<UploadPack> mPackBuffDatas = new ArrayList<UploadPack>();
    /**
     * Set from ECG results. upLoad2serv cases 4 and 5 use it to pick the stored record whose TIME
     * equals it.
     */
    private static String mUpLoadTime;
    /**
     * Becomes true only when OnGetGLU_DeviceType reports type 2.
     */
    public static boolean hasUA=false;
	// 设备的硬件软件版本信息
    public static String mHardVer, mSoftVer;
    // 软件算法版本信息
    public static String mAlgorithmVer;
    /**
     * Tracks registration of the receiver. StopReceive is the only place that clears it.
     */
    private static boolean isRegister;

    /**
     * Creates the protocol object for equipment_model over the given streams, starts it and asks
     * for its version. An unknown model returns before the save thread or the receiver are set up.
     * new Handler() binds to the calling thread's Looper, so the caller must be a thread that has
     * one.
     */
    public static void startReceive(Context context, int equipment_model,
                                    InputStreamReader inputStreamReader, OutputStreamSender outputStreamSender) {
        mHandler = new Handler();
        mContext = context;
        settingEdit = SettingEdit.getSharedPre(mContext);

        // **************初始化数据接收***************
        switch (equipment_model) {
            case 1:
                // Wave output is switched on straight after Start, and then the version is
                // queried. Replies come back through FingerCallBack.
                finger = new FingerOximeter(inputStreamReader,
                        outputStreamSender, new FingerCallBack());
                finger.Start();
                finger.SetWaveAction(true);
                finger.QueryDeviceVer();
                break;
            case 2:
            case 3:
                // Models 2 and 3 share the SpotCheck protocol and callback.
                spotCheck = new SpotCheck(inputStreamReader, outputStreamSender,
                        new SpotCallBack());
                spotCheck.Start();
                spotCheck.QueryDeviceVer();
                break;
            case 4:
                ecg = new ECG(inputStreamReader, outputStreamSender,
                        new ECGCallBack());
                ecg.Start();
                ecg.QueryDeviceVer();
                break;
            case 0:
                // Model 0 sends the static ApSpSendCMDThread commands back to back on the calling
                // thread, unlike BLE model 8, which spaces them on a worker thread.
                mAPSP20 = new AP_SP_Oximeter(inputStreamReader, outputStreamSender, new APSP20CallBack());
                mAPSP20.Start();
                ApSpSendCMDThread.inquireVersion();
                ApSpSendCMDThread.inquireUserID();
                // 开启参数、波形监控
                ApSpSendCMDThread.sendEnalbePara_SpO2(1);
                ApSpSendCMDThread.sendEnalbeWave_SpO2(1);
                break;
            default:
                return;
        }
    
        // **********写入波形文件********************
        if (MainActivity.userInfo != null && saveFileThread == null) {
            Log.d(TAG, "startReceive 3.0--> new SaveFileThread ");
            saveFileThread = new SaveFileThread(mContext);
            saveFileThread.start();
        }
        // *************注册广播***************
        if (!isRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("spo_save_mode_change");
            // Only the app's own Setting screen announces a save mode change.
            ReceiveService.registerOwnReceiver(mContext, receiver, intentFilter);
            isRegister = true;
        }
    }

    /**
     * 上传的数据
     */
    static class UploadPack {
        /**
         * Chooses the upload route in upLoad2serv: 0 NIBP, 1 SPO2_S, 2 TMP, 3 GLU, as queued by
         * the callbacks.
         */
        public int type;
        public BaseData data;

        public UploadPack(int type, BaseData data) {
            this.type = type;
            this.data = data;
        }

    }

    /**
     * @param bleHelper
     * @param context
     * @param equipment_model
     */
    public static void startReceive(BLEHelper bleHelper, Context context,
                                    int equipment_model) {
        // As in the classic path: callbacks have a Handler before a screen sets its own.
        mHandler = new Handler();
        // Overwrites the context and settings used by all callbacks and broadcasts with those of
        // this call.
        mContext = context;
        settingEdit = SettingEdit.getSharedPre(mContext);
        // BLE models are 8 APSP, 5 finger, 3 SpotCheck and 6 ECG. Unlike the classic overload, an
        // unknown model still goes on to create the save thread and register the receiver.
        switch (equipment_model) {
            case 8:
                // Model 8 reads and writes through BLEManager.mBleHelper, not the bleHelper
                // argument used by the other cases.
                mAPSP20 = new AP_SP_Oximeter(new ReaderBLE(
                        BLEManager.mBleHelper), new SenderBLE(
                        BLEManager.mBleHelper), new APSP20CallBack());
                mAPSP20.Start();
                // The enable commands run on a throwaway thread, so the 20 ms sleeps between them
                // do not block the caller. Compared with classic model 0, no inquireUserID is
                // sent, and the snore_ap parameter and wave streams are also switched on.
                new Thread() {
                    public void run() {
                        try {
                            sleep(20);
                            ApSpSendCMDThread.inquireVersion();
                            sleep(20);
                            // 开启参数、波形监控
                            ApSpSendCMDThread.sendEnalbePara_SpO2(1);
                            sleep(20);
                            ApSpSendCMDThread.sendEnalbeWave_SpO2(1);
                            sleep(20);
                            // 开启呼吸和鼾声参数、波形监控
                            ApSpSendCMDThread.sendEnalbePara_Snore_ap(1);
                            sleep(20);
                            ApSpSendCMDThread.sendEnalbeWave_Snore_ap(1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    ;
                }.start();

                break;
            case 5:
                finger = new FingerOximeter(new ReaderBLE(bleHelper),
                        new SenderBLE(bleHelper), new FingerCallBack());
                finger.Start();
                finger.SetWaveAction(true);
                finger.QueryDeviceVer();
                // The static bPrint flag is set for this finger path as well as for model 3.
                SpotSendCMDThread.bPrint = true;
                Log.i(TAG, "startReceive: pod nw-1");
                break;
            case 3:
                spotCheck = new SpotCheck(new ReaderBLE(bleHelper),
                        new SenderBLE(bleHelper), new SpotCallBack());
                spotCheck.Start();
                spotCheck.QueryDeviceVer();
                SpotSendCMDThread.bPrint = true;
                break;
            case 6:
                ecg = new ECG(new ReaderBLE(bleHelper),
                        new SenderBLE(bleHelper), new ECGCallBack());
                ecg.Start();
                ecg.QueryDeviceVer();
                break;
            default:
                break;
        }
        // **********写入波形文件********************

        if (MainActivity.userInfo != null && saveFileThread == null) {
            saveFileThread = new SaveFileThread(mContext);
            saveFileThread.start();
        }
        // 注册广播
        if (!isRegister) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("spo_save_mode_change");
            // Only the app's own Setting screen announces a save mode change.
            ReceiveService.registerOwnReceiver(mContext, receiver, intentFilter);
            isRegister = true;
        }


    }

    /**
     * 发送广播
     */
    private static void sendMyBroadcast(String mAction) {
        // An implicit broadcast with no extras, used for "disconnect" and "action_probe_off". It
        // needs mContext from startReceive.
        Intent intent = new Intent(mAction);
        mContext.sendBroadcast(intent);
    }

    /**
     * 关闭数据接受
     */
    public static void StopReceive() {
        // Stops every protocol object that exists, finishes the spo batch with the current save
        // setting and unregisters the receiver. Unlike StopReceiveBLE, it also empties the upload
        // queue, but it leaves mode60F as it is.
        Log.d(TAG, "--StopReceive--");
        if (spotCheck != null) {
            spotCheck.Stop();
            spotCheck = null;
        }
        if (ecg != null) {
            ecg.Stop();
            ecg = null;
        }
        if (finger != null) {
            finger.Stop();
            finger = null;
        }
        if (saveFileThread != null) {
            // cleanSPO is called while the thread is still running, with the continuous-save
            // setting as its flag, and only then is the thread stopped.
            saveFileThread.cleanSPO(settingEdit.isSpoData());
            saveFileThread.Stop();
            saveFileThread = null;
        }
        if (mAPSP20 != null) {
            mAPSP20.Stop();
            mAPSP20 = null;
        }

        // Resetting the flag lets the next session save a fresh averaged record. Nulling the
        // versions keeps the last device's info from showing for the next connection.
        isNewSpoData = true;
        mAlgorithmVer = null;
        mSoftVer = null;
        mHardVer = null;

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered. The catch keeps a stop from crashing.
        try {
            if (isRegister) {
                mContext.unregisterReceiver(receiver);
                isRegister = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if(mPackBuffDatas!=null)mPackBuffDatas.clear();
    }

    /**
     * 关闭数据接受
     */
    public static void StopReceiveBLE() {
        // Saves the buffered spo samples only when continuous saving is on and more than 60 are
        // held, so 61 are saved and 60 or fewer are not. The receiver stays registered and
        // isRegister stays true, so a later startReceive will not register it again.
        Log.d(TAG, "--StopReceiveBLE--");
        if (finger != null) {
            finger.Stop();
            finger = null;
        }
        if (saveFileThread != null) {
            if (settingEdit.isSpoData() && saveFileThread.getSPOSrcDataSize() > 60) {
                saveFileThread.save_SPO();
            }
            saveFileThread.Stop();
            saveFileThread = null;
        }
        if (ecg != null) {
            ecg.Stop();
            ecg = null;
        }
        if (mAPSP20 != null) {
            mAPSP20.Stop();
            mAPSP20 = null;
        }
        if (spotCheck != null) {
            spotCheck.Stop();
            spotCheck = null;
        }
        isNewSpoData = true;
        mAlgorithmVer = null;
        mSoftVer = null;
        mHardVer = null;
        // Only this stop path resets mode60F, so after a classic stop the last finger mode still
        // steers saveSPOData.
        mode60F = 0;
    }

    /**
     * Last mode from onGetWorkStatus_60F. A value of 2 forces continuous spo saving in saveSPOData
     * and endSpoSaveData, and finger samples are saved only while it is 0 or 2.
     */
    static int mode60F;

    // *************** 数据接受操作 *************************
    public static void Pause() {
        // Pause and Continue reach only the SpotCheck, ECG and finger objects. The APSP object
        // keeps running.
        Log.d(TAG, "--Pause--");
        if (spotCheck != null) {
            spotCheck.Pause();
        }
        if (ecg != null) {
            ecg.Pause();
        }
        if (finger != null) {
            finger.Pause();
        }

    }

    public static void Continue() {
        Log.d(TAG, "--Continue--");
        if (spotCheck != null) {
            spotCheck.Continue();
        }
        if (ecg != null) {
            ecg.Continue();
        }
        if (finger != null) {
            finger.Continue();
        }

    }

    /**
     * A screen installs its handler here to receive the MSG_ codes. The last caller wins until the
     * next startReceive replaces it.
     */
    public static void setmHandler(Handler mHandler) {
        StaticReceive.mHandler = mHandler;
    }

    /** A screen that goes hands back its handler; callbacks then go to a plain one, as before any screen set its own. */
    public static void removeHandler(Handler handler) {
        // Compares by identity, so a screen that leaves late cannot drop the handler of a newer
        // screen. The main-looper handler keeps later callbacks from failing on a null target.
        if (mHandler == handler) {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Receives SpotCheck events for models 2 and 3: spo, ECG, NIBP, TMP, GLU, CHOL and UA
     * readings, plus device state.
     */
    private static class SpotCallBack implements ISpotCheckCallBack {
        /**
         * Last showGain from onGetECGGain, written into the ECG record as nGain. It starts at 1
         * when no gain has been reported.
         */
        int showGain=1;
        /**
         * Counts Send12BitECG requests since the last action 1, which holds them to one per
         * measurement.
         */
        int sendCnt=0;
        @Override
        public void OnConnectLose() {
            sendMyBroadcast("disconnect");
        }

        @Override
        public void OnGetDeviceName(String deviceName) {
        }

        @Override
        public void OnGetDeviceVer(String hardVer, String softVer,
                                   int smoothingMode, int power) {
            mHardVer = hardVer;
            mSoftVer = softVer;
            // arg1 carries smoothingMode and arg2 power. ECGCallBack puts power in arg1, and
            // FingerCallBack uses nBattery in arg1 with a Float obj, so handlers must know the
            // source.
            mHandler.obtainMessage(MSG_DATA_BATTERY, smoothingMode, power)
                    .sendToTarget();
        }

        @Override
        public void OnGetSpO2Param(int spo2, int pr, float pi,
                                   boolean isFingerOut, int isProbeOut) {
            //血氧实时数据
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = MSG_DATA_SPO2_PARA;
            bundle.putInt("nSpO2", spo2);
            bundle.putInt("nPR", pr);
            bundle.putFloat("nPI", pi);
            bundle.putBoolean("nStatus", isFingerOut);
            bundle.putInt("nMode", isProbeOut);
            message.setData(bundle);
            mHandler.sendMessage(message);
            // **保存数据**
            if (MainActivity.userInfo == null) {
                return;
            }
            // Samples are kept only while isFingerOut is true and no ECG recording (dataType 2)
            // holds the save thread. A false value closes the spo batch instead.
            if (isFingerOut) {
                // 2: 心电数据类型
                if (saveFileThread.dataType != 2) {
                    saveSPOData(spo2, pr, pi);
                }
            } else {
                endSpoSaveData(settingEdit.isSpoData());// 脱离去保存数据
            }
        }

        @Override
        public void onGetECGGain(int gain, int showGain) {
            // Stored so that OnGetECGResult can write the gain shown at the end of the
            // measurement.
            this.showGain = showGain;
            mHandler.obtainMessage(MSG_DATA_ECG_GAIN, gain, showGain).sendToTarget();
        }

        @Override
        public void OnGetECGRealTime(BaseDate.ECGData ecgData, int hr, boolean is12Frame, int max) {
            // 实时上位发送数据
            if (ecgData.frameNum == 1) {
                mHandler.obtainMessage(MSG_ECG_START_TIME).sendToTarget();
            }
            isECGData = true;
            WAVE_BUFFER.addAll(ecgData.data);
            Message msg = mHandler.obtainMessage(MSG_DATA_ECG_WAVE, ecgData);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bLeadoff", is12Frame);
            bundle.putInt("nHR", hr);
            bundle.putInt("max", max);
            msg.setData(bundle);
            mHandler.sendMessage(msg);

            // With no user there is no save thread and nothing to save.
            if (MainActivity.userInfo == null)
                return;
            // 保存数据
            if (max == 255) {
                saveFileThread.addPara("unitType", "4");
            } else if (max == 4095) {
                saveFileThread.addPara("unitType", "5");
            }
            // 2: 心电数据类型
            saveFileThread.dataType = 2;
            // Frames with frameNum 0 or below still reach the screen but are not written.
            if (ecgData.frameNum > 0)
                for (int i = 0; i < ecgData.data.size(); i++) {
                    HashMap<String, Integer> map = new HashMap<String, Integer>();
                    map.put(DATATYPEKEY_ECG_WAVE,
                            ecgData.data.get(i).data);
                    saveFileThread.addECGData(map);

                }
        }

        @Override
        public void OnGetECGResult(int lead, int hr) {
            // A lead of 255 is passed on as 16. hr travels as the message obj, boxed to Integer,
            // while arg1 3 marks a result.
            if (lead == 255)
                lead = 16;
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 3, lead, hr)
                    .sendToTarget();
            if (MainActivity.userInfo == null)
                return;
            // The time is kept in mUpLoadTime so upLoad2serv case 5 can find this record among the
            // stored ECG entries.
            String t = BaseData.getTime();
            mUpLoadTime = t;
            saveFileThread.addPara("time", t);
            saveFileThread.addPara("nAnalysis", lead + "");
            saveFileThread.addPara("nAverageHR", hr + "");
            saveFileThread.addPara("sFrom", "PC300");
            saveFileThread.addPara("nGain",showGain+"");
            saveFileThread.save_ECG(true);
        }

        @Override
        public void OnGetECGVer(String mac, String model) {

        }

        @Override
        public void OnGetECGAction(int action) {
            // Action 0 requests 12-bit ECG once. Repeated action 0 reports send nothing more until
            // an action 1 resets sendCnt.
            if(action ==0){
            	if(sendCnt<1){
            		SpotSendCMDThread.Send12BitECG();
            		sendCnt++;
            	}
            	
            }else if(action == 1){
            	sendCnt = 0;
            }
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, action, 0)
                    .sendToTarget();
            if (MainActivity.userInfo == null)
                return;
            // Action 1 begins a new measurement. The ECG buffer is emptied and fileIndex_ECG and
            // prePath_ECG are reset before any new samples are added.
            if (action == 1) {
                // 测试中
                saveFileThread.cleanECG();
                saveFileThread.fileIndex_ECG = 0;
                saveFileThread.prePath_ECG=null;
            }
        }

        @Override
        public void OnGetNIBPAction(int action) {
            mHandler.obtainMessage(MSG_DATA_NIBP_STATUS_CH, action, 0)
                    .sendToTarget();
        }

        @Override
        public void OnGetNIBPRealTime(boolean gas_finish, int speed) { //动态的pa数
            // arg1 is 0 once gas_finish is true and 1 while it is not; speed goes in arg2.
            if (gas_finish)
                mHandler.obtainMessage(MSG_DATA_NIBP_REALTIME, 0, speed)
                        .sendToTarget();
            else {
                mHandler.obtainMessage(MSG_DATA_NIBP_REALTIME, 1, speed)
                        .sendToTarget();
            }
        }

        @Override
        public void OnGetNIBPResult(boolean compare, int hr, int mean, int sys, int dia,
                                    int rank, int error) {  //动脉血压的测量结果
            Message msg = mHandler.obtainMessage(MSG_DATA_NIBP_END);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bHR", compare);
            bundle.putInt("nPulse", hr);
            bundle.putInt("nSYS", sys);
            bundle.putInt("nDIA", dia);
            bundle.putInt("nGrade", rank);
            bundle.putInt("nBPErr", error);
            Log.e(TAG, "OnGetNIBPResult: nBPErr------>" + error);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            if (MainActivity.userInfo == null)
                return;
            // Every result is shown, but only one with error 10 is saved and queued as an upload
            // pack of type 0.
            if (error == 10) {
                BaseData.NIBP nibp = new BaseData.NIBP();
                nibp.DIA = dia;
                nibp.SYS = sys;
                nibp.PR = hr;
                nibp.RANK = rank;
                nibp.TIME = BaseData.getTime();
                nibp.from = "PC-300SNT";
                saveFileThread.saveNIBP(nibp, MainActivity.userInfo.userId);
                if (mPackBuffDatas != null) {
                    UploadPack p = new UploadPack(0, nibp);
                    mPackBuffDatas.add(p);
                }
            }
        }

        @Override
        public void OnGetCHOL(float chol, int unit) {  //胆固醇
            //保存数据
            BaseData.CHOL data = new BaseData.CHOL();
            // CHOL_MGDL holds the truncated integer and CHOL the value divided by 38.67 to two
            // places; for example, 200.4 gives "200" and "5.18". This record is saved but not
            // queued for upload.
            data.CHOL_MGDL = (int) chol + "";
            data.CHOL = String.format(Locale.US, "%.2f", chol / 38.67f);
            data.TIME = BaseData.getTime();
            mHandler.obtainMessage(MSG_DATA_CHOL, chol).sendToTarget();
            if (MainActivity.userInfo == null) {
                return;
            }
            saveFileThread.saveCHOL(data, MainActivity.userInfo.userId);

        }

        @Override
        public void OnGetUA(float ua, int unit) {  //尿酸值
            BaseData.UA data = new BaseData.UA();
            data.TIME = BaseData.getTime();
            // Both strings keep two decimals: 6.5 gives UA_MGDL "6.50" and UA 6.5 / 16.81 =
            // "0.39". Like CHOL, it is saved but never queued.
            data.UA_MGDL = String.format(Locale.US, "%.2f", ua);
            data.UA = String.format(Locale.US, "%.2f", ua / 16.81f);
            mHandler.obtainMessage(MSG_DATA_UA, ua).sendToTarget();
            if (MainActivity.userInfo == null) {
                return;
            }
            saveFileThread.saveUA(data, MainActivity.userInfo.userId);

        }

        @Override
        public void OnGetNIBPMode(int mode) {  //血压测量模式
            System.out.println("血压测量模式 " + mode);

        }

        @Override
        public void NIBP_StartStaticAdjusting() {

        }


        @Override
        public void OnGetPowerOff() {  //正在关机
            sendMyBroadcast("disconnect");
        }

        @Override
        public void OnGetTmp(boolean manual_start, boolean isProbleOut,
                             float tmp, int unit, int status) {
            // This path uses the keys nTmp and related names, while the APSP temperature path
            // posts the same what with the keys value, unit and status.
            Log.d(TAG, "OnGetTmp nTmp=" + tmp);
            Message msg = mHandler.obtainMessage(MSG_DATA_TEMP);
            Bundle bundle = new Bundle();
            bundle.putBoolean("bManualStart", manual_start);
            bundle.putBoolean("bProbeOff", isProbleOut);
            bundle.putFloat("nTmp", tmp);
            bundle.putInt("nTmpStatus", unit);
            bundle.putInt("nResultStatus", status);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            if (MainActivity.userInfo == null) {
                return;
            }
            // Only status 0 is stored. TMP1 is the reading times ten as float text, so 36.5
            // becomes "365.0". The record is queued as pack type 2.
            if (status == 0) {
                BaseData.TMP data = new BaseData.TMP();
                data.TMP1 = (tmp * 10) + "";
                data.TIME = BaseData.getTime();
                // ** 保存体温 **

                saveFileThread.saveTEP(data, MainActivity.userInfo.userId);
                if (mPackBuffDatas != null) {
                    UploadPack p = new UploadPack(2,
                            data);
                    mPackBuffDatas.add(p);
                }
            }
        }

        @Override
        public void OnGetTmpStatus(int hardVer, int softVer, int deviceID,
                                   int deviceModel, int result) {
        }

        @Override
        public void OnGetSpO2Action(int action) {

        }

        @Override
        public void OnGetSpO2Status(int mode, int reportMode, int intervalTime,
                                    int result, int hz) {

        }

        @Override
        public void OnGetGluStatus(int duration, int stoptime,
                                   int measure_unit, int resultUnit, int hz) {

        }

        @Override
        public void OnGetNIBPStatus(int cuffDiffEnable, int nibpAdjust,
                                    int overPressure, int calResult, int hz) {

        }

        @Override
        public void OnGetTMPAction(int action) {

        }

        @Override
        public void OnGetGLUAction(int action) {

        }

        @Override
        public void OnGetGlu(float current, int size, int status) {
            // size goes in arg1 and status in arg2, with current boxed to Float as obj.
            mHandler.obtainMessage(MSG_DATA_GLU, size, status, current).sendToTarget();
            if (MainActivity.userInfo == null) {
                return;
            }

            // Only a reading with size 0 is saved and queued as pack type 3.
            if (size == 0) {
                BaseData.GLU data = new BaseData.GLU();
                // 0.mmol/L 1.mg/dl
                if (status == 1) {
                    data.GLU = String.format(Locale.US, "%.1f", current / 18);
                    data.GLUMG = current + "";
                } else {
                    data.GLU = current + "";
                    data.GLUMG = String.format(Locale.US, "%.1f", current * 18);
                }
                data.TIME = BaseData.getTime();
                saveFileThread.saveGLU(data, MainActivity.userInfo.userId);
                if (mPackBuffDatas != null) {
                    UploadPack p = new UploadPack(3, data);
                    mPackBuffDatas.add(p);
                }
            }
        }


        @Override
        public void OnGetGLU_DeviceType(int type) {
            // Type 2 is answered with responseGLU_DeviceType and turns hasUA on; any other type
            // turns it off.
            if(type== 2){
                SpotSendCMDThread.responseGLU_DeviceType();
                hasUA=true;
            }else{
                hasUA=false;
            }
        }

        @Override
        public void OnSetGLU_DeviviceType(int type) {
            Log.d(TAG, "OnSetGLU_DeviviceType: "+type);
            // Only a type of 1 posts MSG_SET_GLU_RESPONSE; other types are only logged.
            if(type==1){
                mHandler.sendEmptyMessage(MSG_SET_GLU_RESPONSE);
            }
        }

        @Override
        public void onCustomUserId(String userId) {

        }

        @Override
        public void onGetTMP_Mode(int mode, int unit) {
            Log.d(TAG, "receive temp mode=" + mode + ",unit=" + unit);
            mHandler.obtainMessage(MSG_TEMP_RESPONSE, mode, unit).sendToTarget();

        }

        @Override
        public void onIAP_version(int hardware, int time, byte firware) {
            Log.d(TAG, "hardVer:" + hardware + " ,softVer:" + time
                    + " ,response:" + firware);
        }
    }

    /**
     * Handles ECG models 4 and 6 and the IH600HR heart-rate events. Status updates share
     * MSG_DATA_ECG_STATUS_CH, and arg1 tells the kind: 3 result or file state, 4 prepare, 5 live
     * measure, 6 live result, 7 request, 8 file progress.
     */
    private static class ECGCallBack implements IECGCallBack, AnalyseData.IH600HR {

        @Override
        public void OnGetRequest(String mac, String model, int smoothingMode, int msg_Code) {
        	// A request with msg_Code 1 restarts the running file-sample count.
        	if(1 == msg_Code){
        		 cnt = 0;
        	}
        	Log.e(TAG, "StaticReceive nSmoothingMode:" + smoothingMode);
        	StaticReceive.smoothingMode = smoothingMode;
            // msg_Code is passed as a boxed Integer obj alongside smoothingMode in arg2.
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 7, smoothingMode,
                    msg_Code).sendToTarget();
            if (MainActivity.userInfo == null)
                return;
            // 清除缓存，开始录制
            saveFileThread.cleanECG();
            saveFileThread.addPara("nSmoothingMode", smoothingMode + "");
            // The "gif_dismiss" broadcast is sent only when a user exists, after the buffer has
            // been cleared for a new recording.
            mContext.sendBroadcast(new Intent("gif_dismiss"));

        }
        /**
         * Running total of file samples received through OnGetFileTransmit since the last request
         * with msg_Code 1.
         */
        private int cnt= 0 ;
        @Override
        public void OnGetRealTimeMeasure(boolean isWear, BaseDate.ECGData ecgData,
                                         int recTp, int heartRate, int power, int smoothingMode) {
            isECGData = true;
            Message message = mHandler.obtainMessage();
            message.what = MSG_DATA_ECG_STATUS_CH;
            message.arg1 = 5;
            Bundle bundle = new Bundle();
            bundle.putBoolean("bLeadoff", isWear);
            bundle.putInt("nTransMode", recTp);
            bundle.putInt("nHR", heartRate);
            bundle.putInt("nPower", power);
            // The smoothingMode of this frame is sent under the key nGain, and bLeadoff carries
            // isWear.
            bundle.putInt("nGain", smoothingMode);
            message.setData(bundle);
            // 保存实时波形数据
            WAVE_BUFFER.addAll(ecgData.data);
            mHandler.sendMessage(message);

            // 保存录制文件
            if (MainActivity.userInfo == null)
                return;
            // 保存实时心电波形数据，2: 心电数据类型
            saveFileThread.dataType = 2;
            for (int i = 0; i < ecgData.data.size(); i++) {
                HashMap<String, Integer> map = new HashMap<String, Integer>();
                map.put(DATATYPEKEY_ECG_WAVE,
                        ecgData.data.get(i).data);
                saveFileThread.addECGData(map);
            }
            // recTp 2 ends continuity and stores the gain for the next file. recTp 0 marks a
            // continuous recording, which is written in chunks.
            if (recTp == 2) {
                // 保存录制文件
                isContinuityECG = false;
                saveFileThread.prePath_ECG = null;
                saveFileThread.addPara("nGain", smoothingMode + "");
            } else if (recTp == 0) {
                isContinuityECG = true;
                // In continuous mode the buffer is saved with save_ECG(false) whenever it holds
                // 4500 or more samples, so at 4500 a chunk is written and the next frames start a
                // new count.
                if (saveFileThread.getECGSrcData().size() >= 4500) {
                    saveFileThread.save_ECG(false);
                }
            }

        }

        @Override
        public void OnGetRealTimePrepare(boolean isWear, BaseDate.ECGData ecgData,
                                         int smoothingMode) {
            isECGData = true;
            Message message = mHandler.obtainMessage();
            message.what = MSG_DATA_ECG_STATUS_CH;
            message.arg1 = 4;
            Bundle bundle = new Bundle();
            bundle.putBoolean("bLeadoff", isWear);
            bundle.putInt("nGain", smoothingMode);
            WAVE_BUFFER.addAll(ecgData.data);
            message.setData(bundle);
            mHandler.sendMessage(message);
            if (MainActivity.userInfo == null)
                return;
            saveFileThread.addPara("nGain", smoothingMode + "");

        }

        @Override
        public void OnGetRealTimeResult(String upLoadTime, int recTp, int msg_Code, int heartRate) {
          
            isECGData = true;
            Message message = mHandler.obtainMessage();
            message.what = MSG_DATA_ECG_STATUS_CH;
            message.arg1 = 6;
            Bundle bundle = new Bundle();
            bundle.putInt("nTransMode", recTp);
            bundle.putInt("nResult", msg_Code);
            bundle.putInt("nHR", heartRate);
            bundle.putString("time", upLoadTime);
            message.setData(bundle);
            mHandler.sendMessage(message);

            // 保存录制文件
            if (MainActivity.userInfo == null)
                return;
            // A recTp 2 result is saved only if at least 4500 samples were buffered. A shorter run
            // sends its message but writes no ECG file.
            if (recTp == 2) {
                if (saveFileThread.getECGSrcDataSize() >= 4500) {
                    saveFileThread.prePath_ECG = null;
                    mUpLoadTime=upLoadTime;
                    saveFileThread.addPara("time",mUpLoadTime);
                    saveFileThread.addPara("nAnalysis", msg_Code + "");
                    saveFileThread.addPara("nAverageHR", heartRate + "");
                    saveFileThread.addPara("sFrom", "PC80B");
                    saveFileThread.addPara("unitType", "1");
                    saveFileThread.save_ECG(true);
                }
            } else if (recTp == 0) {
                // A continuous recording gets its closing save only when fileIndex_ECG is above 0,
                // that is, after at least one chunk was written in OnGetRealTimeMeasure.
                if (saveFileThread.fileIndex_ECG > 0) {
                    saveFileThread.save_ECG(true);
                }
            }
        }


        /**
         * 正在传输的文件
         *
         * @param result
         */
        @Override
        public void OnGetFileTransmit(int result, Vector<Integer> files) {
            System.out.println("OnGetFileTransmit  " + result);
            if (MainActivity.userInfo == null) {
                return;
            }
            // 1: 心电文件数据类型
            saveFileThread.dataType = 1;
            if (result == 1) {//正在传输
                cnt += files.size();
                for (int i = 0; i < files.size(); i++) {
                    HashMap<String, Integer> map = new HashMap<String, Integer>();
                    map.put(DATATYPEKEY_ECG_FILE, files.get(i));
                    saveFileThread.addECGData(map);

                }
                // Each transmitted batch is saved as soon as it arrives, not gathered until the
                // transfer ends.
                saveFileThread.save_ECG(true);
            }
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 3, result)
                    .sendToTarget();
        }

        /**
         * 文件的传输进度
         *
         * @param value
         */
        @Override
        public void OnGetFileProgress(int value) {
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 8, value)
                    .sendToTarget();
        }

        @Override
        public void OnReceiveTimeOut(int status) {
            // Checked because a timeout can come with no logged-in user, when no save thread was
            // created.
            if (saveFileThread != null)
                saveFileThread.cleanECG();
            // arg2 2 marks a timeout, and status rides as a boxed Integer obj.
            mHandler.obtainMessage(MSG_DATA_ECG_STATUS_CH, 3, 2, status)
                    .sendToTarget();
        }

        @Override
        public void OnGetDeviceVer(String hardwareVer, String softwareVer,
                                   String algorithmVer) {
            mHardVer = hardwareVer;
            mSoftVer = softwareVer;
            mAlgorithmVer = algorithmVer;
        }

        @Override
        public void OnConnectLose() {
            // A lost connection resets the shared smoothingMode so the next ECG session does not
            // start with a stale value.
            smoothingMode = 0;
            sendMyBroadcast("disconnect");
        }

        @Override
        public void OnGetPower(int power) {
            // Unlike the other ECG callbacks, this one checks for a null handler before posting.
            if (mHandler != null) {
                mHandler.obtainMessage(MSG_DATA_BATTERY, power, 0)
                        .sendToTarget();
            }
        }

        @Override
        public void onGetH600HR(int heartRate) {
            // Heart rate goes in arg1; MSG_H600_RUN_STATUS reports run state the same way.
            mHandler.obtainMessage(MSG_H600_HR, heartRate, 0).sendToTarget();

        }

        @Override
        public void onH600StartOrStop(int status) {
            mHandler.obtainMessage(MSG_H600_RUN_STATUS, status, 0).sendToTarget();
        }


    }

    /**
     * Set by model 0 or BLE model 8 and stopped by either stop method; Pause and Continue do not
     * touch it.
     */
    private static AP_SP_Oximeter mAPSP20;
    /**
     * When set, APSP spo waves go to it instead of WAVE_BUFFER, and respiration and snore waves
     * reach the UI only through it.
     */
    private static IAPSPListener mAPSPListener;

    public interface IAPSPListener {
        public void onRespirationAndSnoreWave_ap(int waveRespiration,
                                                 int waveSnore);

        public void onGetSpo2Wave(List<BaseDate.Wave> spo2WaveList);
    }

    /**
     * Only one listener is held at a time, and a later call replaces it.
     */
    public static void setAPSPLisiten(IAPSPListener mAPSPListener) {
        StaticReceive.mAPSPListener = mAPSPListener;
    }

    public static void removeAPSPListen() {
        mAPSPListener = null;
    }

    /**
     * Serves model 0 and BLE model 8. Besides spo readings, it forwards alert settings, device
     * time, charge, backlight, respiration and temperature replies.
     */
    static class APSP20CallBack implements IAP_SP_OximeterCallBack {

        @Override
        public void OnConnectLose() {
            sendMyBroadcast("disconnect");
        }

        @Override
        public void onGetDeviceVer(String hardWareVer, String softWareVer,
                                   String deviceName) {
            Log.d(TAG, "softWareVer:" + softWareVer + ",hardWareVer:"
                    + hardWareVer + ",deviceName:" + deviceName);
            mSoftVer = softWareVer;
            mHardVer = hardWareVer;

        }

        @Override
        public void onGetDeviceSN(String deviceSN) {
            Log.d(TAG, "deviceSN:" + deviceSN);
        }

        @Override
        public void OnGetSpO2Param(int spo2, int pr, float pi,
                                   boolean isFingerOut, int isProbeOut, int isFingerOverTime) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            message.what = MSG_DATA_SPO2_PARA;
            bundle.putInt("nSpO2", spo2);
            bundle.putInt("nPR", pr);
            // This path stores pi under "fPI", and the spot path under "nPI".
            bundle.putFloat("fPI", pi);
            bundle.putBoolean("nStatus", isFingerOut);
            bundle.putInt("nMode", isProbeOut);
            message.setData(bundle);
            mHandler.sendMessage(message);
            if (MainActivity.userInfo == null)
                return;
            if (isFingerOut) {
                // 入库，2: 心电数据类型
                if (saveFileThread.dataType != 2) {
                    saveSPOData(spo2, pr, pi);
                }
            } else {
                endSpoSaveData(settingEdit.isSpoData());
            }
        }

        @Override
        public void onGetSpo2Wave(List<BaseDate.Wave> spO2WaveData) {
            // Every wave goes into SPORECT_BUFFER, but WAVE_BUFFER is filled only while no
            // listener takes the samples.
            SPORECT_BUFFER.addAll(spO2WaveData);//预留给实时上传
            if (mAPSPListener != null) {
                mAPSPListener.onGetSpo2Wave(spO2WaveData);
            } else {
                WAVE_BUFFER.addAll(spO2WaveData);
            }
        }

        @Override
        public void onGetSpO2AlertInfo(int alert, int param) {
            // alertType carries the alert kind and alertParam its threshold, as received from the
            // device.
            Intent intent = new Intent(ACTION_QUERY_APSP_ALERT_INFO);
            intent.putExtra("alertType", alert);// 警报类型
            intent.putExtra("alertParam", param);// 警报的阈值
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onSetSpO2AlertResult(int alert, int isSettingSuccess) {
            String typeName = null;
            // Alert codes 1 to 5 map to localized names.
            switch (alert) {
                case 1:
                    typeName = mContext.getString(R.string.alarm_switch);  //报警
                    break;
                case 2:
                    typeName = mContext.getString(R.string.spo2_low); //血氧低
                    break;
                case 3:
                    typeName = mContext.getString(R.string.pr_low);  //脉率低
                    break;
                case 4:
                    typeName = mContext.getString(R.string.pr_high);  //脉率高
                    break;
                case 5:
                    typeName = mContext.getString(R.string.pulse_beep); //脉搏音
                    break;
                default:
                    break;
            }
            Log.d(TAG, typeName + ",set success:" + (isSettingSuccess == 1));
            // The success or failure text is appended, so the handler gets one finished string as
            // obj.
            typeName += (isSettingSuccess == 1 ? mContext
                    .getString(R.string.set_success) : mContext
                    .getString(R.string.set_fail));
            mHandler.obtainMessage(MSG_AP_SP_ALERT_SETTING, typeName)
                    .sendToTarget();
        }

        @Override
        public void onGetDeviceTime(String deviceTime) {
            Log.d(TAG, "device time:" + deviceTime);
        }

        @Override
        public void onSetTimeResult(int isSuccess) {
            String result=null;
            // Only 0 counts as a failure; any other value is reported as success.
            if(isSuccess==0){
                result=mContext.getString(R.string.set_time_fail);
            }else{
                result=mContext.getString(R.string.set_time_success);
            }

            mHandler.obtainMessage(MSG_AP_SP_SYN_TIME,result).sendToTarget();
        }

        @Override
        public void onGetDeviceCharge(int charge) {
            // Only charge values below 4 are posted. The 0.0f obj fills the slot where the finger
            // path sends fFingerNew.
            if(charge<4){
                mHandler.obtainMessage(MSG_DATA_BATTERY, charge,0,0.0f).sendToTarget();
            }
        }

        @Override
        public void onSetEnableWaveResult_SpO2(int isSuccess) {

        }

        @Override
        public void onSetEnableParamResult_SpO2(int isSuccess) {

        }

        @Override
        public void onRespirationAndSnoreWave_ap(int waveRespiration,
                                                 int waveSnore) {
            // Respiration and snore waves are dropped when no listener is set.
            if(mAPSPListener!=null){
                mAPSPListener.onRespirationAndSnoreWave_ap(waveRespiration,waveSnore);
            }
        }

        @Override
        public void onRespirationRate_ap(int respirationRate) {
            mHandler.obtainMessage(MSG_RESPIRATION_RATE, respirationRate,0).sendToTarget();
        }

        @Override
        public void onSetEnableParamResult_Snore_ap(int isSuccess) {

        }

        @Override
        public void onSetEnableWaveResult_Snore_ap(int isSuccess) {

        }

        @Override
        public void onGetTemperature_sp(float temper, int unit, int status) {
            Log.d(TAG, "value:" + temper + ",unit:" + unit + ",status:"
                    + status);

            // Posts MSG_DATA_TEMP like the spot path, but with the bundle keys value, unit and
            // status.
            Message msg = mHandler.obtainMessage(MSG_DATA_TEMP);
            Bundle bundle = new Bundle();
            bundle.putFloat("value", temper);
            bundle.putInt("unit", unit);
            bundle.putInt("status", status);
            msg.setData(bundle);
            mHandler.sendMessage(msg);
            if (MainActivity.userInfo == null) {
                return;
            }
            // As in the spot path, status 0 is saved and queued as pack type 2, with the reading
            // times ten, so 36.5 becomes "365.0".
            if (status == 0) {
                BaseData.TMP data = new BaseData.TMP();
                data.TMP1 = (temper * 10) + "";
                data.TIME = BaseData.getTime();
                // ** 保存体温 **

                saveFileThread.saveTEP(data, MainActivity.userInfo.userId);
                if (mPackBuffDatas != null) {
                    UploadPack p = new UploadPack(2,
                            data);
                    mPackBuffDatas.add(p);
                }
            }

        }

        @Override
        public void onGetCustomInfo_ap(String customInfo) {

        }

        @Override
        public void onException(String msg) {
        }

        @Override
        public void onGetBackLight_ap(int lightLvl) {
            Log.d(TAG, "back light lvl is " + lightLvl);
            // Backlight level reaches the UI by broadcast under the key backLight;
            // onSetBackLight_ap uses a Handler message instead.
            Intent intent = new Intent(ACTION_QUERY_APSP_BACK_LIGHT);
            intent.putExtra("backLight", lightLvl);// 背光
            mContext.sendBroadcast(intent);
        }

        @Override
        public void onSetUserIdResult_ap(int isSuccess) {
        }

        @Override
        public void onSetBackLight_ap(int lightLvl) {
            mHandler.obtainMessage(MSG_SET_BACKLIGHT, lightLvl, 0).sendToTarget();
        }

        @Override
        public void onSetEnableWaveResult_3Asix_ap(int isSuccess) {
        }

        @Override
        public void onGet3AsixAccelerometerWave_ap(int waveX, int waveY, int waveZ) {

        }

        @Override
        public void onGetUserId(String userId) {
            Log.d(TAG, "userId:" + userId);
            // The user id reply is stored in mAlgorithmVer, so for this device that field holds
            // the user id.
            mAlgorithmVer = userId;
        }
    }

    /**
     * Sent from APSP20CallBack with the extras alertType and alertParam.
     */
    public static final String ACTION_QUERY_APSP_ALERT_INFO = "com.example.apsp20_alert_info"; // 报警参数标签广播
    public static final String ACTION_GET_APSP_DEVICE_TIME = "com.example.get_apsp20_device_time"; // 设备日期、时间标签广播
    public static final String ACTION_QUERY_APSP_BACK_LIGHT = "com.example.query_apsp20_backlight"; // 屏幕背景光亮度标签广播

    /**
     * Map keys for addECGData: ecgFile tags transmitted file samples and ecgwave tags live wave
     * samples.
     */
    public static final String DATATYPEKEY_ECG_FILE = "ecgFile";
    public static final String DATATYPEKEY_ECG_WAVE = "ecgwave";
    public static final int MSG_DATA_UA = 0x31;  //尿酸
    public static final int MSG_DATA_CHOL = 0x32;//胆固醇
    public static final int MSG_ECG_START_TIME = 0x33;
    public  static final  int MSG_AP_SP_ALERT_SETTING = 0x35;
    public static final  int MSG_AP_SP_SYN_TIME = 0x36;

    /**
     * These two are declared as bytes and widen to int when passed to obtainMessage.
     */
    public static final byte MSG_RESPIRATION_RATE = 0x37;
    public static final byte MSG_SET_BACKLIGHT = 0x38;
    public static final int MSG_TEMP_RESPONSE = 0x36;
    public static final int MSG_SET_GLU_RESPONSE = 0x50;
    public static final int MSG_H600_HR = 0x40;
    public static final int MSG_H600_RUN_STATUS = 0x41;
    public static final int MSG_PC60F_WORK_STATUS = 0x51;

    /**
     * what codes posted to mHandler; upLoad2serv also posts what 1 with its result in arg1.
     */
    public static final int MSG_DATA_DEVICE_VS = 0x202; //版本信息
    public static final int MSG_DATA_SPO2_PARA = 0x203; //血氧参数
    public static final int MSG_DATA_SPO2_WAVE = 0x204; //血氧波形
    public static final int MSG_DATA_TEMP = 0x205;   //体温信息
    public static final int MSG_DATA_GLU = 0x206;    //血糖数据
    public static final int MSG_DATA_DEVICE_SHUT = 0x207; //设备关机
    public static final int MSG_DATA_DISCON = 0x208;      //断开连接
    public static final int MSG_DATA_ECG_STATUS_CH = 0x209; //心电状态
    public static final int MSG_DATA_NIBP_STATUS_CH = 0x20A;    //血压状态
    public static final int MSG_DATA_NIBP_REALTIME = 0x20B; //血压实时数据
    public static final int MSG_DATA_NIBP_END = 0x20C;    //血压结束
    public static final int MSG_DATA_ECG_WAVE = 0x20D;
    public static final int MSG_DATA_BATTERY = 0x20E;//电池电量
    public static final int MSG_DATA_PULSE = 0x20F;  //脉率
    public static final int MSG_SAVE_SPO_DATA = 0x210;
    public static final int MSG_SAVE_SPO_DATA_ADD = 0x211;
    public static final int MSG_DATA_ECG_FILE_OUT = 0x212;    //心电录制文件结果
    public static final int MSG_DATA_ECG_GAIN = 0x213;    //心电增益

    /**
     * 保存血氧数据
     *
     * @param spo2
     * @param pr
     * @param fpi
     */
    private static void saveSPOData(int spo2, int pr, float fpi) {
        // Routes one spo/PR/PI sample. In continuous mode (setting on or mode60F 2), each value is
        // appended to the save thread when FileHelper.isCanSave() allows. Otherwise a sample with
        // any non-positive value is dropped and the rest go to saveASpo2Data for averaging.
        if (MainActivity.userInfo == null) {
            return;
        }
		//spo/pr/pi分别记录
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		values.put("spo",spo2);
		values.put("PR",pr);
        // PI is stored in tenths and truncated, so 2.37 becomes 23.
        int piTenths = (int) (10 * fpi);
		values.put("PI",piTenths);
        if (settingEdit.isSpoData() || mode60F == 2) {
            Log.d(TAG, "连续存储血氧->2");
            // **** 连续存储 *****
            if (FileHelper.isCanSave()) {
                saveFileThread.addSPOData(spo2, "spo");
                saveFileThread.addSPOData(pr, "PR");
                saveFileThread.addSPOData(piTenths, "PI");
            }
        } else {
            // The check uses the float fpi, so a pi of 0.05 passes here even though its tenths
            // value is 0.
            if (spo2 <= 0 || pr <= 0 || fpi <= 0) { //判断脉搏，血氧是否异常
                return;
            }
			 saveASpo2Data(values);
        }
    }

    /**
     * 入库最后一条血氧数据
     *
     * @param isCont
     */
    public static void endSpoSaveData(boolean isCont) {
        // Does nothing when no save thread exists, which is the case when no user was logged in at
        // start.
        if (saveFileThread == null) {
            return;
        }
        // Holds the same lock as saveASpo2Data, so a batch is not closed while an average is being
        // built.
        synchronized (saveFileThread) {
            // ***最后存储数据,mode60F 只针对指夹血氧测量***
            if (mode60F == 2)
                isCont = true;
            saveFileThread.cleanSPO(isCont);

            // With continuous saving on, isNewSpoData becomes false and averaging stays blocked.
            // With it off, it becomes true, so the next finger-in run can save a new average.
            isNewSpoData = !settingEdit.isSpoData();
        }
    }

    /**
     * 累计血氧数据，满20条后保存均值
     *
     * @param values
     */
    private static void saveASpo2Data(HashMap<String, Integer> values) {
        // Works under the saveFileThread lock, so endSpoSaveData cannot run between appending a
        // sample and saving the average.
        synchronized (saveFileThread) {
            // Once one average has been saved, further samples are ignored until endSpoSaveData or
            // a stop resets the flag.
            if(!isNewSpoData)return;
            // Each map key adds one value under its own type; HashMap order is unspecified, so
            // append order across types varies.
            for (Iterator iterator = values.keySet().iterator(); iterator.hasNext(); ) {
                String type = (String) iterator.next();
                saveFileThread.addSPOData(values.get(type), type);
            }
			// The running sample count goes to the UI in arg1 so progress toward 20 can be shown.
			mHandler.obtainMessage(MSG_SAVE_SPO_DATA_ADD,saveFileThread.getSPOSrcDataSize(),0).sendToTarget();
			// At 20 or more samples, each list is summed and averaged. For example, spo values
			// summing to 1940 give 97, and PR summing to 1450 gives 72, by integer division.
			if (saveFileThread.getSPOSrcDataSize() >= 20) {
			//计算均值并保存
				   Map<String, List<Integer>> srcData =saveFileThread.getSPOSrcData();
					List<Integer> spoSrc = srcData.get("spo");
					int spo2=0;
					for (int i = 0; i < spoSrc.size(); i++) {
						spo2+=spoSrc.get(i);
					}
					List<Integer> prSrc = srcData.get("PR");
					int pr=0;
					for (int i = 0; i < prSrc.size(); i++) {
						pr+=prSrc.get(i);
					}
					List<Integer> piSrc = srcData.get("PI");
					float pi=0;
					float pi2=0;
					for (int i = 0; i < piSrc.size(); i++) {
						pi+=piSrc.get(i)/10.f;
					}
                final BaseData.SPO2_S spoData = new BaseData.SPO2_S();
                // All three averages divide by the length of the PI list.
                spoData.SPO2 = spo2/piSrc.size();
                spoData.PR = pr/piSrc.size();
                // PI tenths are turned back to units before averaging and formatted to one place,
                // so tenths averaging 24.6 give "2.5".
                spoData.PI = String.format(Locale.US, "%.1f", pi/piSrc.size());
                int piTenths = (int) (10 * Float.valueOf(spoData.PI));
				Log.d(TAG,"save spoData.PI ="+spoData.PI+",fPI="+piTenths+",0:"+pi2);
                spoData.TIME = BaseData.getTime();
                saveFileThread
                        .saveSPO(spoData, MainActivity.userInfo.userId);
                // The batch is cleared with a false flag and then blocked, so one finger-in run
                // yields one averaged record.
                saveFileThread.cleanSPO(false);
                isNewSpoData = false;
                mHandler.obtainMessage(MSG_SAVE_SPO_DATA, spoData.SPO2,
                        spoData.PR).sendToTarget();
                // The upload copy replaces PI with tenths, for example "2.5" becomes "25", after
                // the record has already been saved with the decimal form.
                if (mPackBuffDatas != null) {
                    spoData.PI = piTenths + "";
                    UploadPack p = new UploadPack(1, spoData);
                    mPackBuffDatas.add(p);
                }
            }
        }
    }

    /**
     * 指夹定点测量的血氧数据的保存，不需要统计
     *
     * @param spo2
     * @param pr
     * @param fpi
     */
    private static void savePC60FASpo2Data(int spo2, int pr, float fpi) {
        // Saves one fixed-point result directly, with no averaging, using the pi last seen by the
        // finger callback. The record is built first but not saved when there is no user or
        // userId.
        final BaseData.SPO2_S spoData = new BaseData.SPO2_S();
        spoData.SPO2 = spo2;
        spoData.PR = pr;
        // One decimal, then tenths for upload, so 1.26 gives "1.3" and 13.
        spoData.PI = String.format(Locale.US, "%.1f", fpi);
        int piTenths = (int) (10 * Float.valueOf(spoData.PI));
        spoData.TIME = BaseData.getTime();
        if (MainActivity.userInfo == null
                || MainActivity.userInfo.userId == null) {
            return;
        }
        saveFileThread.saveSPO(spoData, MainActivity.userInfo.userId);
        //++本地处理++
        if (mPackBuffDatas != null) {
            spoData.PI = piTenths + "";
            UploadPack p = new UploadPack(1, spoData);
            mPackBuffDatas.add(p);
        }
    }

    /**
     * 上传数据
     *
     * @param dataType 数据类型
     */
    public static void upLoad2serv(final int dataType) {
        // 4: 连续血氧, 5: 心电
        if (dataType != 5
                && dataType != 4) {
            // For the spot types 0 to 3, an empty queue is answered at once with what 1 and arg1
            // 0, and nothing is sent. Types 4 and 5 read the database instead, so they go ahead.
            if(mPackBuffDatas==null||mPackBuffDatas.size()<1){
                mHandler.obtainMessage(1, 0, 0).sendToTarget();
                return;
            }
        }
        // A call made on the main thread hands the work to a new thread; a call already off it
        // runs inline.
        if (Looper.myLooper() != Looper.getMainLooper()) {// 非UI线程
            upLoad2serv(dataType, mPackBuffDatas);
        } else {
            new Thread("upLoad Thread") {
                public void run() {
                    upLoad2serv(dataType, mPackBuffDatas);
                }

                ;
            }.start();
        }
    }

    /**
     * static synchronized serialises uploads on the class lock. Each call takes only the oldest
     * queued pack, so draining the queue needs one call per pack.
     */
    private static synchronized void upLoad2serv(int dataType,
                                                 List<UploadPack> lists) {
        // **分离数据**
        List<BaseData> datas = null;
        if (lists.size() > 0) {
            UploadPack p = lists.remove(0);
            int type = p.type;
            BaseData data = p.data;
            // datas is filled only when the head pack's type equals dataType; otherwise it stays
            // null.
            if (dataType == type) {
                datas = new ArrayList<BaseData>();
                datas.add(data);
            }
        }
        int result = 0;
        switch (dataType) {
            case 0:
                result = MyHttpClient.backUpsSpot(datas,
                        0);
                break;
            case 1:
                result = MyHttpClient.backUpsSpot(datas,
                        1);
                break;
            case 2:
                result = MyHttpClient.backUpsSpot(datas,
                        2);
                break;
            case 3:
                result = MyHttpClient.backUpsSpot(datas,
                        3);
                break;
            case 4:
                // Cases 4 and 5 ignore the queue and read the stored records of the current user.
                SQLManager sqlManger = SQLManager.getSQLManger(mContext);
                if (sqlManger == null) {
                    return;
                }
                List<BaseData.SPO2_C> spo2s = sqlManger//当前用户的历史记录
                        .getSPORecord(MainActivity.userInfo.userId);
                if (spo2s != null) {
                    datas = null;
                    // The loop keeps overwriting datas, so the last record whose TIME equals
                    // mUpLoadTime is the one sent. The list is then cut to that single record, or
                    // left empty when none matches.
                    for (BaseData.SPO2_C spo2_c : spo2s) {
                        if (mUpLoadTime != null
                                && mUpLoadTime.equals(spo2_c.TIME)) {//和当前会话的时间是不是一样
                            datas = new ArrayList<BaseData>();
                            datas.add(spo2_c);
                        }
                    }
                    spo2s.clear();
                    if (datas != null) {
                        spo2s.add((BaseData.SPO2_C) datas.get(0));
                    }
                    result = MyHttpClient.backUpsSPO_C(spo2s);
                }
                break;
            case 5:
                SQLManager sqlManger1 = SQLManager.getSQLManger(mContext);
                if (sqlManger1 == null) {
                    return;
                }
                List<BaseData.ECG> ecgs = sqlManger1
                        .getECGRecord(MainActivity.userInfo.userId);
                if (ecgs != null) {
                    datas = null;
                    for (BaseData.ECG ecg : ecgs) {
                        if (mUpLoadTime != null && mUpLoadTime.equals(ecg.TIME)) {
                            datas = new ArrayList<BaseData>();
                            datas.add(ecg);
                        }
                    }
                    ecgs.clear();
                    if (datas != null) {
                        ecgs.add((BaseData.ECG) datas.get(0));
                    }
                    // As in case 4, the list holds at most the one record matching mUpLoadTime.
                    result = MyHttpClient.backUpsECG(ecgs);
                }
                break;
            default:
                break;
        }
        // The result goes out as what 1 and arg1 result. The early returns for a missing
        // SQLManager post nothing.
        mHandler.obtainMessage(1, result, 0).sendToTarget();

    }

    // ****************指夹****************
    private static class FingerCallBack implements IFingerOximeterCallBack, IPC60FCallBack {

        /**
         * Counts consecutive samples with isFingerOut false, so the probe-off handling runs once
         * per drop instead of on every sample.
         */
        int probeCnt = 0;

        @Override
        public void OnConnectLose() {
            sendMyBroadcast("disconnect");
        }

        @Override
        public void OnGetDeviceVer(String hardVer, String softVer, String deviceName) {
            Log.d(TAG, "hardVer:" + hardVer + ",softVer:" + softVer
                    + ",deviceName:" + deviceName);
            mHardVer = hardVer;
            mSoftVer = softVer;
        }

        @Override
        public void OnGetSpO2Param(int spo2, int pr, float pi,
                                   boolean isFingerOut, int isProbeOut, float fFingerNew, int nBattery) {
            Message message = mHandler.obtainMessage(MSG_DATA_SPO2_PARA);
            Bundle bundle = new Bundle();
            bundle.putInt("nSpO2", spo2);
            bundle.putInt("nPR", pr);
            bundle.putFloat("fPI", pi);
            bundle.putBoolean("nStatus", isFingerOut);
            bundle.putInt("nMode", isProbeOut);
            message.setData(bundle);
            // Kept for savePC60FASpo2Data, which has no pi of its own when the fixed-point result
            // arrives.
            lastPi = pi;
            mHandler.sendMessage(message);
            // nBattery goes in arg1 and fFingerNew, boxed to Float, as obj.
            mHandler.obtainMessage(MSG_DATA_BATTERY, nBattery, 0, fFingerNew).sendToTarget();
            // ** save **
            if (MainActivity.userInfo == null)
                return;
            // Samples are saved only outside an ECG recording and while mode60F is 0 or 2. Any
            // sample with isFingerOut true restarts the drop count.
            if (isFingerOut) {// 入库，2: 心电数据类型
                if (saveFileThread.dataType != 2) {
                    if (mode60F == 0 || mode60F == 2) {
                        saveSPOData(spo2, pr, pi);
                    }
                }
                probeCnt = 0;
            } else {
                // Only the first false sample acts: it broadcasts "action_probe_off" when BLE is
                // connected and, in modes 0 and 2, closes the spo batch.
                if (++probeCnt == 1) {//探头掉落
                    if (MainActivity.bBLEConnected) {
                        sendMyBroadcast("action_probe_off");
                    }
                    Log.i(TAG, "探头脱落 mode60F:" + mode60F + ",settingEdit.isSpoData():" + settingEdit.isSpoData());
                    if (mode60F == 0 || mode60F == 2) {
                        endSpoSaveData(settingEdit.isSpoData());
                    }
                }

            }
        }

        @Override
        public void OnGetSpO2Wave(List<BaseDate.Wave> spO2WaveData) {
            // Marks the shared buffer as holding spo samples again after any ECG use.
            isECGData = false;
            WAVE_BUFFER.addAll(spO2WaveData);
            SPORECT_BUFFER.addAll(spO2WaveData);//实时上传
        }

        /**
         * Hold the values from step 3 until step 4 saves them.
         */
        int spo60F, pr60F;
        float lastPi;

        @Override
        public void onGetWorkStatus_60F(int mode, int pointMeasureStep, int spo2, int pr) {
            Log.d("frf", "mode:" + mode + ",pointMeasureStep:" + pointMeasureStep + ",param:" + spo2 + ",pr:" + pr);
            Message message = mHandler.obtainMessage(MSG_PC60F_WORK_STATUS);
            Bundle bundle = new Bundle();
            bundle.putInt("mode", mode);
            bundle.putInt("pointMeasureStep", pointMeasureStep);
            bundle.putInt("param", spo2);
            bundle.putInt("pr", pr);
            message.setData(bundle);
            // The mode is updated before the step is handled, so saveSPOData and endSpoSaveData
            // see the new value from here on.
            mode60F = mode;
            // ********** save **********
            if (pointMeasureStep == 3) {// 定点测量
                spo60F = spo2;
                pr60F = pr;
            } else if (pointMeasureStep == 4) {
                savePC60FASpo2Data(spo60F, pr60F, lastPi);
            }
            mHandler.sendMessage(message);
        }
    }
}
