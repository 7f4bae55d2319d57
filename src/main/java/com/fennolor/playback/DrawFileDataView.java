/*
 * Draws recorded sample series as a scrollable waveform. The upper area shows the series at a
 * fixed number of points per view width. A strip along the bottom shows the whole recording shrunk
 * to fit, with a translucent bar marking the visible part. setSrcDrawDataMap does all the heavy
 * drawing once, into a grid bitmap, a content bitmap wide enough for every point and the thumbnail
 * bitmap, and onDraw only composes these. Scrolling is held in tanX, a zero-or-negative pixel
 * offset: drags in the upper area change it directly, while the strip maps the bar position to it
 * by the ratio of view width to bar width. A tap in the upper area draws a cursor and sends the
 * sample index to the handler from setHandler, which must be set before such a tap.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Handler;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import com.fennolor.constant.BaseData;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 回放文件数据的绘图
 *
 */
public class DrawFileDataView extends BaseDraw {

    //PC80B的数据类型
    public static final int DATAMODE_ECG_PC80B = 2;
    //PC300的数据类型
    public static final int DATAMODE_ECG_PC300 = 3;
    // touch slop distance
    private int mSlop = 0;

    public static final int DATAMODE_SPO = 1;

    /**
     * Rounds the joins of the waveform path with a 20 px radius, so corners between samples are
     * smoothed.
     */
    private CornerPathEffect cornerPathEffect = new CornerPathEffect(20);

    /**
     * Number of samples that fit across the view width; set in setSrcDrawDataMap and used to
     * derive stepXContent.
     */
    private int mPointCount = 0;

    private Bitmap mContentBitmap;

    private Canvas mContentCanvas;

    private Paint mContentPaint;

    private Paint mBackGroundPaint;

    private Paint mThumbnailPaint;

    /**
     * Series by key; each key also looks up its color in colors, so colors needs an entry for
     * every key.
     */
    private Map<String, List<Integer>> srcDrawDataMap;

    private Bitmap mThumbnailBitmap;

    private Canvas mThumbnailCanvas;

    private Bitmap mBackGroundBitmap;

    private Canvas mBackGroundCanvas;

    /**
     * Pixels per data unit in the content area: the background height over mMax - mMin.
     */
    private float scaleContent;

    private float scaleThumbnail;

    /**
     * Horizontal pixels between neighbouring samples in the content bitmap.
     */
    private float stepXContent;

    private int mMax;

    private int mMin;

    /**
     * The view width times the fraction of the content that fits on screen.
     */
    private float mProgressBarWidth = 0;

    private int mDataMode = 0;

    private long mStartTime = 0;

    private Map<String, Integer> colors;

    private Handler mHandler;

    /**
     * 进度条
     */
    private RectF mProgressBarRectf = new RectF();


    public DrawFileDataView(Context context) {
        super(context);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DrawFileDataView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DrawFileDataView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }


    /**
     * Only the thumbnail and background bitmaps and the paints are rebuilt here; the content
     * bitmap and the scales keep their old size until the next setSrcDrawDataMap.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);   //thumbnail takes 0.25 of the height, content area 0.75
        mThumbnailBitmap = Bitmap.createBitmap(w, (int) (h * 0.25), Bitmap.Config.ARGB_8888);
        mBackGroundBitmap = Bitmap.createBitmap(w, (int) (h * 0.75), Bitmap.Config.ARGB_8888);
        mThumbnailCanvas = new Canvas(mThumbnailBitmap);
        mBackGroundCanvas = new Canvas(mBackGroundBitmap);

        mContentPaint = new Paint(mBasePaint);
        mContentPaint.setStrokeWidth(3 * metrics.density);
        mContentPaint.setPathEffect(cornerPathEffect);
        mContentPaint.setStyle(Paint.Style.STROKE);
        // The thumbnail paint is only used to draw the scaled content bitmap.
        mThumbnailPaint = new Paint(mContentPaint);

        // Grid paint starts as a copy of the content paint; the grid methods later change its path
        // effect and color.
        mBackGroundPaint = new Paint(mContentPaint);
        mBackGroundPaint.setColor(Color.rgb(207, 207, 207));
        mBackGroundPaint.setStrokeWidth(1 * metrics.density);

    }

    /**
     * After clean, onDraw draws nothing until setSrcDrawDataMap runs again, which makes the
     * bitmaps and paints again for the current size.
     */
    public void clean() {
        mContentBitmap = null;
        mThumbnailBitmap = null;
        mContentCanvas = null;
        mThumbnailCanvas = null;
        mContentPaint = null;
        mThumbnailPaint = null;
    }

    /**
     *   srcDrawDataMap  all data
     *   mMax  file's max  in all data
     *   mMin  file's min  in all data
     *   mDataMode  file's datamode
     *   colors
     *   mStartTime file's Time
     * @param srcDrawDataMap
     * @param mMax
     * @param mMin
     * @param mDataMode
     * @param colors
     * @param startTime
     */
    public void setSrcDrawDataMap(Map<String, List<Integer>> srcDrawDataMap, int mMax, int mMin, int mDataMode, Map<String, Integer> colors, long startTime) {
        // Every call redraws all three bitmaps, so this is also how a new gain or range takes
        // effect.
        this.srcDrawDataMap = srcDrawDataMap;
        this.mMax = mMax;
        this.mMin = mMin;
        this.colors = colors;
        this.mDataMode = mDataMode;
        mContentBitmap = null;
        mContentCanvas = null;
        mStartTime = startTime;
        // After clean() the thumbnail is null, so the bitmaps and paints are rebuilt from the
        // inherited base size.
        if (mThumbnailBitmap == null) onSizeChanged(mBaseWidth, mBaseHeight, mBaseWidth, mBaseHeight);
        // mMax must be above mMin. For example, a 600 px background with range 0..150 gives 4 px
        // per unit.
        scaleContent = mBackGroundBitmap.getHeight() / (float) (mMax - mMin);
        scaleThumbnail = mThumbnailBitmap.getHeight() / (mMax - mMin);
        Set<String> keys = srcDrawDataMap.keySet();
        //spo2
        if (mDataMode == 4) {
            if (keys.size() > 0) {
            	//数据点数小于600时显示全部点数，否则显示600个点
                if(srcDrawDataMap.get(keys.iterator().next()).size() < 600){
                    mPointCount = srcDrawDataMap.get(keys.iterator().next()).size();
                }else{
                	mPointCount = 600;    //mPointCount此时是显示点数
                }
            }
        } else {
        //其他(ecg)
        	mPointCount = 900;     //展示的点数 900个点
        	
        }
      //屏幕总宽度除以显示点数  得到每个点的横向间距
        stepXContent = (float) mBaseWidth / (float) mPointCount;
        //content bitmap wide enough for all points
        mContentBitmap = Bitmap.createBitmap((int) (srcDrawDataMap.get(keys.iterator().next()).size() * stepXContent), mBackGroundBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        System.out.println("--------:" + mContentBitmap.getWidth());
        // This equals width squared over content width: a 1080 px view and 4320 px content give a
        // 270 px bar, a quarter of the view, as a quarter of the content is visible.
        mProgressBarWidth = (float) mBaseWidth / ((float) mContentBitmap.getWidth() / (float) mBaseWidth);
        // The bar runs from the bottom of the content area to the view bottom, covering the
        // thumbnail strip; later code changes only its left and right.
        mProgressBarRectf.bottom = mBaseHeight;
        mProgressBarRectf.top = mContentBitmap.getHeight();
        mContentCanvas = new Canvas(mContentBitmap);
        // The thumbnail copies the finished content bitmap, so drawContentBitmap has to run first.
        drawContentBitmap();    //绘制正文部分
        drawThumbnailBitmap();    //绘制下方缩略图
        drawBackGroundBitmap();   //绘制背景网格
        invalidate();
    }

    /**
     * Layers are drawn back to front: grid, content shifted by tanX, thumbnail beneath the content
     * area, then cursor and bar on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mContentBitmap == null) return;
        //网格
        canvas.drawBitmap(mBackGroundBitmap, 0, 0, mBasePaint);
        //正文
        canvas.drawBitmap(mContentBitmap, tanX, 0, mBasePaint);
        //缩略图
        canvas.drawBitmap(mThumbnailBitmap, 0, mBackGroundBitmap.getHeight(), mBasePaint);
        //当点击的时候（下面有逻辑）会画指示的点
        if (isDrawInfoDialog) {
        	//画出指示线 和 对应的圆点
            drawIndexInfo(canvas);
        }
        //拖动时候的那个灰色条
        drawProgressBar(canvas);
    }

    /**
     * 画出指示线 和 对应的圆点
     * @param canvas
     */
    private void drawIndexInfo(Canvas canvas) {
    	// Runs inside onDraw. The handler gets message what 3 with the index as arg1 on each
    	// redraw that shows the cursor, and nothing is drawn for a -1 index.
    	int currentIndex = computeIndex();
        if (currentIndex < 0) {
            return;
        }
        //通知当前点的索引
        mHandler.obtainMessage(3, currentIndex, 0).sendToTarget();
        // These style, color and width settings stay on the shared mBasePaint after this method.
        mBasePaint.setStyle(Paint.Style.FILL);
        mBasePaint.setColor(Color.rgb(7, 150, 150));
        mBasePaint.setStrokeWidth(2 * metrics.density);
        //画竖线
        canvas.drawLine(tanStartX, 0, tanStartX, mBackGroundBitmap.getHeight(), mBasePaint);
        Set<String> keys = srcDrawDataMap.keySet();
        // Each series gets a filled dot in its color with a blue 10 px outline. A series shorter
        // than the index returns from the method, so series after it in key order get no dot.
        for (String key : keys) {
            List<Integer> values = srcDrawDataMap.get(key);
            //判断此时点击的位置下面是否有点
            if (currentIndex >= values.size()) {
                return;
            }
            //画出对应的圆点
            mBasePaint.setStyle(Paint.Style.FILL);
            mBasePaint.setColor(colors.get(key));
            canvas.drawCircle(tanStartX, getContentY(values.get(currentIndex)), 10, mBasePaint);
            mBasePaint.setStyle(Paint.Style.STROKE);
            mBasePaint.setColor(Color.BLUE);
            canvas.drawCircle(tanStartX, getContentY(values.get(currentIndex)), 10, mBasePaint);
        }
    }

    /**
     * 根据tanX 和 当前文件内容的宽度  判断当前点了是第几个点
     * @return
     */
    private int computeIndex() {
    	//点击的位置减去正文的偏移量
        int index = (int) (tanStartX - tanX);    //  tanStartX is the click position, tanX is the content offset
        // Taps before the content start or past its end yield -1. Subtracting the negative offset
        // adds the scrolled distance: a tap at 100 with tanX -500 is 600 px into the content,
        // which at 1.2 px per point is index 500.
        if (index >= mContentBitmap.getWidth() || index < 0) {
            return -1;
        }
        //像素位置换算成点的索引
        return (int) (index / stepXContent);
    }

    /**
     * 画进度条
     *
     * @param canvas
     */
    private void drawProgressBar(Canvas canvas) {
        Paint paint = new Paint();
        // Scales the offset by bar width over view width: tanX -1620 with a 270 px bar on a 1080
        // px view puts the left edge at 405.
        float left = Math.abs(mProgressBarWidth / (float) mBaseWidth * tanX);
        mProgressBarRectf.left = left;
        mProgressBarRectf.right = left + mProgressBarWidth;
        paint.setColor(Color.argb(80, 0, 0, 0));
        canvas.drawRect(mProgressBarRectf, paint);
    }

    private void drawContentBitmap() {
    	//绘制曲线 用path 和  LineTo/moveTo
        mContentCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);    //清空正文
        // Text paint for the time labels under the mode 4 trace.
        TextPaint textPaint = new TextPaint();
        textPaint.setStrokeWidth(2 * metrics.density);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(15 * metrics.density);
        textPaint.setStrokeWidth(2 * metrics.density);
        Set<String> keys = srcDrawDataMap.keySet();
        for (String key : keys) {
            mContentPaint.setColor(colors.get(key));
            List<Integer> values = srcDrawDataMap.get(key);
            Path path = new Path();
            // 起点
            path.moveTo(0, getContentY(values.get(0)));
            for (int i = 1; i < values.size() - 1; i++) {
                // A zero sample lifts the pen: the path jumps to this x at the next sample's
                // height, leaving a gap instead of a line to the lowest value.
                if (values.get(i) == 0) {
                    path.moveTo(stepXContent * i, getContentY(values.get(i + 1)));
                } else {
                    path.lineTo(stepXContent * i, getContentY(values.get(i)));
                }
                if(mDataMode == 4 ){

                    // With 600 points, mPointCount modulo i equals 100 only for i 125, 250 and
                    // 500.
                    if(mPointCount%i == 100){
                        // The label is the BaseData.getTime text minus its first 11 characters,
                        // for mStartTime plus 1000 per point index. Its width is measured on the
                        // start time and used to center each label one text height above the
                        // bottom, with a 20 px tick below.
                        float textWidth = textPaint.measureText(BaseData.getTime(mStartTime).substring(11));
                        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
                        //绘制文字
                        mContentCanvas.drawText(BaseData.getTime(mStartTime + 1000*i).substring(11),stepXContent * i - textWidth/2 , mContentBitmap.getHeight()  - (fontMetrics.bottom - fontMetrics.top),textPaint);
                        //绘制下方刻度线
                        mContentCanvas.drawLine(stepXContent * i, mContentBitmap.getHeight() , stepXContent * i, mContentBitmap.getHeight() - 20,textPaint);
                    }
                }
            }
            mContentCanvas.drawPath(path, mContentPaint);    //draw path in canvas
        }
    }

    /**
     * The whole content bitmap is scaled into the strip over a green fill; 4320 by 810 content
     * into 1080 by 270 gives factors 0.25 and one third.
     */
    private void drawThumbnailBitmap() {
        mThumbnailCanvas.drawColor(Color.rgb(151, 221, 153));
        float scaleX = (float) mThumbnailBitmap.getWidth() / (float) mContentBitmap.getWidth();
        float scaleY = (float) mThumbnailBitmap.getHeight() / (float) mContentBitmap.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleX, scaleY);
        mThumbnailCanvas.drawBitmap(mContentBitmap, matrix, mThumbnailPaint);
    }

    /**
     * 绘制背景网格
     */
    private void drawBackGroundBitmap() {
        mBackGroundCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        // Mode 4 gets dashed level lines with value labels; every other mode gets the ECG grid and
        // calibration mark.
        if (mDataMode == 4) {
            drawSpo2Background();				//绘制spo2的网格(分成了四等分)
        } else {
            drawECGBackground();				//绘制Ecg的网格
        }
    }

    /**
     * 绘制spo的网格
     */
    private void drawSpo2Background() {
        // block and span use integer division, so remainders are dropped.
        int block = mBackGroundBitmap.getHeight() / 4;
        int span = (mMax - mMin) / 4;
        // The dash stays on mBackGroundPaint until drawECGBackground clears it.
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{20, 10}, 0);
        mBackGroundPaint.setPathEffect(dashPathEffect);
        TextPaint textPaint = new TextPaint();
        textPaint.setStrokeWidth(2 * metrics.density);
        textPaint.setColor(Color.BLACK);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(15 * metrics.density);
        // Lines go up from the bottom while above one block, giving three. An 800 px background
        // gets lines at 800, 600 and 400, labelled mMin, mMin + span and mMin + 2 * span, with
        // each text baseline on its line.
        for (float i = mBackGroundBitmap.getHeight(), j = 0; i > block; i = i - block, j++) {
            mBackGroundCanvas.drawLine(0, i, mBaseWidth, i, mBackGroundPaint);
            mBackGroundCanvas.drawText("" + (mMin + span * j), 0, i, textPaint);
        }
    }

    /**
     * 绘制ecg的网格
     */
    private void drawECGBackground() {
        // Clears any dash left by an earlier mode 4 drawing on the same paint.
        mBackGroundPaint.setPathEffect(null);
        drawGrid(6);
        drawScale(mBackGroundCanvas);
    }

    /**
     * 绘制网格
     *
     * @param gridCount
     */
    private void drawGrid(int gridCount) {
        // Cells are squares of one gridCount-th of the background height, e.g. 135 px for 810 px.
        // block must be above zero for the loops to advance, so the background must be at least
        // gridCount pixels tall.
        int block = mBackGroundBitmap.getHeight() / gridCount;
        for (float i = 0; i < mBaseWidth; i = i + block) {
            mBackGroundCanvas.drawLine(i, 0, i, mBackGroundBitmap.getHeight(), mBackGroundPaint);
        }
        for (float i = mBackGroundBitmap.getHeight(); i > 0; i = i - block) {
            mBackGroundCanvas.drawLine(0, i, mBaseWidth, i, mBackGroundPaint);
        }
    }

    private void drawScale(Canvas canvas) {
    	// width uses the full view height. With a 1080 px view and gain 2, ticks 90 px long sit at
    	// y 360 and 720, joined by a vertical line at x 45.
    	int width = mBaseHeight/6;
        mBackGroundPaint.setColor(Color.BLUE);
        mBackGroundPaint.setStrokeWidth(1 * metrics.density);
        canvas.drawLine(0, mBaseHeight / 2 - gain * width / 2.0F, width / 2, mBaseHeight / 2 - gain * width / 2.0F, mBackGroundPaint);
        canvas.drawLine(0, mBaseHeight / 2 + gain * width / 2.0F, width / 2, mBaseHeight / 2 + gain * width / 2.0F, mBackGroundPaint);
        canvas.drawLine(width / 4, mBaseHeight / 2 - gain * width / 2.0F, width / 4, mBaseHeight / 2 + gain * width / 2.0F, mBackGroundPaint);
    }

    public int getGain() {
        return gain;
    }

    /**
     * Only stored; the mark changes after the next setSrcDrawDataMap redraws the background.
     */
    public void setGain(int gain) {
    	this.gain = gain;
    }

    /**
     * Height of the calibration mark in units of a sixth of the view height.
     */
    private int gain = 2;
    private boolean isDrawInfoDialog = false;
    /**
     * x of the last content tap, where the cursor line is drawn.
     */
    private float tanStartX = 0;
    /**
     * Content scroll offset, kept at or below zero; content x 0 is drawn at view x tanX.
     */
    private float tanX = 0;
    private float bTanX = 0;  // last touch x position

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event clears the cursor flag, so the cursor shows after a content ACTION_DOWN
        // until a later event redraws.
        isDrawInfoDialog = false;
        // Before data is set, or after clean(), there is nothing to point at or scroll.
        if (mContentBitmap == null) return true;
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                tanStartX = event.getX();
                bTanX = event.getX();
                //点了哪一部分
                if (event.getY() < mContentBitmap.getHeight()) {		//点的是中间正文部分
                    isDrawInfoDialog = true;
                    invalidate();
                } else {    // selected thumbnail progress bar
                	//灰色区域中间点
                	float leftBarX = mProgressBarRectf.right - mProgressBarWidth/2;
                	//点击的点
                	float pointX = tanStartX;	
                	//如果点的位置在灰色区域中间点右边
                	if(pointX > leftBarX){
                		// Moves the bar center to the tap: with center 135 and a tap at 540, len
                		// is 405, so tanX becomes 1080 / 270 * 405 = 1620 before negation.
                		float len = pointX - leftBarX;
                		//灰色区域右边缘到最右端能否容下移动的距离
                		if(mBaseWidth - mProgressBarRectf.right > len){
                			tanX = (mBaseWidth/mProgressBarWidth) * (mProgressBarRectf.left +  len);
                		}else{	//否则移到最右边缘
                			// Without room, it jumps to the far end, where the content's right
                			// edge meets the view's.
                			tanX = mContentBitmap.getWidth() - mBaseWidth;
                		}
                	}else{
                	//点的位置在中间点左边
                		float len = leftBarX - pointX;
                		// Same on the left side, stopping at the content start.
                		if(mProgressBarRectf.left > len){
                			tanX = (mBaseWidth/mProgressBarWidth) * (mProgressBarRectf.left - len );
                		}else{
                			tanX = 0f;
                		}
                	}
                	// The offset is computed positive and stored negative; drawProgressBar
                	// recomputes the bar from it.
                	tanX = -tanX;
                	invalidate();
                }
                break;

            case MotionEvent.ACTION_UP:

                break;
            case MotionEvent.ACTION_MOVE:
            	//点击时x
                float x = event.getX();
            	//如果点击在文件部分
                if (event.getY() < mContentBitmap.getHeight()) {
                	//点击的位置 - 上次记录的位置=移动的距离  tan为负数
                    tanX += x - bTanX;
                    // A drag step is kept only if the offset stays strictly between zero and
                    // content width minus view width. Otherwise it is undone and bTanX stays, so
                    // the next step measures from the last accepted x.
                    if (tanX < 0 && Math.abs(tanX) < mContentBitmap.getWidth() - mBaseWidth) {
                        ;

                    } else {
                        tanX = tanX - (x - bTanX);
                        break;
                    }
                    bTanX = x;
                    invalidate();
                } else {		//在灰色区域滑动 横坐标改变
                	float leftBarX = mProgressBarRectf.right - mProgressBarWidth/2;
                    if (x > leftBarX) {
                        mProgressBarRectf.right = x + mProgressBarWidth / 2;
                        if (mProgressBarRectf.right > mBaseWidth) {
                            mProgressBarRectf.right = mBaseWidth;
                        }
                        mProgressBarRectf.left = mProgressBarRectf.right - mProgressBarWidth;
                    } else {
                        mProgressBarRectf.left = x - mProgressBarWidth / 2;
                        if (mProgressBarRectf.left < 0) {
                            mProgressBarRectf.left = 0;
                        }
                        mProgressBarRectf.right = mProgressBarRectf.left + mProgressBarWidth;
                    }
                    // Example: a finger at 1000 with a 270 px bar gives right 1135, clamped to
                    // 1080, so left is 810 and tanX is -3240, the far end of 4320 px content.
                    tanX = -(mBaseWidth / mProgressBarWidth * mProgressBarRectf.left);
                    invalidate();
                }
                break;
        }
        // Every event is consumed, including those before data is set.
        return true;
    }

    /**
     * 将数据映射成正文的Y坐标
     * @param p
     * @return
     */
    private float getContentY(int p) {
        // Clamps to mMin..mMax; mMax maps to 0 and mMin to the content bottom. With range 0..150
        // at 4 px per unit, 75 maps to 300.
        p = p > mMax ? mMax : p;
        p = p < mMin ? mMin : p;
        return mMax * scaleContent - p * scaleContent;
    }

    private float getThumbnailY(int p) {
       	p = p > mMax ? mMax : p;
        p = p < mMin ? mMin : p;
       	return mThumbnailBitmap.getHeight() - scaleThumbnail * p;
    }

    /**
     * Receives message what 3 with the cursor's sample index in arg1.
     */
    public void setHandler(Handler handler) {
        mHandler = handler;
    }
}
