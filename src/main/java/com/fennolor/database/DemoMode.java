/*
 * Simulates a measuring device on two threads. The DemoMode thread wakes every 20 ms, appends the
 * next sample of a fixed pulse-wave table to both StaticReceive wave buffers, and every 50 samples
 * sends the caller's handler a fixed SpO2 reading (98, pulse 72). StartMeasure starts a SendCMD
 * thread that reports cuff progress every 500 ms, then either a random blood-pressure result or,
 * after StopMeasure or shutDown, a stopped status. The caller and SendCMD share stop, isMeasure
 * and send. SendCMD's closing message to the internal handler clears send so that a later
 * StartMeasure can start a new thread.
 */
package com.fennolor.database;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import java.util.Random;

/**
 * Demo device: produces a simulated SpO2 wave and simulated NIBP measurements.
 */

public class DemoMode extends Thread {
    /**
     * Checked once before each 20 ms sample; shutDown sets it to end run.
     */
    private boolean shutdown = false;
    private Handler mHandler;

    public DemoMode(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Position in WaveDemo of the next sample to emit.
     */
    private int arrayIndex = 0;
    /**
     * 1 for samples above 110 and 0 otherwise; in WaveDemo that marks the first three entries
     * (116, 119, 117) of each cycle.
     */
    private int HeartBeatFlag = 0;
    private int[] WaveDemo = {116, 119, 117, 109, 99, 87, 74, 62, 53, 48, 45, 45, 48, 50,
            51, 50, 48, 46, 43, 41, 39, 37, 35, 33, 32, 30, 29, 27, 26, 25, 24, 23, 22, 26, 34, 45,
            60, 78, 94, 107};

    @Override
    public void run() {
        int count = 0;
        while (true) {
            try {
                if (shutdown) {
                    break;
                }
                sleep(20);
                int wave = WaveDemo[arrayIndex];
                if (wave>110){
                    HeartBeatFlag=1;
                }else {
                    HeartBeatFlag=0;
                }
                StaticReceive.WAVE_BUFFER.add(new BaseDate.Wave(wave, HeartBeatFlag));
                StaticReceive.SPORECT_BUFFER.add(new BaseDate.Wave(wave, HeartBeatFlag));
                // With 40 entries the divisor is 39, so the index runs from 0 to 38 and then
                // returns to 0.
                arrayIndex = (arrayIndex + 1) % (WaveDemo.length - 1);

                // 50 samples of at least 20 ms each, so this parameter message goes out about once
                // a second.
                if (++count >= 50) {
                    count = 0;
                    Message msg = new Message();
                    Bundle mBundle = new Bundle();
                    msg.what = StaticReceive.MSG_DATA_SPO2_PARA;
                    msg.arg1 = 2;
                    mBundle.putInt("nSpO2", 98);
                    mBundle.putInt("nPR", 72);
                    mBundle.putInt("BATTERY", 3);
                    mBundle.putBoolean("nStatus", true);
                    msg.setData(mBundle);
                    mHandler.sendMessage(msg);
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during sleep, ends the loop.
                e.printStackTrace();
                break;
            }
        }
        // Reached after either exit, the shutdown break or an exception, so WAVE_BUFFER is empty
        // once the thread ends.
        StaticReceive.WAVE_BUFFER.clear();
    }

    public void shutDown() {
        shutdown = true;
        // Makes a running SendCMD leave its loop and report the stopped status instead of a
        // result.
        stop = true;
        send = null;
        // Drops a pending end-of-measurement message from SendCMD; send has already been set to
        // null just above.
        handler.removeMessages(1);
        // Only MSG_DATA_NIBP_REALTIME, the cuff-progress update, is removed from the caller's
        // queue.
        mHandler.removeMessages(StaticReceive.MSG_DATA_NIBP_REALTIME);
        mHandler = null;
    }

    private boolean stop = false;

    /**
     * @Title: StartMeasure
     * @Description: 血压开始测量
     */
    public void StartMeasure() {
        // isMeasure must be true before the thread runs, because SendCMD.run checks it once and
        // skips the whole measurement if it is false. If send is still set, no second thread
        // starts and only the flags are reset.
        isMeasure = true;
        stop = false;
        if (send == null) {
            send = new SendCMD();
            send.start();
        }
    }

    /**
     * @Title: StopMeasure
     * @Description: 停止测量
     */
    public void StopMeasure() {
        // Clearing stop only affects a running SendCMD. It leaves the loop and reports
        // MSG_DATA_NIBP_STATUS_CH with arg1 2 instead of a result.
        isMeasure = false;
        stop = true;
        // Dropping the reference lets the next StartMeasure start a fresh SendCMD even if this one
        // is still running.
        send = null;

    }

    public boolean isMeasure = false;
    private SendCMD send;

    /**
     * @ClassName: SendCMD
     * @Description: 发送测量数据
     */
    private class SendCMD extends Thread {
        // Its own reference to the caller's handler, which shutDown clears in DemoMode.
        private final Handler mHandler = DemoMode.this.mHandler;
        /**
         * Starting values that the result path replaces before anything is sent.
         */
        private int syst = 115;
        private int dia = 80;
        private int rank = 0x02;
        private int pr = 75;
        /**
         * Once set, the measurement stays in its deflating phase for the rest of run.
         */
        private boolean isdown = false;

        /**
         * Sends MSG_DATA_NIBP_STATUS_CH with arg1 1 first. Progress then climbs by 1 to 15 every
         * 500 ms until it reaches a threshold, falls by the same steps, and ends once it drops
         * below 30.
         */
        @Override
        public void run() {
            super.run();
            mHandler.obtainMessage(StaticReceive.MSG_DATA_NIBP_STATUS_CH, 1, 0).sendToTarget();
            int progress = 0;
            // If StopMeasure ran before this point, only the opening status and the closing
            // message 1 are sent.
            if (isMeasure) {
                while (true) {
                    if (stop) {
                        break;
                    }
                    // The threshold is drawn anew on each pass, between 160 and 240, so inflation
                    // ends on the first step whose progress reaches that pass's draw.
                    if (progress >= getint(160, 240, 1000)) {
                        isdown = true;
                    }
                    if (!isdown) {
                        progress += getint(1, 15, 100);
                    } else {
                        progress -= getint(1, 15, 100);
                        // The value that falls below 30 is never reported.
                        if (progress < 30)
                            break;
                    }
                    mHandler.obtainMessage(StaticReceive.MSG_DATA_NIBP_REALTIME, 0, progress).sendToTarget();
                    try {
                        // An interrupt is only logged, and the loop carries on.
                        sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                isMeasure = false;
                // stop still being false means the loop ended by deflating below 30.
                if (!stop) {
                    Message msg = new Message();
                    Bundle mBundle = new Bundle();
                    msg.what = StaticReceive.MSG_DATA_NIBP_END;
                    msg.arg1 = 1;
                    msg.setData(mBundle);
                    msg.arg1 = 0;
                    pr = getint(60, 110, 100);
                    syst = getint(110, 200, 1000);
                    // Diastolic trails systolic by 30 to 40. For example, syst 150 and a draw of
                    // 35 give dia 115.
                    dia = syst - getint(30, 40, 100);
                    // nextInt(6) yields a grade from 0 to 5.
                    rank = new Random().nextInt(6);
                    mBundle.putInt("nSYS", syst);
                    mBundle.putInt("nDIA", dia);
                    mBundle.putInt("grade", rank);
                    mBundle.putInt("nPulse", pr);
                    mBundle.putInt("nBPErr", 10);
                    mHandler.sendMessage(msg);
                } else {
                    mHandler.obtainMessage(StaticReceive.MSG_DATA_NIBP_STATUS_CH, 2, 0).sendToTarget();
                }
            }
            // Sent on every path, so the handler clears send after this thread ends.
            handler.sendEmptyMessage(1);
        }
    }

    /**
     * @param min 最小数
     * @param max 最大数
     * @param len 范围长度
     * @Title: getint
     * @Description: 获取区间获取一个随机数和验证
     * @return: int 随机数
     */
    private int getint(int min, int max, int len) {
        // Draws integers from 0 to len-1 until one lies between min and max inclusive. For
        // example, getint(1, 15, 100) accepts 15 of every 100 possible draws. It only returns when
        // 0 <= min <= max < len; otherwise the loop never ends.
        int re;
        do {
            re = (int) (Math.random() * len);
        } while (re < min || re > max);
        return re;
    }

    /**
     * Built with the Looper of the thread that constructs DemoMode, so message 1 is handled on
     * that thread, not on SendCMD.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    send = null;
                    break;
            }
        }
    };
}
