/*
 * Draws a filled bar whose height follows the pulse wave. run() takes points from
 * StaticReceive.SPORECT_BUFFER on a background thread, turns each into a level from 0 to 1 against
 * a slowly decaying peak, and requests a redraw. onDraw paints the bar from the bottom up to that
 * level. The stop and pause flags inherited from BaseDraw control the loop, and while paused the
 * thread waits on this view's monitor.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

/**
 * 血氧棒图：后台线程取 StaticReceive.SPORECT_BUFFER 的脉搏波点，柱高为该点相对近期峰值的比例。
 */
public class DrawPC300SPO2Rect extends BaseDraw {

    private float level = 0;
    private float peak = 1;

    public DrawPC300SPO2Rect(Context context) {
        super(context);
    }

    public DrawPC300SPO2Rect(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawPC300SPO2Rect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void run() {
        super.run();
        while (!stop) {
            try {
                synchronized (this) {
                    // This is a loop because wait() can return while pause is still set; checking
                    // stop lets a stop request also end the pause.
                    while (pause && !stop) {
                        wait();
                    }
                }
                if (StaticReceive.SPORECT_BUFFER.size() > 0) {
                    BaseDate.Wave wave = StaticReceive.SPORECT_BUFFER.remove(0);
                    // 峰值缓慢回落，使柱高跟随信号强弱
                    peak = Math.max(peak * 0.995f, Math.max(1, wave.data));
                    // peak is never below the current point, so level stays within 0..1. For
                    // example, peak 100 and a point of 50 give peak 99.5 and level about 0.50, and
                    // a point at or below 0 gives 0.
                    level = Math.max(0, wave.data) / peak;
                    postInvalidate();
                    // Drains at 10 ms per point when more than 20 are queued so the bar catches
                    // up, otherwise at 20 ms.
                    Thread.sleep(StaticReceive.SPORECT_BUFFER.size() > 20 ? 10 : 20);
                } else {
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        paint.setPathEffect(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(0x20, 0xA0, 0x40));
        // The top edge is height×(1−level), so level 0 draws nothing and level 1 fills the view.
        canvas.drawRect(0, height * (1 - level), width, height, paint);
    }
}
