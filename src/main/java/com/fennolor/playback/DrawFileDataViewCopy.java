/*
 * Plots several integer series, keyed by string and each drawn in its own color, as a scrollable
 * chart with a whole-record overview strip below it. The view keeps three offscreen bitmaps: a
 * grid or scale background and the visible window of samples, which share the top 75% of the
 * height, and a thumbnail of every sample in the bottom 25%. setSrcDrawDataMap loads the data,
 * works out the point spacing and draws the thumbnail and background once. onDraw redraws the
 * window each frame from the scroll offset tanX. Touches change tanX, either by dragging the chart
 * (mode 4 only) or by moving the translucent bar over the thumbnail. Nothing is drawn until
 * setComputeCoords has supplied the value-to-y mapping.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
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

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DrawFileDataViewCopy extends BaseDraw {
    // view 滑动手指偏移量允许值
    private int mSlop = 0;
    // 总的图像画布
    private Bitmap mContentBitmap, mThumbnailBitmap, mBackGroundBitmap;
    private Canvas mContentCanvas, mThumbnailCanvas, mBackGroundCanvas;
    private Paint mContentPaint, mThumbnailPaint, mBackGroundPaint;
    // 折点圆滑处理
    private CornerPathEffect cornerPathEffect = new CornerPathEffect(20);
    // 每个画布每次要绘制的点
    private int mPointCount = 0;
    // 主画布与缩略图画布上相邻点的X轴间距
    private float stepXContent = 0, stepXThumbnail = 0;
    /**
     * Width of the thumbnail bar, equal to the share of all samples that fits in one window times
     * the view width.
     */
    private float mProgressBarWidth = 0;
    // 缩略图的进度滑块Rectf
    private RectF mProgressBarRectf = new RectF();
    private Handler mHandler;
    /**
     * tanX is the horizontal scroll offset in pixels and is zero or negative; tanStartX is the x
     * of the last ACTION_DOWN; bTanX is the x of the last accepted drag step.
     */
    private float tanX, tanStartX, bTanX;
    /**
     * Index of the first sample shown in the content window, derived again from tanX on every
     * draw.
     */
    private int mDrawIndex = 0;
    private int mDataMode = 0;
    private long mStartTime = 0;
    private Map<String, Integer> colors;
    private Map<String, List<Integer>> srcDrawDataMap;
    /**
     * Maps a sample value to a y coordinate on the content bitmap; the thumbnail scales the same y
     * down.
     */
    private IComputeCoords computeCoords;
    public static final int DATAMODE_SPO = 1;
    public static final int DATAMODE_ECG_PC80B = 2;
    public static final int DATAMODE_ECG_PC300 = 3;
    //动态数据范围
    private int mMax, mMin;
    private int gain = 1;

    /**
     * Length of the series that the key iterator returns first; it bounds scrolling and the tap
     * index.
     */
    private int mAllPointCount = 0;
    //是否绘制点击位置的数据信息
    private boolean isDrawInfoDialog = false;

    public DrawFileDataViewCopy(Context context) {
        super(context);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DrawFileDataViewCopy(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public DrawFileDataViewCopy(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Splits the height 75/25 between the chart and the thumbnail and rebuilds all three bitmaps,
     * so earlier drawings are lost. The content paint strokes 2 dp lines with corners rounded at
     * radius 20, the thumbnail copies it, and the background uses 1 dp lines.
     */
    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        mThumbnailBitmap = Bitmap.createBitmap(w, (int) (h * 0.25), Bitmap.Config.ARGB_8888);
        mBackGroundBitmap = Bitmap.createBitmap(w, (int) (h * 0.75), Bitmap.Config.ARGB_8888);
        mContentBitmap = Bitmap.createBitmap(w, (int) (h * 0.75), Bitmap.Config.ARGB_8888);
        mThumbnailCanvas = new Canvas(mThumbnailBitmap);
        mBackGroundCanvas = new Canvas(mBackGroundBitmap);
        mContentCanvas = new Canvas(mContentBitmap);
        mContentPaint = new Paint(mBasePaint);
        mContentPaint.setStrokeWidth(metrics.density * 2);
        mContentPaint.setPathEffect(cornerPathEffect);
        mContentPaint.setStyle(Paint.Style.STROKE);
        mThumbnailPaint = new Paint(mContentPaint);
        mBackGroundPaint = new Paint(mContentPaint);
        mBackGroundPaint.setStrokeWidth(metrics.density);
    }

    /**
     * Drops the content and thumbnail bitmaps, canvases and paints but keeps the background;
     * onDraw and onTouchEvent do nothing until setSrcDrawDataMap rebuilds them.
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
     * Loads new data, resets the scroll to the first sample and redraws the thumbnail and
     * background. The map needs at least one key, because next() on an empty key iterator throws
     * NoSuchElementException.
     */
    public void setSrcDrawDataMap(Map<String, List<Integer>> srcDrawDataMap, int max, int min, int mode, Map<String,
            Integer> colors, long startTime) {
        //获取外部传入的数据
        this.srcDrawDataMap = srcDrawDataMap;
        this.mMax = max;
        this.mMin = min;
        //颜色
        this.colors = colors;
        //数据类型
        this.mDataMode = mode;
        //数据开始时间
        this.mStartTime = startTime;
        // clean() released the bitmaps and paints; they are made again for the current size.
        if (mContentBitmap == null) onSizeChanged(mBaseWidth, mBaseHeight, mBaseWidth, mBaseHeight);
        Set<String> keySet = this.srcDrawDataMap.keySet();
        Iterator<String> keyIterator = keySet.iterator();
        mAllPointCount = srcDrawDataMap.get(keyIterator.next()).size();
        //设定每个画布每次要绘制的点
        Set<String> keys = srcDrawDataMap.keySet();
        // In mode 4 a window holds up to 600 samples, or the whole record if it is shorter; in
        // every other mode it holds 450.
        if (mDataMode == 4) {
            if (keys.size() > 0) {
                if (mAllPointCount < 600) {
                    mPointCount = (srcDrawDataMap.get(keys.iterator().next())).size();
                }else {
                    mPointCount = 600;
                }

            }
        } else {
            mPointCount = 450;
        }
        //血氧显示点数
        stepXContent = ((float) mBaseWidth) / ((float) mPointCount);
        // Example: a width of 1080 with 450 samples per window gives 2.4 px per content point;
        // 3600 samples in total give 0.3 px per thumbnail point.
        stepXThumbnail = ((float) mBaseWidth) / ((float) (srcDrawDataMap.get(keys.iterator().next())).size());
        // Reduces to width × mPointCount / total: 1080 × 450 / 3600 = 135 px, so the bar covers
        // one eighth of the strip, as one window shows one eighth of the data.
        mProgressBarWidth = mBaseWidth / (stepXContent * (srcDrawDataMap.get(keys.iterator().next())).size() / mBaseWidth);
        // The bar spans the thumbnail strip, from the bottom of the content bitmap to the bottom
        // of the view.
        mProgressBarRectf.bottom = mBaseHeight;
        mProgressBarRectf.top = mContentBitmap.getHeight();
        // 分别绘制各张画布上的图案
        mDrawIndex = 0;
        // Scroll offset 0 shows the first sample at the left edge.
        tanX = 0.0f;
        drawThumbnailBitmap();
        drawBackGroundBitmap();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Layers are stacked back to front: grid, series, then the thumbnail below them, with the
        // tap marker and bar on top.
        if (mContentBitmap != null && computeCoords != null) {
            drawContentBitmap();
            canvas.drawBitmap(mBackGroundBitmap, 0, 0, mBasePaint);
            canvas.drawBitmap(mContentBitmap, 0, 0, mBasePaint);
            canvas.drawBitmap(mThumbnailBitmap, 0, mBackGroundBitmap.getHeight(), mBasePaint);
            if (isDrawInfoDialog){
                drawIndexInfo(canvas);
            }
            drawProgressBar(canvas);
        }
    }

    /**
     * Draws a vertical line at the touched x and, for each series, a circle of radius 10 at that
     * sample's y, filled in the series color and outlined in blue.
     */
    private void drawIndexInfo(Canvas canvas) {
        int drawCircleIndex = computeIndex();
        if (drawCircleIndex<0){
            return;
        }
        // Sends message 3 with the selected sample index as arg1; setHandler must have been called
        // first.
        mHandler.obtainMessage(3, drawCircleIndex, 0).sendToTarget();
        //画点击线
        mBasePaint.setStyle(Paint.Style.FILL);
        mBasePaint.setColor(Color.rgb(7, 150, 150));
        mBasePaint.setStrokeWidth(metrics.density * 2);
        canvas.drawLine(tanStartX, 0, tanStartX, mBackGroundBitmap.getHeight(), mBasePaint);
        Set<String> keys = srcDrawDataMap.keySet();
        //画点击圆
        for (String s : keys){
            List<Integer> drawList = srcDrawDataMap.get(s);
            // If a series is shorter than the index, no circles are drawn for it or for any series
            // after it.
            if (drawCircleIndex >= drawList.size()){
                return;
            }
            mBasePaint.setStyle(Paint.Style.FILL);
            mBasePaint.setColor(colors.get(s));
            canvas.drawCircle(tanStartX, computeCoords.computeY(drawList.get(drawCircleIndex)), 10, mBasePaint);
            mBasePaint.setStyle(Paint.Style.STROKE);
            mBasePaint.setColor(Color.BLUE);
            canvas.drawCircle(tanStartX, computeCoords.computeY(drawList.get(drawCircleIndex)), 10, mBasePaint);
        }
    }

    private int computeIndex() {
        // Index under the finger is the touch x plus the scroll distance divided by the point
        // spacing; a negative result means no point is selected, as does one past the last point.
        int offX = (int) (tanStartX - tanX);
        if (offX<0){
            return -1;
        }
        // Example: a touch at x=120 with tanX=-240 and spacing 2.4 gives offX 360 and index 150.
        int drawCircleIndex = (int) (offX / stepXContent);
        return drawCircleIndex < mAllPointCount ? drawCircleIndex : -1;
    }

    /**
     * 绘制拖动进度条
     */
    private void drawProgressBar(Canvas canvas) {
        Paint paint = new Paint();
        // Inverts the mapping used by touch: tanX=-3460 with a bar of 135 px on a 1080 width puts
        // the bar's left edge at 432.5.
        float left = Math.abs(mProgressBarWidth / mBaseWidth * tanX);
        mProgressBarRectf.left = left;
        mProgressBarRectf.right = left + mProgressBarWidth;
        paint.setColor(Color.argb(80, 0, 0, 0));
        canvas.drawRect(mProgressBarRectf, paint);
    }

    /**
     * 每次重画均清除原图形，负责绘制主View的心电图
     */
    private void drawContentBitmap() {
        // Clears to transparent so the grid bitmap drawn underneath shows through.
        mContentCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        TextPaint paint = new TextPaint();
        paint.setStrokeWidth(metrics.density * 2);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(metrics.density * 15);
        // Example: tanX=-240 at 2.4 px per point gives first index 100.
        mDrawIndex = (int) (Math.abs(tanX) / stepXContent);
        // Clamps the window so mPointCount samples always fit; with fewer samples than
        // mPointCount it starts at the first one.
        mDrawIndex = Math.max(0, mDrawIndex > (mAllPointCount - mPointCount) ? (mAllPointCount - mPointCount) : mDrawIndex);
        //画线
        paint.setStrokeWidth(metrics.density * 2);
        Set<String> keySet = srcDrawDataMap.keySet();
        for (String key : keySet) {
            mContentPaint.setColor(colors.get(key));
            List<Integer> integers = srcDrawDataMap.get(key);
            Path mPath = new Path();
            // The path starts at x=0 on the first window sample, so the loop's first lineTo draws
            // in place.
            mPath.moveTo(0, computeCoords.computeY(integers.get(mDrawIndex)));
            int i, j;
            // Stops one sample before the end of the list so that get(i + 1) in the zero branch is
            // always in range.
            for (i = mDrawIndex, j = 0; i < integers.size()-1 && j < mPointCount; i++, j++) {
                // A zero sample leaves a gap: the pen jumps, without a line, to the next sample's
                // height at the same x.
                if ((integers.get(i)) == 0) {
                    mPath.moveTo(stepXContent * j, computeCoords.computeY(integers.get(i + 1)));
                } else {
                    mPath.lineTo(stepXContent * j, computeCoords.computeY(integers.get(i)));
                }

                //血氧绘制时间刻度
                if (mDataMode == 4) {
                    // Every 120 window points past the first, a tick 20 px tall and a clock label
                    // are drawn along the bottom edge.
                    if (j > 0 && (j % 120 == 0)) {
                        //获取起始时间文字宽度
                        float start_measureText = paint.measureText(BaseData.getTime(mStartTime).substring(11));
                        Paint.FontMetrics start_fm = paint.getFontMetrics();
                        // The label time is the start time plus one second per sample index, with
                        // the first 11 characters of the formatted time cut off; it is centred
                        // using the width of the start time's label.
                        mContentCanvas.drawText(BaseData.getTime(mStartTime + (i * 1000)).substring(11), stepXContent * j - (start_measureText / 2), mContentBitmap.getHeight() - (start_fm.bottom - start_fm.top), paint);
                        mContentCanvas.drawLine(stepXContent * j, mContentBitmap.getHeight(), stepXContent * j, mContentBitmap.getHeight() - 20, paint);
                    }

                }
            }
            mContentCanvas.drawPath(mPath, mContentPaint);
        }

    }

    /**
     * Draws every sample of each series across the full width over a light green fill, with the
     * same zero-gap rule as the content window.
     */
    private void drawThumbnailBitmap() {
        mThumbnailCanvas.drawColor(Color.rgb(0x97, 0xDD, 0x99));
        Set<String> keySet = srcDrawDataMap.keySet();
        for (String key : keySet) {
            List<Integer> integers = srcDrawDataMap.get(key);
            Path path = new Path();
            path.moveTo(0, getThumbnailY(integers.get(0)));
            for (int i = 0; i < integers.size() - 1; i++) {
                if ((integers.get(i)) == 0) {
                    path.moveTo(stepXThumbnail * i, getThumbnailY(integers.get(i + 1)));
                } else {
                    path.lineTo(stepXThumbnail * i, getThumbnailY(integers.get(i)));
                }
            }
            mThumbnailPaint.setColor(colors.get(key));
            mThumbnailCanvas.drawPath(path, mThumbnailPaint);
        }



    }

    /**
     * Background is drawn only from setSrcDrawDataMap, so changes to gain or range show after the
     * next data load.
     */
    private void drawBackGroundBitmap() {
        mBackGroundCanvas.drawColor(Color.WHITE, PorterDuff.Mode.CLEAR);
        if (mDataMode == 4) {
            drawSpo2Background();
        } else {
            drawECGBackground();
        }
    }

    private void drawSpo2Background() {
        int y = mBackGroundBitmap.getHeight() / 4;
        float j = 0;
        float step_g = 1;
        int startValue = mMin;
        int endValue = mMax;
        // Integer division: min 80 and max 100 give steps of 5.
        int pValue = (endValue - startValue) / 4;
        DashPathEffect dashPathEffect = new DashPathEffect(new float[]{20, 10}, 0);
        mBackGroundPaint.setPathEffect(dashPathEffect);

        TextPaint paint = new TextPaint();
        paint.setStrokeWidth(metrics.density * 2);
        paint.setColor(Color.BLACK);
        paint.setAntiAlias(true);
        paint.setTextSize(metrics.density * 15);

        // Lines go upward from the bottom in quarter-height steps. A height of 600 gives lines at
        // 600, 450 and 300, labelled "80.0", "85.0" and "90.0", because the float j makes the sum
        // a float.
        for (int i = mBackGroundBitmap.getHeight(); i > y; i -= y) {
            mBackGroundCanvas.drawLine(0, i, mBaseWidth, i, mBackGroundPaint);
            mBackGroundCanvas.drawText(startValue + pValue * j + "", 0,
                    i, paint);
            j += step_g;
        }
    }

    private void drawECGBackground() {
        // The dashed effect set for mode 4 stays on the shared paint, so it is cleared before the
        // solid grid is drawn.
        mBackGroundPaint.setPathEffect(null); //清除虚线
        drawGrid(6);
    }

    /**
     * 绘制心电图表格，完成后绘制坐标
     *
     * @param g 垂直方向均分单位
     */
    private void drawGrid(int g) {
        // Cells are square, with a side of one sixth of the background height: a height of 600
        // gives 100 px cells.
        int grid_gy = mBackGroundBitmap.getHeight() / g;//垂直网格高度
        mBackGroundPaint.setColor(Color.rgb(0xCF, 0xCF, 0xCF));
        for (int i = 0; i < mBaseWidth; i += grid_gy) {//绘制竖线
            mBackGroundCanvas.drawLine(i, 0, i, mBackGroundBitmap.getHeight(), mBackGroundPaint);
        }

        // Horizontal lines run from the bottom edge upward and stop above y=0, so with a height of
        // 600 they sit at 600, 500, …, 100.
        for (int i = mBackGroundBitmap.getHeight(); i > 0; i -= grid_gy) {//绘制横线
            mBackGroundCanvas.drawLine(0, i, mBaseWidth, i, mBackGroundPaint);
        }

        drawScale(mBackGroundCanvas, g);
    }

    /**
     * 心电图左侧标准电压图
     *
     * @param canvas 画布
     * @param g      垂直方向均分单位
     */
    private void drawScale(Canvas canvas, int g) {
        // Draws a calibration mark at the vertical centre: two ticks half a cell wide, gain cells
        // apart, joined at a quarter cell from the left.
        int h = mContentBitmap.getHeight();
        int grid_gy = h / g;
        mBackGroundPaint.setColor(Color.BLUE);
        mBackGroundPaint.setStrokeWidth(metrics.density);
        //以画布垂直中心为基准
        float centerY = (float) h / 2;

        // Example: a height of 600 with gain 1 puts the ticks at y=250 and y=350, joined by a line
        // at x=25.
        float centerOutY2 = centerY + gain * grid_gy / 2f;
        float centerOutY1 = centerY - gain * grid_gy / 2f;

        canvas.drawLine(0, centerOutY1, grid_gy / 2, centerOutY1, mBackGroundPaint);
        canvas.drawLine(0, centerOutY2, grid_gy / 2, centerOutY2, mBackGroundPaint);
        //连接两条竖条
        canvas.drawLine(grid_gy / 4, centerOutY1, grid_gy / 4, centerOutY2, mBackGroundPaint);
    }

    /**
     * Read only when the ECG background is drawn, that is, at the next setSrcDrawDataMap.
     */
    public void setGain(int gain) {
        this.gain = gain;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch event clears the tap marker, so it stays only until the next redraw after a
        // later event.
        isDrawInfoDialog = false;
        // After clean() there is nothing to point at or scroll.
        if (mContentBitmap == null) return true;
        switch (event.getAction()) {

            case MotionEvent.ACTION_DOWN: {
                tanStartX = event.getX();
                bTanX = event.getX();
                // A touch inside the chart area only marks the touched sample, and only in mode 4.
                if ((int) event.getY() < mContentBitmap.getHeight()) {  //滑动区域为content区域
                    if (mDataMode == 4) {
                        isDrawInfoDialog = true;
                        invalidate();
                    }
                } else { //滑动区域为thumbnail区域
                    // A touch in the thumbnail moves the bar so that its centre lands on the
                    // finger, held within the strip. Example: a 135 px bar at the left edge has
                    // its centre at 67.5; a touch at 500 gives tanX = 1080/135 × 432.5 = 3460.
                    float mProgressBarRectfCenterX = mProgressBarRectf.right - mProgressBarWidth / 2;
                    float touchX = event.getX();
                    if (touchX > mProgressBarRectfCenterX) {
                        float moveOffset = touchX - mProgressBarRectfCenterX;    //获取需要拖动的偏移量
                        if (mBaseWidth - mProgressBarRectf.right > moveOffset) {
                            tanX = mBaseWidth / mProgressBarWidth * (mProgressBarRectf.left + moveOffset);
                        } else {
                            mProgressBarRectf.left = mBaseWidth - mProgressBarWidth;
                            tanX = mBaseWidth / mProgressBarWidth * mProgressBarRectf.left;
                        }
                    } else {
                        float moveOffset = mProgressBarRectfCenterX - touchX;    //获取需要拖动的偏移量
                        if (mProgressBarRectf.left > moveOffset) {
                            tanX = mBaseWidth / mProgressBarWidth * (mProgressBarRectf.left - moveOffset);
                        } else {
                            tanX = 0;
                        }
                    }
                    // The offset is computed as a positive distance and stored as a negative
                    // scroll.
                    tanX = -tanX;
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                float eTanX = event.getX();
                if ((int) event.getY() < mContentBitmap.getHeight()) {
                    if (mDataMode == 4){
                        // The drag delta is applied and then undone if it would scroll before the
                        // first sample or leave less than a view width of data. bTanX only
                        // advances on accepted steps, so a rejected delta adds on to the next one.
                        tanX += eTanX - bTanX;
                        if (tanX >= 0 || (mAllPointCount*stepXContent - Math.abs(tanX) <= mBaseWidth)) {
                            tanX -= eTanX - bTanX;
                        } else {
                            bTanX = eTanX;
                            invalidate();
                        }
                    }
                } else {
                    float touchX = event.getX();
                    // Dragging in the strip keeps the bar centred under the finger, with its right
                    // edge held at the width and its left edge at 0.
                    if (touchX > mProgressBarRectf.right - mProgressBarWidth / 2) {
                        mProgressBarRectf.right = touchX + mProgressBarWidth / 2;
                        if (mProgressBarRectf.right > mBaseWidth) {
                            mProgressBarRectf.right = mBaseWidth;
                        }
                        mProgressBarRectf.left = mProgressBarRectf.right - mProgressBarWidth;
                    } else {
                        mProgressBarRectf.left = touchX - mProgressBarWidth / 2;
                        if (mProgressBarRectf.left < 0) {
                            mProgressBarRectf.left = 0;
                        }
                        mProgressBarRectf.right = mProgressBarRectf.left + mProgressBarWidth;
                    }
                    // Converts the bar position back into the scroll offset that drawContentBitmap
                    // and computeIndex read.
                    tanX = -(mBaseWidth / mProgressBarWidth * mProgressBarRectf.left);
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                break;
            }
            default:
                break;
        }
        // Every event is consumed, so the MOVE events that follow a DOWN are delivered here.
        return true;
    }

    /**
     * 获取缩略图相关的坐标（Y坐标）,按缩略图与主画布的高度比例缩放主画布的Y坐标
     *
     * @param g 包含实际数据的Y坐标
     * @return Y坐标
     */
    private float getThumbnailY(int g) {
        // Scales the content y by the thumbnail-to-content height ratio, about 1/3 with the 25/75
        // split: a content y of 300 becomes 100.
        return ((float) mThumbnailBitmap.getHeight() / (float) mContentBitmap.getHeight() * computeCoords.computeY(g));

    }

    /**
     * Must be set before anything appears, because onDraw skips drawing while this is null.
     */
    public void setComputeCoords(IComputeCoords computeCoords) {
        this.computeCoords = computeCoords;
    }

    public void setHandler(Handler handler) {
        this.mHandler = handler;
    }

    /**
     * Both getters need the bitmaps that onSizeChanged creates; after clean() the bitmap fields
     * are null.
     */
    public int getContentHeight() {
        return mContentBitmap.getHeight();
    }
    public int getThumbnailHeight() {
        return mThumbnailBitmap.getHeight();
    }

}
