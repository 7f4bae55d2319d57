/*
 * Base view for simple custom drawing: it sets up one anti-aliased fill paint, a stroke width of
 * 8dp in pixels and the display metrics, and keeps the current size for subclasses to draw
 * against.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 简单绘图视图的基类：尺寸、填充画笔、线宽和屏幕参数
 */
public class BaseDraw extends View {

    protected int mBaseWidth, mBaseHeight;
    protected Paint mBasePaint;
    /** 圆环等的线宽(px)，默认8dp */
    protected float mBasePaintWidth;
    protected DisplayMetrics metrics;

    public BaseDraw(Context context) {
        super(context);
        init(context);
    }

    public BaseDraw(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BaseDraw(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        metrics = context.getResources().getDisplayMetrics();
        mBasePaint = new Paint();
        mBasePaint.setAntiAlias(true);
        mBasePaint.setStyle(Paint.Style.FILL);
        // Example: at density 2.0 the width is 16px.
        mBasePaintWidth = 8 * metrics.density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Both stay 0 until the first layout pass reports a size.
        mBaseWidth = w;
        mBaseHeight = h;
    }
}
