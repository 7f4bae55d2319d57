/*
 * Plots scrolling waveforms on a SurfaceView split at its vertical midline: a red SpO2 trace in
 * the lower half and respiration and snore traces in the upper half. Producers push samples into
 * two Fifo queues sized to the surface width, one sample per pixel column. A DrawThread calls
 * autoDraw repeatedly, and autoDraw draws the columns between the last drawn position and each
 * queue's offset(), wrapping to column 0 at the right edge. Each locked region is first refilled
 * from a grid bitmap built once in surfaceCreated. The add methods do nothing until surfaceCreated
 * sets bViewed, and surfaceDestroyed stops and joins the thread.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.fennolor.Health.R;
import com.fennolor.base.BaseDate;

import java.util.List;

public class WaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback
{
	private static final String TAG = "frf";
	protected SurfaceHolder mHolder;
	protected Paint mPaint;
	protected Canvas mCanvas;
	protected Bitmap mBackBitmap = null;
	public int mBackColor = getResources().getColor(R.color.wavebackground);
	private int mGridColor = Color.DKGRAY;
	private float resx;
	public float mGridSize;
	public int mSurfaceWidth;
	public int mSurfaceHeight;
	/**
	 * Y coordinate of the midline: SpO2 is drawn below it and respiration and snore above it.
	 */
	private int dHight;
	/**
	 * Next column to draw for each trace, kept in the range 0 to mSurfaceWidth - 1.
	 */
	private int mSnorePosition;
	private int mSpO2Position;
	private Fifo<RespirationAndSnore> mSnoreQueue;
	private Fifo<BaseDate.Wave> mSpO2Queue;
	private Handler mHandler;
	private boolean bViewed;
	DrawThread mDrawTh;
	/**
	 * Written on the UI thread in surfaceDestroyed and read by the draw loop, so it is volatile.
	 */
	volatile boolean bStopDraw = false;
	/**
	 * Sent to mHandler from the draw thread when a drawn SpO2 sample has flag 1.
	 */
	public static final byte MSG_DATA_PULSE = 0x23;

	int breathColor = getResources().getColor(R.color.color_breath);
	int snoreColor = getResources().getColor(R.color.color_snore);

	public WaveSurfaceView(Context context) {
		super(context);
		init(context);
	}

	public WaveSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context cont) {
		mHolder = getHolder();
		mHolder.addCallback(this);
		
		mPaint = new Paint();
	    mPaint.setStrokeWidth(1);			//设置画笔的笔触的粗细
	    mPaint.setAntiAlias(true);
	    
	    // Pixels per millimetre, from dots per inch divided by 25.4; at 254 dpi this is 10, giving
	    // a 50 px grid cell of 5 mm.
	    resx = cont.getResources().getDisplayMetrics().densityDpi/25.4f;
	    mGridSize = resx * 5;
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) 
	{
		mSurfaceWidth = this.getWidth();
		mSurfaceHeight = this.getHeight();
		dHight = mSurfaceHeight / 2;
		mSnoreQueue = new Fifo<RespirationAndSnore>(RespirationAndSnore.class, mSurfaceWidth);
		mSpO2Queue = new Fifo<BaseDate.Wave>(BaseDate.Wave.class, mSurfaceWidth);

		mBackBitmap = Bitmap.createBitmap(mSurfaceWidth, mSurfaceHeight, Bitmap.Config.ARGB_8888);
		mCanvas = new Canvas(mBackBitmap);
		mCanvas.drawColor(mBackColor);
		// At this point mCanvas still wraps mBackBitmap, so the grid goes into the bitmap;
		// screenClear then replaces mCanvas with the locked surface canvas, so this order matters.
		drawGrid(0, 0, mSurfaceWidth, mSurfaceHeight);
		screenClear();
		bViewed = true;
		mDrawTh = new DrawThread("surface draw thread");
		mDrawTh.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder)
	{
		// The draw thread sees this flag and leaves its loop; it is waited for, so it no longer
		// touches the surface or the queues. Positions reset so that a recreated surface starts
		// drawing from column 0.
		bStopDraw = true;
		try {
			mDrawTh.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mDrawTh = null;
		bViewed = false;
		mSnoreQueue.clear();
		mSpO2Queue.clear();
		mSpO2Position = 0;
		mSnorePosition = 0;
	}

	/**
	 * When the queue is full the oldest sample is dropped first, so pushing never waits; samples
	 * arriving before surfaceCreated are discarded.
	 */
	public void addSpO2Wave(List<BaseDate.Wave> data) {
		if(bViewed){
			for(int i=0; i<data.size(); i++){
				if(mSpO2Queue.space() == 0){
					mSpO2Queue.pop();
				}
				mSpO2Queue.push(data.get(i));
			}
		}
	}

	public void addRespirationAndSnoreWave(int respiration, int snore) {
		if(bViewed){
			RespirationAndSnore p = new RespirationAndSnore(respiration, snore);
			if(mSnoreQueue.space() == 0){
				mSnoreQueue.pop();
			}
			mSnoreQueue.push(p);
		}
	}

	class DrawThread extends Thread {
	    public DrawThread(String tag) {
	    	// Cleared here so that a thread built after an earlier surfaceDestroyed does not exit
	    	// at once.
	    	bStopDraw = false;
	        setName(tag);
	    }

	    @Override
	    public void run() {
	        while(!bStopDraw){
	            autoDraw();
	        }
	    }
	}

	protected void drawGrid(int startX, int startY, int endX, int endY) 
	{
		mPaint.setColor(mGridColor);
		mPaint.setStrokeWidth(0.5f);
		
		// i is an int, so the compound addition truncates each step; a grid size of 7.87 advances
		// 7 pixels.
		for(int i=startY; i<=endY;){
			mCanvas.drawLine(startX, i, endX, i, mPaint);
			i += mGridSize;
		}
		for(int i=startX; i<=endX;){
			mCanvas.drawLine(i, startY, i, endY, mPaint);
			i += mGridSize;
		}
		mPaint.setColor(Color.DKGRAY);
		mPaint.setStrokeWidth(4f);
		mCanvas.drawLine(0, dHight, mSurfaceWidth, dHight, mPaint);
		
	}

	public void screenClear() 
	{
		beginPaint(0, mSurfaceWidth, 0, mSurfaceHeight);
		Rect src = new Rect(0, 0, mBackBitmap.getWidth(), mBackBitmap.getHeight());
		Rect dst = new Rect(0, 0, mBackBitmap.getWidth(), mBackBitmap.getHeight());
		mCanvas.drawBitmap(mBackBitmap, src, dst, mPaint);
		endPaint();
	}

	protected int beginPaint(int lef, float width, int top, int bottom) {
		// The rect reaches 20 px past the new samples and one row below bottom; lef 98 and width 6
		// give Rect(98, top, 124, bottom + 1).
		Rect a = new Rect(lef, top, (int)(lef+width+20), bottom+1);
		mCanvas = mHolder.lockCanvas(a);
		if (mCanvas == null || mHolder == null) {
			return -1;
		}
		mPaint.setColor(mBackColor);
		mPaint.setStrokeWidth(2);
		mCanvas.drawRect(a, mPaint);
		// Restoring the grid over the whole rect erases the old trace, including the 20 px ahead
		// of the sweep, which leaves a blank gap before the pen.
		mCanvas.drawBitmap(mBackBitmap, a, a, mPaint);
		return 0;
	}

	protected void endPaint() {
		if (mHolder != null && mCanvas != null){
			mHolder.unlockCanvasAndPost(mCanvas);
		}
	}

	private int autoDraw()
	{
		if (!bViewed) {
			return 0;
		}
		int start = 0, end;
		while (mSpO2Queue.offset() != mSpO2Position) {
			start = mSpO2Position;
			// If the offset is behind the position, the queue has wrapped. With width 300,
			// position 290 and offset 5, the first pass draws 10 columns and sets the position to
			// 0, and the second pass draws columns 0 to 4.
			end = (mSpO2Queue.offset() > mSpO2Position) ? mSpO2Queue.offset() : mSurfaceWidth;
			int number = end - start;
			if (beginPaint(start-2, number+4, dHight, mSurfaceHeight) != 0) {
				return 0;
			}
			// The locked region starts two columns back and its background was just restored, so
			// the segment joining those two earlier samples is redrawn.
			if(start>1){
				drawLine1(start-2, mSpO2Queue.getAbs(start-2).data, start-1, mSpO2Queue.getAbs(start-1).data);
			}
			for (int i = 0; i < number; i++) {
				// At column 0 there is no earlier column in this sweep, so no line is drawn back
				// from the right edge.
				if ((mSpO2Position == 0) && (i == 0)) continue;
				drawLine1(mSpO2Position + i - 1, mSpO2Queue.getAbs(mSpO2Position + i - 1).data,
						  mSpO2Position + i, mSpO2Queue.getAbs(mSpO2Position + i).data);
				if (mSpO2Queue.getAbs(mSpO2Position + i - 1).flag == 1) {
					if (mHandler != null)
						mHandler.sendEmptyMessage(MSG_DATA_PULSE);
				}
			}
			endPaint();
			mSpO2Position = (mSpO2Position + number) % mSurfaceWidth;
		}

		while (mSnoreQueue.offset() != mSnorePosition) {
			start = mSnorePosition;
			end = (mSnoreQueue.offset() > mSnorePosition) ? mSnoreQueue.offset() : mSurfaceWidth;
			int number = end - start;
			if (beginPaint(start-2, number+4, 0, dHight) != 0) {
				return 0;
			}
			if(start>1){
				drawLine2(start-2, mSnoreQueue.getAbs(start-2), start-1, mSnoreQueue.getAbs(start-1));
			}
			for (int i = 0; i < number; i++) {
				if ((mSnorePosition == 0) && (i == 0)) continue;
				drawLine2(mSnorePosition + i - 1, mSnoreQueue.getAbs(mSnorePosition + i - 1),
						  mSnorePosition + i, mSnoreQueue.getAbs(mSnorePosition + i));
			}
			endPaint();
			mSnorePosition = (mSnorePosition + number) % mSurfaceWidth;
		}
		
		return 1;
	}

	private void drawLine1(int a1, int k1, int a2, int k2) {
		if (mCanvas == null) {
			return;
		}
		mPaint.setColor(Color.RED);
		// Integer scaling maps 0 to the bottom and 128 to the midline; with height 400 and dHight
		// 200, value 64 gives y = 300.
		k1 = (mSurfaceHeight - k1 * dHight / 128);
		k2 = (mSurfaceHeight - k2 * dHight / 128);
		mCanvas.drawLine(a1, k1, a2, k2, mPaint);
	}

	private void drawLine2(int a1, RespirationAndSnore k1, int a2, RespirationAndSnore k2) {
		if (mCanvas == null) {
			return;
		}
		mPaint.setColor(breathColor);
		// Full scale 4096 reaches the top edge; value 2048 with dHight 200 gives y = 100.
		int r1 = (dHight - k1.respiration * dHight / 4096);
		int r2 = (dHight - k2.respiration * dHight / 4096);
		mCanvas.drawLine(a1, r1, a2, r2, mPaint);
		mPaint.setColor(snoreColor);
		r1 = (dHight - k1.snore * dHight / 4096);
		r2 = (dHight - k2.snore * dHight / 4096);
		mCanvas.drawLine(a1, r1, a2, r2, mPaint);
	}

	/**
	 * The handler receives MSG_DATA_PULSE from the draw thread, not from the UI thread.
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}

	public class RespirationAndSnore {
		public int respiration;
		public int snore;

		public RespirationAndSnore(int respiration, int snore){
			this.respiration = respiration;
			this.snore = snore;
		}
	}

	public class Axis3Accele {
		public int x;
		public int y;
		public int z;

		public Axis3Accele(int x, int y, int z){
			this.x = x;
			this.y = y;
			this.z = z;
		}
	}
}
