/*
 * Shows a live ECG trace from a connected device and turns messages from the receive layer into
 * screen updates, speech and dialogs. onCreate builds the views and listeners, registers mHandler
 * with StaticReceive, and opens the connecting activity when no wave data is buffered yet.
 * onResume starts or resumes the drawing thread, and onPause pauses it. Heart rate, gain, battery,
 * smoothing, lead-off, file-transfer progress and measurement results all arrive as handler
 * messages. onDestroy stops drawing and speech, detaches the handler, unregisters the receiver and
 * disconnects the device, either through the BLE manager or with a "disconnect" broadcast.
 */
package com.fennolor.Health;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.bluetooth.ConnectGIfActivity;
import com.fennolor.draw.BackGround;
import com.fennolor.draw.DrawECGWave;
import com.fennolor.draw.ECGZoomWave;
import com.fennolor.net.Share;
import com.fennolor.recvdata.ReceiveService;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.MySpeech;
import com.fennolor.tools.UploadDialogManager;

public class MainPC80B extends AppCompatActivity {
    /**
     * Both a View from the layout and the Runnable run by drawThread; Pause, Continue,
     * cleanWaveData and setGain all act on this one object.
     */
    private DrawECGWave drawRunable;
    private ECGZoomWave ecg_zoomWave;
    private BackGround drawBG;
    /**
     * Created once in onResume while null and cleared in onDestroy, so a resume after a pause only
     * continues the runnable instead of starting a second thread.
     */
    private Thread drawThread;
    private ImageView ImgTitleSpeech;
    private MySpeech speech = null;
    /**
     * Time in ms of the last accepted tap on the speech icon; any tap within 2000 ms after it is
     * ignored.
     */
    private long preTTSTime = 0;

    /**
     * True while the activity is paused: set in onPause and cleared in onResume.
     */
    private boolean bOut = false;

    /**
     * A message that reposts itself to blink the battery icon while the level is zero.
     */
    private static final int BATTERY_ZERO = 0x302;
    /**
     * Sent 50 ms after a pulse blink so the handler hides the pulse icon again.
     */
    public static final int RECEIVEMSG_PULSE_OFF = 0x115;

    private ImageView img_Battery, img_Smooth, img_Pulse;
    private TextView tv_Gain, tv_HR, tv_MSG;

    /**
     * setBattery indexes this array directly with the device level, so levels must lie in 0..3.
     */
    private int[] batteryRes = {R.mipmap.battery_0, R.mipmap.battery_1, R.mipmap.battery_2, R.mipmap.battery_3};

    /**
     * Indexed by the device's result code; the last entry is used for code 0xFF.
     */
    private String[] measureResult;
    /**
     * Cleared by the first ECG or smoothing packet, so "gif_dismiss" is broadcast only once per
     * screen.
     */
    private boolean isFirst = true;

    /**
     * Last transfer mode: sub type 7 takes it from msg.obj and sub type 6 from the bundle, where 2
     * together with a time marks a finished measurement.
     */
    private int nTransMode = 0;

    /**
     * Queues result dialogs. onDestroy sets it to null, and case 1 checks for that.
     */
    private UploadDialogManager manager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //屏幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.main_context_pc80b);

        init();

        // Registered after init, because the handler writes to the views that init looks up.
        StaticReceive.setmHandler(mHandler);

        manager = new UploadDialogManager(this);

    }


    private void init() {
        speech = MySpeech.getInstance(MainPC80B.this);
        ImgTitleSpeech = (ImageView) findViewById(R.id.main_pc80B_title_speech);

        measureResult = getResources().getStringArray(R.array.ecg_measureres);
        tv_MSG = (TextView) findViewById(R.id.main_pc80B_MSG);

        tv_Gain = (TextView) findViewById(R.id.main_pc80B_title_gain);
        tv_HR = (TextView) findViewById(R.id.main_pc80B_title_hr);
        img_Battery = (ImageView) findViewById(R.id.main_pc80B_title_battery);
        img_Smooth = (ImageView) findViewById(R.id.main_pc80B_title_smooth);
        img_Pulse = (ImageView) findViewById(R.id.main_pc80B_title_pulse);
        //share function
        findViewById(R.id.main_pc80B_title_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Share share = new Share(MainPC80B.this);
                // Shares from the logged-in user's otherPath when MainActivity.userInfo is set;
                // otherwise it shares from the FileHelper root path.
                share.share(MainActivity.userInfo == null ? FileHelper.getRootPath() : MainActivity.userInfo.otherPath);
            }
        });
        //go back
        findViewById(R.id.main_pc80B_title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //Device information
        findViewById(R.id.main_pc80B_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDevInfoDialog();
            }
        });
        //voice synthesis
        ImgTitleSpeech.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (System.currentTimeMillis() < (preTTSTime + 2000))     //TTS防抖动
                    return;
                preTTSTime = System.currentTimeMillis();

                // Works only when speech allows a replay. A tap while speaking stops playback and
                // shows the play icon. Otherwise it replays the last message and shows the stop
                // icon only if reShowMsg returns true. The play icon comes back when the handler
                // gets SPEECH_HANDLER_MSG_SPEECHPRO with arg1 0.
                if (speech.isCanReSpeak()) {
                    if (speech.isSpeaking()) {
                        speech.stopSpeaking();
                        ImgTitleSpeech.setImageResource(R.mipmap.speech_play);
                    } else {
                        if (speech.reShowMsg()) {
                            ImgTitleSpeech.setImageResource(R.mipmap.speech_stop);
                        }
                    }
                }


            }
        });

        //draw wave
        drawRunable = (DrawECGWave) findViewById(R.id.main_pc80B_view_draw);
        drawBG = (BackGround) findViewById(R.id.main_pc80B_view_bg);
        // The draw view posts MSG_PULSE and MSG_TIME_OUT to this handler.
        drawRunable.setmHandler(mHandler);

        IntentFilter filter = new IntentFilter();
        filter.addAction("disconnect");
        filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        // Both actions make the receiver finish the activity. onDestroy unregisters it before
        // sending its own "disconnect" broadcast.
        ReceiveService.registerOwnReceiver(this, receiver, filter);

        // This is only a warning; the screen still opens and draws.
        if (!FileHelper.isCanSave()) {
            Toast.makeText(getApplicationContext(), R.string.const_nosdcard_ecg, Toast.LENGTH_LONG).show();
        }


        // Defaults to 4 when the starting intent carries no position.
        int connectDevicePostion = getIntent().getIntExtra("connectDevicePostion", 4);

        // An empty WAVE_BUFFER means no data has arrived yet, so the connecting activity is shown.
        // Position 4, which is also the default, asks for device 100, and any other position asks
        // for 101.
        if (StaticReceive.WAVE_BUFFER.size() == 0) {
            Intent in = new Intent(this, ConnectGIfActivity.class);
            if(connectDevicePostion == 4){
                in.putExtra("device", 100);
            }else{
                in.putExtra("device", 101);
            }
            startActivity(in);
        }

        ecg_zoomWave = (ECGZoomWave) findViewById(R.id.ecg_zoomWave);
        // The zoom view gets its data through the draw view, so it must be attached before drawing
        // starts in onResume.
        drawRunable.setECGZoomWave(ecg_zoomWave);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Resizes the background grid to the background's width and the draw view's height after
        // returning from another activity.
        drawBG.setViewHeight(drawBG.getWidth(), drawRunable.getHeight());
    }

    /**
     * Shows the pulse icon and hides it 50 ms later. A short-lived thread sleeps and then posts
     * RECEIVEMSG_PULSE_OFF, so the hide runs on the UI thread. The message is still posted if the
     * sleep is interrupted.
     */
    private void showPulse(final boolean isOn) {
        if (isOn) {
            img_Pulse.setVisibility(View.VISIBLE);
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(RECEIVEMSG_PULSE_OFF);
                }
            }.start();
        } else {
            img_Pulse.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        //添加前台检测，如果在前台就继续 否则就暂停
        if (drawThread == null) {
            drawThread = new Thread(drawRunable, "DrawPC80BThread");
            drawThread.start();
        }
        // A fresh thread starts unpaused, so Continue is needed only when returning from onPause
        // or after a result paused drawing.
        if (drawRunable.isPause()) {
            drawRunable.Continue();
        }
        bOut = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        //添加后台检测，如果在后台标志 进行关闭
        if (drawThread != null) {
            if (!drawRunable.isPause())
                drawRunable.Pause();
        }
        bOut = true;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // With manager set to null, case 1 skips any upload dialog for messages that are still
        // arriving.
        if(manager != null){
            manager.cancelTimer();
            manager = null;
        }

        //关闭线程
        if (!drawRunable.isStop())
            drawRunable.Stop();
        // Releases the speech engine; the handler's lead-off and result cases check speech for
        // null before use.
        if (speech != null) {
            speech.distory();
            speech = null;
        }

        drawThread = null;
        // StaticReceive no longer reaches the screen, and nothing queued for it (a blink, a battery level) runs after it.
        StaticReceive.removeHandler(mHandler);
        mHandler.removeCallbacksAndMessages(null);

        // Unregistered before the "disconnect" broadcast below, so this activity's own receiver
        // does not react to it.
        unregisterReceiver(receiver);
        //断开设备
        if (MainActivity.bBLEConnected) {
            if (MainActivity.mManager != null)
                MainActivity.mManager.disconnect();//断开设备
        } else {
            sendBroadcast(new Intent("disconnect"));
        }
    }

    /* 消息处理模块 */

    /**
     * 处理广播接收消息
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Both actions are handled the same way: a toast, "gif_dismiss" so the connecting screen
        // closes, then finish, which leads to the disconnect in onDestroy.
        @Override
        public void onReceive(Context context, Intent intent) {
            String mAction = intent.getAction();
            if (mAction.equals("disconnect")) {
                Toast.makeText(MainPC80B.this, R.string.connect_connect_off, Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("gif_dismiss"));
                finish();
            } else if (mAction.equals("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED")) {
                Toast.makeText(MainPC80B.this, R.string.connect_connect_off, Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("gif_dismiss"));
                finish();
            }
        }
    };

    /**
     * Created while the activity is built on the UI thread, so it runs there and may touch views
     * directly.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Holds msg.arg2 for sub types 7 and 3.
            int curFn = 0;
            switch (msg.what) {
                case MySpeech.SPEECH_HANDLER_MSG_SPEECHPRO: // speech playback over
                    if(msg.arg1 == 0) {
                        ImgTitleSpeech.setImageResource(R.mipmap.speech_play);
                    }
                    break;
                // arg1 1 shows the success dialog and any other value shows the failure dialog.
                // Nothing is shown once the activity is finishing or manager is null.
                case 1: // upload result dialog
                    if (manager != null && !isFinishing()) {
                        if (msg.arg1 == 1) {
                            manager.showHookDialog(getString(R.string.measure_upLoad_success), true);
                        }  else {
                            manager.showHookDialog(getString(R.string.measure_upLoad_fail), false);
                        }
                    }
                    break;
                case StaticReceive.MSG_H600_HR: // heart rate
                    setHR(msg.arg1);
                    break;
                // Only arg1 0 clears the trace and the zoom view.
                case StaticReceive.MSG_H600_RUN_STATUS: // clean screen
                    if(msg.arg1 == 0) {
                        drawRunable.cleanWaveData();
                        ecg_zoomWave.cleanScreen();
                    }
                    break;
                // msg.arg1 selects the sub type: 4, 5, 7, 8, 3 or 6. Any other value is ignored.
                case StaticReceive.MSG_DATA_ECG_STATUS_CH: // ECG data and file transfer, sub type in arg1
                    switch (msg.arg1) {
                        // The first packet closes the connecting screen, and drawing resumes if a
                        // file fetch or a result had paused it. On lead-off the warning is shown
                        // and spoken; setGain maps a gain of 0 to 2.
                        case 4: // ECG data
                            if (isFirst) {
                                isFirst = false;
                                sendBroadcast(new Intent("gif_dismiss"));
                            }

                            if (drawRunable.isPause()) {
                                drawRunable.Continue();
                            }

                            Bundle bundle = msg.getData();
                            if (bundle.getBoolean("bLeadoff")) //leadoff
                            {
                                setMSG(getResources().getString(R.string.measure_lead_off));
                                if (speech != null) {
                                    speech.showMsg(getResources().getString(R.string.measure_lead_off), mHandler, true);
                                }
                            } else {
                                // A single space, because setTVtext ignores empty strings; only "
                                // " actually blanks the message line.
                                setMSG(" ");
                            }
                            setGain(bundle.getInt("nGain"));
                            break;
                        case 5: // smoothing setting
                            // The H600 sends no request: its first data closes the connecting animation.
                            if (isFirst) {
                                isFirst = false;
                                sendBroadcast(new Intent("gif_dismiss"));
                            }
                            boolean isSmooth = false;
                            // The value 0x80 in smoothingMode means smoothing is on.
                            if (StaticReceive.smoothingMode == 0x80) {
                                isSmooth = true;
                            }

                            setSmooth(isSmooth);
                            if (drawRunable.isPause()) {
                                drawRunable.Continue();
                            }
                            bundle = msg.getData();
                            if (bundle.getBoolean("bLeadoff")) //leadoff
                            {
                                setMSG(getResources().getString(R.string.measure_lead_off));
                                if (speech != null) {
                                    speech.showMsg(getResources().getString(R.string.measure_lead_off), mHandler, true);
                                }
                            } else {
                                setMSG(" ");
                            }
                            bundle.getInt("nTransMode");

                            // A heart rate of 0 is shown as "HR=--".
                            setHR(bundle.getInt("nHR"));
                            setGain(bundle.getInt("nGain"));
                            break;
                        case 7: // transfer mode
                            curFn = msg.arg2;
                            // msg.obj must be an Integer here; the cast unboxes it.
                            nTransMode = (Integer) msg.obj;
                            if (nTransMode == 0x01) // start getting feil
                            {
                                setMSG(getResources().getString(R.string.measure_ecg_file_ing));
                            } else if (nTransMode == 0x00) {
                                setMSG("");

                                boolean issmoothing = false;

                                // In mode 0, arg2 carries the smoothing flag, and 0x80 means on.
                                if (curFn == 0x80) {
                                    issmoothing = true;
                                }
                                setSmooth(issmoothing);
                            }
                            break;
                        case 8: // file receiving progress
                            // arg2 counts received packets out of 166, and integer division
                            // truncates. For example, 83 packets gives 8300 / 166 = 50, shown as
                            // ":50%".
                            int percent = msg.arg2 * 100 / 166;

                            setMSG(getResources().getString(R.string.measure_ecg_file_ing) + ":" + percent + "%");
                            break;
                        case 3: // file receive state
                            // arg2 values: 0 means a packet arrived, 1 means the fetch finished, 2
                            // means the transfer ended with a result in obj, and 3 means an error.
                            curFn = msg.arg2;
                            if (curFn == 0x01)   // fetch finish
                            {
                                setMSG(getResources().getString(R.string.measure_ecg_file_end));
                            } else if (curFn == 0x00) // good packege arrive
                            {
                                setMSG(getResources().getString(R.string.measure_ecg_file_ing));
                            } else if (curFn == 0x02) {
                                setMSG(" ");
                                // obj is parsed through its string form, so an Integer and a
                                // numeric string both work. A result of 0 replaces the blank with
                                // the time-out text, and then drawing pauses and both views clear.
                                int nResult = Integer.valueOf("" + msg.obj);
                                if (nResult == 0) {
                                    setMSG(getResources().getString(R.string.measure_ecg_time_out));
                                }

                                drawRunable.Pause();
                                drawRunable.cleanWaveData();
                                ecg_zoomWave.cleanScreen();
                            } else if (curFn == 0x03) {
                                setMSG(getResources().getString(R.string.measure_ecg_file_error));
                            }
                            break;
                        case 6: // file transfer state, measure result
                            bundle = msg.getData();
                            nTransMode = bundle.getInt("nTransMode");
                            String time = bundle.getString("time");

                            // Mode 2 with a time is a finished measurement; any other combination
                            // just leaves the message line as it is.
                            if (nTransMode == 2 && time != null) {
                                String res;
                                // Code 0xFF takes the last result string and skips the upload
                                // dialog. Any other code indexes measureResult directly, so for
                                // example 1 gives measureResult[1], and the code must be within
                                // the array.
                                if (bundle.getInt("nResult") == 0xFF) {
                                    res = measureResult[measureResult.length - 1];
                                } else {
                                    res = measureResult[bundle.getInt("nResult")];
                                }
                                setMSG(res);
                                if (speech != null) {
                                    speech.showMsg(getResources().getString(R.string.measure_over) + "," + res, mHandler, true);
                                }
                                if (bundle.getInt("nResult") != 0xFF) {
                                    manager.addDialog(res, 5);
                                }
                            } else {
                                setMSG("");
                            }

                            // Runs after every sub type 6 message: it clears the views, pauses
                            // drawing, shows gain x2 and the bundle's heart rate, and hides the
                            // smoothing icon. Drawing resumes on the next sub type 4 or 5 packet.
                            drawRunable.cleanWaveData();
                            ecg_zoomWave.cleanScreen();
                            drawRunable.Pause();
                            setGain(0);
                            setHR(bundle.getInt("nHR"));
                            setSmooth(false);
                            break;
                    }
                    break;
                case RECEIVEMSG_PULSE_OFF:
                    showPulse(false);
                    break;
                case BATTERY_ZERO:
                    // Toggles visibility on each pass, so one blink cycle takes two messages, 1 s
                    // in total.
                    if (img_Battery.isShown()) {
                        img_Battery.setVisibility(View.INVISIBLE);
                    } else {
                        img_Battery.setVisibility(View.VISIBLE);
                    }
                    // The message reposts itself, so the icon toggles every 500 ms until
                    // setBattery receives a nonzero level or onDestroy removes it.
                    mHandler.sendEmptyMessageDelayed(BATTERY_ZERO, 500);
                    break;
                case StaticReceive.MSG_DATA_BATTERY: // battery level
                    setBattery(msg.arg1);
                    break;
                case DrawECGWave.MSG_PULSE: // pulse on
                    showPulse(true);
                    break;
                case DrawECGWave.MSG_TIME_OUT: // ECG time out
                    setMSG(getResources().getString(R.string.measure_ecg_time_out));
                    break;
            }
        }
    };

    /**
     * 设置电池显示  3: 满格    0：没电
     */
    private void setBattery(int battery) {
        // setImgResource makes the icon visible before the new image is set.
        setImgResource(img_Battery, batteryRes[battery]);
        if (battery == 0) {
            // A chain that is already queued is not started again, so two zero readings do not
            // double the blink rate.
            if (!mHandler.hasMessages(BATTERY_ZERO)) {
                mHandler.sendEmptyMessage(BATTERY_ZERO);
            }
        } else {
            // A nonzero level cancels the blink and leaves the icon visible, even if the last
            // blink had hidden it.
            img_Battery.setVisibility(View.VISIBLE);
            mHandler.removeMessages(BATTERY_ZERO);
        }
    }

    /**
     * 显示平滑
     */
    private void setSmooth(boolean isShow) {
        setImgVisible(img_Smooth, isShow);
    }

    /**
     * The view is made visible before the image changes, so an icon hidden by a blink reappears
     * with the new image.
     */
    private void setImgResource(ImageView img, int res) {
        if (!img.isShown()) {
            img.setVisibility(View.VISIBLE);
        }

        img.setImageResource(res);
    }

    private void setImgVisible(ImageView img, boolean isShow) {
        if (isShow) {
            img.setVisibility(View.VISIBLE);
        } else {
            img.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 设置增益 text
     */
    private void setGain(int gain) {
        // A gain of 0 or below is shown and drawn as x2. The same value goes to the text, the
        // trace, the grid and the zoom view, so all of them keep one scale.
        if (gain <= 0) {
            gain = 2;
        }
        setTVtext(tv_Gain, "x" + gain);
        drawRunable.setGain(gain);
        drawBG.setGain(gain);
        ecg_zoomWave.setGain(gain);
    }

    /**
     * 设置心率值 text
     */
    private void setHR(int HR) {
        if(HR != 0) {
            setTVtext(tv_HR, "HR=" + HR);
        } else {
            setTVtext(tv_HR, "HR=--");
        }
    }

    /**
     * 设置信息
     */
    private void setMSG(String msg) {
        setTVtext(tv_MSG, msg);
    }

    /**
     * A null view is skipped. A null or empty message leaves the old text in place, and exactly
     * "0" is replaced by the no-data string.
     */
    private void setTVtext(TextView tv, String msg) {
        if (tv != null) {
            if (!tv.isShown()) {
                tv.setVisibility(View.VISIBLE);
            }

            if (msg != null && !msg.equals("")) {
                if(msg.equals("0")) {
                    tv.setText(getResources().getString(R.string.const_data_nodata));
                } else {
                    tv.setText(msg);
                }
            }
        }
    }

    /*显示设备信息*/
    public void showDevInfoDialog() {
        // Builds one HTML string with the software, hardware and algorithm versions held in
        // StaticReceive, each in blue and followed by two line breaks. Html.fromHtml renders it in
        // the dialog. The close button's listener does nothing, and AlertDialog dismisses itself
        // when the button is pressed.
        String msg = "<font color=\"blue\">" + getString(R.string.main_dev_infos) + StaticReceive.mSoftVer + "</font><html><br><br></html>";
        msg += "<font color=\"blue\">" + getString(R.string.main_dev_infoh) + StaticReceive.mHardVer + "</font><html><br><br></html>";
        msg += "<font color=\"blue\">" + getString(R.string.main_dev_infoa) + StaticReceive.mAlgorithmVer + "</font><html><br><br></html>";

        new AlertDialog.Builder(MainPC80B.this)
                .setTitle(getString(R.string.const_tip))
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage(Html.fromHtml(msg))
                .setNegativeButton(R.string.main_device_info_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                    }
                }).create()
                .show();
    }

}
