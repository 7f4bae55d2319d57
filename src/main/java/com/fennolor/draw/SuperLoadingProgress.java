/*
 * Keeps a progress value and a loading, success or failure state, which onDraw turns into an arc
 * and, once finished, a mark. setProgress puts the view back into loading. Both finish methods set
 * progress to 100, so the ring is full under the mark. Failure is drawn in red and the other
 * states in green.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度（0..100），结束时画勾（成功）或叉（失败）。可在任意线程调用，重画用 postInvalidate。
 */
public class SuperLoadingProgress extends View {

    private static final int STATE_LOADING = 0, STATE_SUCCESS = 1, STATE_FAIL = 2;

    private volatile int progress = 0;
    private volatile int state = STATE_LOADING;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();

    public SuperLoadingProgress(Context context) {
        super(context);
    }

    public SuperLoadingProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperLoadingProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setProgress(int progress) {
        // Clamps to 0..100, so 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        state = STATE_LOADING;
        postInvalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void finishSuccess() {
        progress = 100;
        state = STATE_SUCCESS;
        postInvalidate();
    }

    public void finishFail() {
        progress = 100;
        state = STATE_FAIL;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is 4 dp converted to pixels.
        float stroke = getResources().getDisplayMetrics().density * 4;
        float size = Math.min(getWidth(), getHeight());
        // r leaves one stroke width inside the smaller side so the stroke stays within the view;
        // for example, a 100×100 view at density 2 gives stroke 8 and r 42.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, r = size / 2 - stroke;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        int color = state == STATE_FAIL ? Color.rgb(0xD0, 0x30, 0x30) : Color.rgb(0x30, 0xA0, 0x50);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        // The arc starts at -90 degrees, the top, and sweeps 3.6 degrees per percent, so a
        // progress of 25 draws a quarter ring.
        canvas.drawArc(oval, -90, 360 * progress / 100f, false, paint);
        if (state == STATE_SUCCESS) {
            // Two joined segments form the check: one goes down from left of centre to a point
            // below it, the other rises from there to the upper right.
            canvas.drawLines(new float[]{cx - r / 2, cy, cx - r / 8, cy + r / 3,
                    cx - r / 8, cy + r / 3, cx + r / 2, cy - r / 3}, paint);
        } else if (state == STATE_FAIL) {
            // The cross spans a square of side 2r/3 centred in the ring.
            float d = r / 3;
            canvas.drawLines(new float[]{cx - d, cy - d, cx + d, cy + d, cx + d, cy - d, cx - d, cy + d}, paint);
        }
    }
}
