/*
 * Shows a BLE scale's weight and, once it is stable, its BMI. Only after the GATT connection does
 * it start a Receive thread filling Receive.originalData and a ScaleParser thread that decodes
 * frames from it. Weights reach the UI thread through mHandler as MSG_WEIGHT messages carrying
 * tenths of a kilogram and a final flag. onDestroy unregisters the receiver, stops both threads
 * and disconnects the manager.
 */
package com.fennolor.Health;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ble.service.BLEManager;
import com.ble.service.ReaderBLE;
import com.fennolor.base.FrameParser;
import com.fennolor.base.Receive;
import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.recvdata.ReceiveService;
import com.fennolor.tools.MySpeech;

import java.util.Locale;

/**
 * 体重页面（体重秤经BLE上传体重，显示体重及BMI并保存）
 * <p>
 * eBody-Scale的数据帧与其他设备相同（AA 55 id len type payload CRC，见BaseProtocol）：
 * <pre>
 *   A0/01  wL wH st    体重，单位0.1 kg（小端）；st bit0 = 1 为稳定后的最终体重
 * </pre>
 * 秤只发送，不接收命令。最终体重与按用户身高算出的BMI存入tb_WEIGHT。
 */
public class WeightActivity extends BaseActivity {

    private static final int ID_SCALE = 0xA0;
    private static final int MSG_WEIGHT = 1;

    private TextView tv_weight, tv_bmi, tv_state;
    private BLEManager manager;
    private Receive reader;
    private ScaleParser parser;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The reader check means only the first connect event starts threads, so a repeated
            // connect cannot start a second pair.
            if (BLEManager.ACTION_GATT_CONNECTED.equals(intent.getAction())) {
                if (reader == null) {
                    tv_state.setText(R.string.weight_stepon);
                    // Clearing the shared buffer before the reader starts drops bytes left over
                    // from an earlier device.
                    Receive.originalData.clear();
                    reader = new Receive(new ReaderBLE(BLEManager.mBleHelper), null);
                    reader.start();
                    parser = new ScaleParser();
                    parser.start();
                }
            } else {
                // Any other action, such as a disconnect, lands here. If reading never started,
                // the scale was never reached, so "not found" is shown instead of "disconnected".
                tv_state.setText(reader == null ? R.string.weight_notfound : R.string.weight_disconnected);
                stopRead();
            }
        }
    };

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_WEIGHT) {
                // arg1 holds tenths of a kilogram and arg2 is 1 for a final weight, so arg1 653
                // with arg2 1 shows 65.3 kg and then computes BMI.
                showWeight(msg.arg1 / 10f, msg.arg2 == 1);
            }
        }
    };

    @Override
    protected int getLayoutView() {
        return R.layout.activity_weight;
    }

    @Override
    protected Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.maintoolbar);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mToolbar.setTitle(R.string.weight_title);
        tv_weight = (TextView) findViewById(R.id.weight_value);
        tv_bmi = (TextView) findViewById(R.id.weight_bmi);
        tv_state = (TextView) findViewById(R.id.weight_state);
        tv_state.setText(R.string.weight_searching);

        IntentFilter filter = new IntentFilter();
        filter.addAction(BLEManager.ACTION_GATT_CONNECTED);
        filter.addAction(BLEManager.ACTION_GATT_DISCONNECTED);
        ReceiveService.registerOwnReceiver(this, receiver, filter);
        manager = new BLEManager(this);
        manager.connect(MyBluetooth.bluetoothArray[7]);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        stopRead();
        manager.disconnect();
        super.onDestroy();
    }

    private void stopRead() {
        // parser is created together with reader, so a non-null reader means parser can be stopped
        // too.
        if (reader != null) {
            reader.Stop();
            parser.Stop();
        }
    }

    /**
     * 显示体重，稳定后计算BMI（身高取自当前用户，单位cm）并保存
     */
    private void showWeight(float kg, boolean isFinal) {
        String weight = String.format(Locale.US, "%.1f", kg);
        tv_weight.setText(weight + " kg");
        if (!isFinal) {
            return;
        }
        String bmi = null;
        try {
            // Height is a string in centimetres. A null user or a height that is not a number
            // throws, which leaves bmi null. For example, height 170 gives m 1.7 and 65.3 kg gives
            // 65.3 / 2.89, shown as "22.6".
            float m = Float.valueOf(MainActivity.userInfo.height) / 100f;
            bmi = String.format(Locale.US, "%.1f", kg / (m * m));
        } catch (Exception e) {
            // 未登录或没有身高
        }
        tv_bmi.setText("BMI " + (bmi == null ? getString(R.string.const_data_nodata) : bmi));
        String result = getString(R.string.weight_title) + ": " + weight + " kg";
        // A row is stored only when BMI is known and a user is logged in; otherwise the result is
        // only spoken.
        if (bmi != null && MainActivity.getUserID() != null) {
            BaseData.WEIGHT data = new BaseData.WEIGHT();
            data.WEIGHT = weight;
            data.BMI = bmi;
            data.TIME = BaseData.getTime();
            data.from = "eBody-Scale";
            SQLManager.getSQLManger(this).insertWEIGHTData(data, MainActivity.getUserID());
            result = getString(R.string.measure_over_saved) + ", " + result + ", BMI " + bmi;
        }
        MySpeech.getInstance(this).showMsg(result, null, true);
    }

    /** 体重秤数据帧解析，稳定体重只上报一次 */
    private class ScaleParser extends FrameParser {
        /**
         * Remembers whether the previous scale frame was final, so a run of final frames is
         * reported only once.
         */
        private boolean wasFinal = false;

        @Override
        protected void onFrame(int id, int type, byte[] payload) {
            if (id == ID_SCALE && type == 0x01) {
                // Payload bytes 0-1 are the little-endian weight and bit 0 of byte 2 marks it
                // stable.
                boolean isFinal = (u(payload, 2) & 1) == 1;
                // For the frame sequence unstable, final, final, unstable, final, the messages
                // sent are unstable, final, unstable, final. The second final is skipped, so one
                // stable weighing is saved only once.
                if (!isFinal || !wasFinal) {
                    WeightActivity.this.mHandler.obtainMessage(MSG_WEIGHT, u16(payload, 0), isFinal ? 1 : 0).sendToTarget();
                }
                wasFinal = isFinal;
            }
        }
    }
}
