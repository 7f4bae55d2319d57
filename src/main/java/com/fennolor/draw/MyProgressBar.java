/*
 * Fills the whole view with the background color, then draws a progress-colored rectangle from the
 * left edge whose width is progress / max of the view width. Only setProgress schedules a redraw;
 * setMax and the color setters just store values that appear on the next draw.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyProgressBar extends View{
	private int max = 0;
	private int progress = 0;
	private int backgroupColor = Color.WHITE;
	private int progressColor = Color.BLUE;
	private Paint mPaint;
	private int width = 0;
	private int height = 0;

	public MyProgressBar(Context context) {
		super(context);
		init();
	}

	public MyProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MyProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}


	private void init() {
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
	}


	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setColor(progressColor);
		canvas.drawColor(backgroupColor);

		// E.g. progress 30, max 120 gives 0.25, a bar a quarter of the width. max is 0 until
		// setMax, and the float division then gives NaN (progress 0) or Infinity.
		float progressRate = (float) progress / (float) max;
		canvas.drawRect(0, 0, width*progressRate, height,
				mPaint);
	}

	public int getMax() {
		return max;
	}

	public void setMax(int max) {
		this.max = max;
	}

	public int getProgrees() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
		postInvalidate();
	}

	public int getBackgroupColor() {
		return backgroupColor;
	}

	/**
	 * The color is only kept for onDraw's drawColor; super is not called, so the View's own
	 * background is unchanged and no redraw is scheduled.
	 */
	@Override
	public void setBackgroundColor(int backgroupColor) {
		this.backgroupColor = backgroupColor;
	}

	public int getProgreesColor() {
		return progressColor;
	}

	public void setProgressColor(int progreesColor) {
		this.progressColor = progreesColor;
	}



}
