/*
 * Base of the scrolling wave views: it keeps one screen of samples in a ring, overwrites the
 * oldest point at arraycnt and asks for a redraw after each write. The ring is sized from the view
 * width at one point per dp and is reallocated empty whenever the size changes. A subclass
 * supplies run() as the feeding loop and reads stop and pause there.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.Arrays;

/**
 * 波形视图的基类：屏幕缓冲 data2draw 按 stepx 一个点循环写入，由后台线程（run）喂数据。
 * 子类的 run 在 synchronized(this) 中 wait() 暂停，故 Pause/Stop 不加锁，Continue 加锁并唤醒。
 */
public class BaseDraw extends View implements Runnable {

    protected DisplayMetrics dm;
    protected Paint paint;
    protected PathEffect cornerPathEffect;
    /** 每个点的横向步长（px），默认1dp */
    protected float stepx;
    protected int width, height;
    /** 屏幕上的点，尺寸确定前为null */
    protected int[] data2draw;
    /** data2draw 的写入位置 */
    protected int arraycnt = 0;
    /**
     * volatile so that the feeding thread sees flags set from the UI thread.
     */
    protected volatile boolean stop = false;
    protected volatile boolean pause = false;
    /** 尺寸确定、缓冲分配后为真 */
    protected boolean isCanDraw = false;
    protected Handler mHandler;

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

    public BaseDraw(Context context, int w, int h) {
        super(context);
        init(context);
        width = w;
        height = h;
        // This constructor allocates the ring from the given size, but isCanDraw only turns true
        // in onSizeChanged.
        initDrawDataArray();
    }

    private void init(Context context) {
        dm = context.getResources().getDisplayMetrics();
        paint = new Paint();
        paint.setAntiAlias(true);
        cornerPathEffect = new CornerPathEffect(dm.density * 2);
        stepx = dm.density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        initDrawDataArray();
        isCanDraw = data2draw != null;
    }

    /** 按宽度和步长重新分配屏幕缓冲 */
    protected void initDrawDataArray() {
        // Example: width 1080 px at density 3 gives 360 points; a width of 0 leaves data2draw
        // null.
        int len = stepx > 0 ? (int) (width / stepx) : 0;
        data2draw = len > 0 ? new int[len] : null;
        arraycnt = 0;
    }

    /** 写入一个点，写满一屏后从头覆盖；尺寸确定前丢弃 */
    public void addData(int value) {
        if (data2draw == null) {
            return;
        }
        data2draw[arraycnt] = value;
        arraycnt = (arraycnt + 1) % data2draw.length;
        // postInvalidate, not invalidate, because the feeding thread calls this off the UI thread.
        postInvalidate();
    }

    public void cleanWaveData() {
        if (data2draw != null) {
            Arrays.fill(data2draw, 0);
        }
        arraycnt = 0;
        postInvalidate();
    }

    @Override
    public void run() {
    }

    public void Pause() {
        pause = true;
    }

    /**
     * notifyAll throws unless the caller holds the monitor the paused loop waits on, which is why
     * only this method is synchronized.
     */
    public synchronized void Continue() {
        pause = false;
        notifyAll();
    }

    public void Stop() {
        stop = true;
    }

    public boolean isPause() {
        return pause;
    }

    public boolean isStop() {
        return stop;
    }

    public void setmHandler(Handler handler) {
        mHandler = handler;
    }
}
