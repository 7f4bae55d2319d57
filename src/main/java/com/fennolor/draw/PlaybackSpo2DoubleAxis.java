/*
 * Plots a recording of SpO2 and pulse-rate samples, each a map with keys "spo" and "PR", as two
 * curves on one shared value axis. setMaxY must give the axis range and setSrcData the samples
 * before drawData. onSizeChanged builds the plot rectangle and an offscreen bitmap; initData then
 * recomputes the sampling step, redraws the curves into that bitmap and invalidates, and onDraw
 * paints the dashed grid and copies the bitmap in. Touch input shifts drawStartIndex (drag) or
 * modeIndex (pinch) and reruns initData, and a touch-down also marks the touched sample with a red
 * line and reports its index through mHandler.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fennolor.Health.R;

import java.util.HashMap;
import java.util.List;

/**
 * <p>Title: SpO2D</p>
 * <p>Description: 血氧双坐标曲线(spo与脉率)</p>
 */
public class PlaybackSpo2DoubleAxis extends BaseDraw {

    /**
     * Touch gesture states: one finger pans the window, a second finger switches to pinch zoom,
     * and lifting any finger returns to NONE.
     */
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    //纵轴数据
    private float maxY = 0;
    private float minY = 0;
    private int cntY = 0;
    private CornerPathEffect cornerPathEffect = new CornerPathEffect(10f);

    private Canvas mCanvas;
    //画笔
    private Paint spoPaint, prPaint;
    // 是否显示每个点所在的小圆点
    public boolean isDrawCircle = false;
    public String unitString = "";

    private List<HashMap<String, Integer>> srcData;// spo, PR

    private String[] xString;

    private Bitmap mBitmap;

    private RectF rectBG;

    private int mode = NONE;
    private float startx = 0;
    private float oldDist = 0;
    private float perDist = 0;
    private PointF mid = new PointF();
    private Matrix matrix = new Matrix();
    private Matrix bMatrix = new Matrix();
    /**
     * Sample index under the last touch-down, as computed by computle.
     */
    public int cKeyDonw = -1;

    public PlaybackSpo2DoubleAxis(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PlaybackSpo2DoubleAxis(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaybackSpo2DoubleAxis(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        prPaint = new Paint();
        prPaint.setAntiAlias(true);
        prPaint.setColor(getResources().getColor(R.color.data_pr));
        prPaint.setStrokeWidth(dm.density * 2);
        spoPaint = new Paint(prPaint);
        spoPaint.setColor(getResources().getColor(R.color.data_spo2));
        spoPaint.setPathEffect(cornerPathEffect);
        prPaint.setPathEffect(cornerPathEffect);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        //处理触摸事件
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mode = DRAG;
                cKeyDonw = computle(event.getX());
                if (cKeyDonw >= 0) {
                    // The red marker is drawn after initData has redrawn the bitmap, so the clear
                    // in drawBitmap does not erase it; the index goes to mHandler as arg1 of
                    // message 1.
                    initData();
                    drawLine(mCanvas, event.getX() - rectBG.left, paint);
                    mHandler.obtainMessage(1, cKeyDonw, 0).sendToTarget();
                }
                startx = event.getX();
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mode = ZOOM;
                oldDist = spacing(event);
                perDist = spacing(event);
                if (oldDist > 50f) {
                    midPoint(mid, event);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG) {
                    // A drift of more than 10 px pans by one extractPoint step; startx moves only
                    // when the pan succeeded, so small movements add up until they cross the
                    // threshold. Dragging right shows earlier samples.
                    if (event.getX() - startx > 10) {
                        if (goRight()) {
                            initData();
                            startx = event.getX();
                        }
                        return true;
                    } else if (event.getX() - startx < -10) {
                        if (goLeft()) {
                            initData();
                            startx = event.getX();
                        }
                        return true;
                    }
                } else if (mode == ZOOM) {
                    // Finger spacing must change by more than 30 px from the last zoom point to
                    // change the zoom by one level of 60 samples.
                    perDist = spacing(event);
                    float newDist = spacing(event);
                    if (newDist - oldDist > 30f) {
                        if (blowUp()) {
                            initData();
                            oldDist = newDist;
                        }
                        return true;
                    } else if (newDist - oldDist < -30f) {
                        if (shrink()) {
                            initData();
                            oldDist = newDist;
                        }
                        return true;
                    }
                } else {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                mode = NONE;
                bMatrix.set(matrix);
                break;
            // Ending the pinch sets NONE, so moves of the remaining finger are ignored until a new
            // touch-down.
            case MotionEvent.ACTION_POINTER_UP:
                mode = NONE;
                invalidate();
                bMatrix.set(matrix);
                break;
        }
        return true;
    }

    /**
     * Moves the window one extractPoint earlier; fails once fewer than extractPoint samples lie
     * before it.
     */
    public boolean goRight() {//拖动
        if (drawStartIndex >= extractPoint) {
            drawStartIndex -= extractPoint;
            return true;
        }
        return false;
    }

    /**
     * Moves the window one extractPoint later while its start is below size minus showDataCnt; a
     * step can take the start past that bound, and computeStep caps drawEndIndex at the list size.
     */
    public boolean goLeft() {//拖动

        if (drawStartIndex < srcData.size() - showDataCnt) {
            drawStartIndex += extractPoint;
            return true;
        }
        return false;
    }

    /**
     * Shows 60 samples fewer, down to a floor of 60, then steps forward by as many strides as half
     * the finger spacing covers at the new stepx, stopping at the end of the data.
     */
    public boolean blowUp() {//放大
        if (modeIndex > 1) {
            this.modeIndex -= 1;
            computeStep();
            for (int i = 0; i < fromPX2Point(perDist / 2); i++) {
                if (goLeft()) {
                } else {
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows 60 samples more, up to modeIndexCNT, then steps back the same number of strides,
     * stopping at the start of the data.
     */
    public boolean shrink() {// 缩小
        if (modeIndex < modeIndexCNT) {
            this.modeIndex += 1;
            computeStep();
            for (int i = 0; i < fromPX2Point(perDist / 2); i++) {
                if (goRight()) {
                } else {
                    break;
                }
            }
            return true;
        } else {
            return false;
        }
    }

    protected float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    protected void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        height = h;
        width = w;
        // Plot area is inset 40 dp left, right and bottom and 20 dp at top; the bitmap is as wide
        // as this area but as tall as the whole view, so time labels drawn below the plot height
        // still fit inside it.
        rectBG = new RectF(40 * dm.density, 20 * dm.density, width - 40 * dm.density, height - 40 * dm.density);
        mBitmap = Bitmap.createBitmap((int) (rectBG.width()), h, Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        initData();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (srcData == null) {
            return;
        }
        drawBackGroud(canvas);
        canvas.drawBitmap(mBitmap, rectBG.left, rectBG.top, paint);
    }

    private void drawBackGroud(Canvas canvas) {
        canvas.drawColor(Color.WHITE);
        paint.setColor(Color.rgb(0xaa, 0xaa, 0xaa));
        paint.setStrokeWidth(dm.density);
        canvas.drawLine(0, rectBG.bottom, width, rectBG.bottom, paint);
        // Labels use the step truncated to an int: with maxY 100, minY 70 and cntY 3 the lines sit
        // at thirds of the height and read 80, 90, 100.
        float stepy = rectBG.height() / cntY;
        float stepTmp = (maxY - minY) / cntY;
        int stepCntY = (int) stepTmp;
        PathEffect pathEffect = new DashPathEffect(new float[]{10f, 20f}, 10f);
        Paint paintLine = new Paint();
        paintLine.setAntiAlias(true);
        paintLine.setStyle(Style.STROKE);
        paintLine.setColor(Color.rgb(0x99, 0x99, 0x99));
        paintLine.setPathEffect(pathEffect);
        paint.setTextSize(16 * dm.density);
        paint.setTextAlign(Align.LEFT);
        for (int i = 1; i < cntY + 1; i++) {
            Path path = new Path();
            path.moveTo(0, rectBG.bottom - i * stepy);
            path.lineTo(width, rectBG.bottom - i * stepy);
            canvas.drawPath(path, paintLine);
            canvas.drawText("" + (int) (minY + i * stepCntY), 0, rectBG.bottom - i * stepy - 2, paint);
        }
    }

    /**
     * 每隔5个点画一个小圆点
     */
    protected void drawPoint(Canvas canvas, float x, float y, Paint paint, int point, int cKey2) {
        // Draws a dot only when isDrawCircle is set and the plotted position cKey2, not the sample
        // index, is a multiple of 5.
        if (isDrawCircle) {
            paint.setStyle(Style.FILL);
            if (cKey2 % 5 == 0) {
                canvas.drawCircle(x, y, 3 * dm.density, paint);
            }
        }
    }

    private void drawTime(Canvas canvas, float x, Paint paint, int point, int cKey2) {
        // Every tenth plotted position gets the label xString[point] for its sample index plus a
        // short tick at the plot's bottom edge; the paint is left grey and filled, which
        // drawBitmap restores afterwards.
        if (cKey2 % 10 == 0) {
            paint.setStyle(Style.FILL);
            paint.setTextSize(dm.density * 12);
            paint.setTextAlign(Paint.Align.RIGHT);
            paint.setColor(Color.rgb(0xaa, 0xaa, 0xaa));
            String s = xString[point];
            canvas.drawText(s, x + paint.measureText(s) / 2, rectBG.height() + 40, paint);
            canvas.drawLine(x, rectBG.height(), x, rectBG.height() - 5 * dm.density, paint);
        }
    }

    private void drawLine(Canvas canvas, float x, Paint paint) {
        //手指触摸其中会有一根红线随着移动
        paint.setColor(Color.RED);
        canvas.drawLine(x, 0, x, rectBG.height(), paint);
    }

    /**
     * Maps a value to a bitmap y as height*(maxY - v)/(maxY - minY) after clamping v to [minY,
     * maxY]: with height 300 and range 70-100, v=85 gives 150, and any value under 70 lands at
     * 300, the bottom.
     */
    private float getY(float cValue) {
        float sub = rectBG.height() / (maxY - minY) * maxY;
        float value = rectBG.height() / (maxY - minY) * (cValue <= minY ? minY : (cValue >= maxY ? maxY : cValue));
        return sub - value;
    }

    /**
     * Must be called before drawing, since getY and the grid divide by maxY - minY and by cntY.
     */
    public void setMaxY(float max, float min, int cntY) {
        this.maxY = max;
        this.minY = min;
        this.cntY = cntY;
    }

    /**
     * @Description: 设置数据源
     * @param spo
     */
    public void setSrcData(List<HashMap<String, Integer>> spo, String[] xString) {
        this.srcData = spo;
        this.xString = xString;
        // A new recording starts at its first sample.
        drawStartIndex = 0;
        // modeIndex counts blocks of 60 samples, rounded up: 150 samples give 3. Starting at
        // modeIndexCNT puts the whole recording in view, so shrink cannot go further.
        if (srcData.size() % 60 == 0) {
            modeIndex = srcData.size() / 60;
        } else {
            modeIndex = srcData.size() / 60 + 1;
        }
        modeIndexCNT = modeIndex;
    }

    public void drawData() {
        initData();
    }

    private void initData() {
        // Before the first layout there is no bitmap; onSizeChanged draws the data then.
        if (srcData == null || srcData.isEmpty() || mBitmap == null) {
            return;
        }
        // 计算步长
        computeStep();
        // 添加数据
        drawBitmap();
        // 重绘
        invalidate();
    }

    private int modeIndex = 60;
    private int modeIndexCNT = 0;
    private int drawStartIndex = 0;
    private int drawEndIndex = 0;
    private int showDataCnt = 0;
    private int drawDataCnt = 120;

    /**
     * Picks showDataCnt samples for the window (modeIndex times 60, capped at the list size),
     * drawDataCnt plotted points (at most 120) and extractPoint, the stride between plotted
     * samples rounded up. Example: 300 samples at modeIndex 5 give showDataCnt 300, drawDataCnt
     * 120 and extractPoint 3; with 100 samples every sample is plotted with stride 1. drawDataCnt
     * is kept between calls and reset to 120 whenever it is below the new window.
     */
    private void computeStep() {// 最多画120个点
        //计算当前模式下要画spo的个数
        if (drawDataCnt >= srcData.size()) {
            drawDataCnt = srcData.size();
            showDataCnt = srcData.size();
        } else {
            showDataCnt = modeIndex * 60;
            if (showDataCnt > srcData.size()) {
                showDataCnt = srcData.size();
            }
            if (drawDataCnt >= showDataCnt) {
                drawDataCnt = showDataCnt;
            } else {
                drawDataCnt = 120;
            }
        }
        drawEndIndex = drawStartIndex + showDataCnt;
        if (drawEndIndex > srcData.size()) {
            drawEndIndex = srcData.size();
        }
        if (showDataCnt % drawDataCnt == 0) {
            extractPoint = showDataCnt / drawDataCnt;
        } else {
            extractPoint = showDataCnt / drawDataCnt + 1;
        }
        //计算步长
        stepx = (float) mBitmap.getWidth() / drawDataCnt;
    }

    private int extractPoint = 0;
    /**
     * Left margin in bitmap pixels before the first plotted point; computle subtracts the same
     * offset.
     */
    private int xOffset = 30;

    private void drawBitmap() {
        if (srcData == null || srcData.isEmpty() || rectBG == null) {
            return;
        }
        // 清空画布
        mCanvas.drawColor(Color.GREEN, PorterDuff.Mode.CLEAR);

        Path pathSPO = new Path();
        Path pathPR = new Path();
        int spo, pr;
        try {
            pathSPO.moveTo(xOffset, getY(srcData.get(drawStartIndex).get("spo")));
            pathPR.moveTo(xOffset, getY(srcData.get(drawStartIndex).get("PR")));
            int point = 0;
            // The loop stops one stride before drawEndIndex, so i + extractPoint below is always a
            // valid index. A zero reading is treated as a gap: the path jumps to the next plotted
            // sample instead of drawing down to zero.
            for (int i = drawStartIndex; i < drawEndIndex - extractPoint; i += extractPoint) {
                spo = srcData.get(i).get("spo");
                pr = srcData.get(i).get("PR");
                if (spo == 0) {
                    pathSPO.moveTo(point * stepx + xOffset, getY(srcData.get(i + extractPoint).get("spo")));
                } else {
                    pathSPO.lineTo(point * stepx + xOffset, getY(spo));
                    spoPaint.setColor(getResources().getColor(R.color.data_spo2));
                    drawPoint(mCanvas, point * stepx + xOffset, getY(spo), spoPaint, i, point);
                }
                if (pr == 0) {
                    pathPR.moveTo(point * stepx + xOffset, getY(srcData.get(i + extractPoint).get("PR")));
                } else {
                    prPaint.setColor(getResources().getColor(R.color.data_pr));
                    pathPR.lineTo(point * stepx + xOffset, getY(pr));
                    drawPoint(mCanvas, point * stepx + xOffset, getY(pr), prPaint, i, point);
                }
                // point counts plotted positions, which drawPoint and drawTime use for their
                // every-5th and every-10th spacing.
                drawTime(mCanvas, point * stepx + xOffset, prPaint, i, point);
                point++;
            }
            // drawTime left prPaint grey and filled, so the colours and STROKE style are set again
            // before the paths are stroked.
            spoPaint.setColor(getResources().getColor(R.color.data_spo2));
            prPaint.setColor(getResources().getColor(R.color.data_pr));
            spoPaint.setStyle(Style.STROKE);
            prPaint.setStyle(Style.STROKE);
            mCanvas.drawPath(pathSPO, spoPaint);
            mCanvas.drawPath(pathPR, prPaint);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inverts the plot's x mapping: (x - rectBG.left - xOffset) / stepx plotted points times
     * extractPoint, plus drawStartIndex. With left 120, x 300, stepx 5, extractPoint 3 and start 0
     * this gives 90. Touches outside the plot return 0.
     */
    private int computle(float xCoord) {
        int index = 0;
        if (xCoord >= rectBG.left + xOffset && xCoord <= rectBG.right) {
            index = (int) ((xCoord - xOffset - rectBG.left) / stepx * extractPoint + drawStartIndex);
        }
        return index;
    }

    /**
     * Converts a pixel distance to a count of plotted points at the current stepx.
     */
    private int fromPX2Point(float px) {
        if (px == 0) {
            return 0;
        }
        return (int) (px / stepx);
    }
}
