/*
 * Draws the whole ECG recording as a miniature strip and marks the part shown in the main view
 * with a green frame. setData fixes how many samples fold into one pixel column. onDraw renders
 * the strip into a bitmap and overlays the frame at rectStart. Touches are turned back into sample
 * positions and sent to the handler, so setmHandler must come before any touch.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

public class DataPlayBackECGThumbnail extends View {

	/**
	 * Sized in onSizeChanged to the view width in dp; only its length is used, as the sample count
	 * of the framed window.
	 */
	protected int[] data2draw;

	protected DisplayMetrics dm;
	protected float gain = 2.0f;
	protected int width = 0;
	private int height = 0;
	private Paint paint;

	private boolean is80BMode = false;
	/**
	 * Set from is80BMode in onSizeChanged, so setIs80BMode must come before layout to take effect.
	 */
	private float scaleY = 1.0f;

	private List<Integer> drawData;
	private int extPoint = 1;
	private int rectStart = 0;
	private float zoom4Thum = 0.0f;
	private float preX = 0.0f;
	private Handler mHandler;

	public DataPlayBackECGThumbnail(Context context) {
		super(context);
		init(context);
	}

	public DataPlayBackECGThumbnail(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	public DataPlayBackECGThumbnail(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		if (is80BMode) {
			// A sixth of the height spans 416 units in 80B mode and 114.3 units otherwise.
			scaleY = height / 6.0f / 416.0f;
		} else {
			scaleY = height / 6.0f / 114.3f;
		}
		if (isInEditMode())
			return;
		data2draw = new int[(int) (w / dm.density)];

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (drawData != null) {
			Bitmap bp = drawBitmap();
			Matrix m = new Matrix();
			// The bitmap has the view's width, so the horizontal factor is 1.
			m.postScale((width + 0.0f) / bp.getWidth(), 1.0f);
			canvas.drawBitmap(bp, m, paint);
			drawRect(canvas);
		}
	}

	public void setData(List<Integer> listHandle) {
		drawData = listHandle;
		// 至少取1个点的步长，数据少于屏幕宽度时避免步长为0
		extPoint = Math.max(1, listHandle.size() / dm.widthPixels);
		zoom4Thum = 1.0f / extPoint;
		setRectStart(0);
	}

	public void setRectStart(int start) {
		rectStart = start;
		postInvalidate();
	}

	public void setmHandler(Handler mHandler) {
		this.mHandler = mHandler;
	}

	public void setGain(int gain) {
		this.gain = (gain == 0 ? 0.5f : gain);
	}

	private Bitmap drawBitmap() {
		paint.setStrokeWidth(dm.density);
		paint.setColor(Color.YELLOW);
		paint.setStyle(Paint.Style.FILL);
		Bitmap bp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas can = new Canvas(bp);
		// Clears the bitmap to fully transparent.
		can.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
		int xIndex = 0;
		// Stops extPoint short of the end so i + extPoint stays in the list; each step draws one
		// segment 1 px wide.
		for (int i = 0; i < drawData.size() - extPoint; i += extPoint) {
			int startdata = drawData.get(i);
			int stopdata = drawData.get(i + extPoint);
			// A value of -1 marks a gap, and segments touching it are left out.
			if (startdata != -1 && stopdata != -1) {
				can.drawLine(xIndex, getY(startdata), xIndex + 1, getY(stopdata), paint);
			}
			xIndex += 1;
		}
		return bp;
	}

	private void drawRect(Canvas canvas) {
		paint.setStrokeWidth(dm.density * 2.0f);
		paint.setColor(Color.GREEN);
		paint.setStyle(Paint.Style.STROKE);
		// The frame covers samples rectStart to rectStart + data2draw.length, scaled to columns;
		// for example, rectStart 5500 at zoom 1/55 starts at x 100.
		canvas.drawRect(zoom4Thum * rectStart, 0, zoom4Thum * (rectStart + data2draw.length), height, paint);
	}

	private float getY(int data) {
		int tmpI = 0;
		if (is80BMode) {
			tmpI = data - 2048;
		} else {
			tmpI = data - 128;
		}
		// The baseline sits at mid-height, and larger values go up.
		return (height / 2 - tmpI * gain * scaleY);
	}

	/**
	 * is 800b?
	 * @param is80b
	 */
	public void setIs80BMode(boolean is80b) {
		this.is80BMode = is80b;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// The x offset uses half the height. PLAYBACK_MSG_TH_DOWN carries the sample index in
				// arg1. mHandler must be set before any touch arrives.
				mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_TH_DOWN, fromXgetPosition(event.getX() - height / 2), 0).sendToTarget();
				preX = event.getX();
				break;
			case MotionEvent.ACTION_MOVE:
				// preX is set only on the down event, so every move beyond 10 px of that point
				// sends the same message as the down event.
				if (Math.abs(event.getX() - preX) >= 10) {
					mHandler.obtainMessage(DataPlayBackECGViewActivity.PLAYBACK_MSG_TH_DOWN, fromXgetPosition(event.getX() - height / 2), 0).sendToTarget();
				}
				break;
		}
		return true;
	}

	private int fromXgetPosition(float x) {
		// x / zoom4Thum equals x * extPoint, so x 100 at 55 samples per column gives sample 5500.
		if (x < 0)
			x = 0;

		// Negative x is clamped to 0 and a touch past the last sample gives the end of the data,
		// so playback ends there as it does after the last sample.
		return Math.min((int) (x / zoom4Thum), drawData.size());
	}
}
