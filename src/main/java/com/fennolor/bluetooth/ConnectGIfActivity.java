/*
 * Shows a looping animation with a hint while an ECG device connects, and closes itself when the
 * app sends the "gif_dismiss" broadcast.
 */
package com.fennolor.bluetooth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.Health.R;

/**
 * 心电设备连接中的动画页面：int extra "device" 100 为PC-80B，101 为H600；收到"gif_dismiss"广播后关闭
 */
public class ConnectGIfActivity extends AppCompatActivity {

    /**
     * Any broadcast matching the "gif_dismiss" filter closes the page; the intent's content is not
     * read.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connect_gif);
        // A missing extra counts as 100; any value other than 100 shows the H600 hint.
        int device = getIntent().getIntExtra("device", 100);
        TextView tv_hint = (TextView) findViewById(R.id.connect_gif_hint);
        tv_hint.setText(device == 100 ? R.string.connect_gif_pc80b : R.string.connect_gif_h600);
        ImageView img = (ImageView) findViewById(R.id.connect_gif_img);
        ((AnimationDrawable) img.getDrawable()).start();
        // Registered here and removed in onDestroy, so the page listens only while it exists.
        registerReceiver(receiver, new IntentFilter("gif_dismiss"));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }
}
