/*
 * Draws a waveform one sample at a time. addData stores the newest sample, advances a step counter
 * and schedules a redraw. onDraw then extends one shared Path from the previous point p to the new
 * point and strokes the whole path. Samples are placed vertically around 0x800, scaled by view
 * height and gain, and horizontally by stepCnt times the per-sample spacing derived from total.
 * cleanScreen rewinds the counter and flags the next draw to reset the path and clear the canvas.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;

public class ECGZoomWave extends View {
	private static final String TAG = "frf";
	private Paint wavePaint;
	private PointF p;
	protected int viewHeight;
	protected int viewWidth;
	protected float stepx = 1;
	
	private int stepCnt ;

	private float zoomECG;
	private int gain = 1;
	private int dataY;
	/**
	 * Samples per view width, 30 * 225 = 6750 by default; it is read only in onSizeChanged, so
	 * setTotal after layout changes the spacing only at the next size change.
	 */
	int total = 30 * 225;
	private boolean isClean;
	
	public ECGZoomWave(Context context) {
		super(context);
		p = new PointF();
		init(context);
	}

	public ECGZoomWave(Context context, AttributeSet attrs) {
		super(context, attrs);
		p = new PointF();
		init(context);
	}

	public ECGZoomWave(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		p = new PointF();
		init(context);
	}

	private Path mPath = new Path();

	private void init(Context context) {
		wavePaint = new Paint();
		wavePaint.setAntiAlias(true);
		wavePaint.setStyle(Paint.Style.STROKE);
		wavePaint.setColor(Color.RED);
		wavePaint.setStrokeWidth(1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewHeight = h;
		viewWidth = w;
		// Maps a 0x1000-wide sample range onto the full height at gain 1, e.g. h = 400 gives about
		// 0.0977 px per unit.
		zoomECG = h * 1.0f / 0x1000;
		// E.g. width 1350 over 6750 samples gives 0.2 px per sample.
		stepx = w * 1.0f / total;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 显示变化部分的X坐标
		wavePaint.setStrokeWidth(2f);
		wavePaint.setColor(Color.RED);
		float anX =stepCnt* stepx;
		float anY = getY(dataY);

		// The path keeps every segment since the last clean, so each frame restrokes the whole
		// trace; p carries the previous end point between frames.
		mPath.moveTo(p.x, p.y);// 此点为多边形的起点
		mPath.lineTo(anX, anY);

		canvas.drawPath(mPath, wavePaint);

		p.x = anX;
		p.y = anY;
		
		
		// The clean runs after this frame's segment is drawn, so the segment back to x = 0 is
		// stroked first; p then holds x = 0 as the start of the next trace.
		if (isClean) {
			mPath.reset();
			canvas.drawColor(Color.WHITE,PorterDuff.Mode.CLEAR);  
			isClean = false;
		}
	}
	
	public void addData(int y) {
		dataY = y;
		stepCnt++;
		postInvalidate();
	}

	public void setTotal(int total) {
		this.total = total;
	}

	/*
	 * 得到压缩的Y值
	 */
	private float getY(int aY) {
		// ret= mid -(y-0x800)*gain
		// 0x800 sits on the vertical midline; larger samples go up. With height 400, sample 0xC00
		// at gain 1 gives 200 - 0.0977*1024 = 100.
		return viewHeight / 2 - zoomECG * ((aY - 0x800) * gain);
	}


	public void setGain(int gain) {
		this.gain = gain;
	}

	public void cleanScreen() {
		 stepCnt = 0;
		 isClean = true;
		 postInvalidate();
	}

}
