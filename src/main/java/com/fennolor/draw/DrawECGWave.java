/*
 * Moves samples from the shared wave buffer into the BaseDraw ring and the zoom view, and draws
 * the ring as one red path centred on the view's middle height. Empty slots hold the baseline, so
 * an unfilled screen shows a flat centre line. The millimetre scale comes from the static
 * BackGround conversion.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.fennolor.Health.R;
import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import java.util.Arrays;

/**
 * PC-80B / H600 实时心电波形（12位，基线2048，一大格416个单位×增益）。
 * 后台线程取 StaticReceive.WAVE_BUFFER 的点，同时送给放大视图 ECGZoomWave；
 * 带标记的点发 527（脉搏），有数据后超过 ECG_TIMEOUT 毫秒收不到数据发 530（超时）。
 */
public class DrawECGWave extends BaseDraw {

    public static final int MSG_PULSE = 527;
    public static final int MSG_TIME_OUT = 530;
    private static final long ECG_TIMEOUT = 5000;

    private ECGZoomWave zoomWave;
    /**
     * Multiplies the vertical scale; 2 by default, 0.5 after setGain(0).
     */
    private float gain = 2;
    private float zoomECGforMm;
    private float heightMm;

    public DrawECGWave(Context context) {
        super(context);
    }

    public DrawECGWave(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawECGWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setECGZoomWave(ECGZoomWave zoomWave) {
        this.zoomWave = zoomWave;
    }

    /** 0为×0.5 */
    public void setGain(int gain) {
        this.gain = gain == 0 ? 0.5f : gain;
    }

    @Override
    public void cleanWaveData() {
        // Pending samples are dropped too, so old data does not come back after clearing.
        StaticReceive.WAVE_BUFFER.clear();
        super.cleanWaveData();
        if (data2draw != null) {
            // super fills the ring with 0, which would be drawn far below the centre, so the
            // baseline is written back afterwards.
            Arrays.fill(data2draw, 2048);
        }
    }

    @Override
    protected void initDrawDataArray() {
        super.initDrawDataArray();
        if (data2draw != null) {
            Arrays.fill(data2draw, 2048);
        }
    }

    @Override
    public void run() {
        super.run();
        long lastData = 0;
        while (!stop) {
            try {
                synchronized (this) {
                    while (pause && !stop) {
                        wait();
                        // Reset after a pause so the paused time is not counted toward the
                        // timeout.
                        lastData = 0;
                    }
                }
                if (StaticReceive.WAVE_BUFFER.size() > 0) {
                    BaseDate.Wave wave = StaticReceive.WAVE_BUFFER.remove(0);
                    lastData = System.currentTimeMillis();
                    addData(wave.data);
                    if (zoomWave != null) {
                        zoomWave.addData(wave.data);
                    }
                    if (wave.flag == 1 && mHandler != null) {
                        mHandler.sendEmptyMessage(MSG_PULSE);
                    }
                    // Sleeps are shorter when more than 50 samples wait, so a backlog drains
                    // faster.
                    Thread.sleep(StaticReceive.WAVE_BUFFER.size() > 50 ? 4 : 6);
                } else {
                    // The timeout is armed only after data has arrived, and it fires once, since
                    // lastData stays 0 until the next sample.
                    if (lastData != 0 && System.currentTimeMillis() - lastData > ECG_TIMEOUT) {
                        lastData = 0;
                        if (mHandler != null) {
                            mHandler.sendEmptyMessage(MSG_TIME_OUT);
                        }
                    }
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Millimetres per sample unit: 5 / 416, about 0.012 mm.
        zoomECGforMm = BackGround.gridHeigh / 416f;
        heightMm = BackGround.fPXgetMMforY(h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode() || !isCanDraw) {
            return;
        }
        int[] data = data2draw;
        Path path = new Path();
        path.moveTo(0, getY(data[0]));
        for (int i = 1; i < data.length; i++) {
            path.lineTo(i * stepx, getY(data[i]));
        }
        paint.setPathEffect(cornerPathEffect);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.RED);
        paint.setStrokeWidth(dm.density);
        canvas.drawPath(path, paint);

        // 写入位置处的擦除条
        paint.setColor(getResources().getColor(R.color.wavebackground));
        paint.setStrokeWidth(dm.density * 3);
        // This bar in the background colour at the write position separates the new sweep from the
        // old one still shown to its right.
        canvas.drawLine(arraycnt * stepx, 0, arraycnt * stepx, height, paint);
    }

    private float getY(int value) {
        // y grows downward, so values above 2048 are drawn higher. Example: 2464 at gain 2 is
        // 5/416 × 416 × 2 = 10 mm above the centre.
        return BackGround.fMMgetPxfory(heightMm / 2 - zoomECGforMm * (value - 2048) * gain);
    }
}
