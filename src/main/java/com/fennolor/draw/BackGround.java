/*
 * Draws the grid behind a wave and owns the static px/mm scale that wave views use to place their
 * points. Each instance reads the screen density when it is created. onDraw lays lines at 1 mm or
 * 5 mm steps, counted by index, and then a calibration pulse scaled by gain at the middle height.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.fennolor.Health.R;

/**
 * 波形背景网格（1mm小格、5mm大格），并提供全局的px/mm换算。
 * 换算状态是静态的，布局中应放在波形视图之前，使其先确定尺寸。
 */
public class BackGround extends View {

    /** 一个大格的高度(mm) */
    public static float gridHeigh = 5;
    /** 网格区域高度(px) */
    public static int mHeight;
    /** 每毫米的像素数 */
    private static float pxPerMm = 160 / 25.4f;

    /** 心电模式画1mm小格，否则只画5mm大格 */
    public boolean isECGMode = true;
    private boolean isDrawScale = true;
    private float gain = 2;
    private int mWidth;
    private Paint paint = new Paint();

    /**
     * Until any BackGround is created, the scale assumes 160 dpi; init replaces it with the real
     * density, so 320 dpi gives about 12.6 px per mm.
     */
    public BackGround(Context context) {
        super(context);
        init(context);
    }

    public BackGround(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BackGround(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        pxPerMm = context.getResources().getDisplayMetrics().densityDpi / 25.4f;
    }

    public static float fPXgetMMforY(float px) {
        return px / pxPerMm;
    }

    public static float fMMgetPxfory(float mm) {
        return mm * pxPerMm;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
    }

    /** 网格按波形视图的尺寸重画 */
    public void setViewHeight(int w, int h) {
        mWidth = w;
        mHeight = h;
        postInvalidate();
    }

    /** 增益决定定标方波的高度，0为×0.5 */
    public void setGain(int gain) {
        // 0 maps to half size; any other value is used as the factor itself.
        this.gain = gain == 0 ? 0.5f : gain;
        postInvalidate();
    }

    /** 是否画定标方波 */
    public void setDrawScale(boolean isDrawScale) {
        this.isDrawScale = isDrawScale;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(getResources().getColor(R.color.wavebackground));
        float step = isECGMode ? pxPerMm : pxPerMm * gridHeigh;
        int i = 0;
        // x is recomputed from the counter, not summed, so float error does not build up, and i
        // tells setGridPaint which line this is.
        for (float x = 0; x <= mWidth; x = ++i * step) {
            setGridPaint(i);
            canvas.drawLine(x, 0, x, mHeight, paint);
        }
        i = 0;
        for (float y = 0; y <= mHeight; y = ++i * step) {
            setGridPaint(i);
            canvas.drawLine(0, y, mWidth, y, paint);
        }
        if (isDrawScale) {
            // 定标方波：1mV，增益×1时高5mm
            float base = mHeight / 2f + fMMgetPxfory(gain * gridHeigh) / 2;
            float top = base - fMMgetPxfory(gain * gridHeigh);
            // The pulse runs on the baseline from 2 to 4 mm, across a 5 mm wide top from 4 to 9
            // mm, then back on the baseline to 11 mm; drawLines reads the array as five start/end
            // segments.
            float x0 = fMMgetPxfory(2), x1 = fMMgetPxfory(4), x2 = fMMgetPxfory(9), x3 = fMMgetPxfory(11);
            paint.setColor(Color.BLACK);
            paint.setStrokeWidth(2);
            canvas.drawLines(new float[]{x0, base, x1, base, x1, base, x1, top, x1, top, x2, top,
                    x2, top, x2, base, x2, base, x3, base}, paint);
        }
    }

    private void setGridPaint(int index) {
        // In ECG mode every fifth 1 mm line (index 0, 5, 10 and so on) is a darker, thicker 5 mm
        // line; in the other mode every line is a major one.
        boolean major = !isECGMode || index % (int) gridHeigh == 0;
        paint.setColor(major ? Color.rgb(0xE0, 0x90, 0x90) : Color.rgb(0xF4, 0xD0, 0xD0));
        paint.setStrokeWidth(major ? 1.5f : 0.5f);
    }
}
