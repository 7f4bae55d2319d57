/*
 * Renders a scrolling pulse or ECG waveform. The run loop takes samples one at a time from
 * StaticReceive.WAVE_BUFFER, passes each to addData and paces itself with timed waits on this
 * object's monitor; while paused it waits until notified. onDraw builds a path from data2draw,
 * mapping each value to a y pixel through gethPx. That choice is between two ECG scalings, set by
 * gain and isNewH600, and a linear pulse scaling. A marker line is then drawn at index arraycnt.
 * Setters change gain, colour, horizontal step and an optional message drawn at the top left.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;

import com.fennolor.Health.R;
import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

/**
 * 绘制脉搏波/心电波形，数据由后台线程读取
 *
 */
public class DrawSPOWave extends BaseDraw {

    private String msg;
    /**
     * Pulse values from 0 to 200 span the full view height.
     */
    private final int ySpo2Max = 200;
    //心电每毫米对应的缩放比例
    private float zoomECGforMm = 0f;
    /**
     * Multiplies the ECG offset from the baseline; setGain maps 0 to 0.5.
     */
    protected float gain = 2;
    private float zoomSpo2 = 0f;
    private float heightMm = 0;
    private boolean isNewH600 = false;
    private int mWaveColor = Color.RED;

    public DrawSPOWave(Context context) {
        super(context);
    }

    public DrawSPOWave(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawSPOWave(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 继续绘制并清空波形数据
     */
    @Override
    public synchronized void Continue() {
        super.Continue();
        // Clearing after resuming drops samples that piled up while paused.
        cleanWaveData();
    }

    @Override
    public void cleanWaveData() {
        // The shared static buffers are emptied before the base class clears its own data.
        StaticReceive.WAVE_BUFFER.clear();
        StaticReceive.SPORECT_BUFFER.clear();
        super.cleanWaveData();
    }

    @Override
    public void run() {
        super.run();
        synchronized (this) {
            // stop is checked once per pass, so the loop ends at the next wake-up after it is set.
            while (!stop) {
                try {
                    if (pause) {
                        // This wait has no timeout, so only a notify on this object lets a paused
                        // loop continue.
                        wait();
                    }
                    // One wave sample is taken per pass; the timed wait that follows sets the
                    // playback speed and, unlike a sleep, lets Continue take the monitor meanwhile.
                    if (StaticReceive.WAVE_BUFFER.size() > 0) {
                        // Removing index 0 takes the oldest sample first.
                        BaseDate.Wave wav = StaticReceive.WAVE_BUFFER.remove(0);

                        addData(wav.data);
                        // A flag of 1 is passed on as a message to mHandler so the pulse can be
                        // marked outside this thread.
                        if (wav.flag == 1) {
                            //心电  血氧 标记异常信号
                            mHandler.sendEmptyMessage(StaticReceive.MSG_DATA_PULSE);
                        }
                        if (StaticReceive.isECGData) {
                            // A backlog shortens the wait, 6 ms instead of 9 for ECG and 18
                            // instead of 25 otherwise, so the buffer drains faster than it fills.
                            if (StaticReceive.WAVE_BUFFER.size() > 25) {
                                wait(6);
                            } else {
                                wait(9);
                            }
                        } else {
                            if (StaticReceive.WAVE_BUFFER.size() > 20) {
                                wait(18);
                            } else {
                                wait(25);
                            }
                        }
                    } else {
                        // With no samples queued, the loop checks again every 500 ms.
                        wait(500);
                    }
                } catch (Exception e) {
                    // InterruptedException also lands here and the loop carries on, so only stop
                    // ends it.
                    e.printStackTrace();
                }
            }
            // Buffers are cleared once the loop exits.
            cleanWaveData();
        }
    }

	@Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            return;
        }
        if (!isCanDraw) {
            return;
        }

        if (msg != null && !msg.equals("")) {
            drawMsg(canvas);
        }

        // 创建path
        paint.setPathEffect(cornerPathEffect);
        paint.setStyle(Paint.Style.STROKE);
        /***************得到数据画图********************/
        Path path = new Path();
        // The path starts at the bottom left and then joins the first sample.
        path.moveTo(0, height);
        for (int i = 0; i < data2draw.length; i++) {
            float y = gethPx(data2draw[i]);
            // Sample i sits at x = i * stepx; with a stepx of 3, sample 10 is at x 30.
            path.lineTo(i * stepx, y);
        }
        paint.setColor(mWaveColor);
        paint.setStrokeWidth(dm.density);
        canvas.drawPath(path, paint); // 画曲线
        /************画数据结束**********************/

        // 画0浮标
        paint.setColor(getResources().getColor(R.color.wavebackground));
        paint.setStrokeWidth(5);
        // A 5 px vertical bar in the background colour is drawn at sample index arraycnt, over the
        // wave.
        canvas.drawLine(arraycnt * stepx, 0, arraycnt * stepx, height, paint);
    }

    /**
     * 添加提示语句
     * @param canvas 画板
     */
    private void drawMsg(Canvas canvas) {
        TextPaint mPaint = new TextPaint();

        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(2 * dm.density);
        mPaint.setColor(Color.BLACK);
        mPaint.setTextSize(20 * dm.density);

        // Text wraps at the view width minus 8 px.
        StaticLayout sl = new StaticLayout(msg, mPaint, width - 8, Layout.Alignment.ALIGN_NORMAL,
                1.0F, 0.0F, false);
        // The translation is undone after the text, so the wave and marker keep their place.
        canvas.save();
        canvas.translate(6, 40); // 从(6,40)开始画
        sl.draw(canvas);
        canvas.restore();
    }

    /**
     * 当窗口大小变化时触发
     */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        //转换比例mm
        zoomECGforMm = BackGround.gridHeigh / 114.3f;
        // A 400 px view gives 2 px per unit, so a pulse value of 100 is drawn at y 200.
        zoomSpo2 = height / (float) ySpo2Max;

        //心电区域高度(mm)
        heightMm = BackGround.fPXgetMMforY(BackGround.mHeight);

		// 创建path
        paint.setPathEffect(cornerPathEffect);
        paint.setStyle(Paint.Style.STROKE);
	}

    /**
     * 根据参数换算成视图数值
     *
     * @param value 波形值
     * @return 高度
     */
	private float gethPx(int value) {
        if (StaticReceive.isECGData) {
            if (isNewH600) {
                return gethMmByNewH600(value);
            } else {
                return gethMm(value);
            }
        }

        // Screen y grows downward, so pulse value 0 sits on the bottom edge and 200 on the top.
        return height - zoomSpo2 * value;
    }

    /**
     * 心电波形值换算为像素高度(与增益有关)
     *
     * @param value 波形值
     * @return 高度
     */
    private float gethMm(int value) {
        // 128 is drawn on the centre line and larger values rise. With gain 2, a value of 138 sits
        // 20 * zoomECGforMm mm above the centre.
        float y = heightMm / 2 - zoomECGforMm * ((value - 128) * gain);

        return BackGround.fMMgetPxfory(y);
    }

    /**
     * 兼容新H600
     *
     * @param value 波形值
     * @return 高度
     */
    private float gethMmByNewH600(int value) {
        // 2048 maps to the centre. With height 400 and gain 1, a value of 3072 gives 400/4096 *
        // 1024 = 100 px, converted to mm before subtracting from the centre.
        int thisvalue = (int) ((height / 4096f) * ((value - 2048) * gain));
        return BackGround.fMMgetPxfory(heightMm / 2 - BackGround.fPXgetMMforY(thisvalue));
    }

    public void setNewH600(boolean newH600) {
        isNewH600 = newH600;
    }

    public void setGain(int gain) {
        this.gain = 0 == gain ? 0.5f : gain;
    }

    /**
     * 打印提示消息
     *
     * @param msg
     */
    public void drawMsg(String msg) {
        this.msg = msg;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    //设置波形颜色
    public void setWaveColor(int color) {
        // Takes effect on the next draw, since no redraw is requested here.
        this.mWaveColor = color;
    }

    /**
     * 设置波形的步长
     */
    public void setECGMode(boolean isECG) {
        if (isECG) {
            // ECG uses one density unit per sample and pulse uses 1.5; at density 2 that is 2 px
            // against 3 px. initDrawDataArray then runs with the new step.
            this.stepx = dm.density;
        } else {
            this.stepx = (dm.density / 2) * 3;
        }
        initDrawDataArray();
    }
}
