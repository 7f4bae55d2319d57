/*
 * Draws a recorded ECG trace sample by sample as a sweeping waveform, using the base class's
 * drawing thread and screen buffer. run feeds one sample from the setData list every 8 ms, waits
 * while paused, and reports screen turns and the end of data to the handler. moveCanvas instead
 * jumps to a position by refilling the buffer at once. onDraw strokes the buffer and a cursor bar,
 * with heights from gethMm for the current ECG type and gain.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.fennolor.Health.R;
import com.fennolor.draw.BackGround;
import com.fennolor.draw.BaseDraw;

import java.util.List;

/**
 * 
 * <p>ClassName: DataPlayBackECGContentViewThread</p>
 * <p>Description:这是ECG画图的view。连续出波功能</p>
 */
public class DataPlayBackECGContentViewThread extends BaseDraw {

	private List<Integer> ecgData;
	private int drawPost;
	protected float gain = 2.0f;
	private float heightMm = 0.0f;
	private float zoomECGforMm = 0.0f;
	private int ecgType = 1;
	// 判断是否画完数据了
	private boolean isRuning = false;

	public DataPlayBackECGContentViewThread(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public DataPlayBackECGContentViewThread(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DataPlayBackECGContentViewThread(Context context, int w, int h) {
		super(context, w, h);
	}

	public DataPlayBackECGContentViewThread(Context context) {
		super(context);
	}

	public void setData(List<Integer> data) {
		this.ecgData = data;
	}

	public boolean isRuning() {
		return isRuning;
	}

	public int getDrawPost() {
		return drawPost;
	}

	/**
	 * 同步滑动
	 * @param startPost
	 */
	public void moveCanvas(int startPost) {
		cleanWaveData();
		int arraycnt = 0;
		for (int i = startPost; i < ecgData.size(); i++) {
			if (arraycnt >= data2draw.length)
				break;
			data2draw[arraycnt++] = ecgData.get(i);
		}
		// drawPost points past the last copied sample, so a resumed run continues there; for
		// example, a 300-sample buffer filled from 900 in 1000 samples copies 100 and sets 1000.
		drawPost = startPost + arraycnt;
		// PLAYBACK_MSG_SCREEN carries the new start position in arg1.
		mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_SCREEN, startPost, 0).sendToTarget();
		postInvalidate();
	}

	public void setGain(int gain) {
		// Gain 0 gives half gain; any other value is used as the multiplier.
		this.gain = (gain == 0 ? 0.5f : gain);
	}

	@Override
	public void Stop() {
		super.Stop();
		// a paused thread waits in run(): it is woken to see stop and end
		Continue();
		// Reset so the next run starts from the first sample with an empty screen.
		drawPost = 0;
		cleanWaveData();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		heightMm = BackGround.fPXgetMMforY(h);
		if (ecgType == 1) {
			// Sets millimetres per sample unit: one grid height spans 416 units for type 1 and
			// 114.3 for every other type.
			zoomECGforMm = BackGround.gridHeigh / 416.0f;
		} else {
			zoomECGforMm = BackGround.gridHeigh / 114.3f;
		}
	}

	@Override
	public void run() {
		super.run();
		drawPost = 0;
		isRuning = false;

		// The loop holds this view's monitor for the whole run, which the wait() in the pause
		// branch needs.
		synchronized (this) {
			while (!this.stop) {
				isRuning = true;
				if (pause) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// With no data or buffer yet, the loop polls every 10 ms instead of failing.
				if(ecgData == null || data2draw == null){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// Reaching the end of the list leaves the loop; drawPost then equals the size, so
				// draw-over is sent below.
				if (drawPost < ecgData.size()) {
					addData(ecgData.get(drawPost));
					drawPost++;
				} else
					break;

				// 每满一屏就发消息移动坐标
				if (arraycnt == data2draw.length - 1)
					mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_SCREEN, drawPost + 1, 0).sendToTarget();
				// 8 ms per sample sets the playback speed, at most about 125 samples a second plus
				// drawing time.
				try {
					Thread.sleep(8);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			// A stop before the end leaves drawPost short of the size, so draw-over follows only
			// when every sample was drawn.
			isRuning = false;
			// 所有数据出完了，发消息通知主线程处理之后的事
			if (drawPost == ecgData.size()) {
				mHandler.sendEmptyMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_DRAWOVER);
			}
		}
	}
	
	public void goOn() {
		this.pause = false;
		this.stop = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInEditMode())
			return;
		paint.setPathEffect(cornerPathEffect);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.RED);
		paint.setStrokeWidth(dm.density);
		Path path1 = new Path();
		// The path starts at the first buffered sample and steps stepx px per sample.
		path1.moveTo(0, gethPx(data2draw[0]));

		for (int i = 0; i < data2draw.length; i++)
			path1.lineTo(i * stepx, gethPx(data2draw[i]));

		canvas.drawPath(path1, paint);

		paint.setColor(getResources().getColor(R.color.wavebackground));
		paint.setStrokeWidth(dm.density * 3f);
		// A thick bar in the wave background colour at the current write position separates new
		// samples from those of the previous screen.
		canvas.drawLine(arraycnt * stepx, 0, arraycnt * stepx, height, paint);

	}
	
	/**
	 * 往上移是-y
	 * 返回的是Px
	 * @param data
	 * @return
	 */
	private float gethPx(int data) {
		return BackGround.fMMgetPxfory(gethMm(data));
	}
	
	/**
	 * 求出浮点数ecg数据的离y轴中心的mm距离
	 * @param data
	 * @return
	 */
	protected float gethMm(int data) {
		// Type 4 data sits on a baseline of 128, type 5 maps a 4096-unit range onto the view
		// height in pixels, and all other types use baseline 2048 with the grid scale.
		if (ecgType == 4) {
			return heightMm / 2.0f - zoomECGforMm * ((data - 128) * gain);
		} else if (ecgType == 5) {
			// For example, height 800 px, gain 2 and data 2560 give 800/4096 * 1024 = 200 px above
			// the middle.
			int tmpI = (int) (height / 4096.0f * ((data - 2048) * gain));
			return heightMm / 2.0f - BackGround.fPXgetMMforY(tmpI);
		} else {
			return heightMm / 2.0f - zoomECGforMm * ((data - 2048) * gain);
		}
	}

	public void setECGType(int ecgType) {
		this.ecgType = ecgType;
		// the scale of onSizeChanged, for a file of another type than the one at layout
		zoomECGforMm = BackGround.gridHeigh / (ecgType == 1 ? 416.0f : 114.3f);
	}

	/**
	 * 适应新的P1200_H600的ECG数据，2048基线下的数据dececg之后全为负数的问题，因为该原先H系列设备的ECG基线为128
	 * 所以这里直接在计算所有的ECG波形数据的y轴位置的时候才换算下
	 * @param data
	 * @return
	 */
	private float gethMmByNewH600(int data){
		int tmpI = (int) (height / 4096.0f * ((data - 2048) * gain));
		return BackGround.fMMgetPxfory(heightMm / 2.0f - BackGround.fPXgetMMforY(tmpI));
	}
}
