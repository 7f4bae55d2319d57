/*
 * Draws one or two line series over a y-axis grid with a horizontally scrollable x direction, and
 * lets the user drag, fling and tap to select a point. Data comes through the setValue overloads:
 * xValue holds the ordered keys, the maps hold each key's y, and yValue holds the tick values,
 * whose first and last entries set the plotted range. onSizeChanged and the full setValue
 * overloads call refreshXinit to place the origin and the scroll bounds. onDraw then draws the
 * axes and the series in that order. Touch handling moves xInit between minXInit and maxXInit and
 * sets selectIndex, and every draw reads that shared state.
 */
package com.fennolor.playback;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.fennolor.Health.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartXYLineView extends View {
    private static final String TAG = "frf";
    private int xylinecolor = 0xffe2e2e2;
    /**
     * Field initializers run after View's constructor returns, so getContext() inside dpToPx is
     * already available here.
     */
    private int xylinewidth = dpToPx(1);
    private Paint xyPaint;
    private int xOri;
    private int yOri;
    private int width;
    private int height;

    private int xytextcolor = 0xff7e7e7e;
    private int xytextsize = spToPx(12);
    private Paint xyTextPaint;

    private Paint verticalLinePaint;

    private int linecolor = 0xff02bbb7;
    private Paint linePaint;
    private int lineWidth = dpToPx(2);

    private Paint dashedPaint;

    /**
     * Set on the first ACTION_UP and never cleared, so the selected point, its tag and the
     * connecting vertical line appear only after the user has lifted a finger once.
     */
    private boolean isActionUp;

    /**
     * Horizontal spacing in px between neighbouring points; xIntervalByData replaces it based on
     * how many points there are.
     */
    private int interval = dpToPx(50);

    private int bgcolor = 0xffffffff;

    /**
     * Screen x of the first point. Point i is drawn at xInit + interval * i, so scrolling only
     * changes this value.
     */
    private float xInit;

    private boolean isScroll = false;

    private List<String> xValue = new ArrayList<>();
    private List<Float> yValue = new ArrayList<>();

    public OnPointClickListener onPointClickListener;

    /**
     * One-based: the point drawn as selected is at index selectIndex - 1, and listeners receive
     * that zero-based index.
     */
    private int selectIndex = 1;//选中的点，默认第一个点
    private boolean isShowTag;//是否显示标记浮动框

    private int pointZoom = 2;//点大小放大倍数
    /**
     * Indices of points drawn in errPointColor, matched in ascending order by drawBrokenPoint.
     */
    private List<Integer> errPoints;//所有意外点
    /**
     * Series colours: the first is used for value and the second for value2. Each frame copies one
     * of them into linecolor, overriding any linecolor attribute.
     */
    private int[] linecolors = new int[]{0xff87cefa, 0xff02bbb7};

    private int errPointColor = 0xffff4500;
    private boolean isInt = false;

    /**
     * Drag and fling clamp xInit between minXInit, where the last point sits 10% of the plot width
     * in from the right edge, and maxXInit, the unscrolled position.
     */
    private float minXInit;
    private float maxXInit;
    private Map<String, Float> value = new HashMap<>();
    private Map<String, Float> value2 = new HashMap<>();
    private float startX;
    /**
     * Value that sits on the x axis. drawXY refreshes it from yValue.get(0) on each draw, and
     * point mapping and hit tests depend on it.
     */
    private float startY = 0;


    private VelocityTracker velocityTracker;
    /**
     * True while a fling animation runs; onTouchEvent hands events to View until it clears.
     */
    private boolean isScrolling = false;

    public ChartXYLineView(Context context) {
        this(context, null);
    }

    public ChartXYLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChartXYLineView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // init must run before initPaint, because the paints are built from the attribute-adjusted
        // colours and sizes.
        init(context, attrs, defStyleAttr);
        initPaint();
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void initPaint() {
        //坐标系画笔
        xyPaint = new Paint();
        xyPaint.setAntiAlias(true);
        xyPaint.setStrokeWidth(xylinewidth);
        xyPaint.setStrokeCap(Paint.Cap.ROUND);
        xyPaint.setColor(xylinecolor);
        //坐标系文字画笔
        xyTextPaint = new Paint();
        xyTextPaint.setAntiAlias(true);
        xyTextPaint.setTextSize(xytextsize);
        xyTextPaint.setStrokeCap(Paint.Cap.ROUND);
        xyTextPaint.setColor(xytextcolor);
        xyTextPaint.setStyle(Paint.Style.FILL);
        //竖线画笔
        verticalLinePaint = new Paint();
        verticalLinePaint.setAntiAlias(true);
        verticalLinePaint.setStrokeWidth(lineWidth);
        verticalLinePaint.setColor(Color.GRAY);
        //折线画笔
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(lineWidth);
        linePaint.setStrokeCap(Paint.Cap.ROUND);
        linePaint.setColor(linecolor);
        linePaint.setStyle(Paint.Style.STROKE);
        //虚线画笔
        dashedPaint = new Paint();
        // Dash pattern of 5 px on and 5 px off, used for the horizontal grid lines at each y tick.
        PathEffect pathEffect = new DashPathEffect(new float[]{5, 5}, 0);
        dashedPaint.setPathEffect(pathEffect);
        dashedPaint.setStyle(Paint.Style.STROKE);
        dashedPaint.setStrokeWidth(2);
        dashedPaint.setColor(0xffc0c0c0);
    }


    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        // Only attributes actually set in XML are visited. applyDimension with COMPLEX_UNIT_PX
        // returns its input unchanged, so each default is the current px value. Dimensions are
        // truncated to int.
        TypedArray attrbutes = context.obtainStyledAttributes(attrs, R.styleable.ChartXYLineView, defStyleAttr, 0);
        int indexCount = attrbutes.getIndexCount();
        for (int i = 0; i < indexCount; i++) {
            int index = attrbutes.getIndex(i);
            DisplayMetrics dm = getResources().getDisplayMetrics();
            switch (index) {
                case R.styleable.ChartXYLineView_bgcolor:
                    bgcolor = attrbutes.getColor(index, bgcolor);
                    break;
                case R.styleable.ChartXYLineView_interval:
                    interval = (int) attrbutes.getDimension(index, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, interval, dm));
                    break;
                case R.styleable.ChartXYLineView_isscroll:
                    isScroll = attrbutes.getBoolean(index, isScroll);
                    break;
                case R.styleable.ChartXYLineView_linecolor:
                    linecolor = attrbutes.getColor(index, linecolor);
                    break;
                case R.styleable.ChartXYLineView_xylinecolor:
                    xylinecolor = attrbutes.getColor(index, xylinecolor);
                    break;
                case R.styleable.ChartXYLineView_xylinewidth:
                    xylinewidth = (int) attrbutes.getDimension(index, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, xylinewidth, dm));
                    break;
                case R.styleable.ChartXYLineView_xytextcolor:
                    xytextcolor = attrbutes.getColor(index, xytextcolor);
                    break;
                case R.styleable.ChartXYLineView_xytextsize:
                    xytextsize = (int) attrbutes.getDimension(index, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, xytextsize, dm));
                    break;
            }
        }
        attrbutes.recycle();

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = getWidth();
        height = getHeight();
        // Runs after width and height are updated, because the y origin and the scroll bounds are
        // derived from them.
        refreshXinit();
    }

    private void refreshXinit() {
        int pading = dpToPx(2);
        int textPaddingXY = dpToPx(3);
        // The left margin fits a four-digit label plus 2 dp padding on each side and the axis
        // width. The y-axis labels are right-aligned into this space.
        float textWidth = getTextBounds("0000", xyTextPaint).width() + pading + pading + xylinewidth;
        xOri = (int) (textWidth);
        float textHeight = getTextBounds("000", xyTextPaint).height() + pading + textPaddingXY + xylinewidth;
        yOri = (int) (height - textHeight);
        xInit = xOri + interval;
        // Example: width 1000, xOri 100, interval 50 and 30 points give minXInit = 1000 - 90 -
        // 1450 = -540. maxXInit equals the unscrolled xInit, so any data or size change resets the
        // scroll to the start.
        minXInit = width - (width - xOri) * 0.1f - interval * (xValue.size() - 1);
        maxXInit = xInit;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The axes and labels are drawn straight onto the canvas. Only the series go into the
        // offscreen layer that is later clipped at xOri.
        canvas.drawColor(bgcolor);
        drawXY(canvas);
        drawBrokenLineAndPoint(canvas);
    }


    /**
     * 绘制坐标系
     *
     * @param canvas
     */
    private void drawXY(Canvas canvas) {
        //y轴
        canvas.drawLine(xOri - xylinewidth / 2, 0, xOri - xylinewidth / 2, yOri, xyPaint);
        xyPaint.setStyle(Paint.Style.STROKE);
        Path path = new Path();
        path.moveTo(xOri - xylinewidth / 2 - dpToPx(5), dpToPx(12));
        path.lineTo(xOri - xylinewidth / 2, xylinewidth / 2);
        path.lineTo((xOri - xylinewidth / 2 + dpToPx(5)), dpToPx(12));
        canvas.drawPath(path, xyPaint);
        //y轴刻度线
        int ySpace = (int) ((yOri * 0.9f) / (yValue.size() - 1));
        for (int i = 0; i < yValue.size(); i++) {
            if (i == 0) {
                // Must run before drawBrokenLineAndPoint in the same frame, because every point y
                // is computed relative to startY.
                startY = yValue.get(i);
            }
            canvas.drawLine(xOri, yOri - ySpace * i + xylinewidth / 2, width, yOri - ySpace * i + xylinewidth / 2, dashedPaint);
            String yString = "";
            if (isInt) {
                yString = Math.round(yValue.get(i)) + "";
            } else {
                yString = String.format("%.1f", yValue.get(i));
            }
            xyTextPaint.setColor(xytextcolor);
            Rect bounds = getTextBounds(yString, xyTextPaint);
            // Right-aligns the label so its right edge sits 2 dp left of the axis line. Adding
            // half the text height lowers the baseline so the label is centred on its tick.
            canvas.drawText(yString, 0, yString.length(), xOri - xylinewidth - dpToPx(2) - bounds.width(), yOri - ySpace * i + bounds.height() / 2, xyTextPaint);

        }
        //x轴
        canvas.drawLine(xOri, yOri + xylinewidth / 2, width, yOri + xylinewidth / 2, xyPaint);
        xyPaint.setStyle(Paint.Style.STROKE);
        Path xpath = new Path();
        // The x arrow follows the last point plus a 10% margin while that lies past the right
        // edge. When the data fits on screen it is clamped to the view's right edge.
        float scolling = (xInit + (xValue.size() - 1) * interval + (width - xOri) * 0.1f);
        if (scolling < width) {
            scolling = width;
        }
        xpath.moveTo(scolling - dpToPx(12), yOri + xylinewidth / 2 - dpToPx(5));
        xpath.lineTo(scolling - xylinewidth / 2, yOri + xylinewidth / 2);
        xpath.lineTo(scolling - dpToPx(12), (yOri + xylinewidth / 2) + dpToPx(5));
        canvas.drawPath(xpath, xyPaint);
    }

    /**
     * 绘制折线
     *
     * @param canvas
     */
    private void drawBrokenLineAndPoint(Canvas canvas) {
        if (xValue.size() <= 0) return;

        // The series are drawn into a separate layer so the CLEAR rectangle below erases only
        // series content that has scrolled left of the y axis, not the axis labels.
        int layerID = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);


        // Style, colour and width are reset inside each helper, because the previous frame's tag
        // drawing left linePaint filled and white.
        linecolor = linecolors[0];
        drawBrokenLine(canvas, value);
        drawBrokenPoint(canvas, value);
        if (value2.size() > 0) {
            linecolor = linecolors[1];
            drawBrokenLine(canvas, value2);
            drawVerticalLine(canvas, value, value2);
            drawBrokenPoint(canvas, value2);
        }
        linePaint.setStyle(Paint.Style.FILL);

        linePaint.setColor(bgcolor);
        // CLEAR zeroes the layer pixels in the margin strip. The Xfermode is removed right after
        // so later fills paint normally.
        linePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(new RectF(0, 0, xOri, height), linePaint);
        linePaint.setXfermode(null);

        canvas.restoreToCount(layerID);
    }

    private void drawBrokenPoint(Canvas canvas, Map<String, Float> value) {
        // pointZoom scales both sizes: 4 dp radius at zoom 2 gives an 8 dp dot. The selected
        // radius only lifts the tag's tip above the dot.
        int radius = dpToPx(4) * pointZoom;
        int radiuSelect = dpToPx(7) * pointZoom;
        int index = 0;//错误点 集合的index
        for (int i = 0; i < xValue.size(); i++) {
            float moveX = xInit + interval * i;
            String keyString = xValue.get(i);

            Float valueFloat = value.get(keyString);

            // Linear mapping with startY on the axis and the last tick at 90% of yOri. Example:
            // yOri 900, ticks 0..100 and value 50 give 900 - 810 * 50 / 100 = 495. Every key in
            // xValue needs an entry here, because the Float is unboxed.
            float moveY = yOri - ((yOri * 0.9f) * (valueFloat - startY)) / (yValue.get(yValue.size() - 1) - startY);
            linePaint.setStyle(Paint.Style.FILL);
            linePaint.setColor(linecolor);
            if (errPoints != null) {
                // Only the list entry at the cursor is compared, and the cursor advances on a
                // match, so entries are recognised only in ascending index order.
                if (index < errPoints.size() && errPoints.get(index) == i) {
                    linePaint.setColor(errPointColor);
                    index++;
                }
            }
            canvas.drawCircle(moveX, moveY, radius, linePaint);

            // The selected dot is repainted gray at the same radius over its series colour.
            if (isActionUp && i == selectIndex - 1) {
                linePaint.setColor(Color.GRAY);
                canvas.drawCircle(moveX, moveY, radius, linePaint);
                if (isShowTag) {
                    drawFloatTextBox(canvas, moveX, moveY - radiuSelect, value.get(keyString));
                }
            }
        }
    }

    //在选中位置绘制两条折线之间的竖线
    private void drawVerticalLine(Canvas canvas, Map<String, Float> value, Map<String, Float> value2) {
        verticalLinePaint.setStrokeWidth(lineWidth);
        for (int i = 0; i < xValue.size(); i++) {
            float moveX = xInit + interval * i;
            if (isActionUp && i == selectIndex - 1) {
                // The line joins the selected x position on both series, using the same mapping as
                // the points.
                float moveY0 = yOri - ((yOri * 0.9f) * (value.get(xValue.get(i)) - startY)) / (yValue.get(yValue.size() - 1) - startY);
                float moveY1 = yOri - ((yOri * 0.9f) * (value2.get(xValue.get(i)) - startY)) / (yValue.get(yValue.size() - 1) - startY);
                canvas.drawLine(moveX, moveY0, moveX, moveY1, verticalLinePaint);
            }
        }
    }

    private void drawFloatTextBox(Canvas canvas, float moveX, float moveY, float v) {
        int triangleHeight = dpToPx(6);
        int cornerLength = dpToPx(18);
       /*
        三角形
         */
        Path path = new Path();
        // The tip is at (moveX, moveY). A notch 6 dp high opens into a box 36 dp wide and 18 dp
        // tall above it, filled in the current linePaint colour, which is gray from the selected
        // dot.
        path.moveTo(moveX, moveY);
        path.lineTo(moveX - triangleHeight, moveY - triangleHeight);
        path.lineTo(moveX - cornerLength, moveY - triangleHeight);
        path.lineTo(moveX - cornerLength, moveY - triangleHeight - cornerLength);
        path.lineTo(moveX + cornerLength, moveY - triangleHeight - cornerLength);
        path.lineTo(moveX + cornerLength, moveY - triangleHeight);
        path.lineTo(moveX + triangleHeight, moveY - triangleHeight);
        path.lineTo(moveX, moveY);
        canvas.drawPath(path, linePaint);


        // text
        linePaint.setColor(Color.WHITE);
        linePaint.setTextSize(spToPx(14));
        Rect rect = getTextBounds(v + "", linePaint);
        // The text is centred horizontally on the point. The baseline is raised by half the gap
        // between the box height and the text height, which centres the text vertically in the
        // box.
        canvas.drawText(v + "", moveX - rect.width() / 2, moveY - triangleHeight - (cornerLength - rect.height()) / 2, linePaint);
    }

    private void drawBrokenLine(Canvas canvas, Map<String, Float> value) {
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(linecolor);
        linePaint.setStrokeWidth(lineWidth);
        Path path = new Path();
        float moveXi = xInit + interval * 0;
        // Index 0 starts the path and each later index adds a segment, so xValue must not be
        // empty; drawBrokenLineAndPoint checks this before calling.
        float moveYi = yOri - ((yOri * 0.9f) * (value.get(xValue.get(0)) - startY)) / (yValue.get(yValue.size() - 1) - startY);
        path.moveTo(moveXi, moveYi);
        for (int i = 1; i < xValue.size(); i++) {
            float moveX = xInit + interval * i;
            float moveY = yOri - ((yOri * 0.9f) * (value.get(xValue.get(i)) - startY)) / (yValue.get(yValue.size() - 1) - startY);
            path.lineTo(moveX, moveY);
        }
        canvas.drawPath(path, linePaint);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // During a fling, touches fall through to View and are not handled as drags or taps.
        if (isScrolling) return super.onTouchEvent(event);
        // Asked on every handled event, so a scrolling parent does not take the horizontal drag.
        // Released on UP or CANCEL.
        getParent().requestDisallowInterceptTouchEvent(true);
        obtainVelocityTracker(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = event.getX();
                clickAction(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is allowed only when the points span more than the plot width to the
                // right of xOri.
                if (interval * xValue.size() > width - xOri) {
                    // startX is advanced on every move, so distance is the change since the
                    // previous event. Example: xInit -100, minXInit -540 and a 30 px move give
                    // -70.
                    float distance = event.getX() - startX;
                    startX = event.getX();
                    if (xInit + distance < minXInit) xInit = minXInit;
                    else if (xInit + distance > maxXInit) xInit = maxXInit;
                    else xInit += distance;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                // The selection becomes visible from here. The fling starts before the parent is
                // released and the tracker is recycled.
                isActionUp = true;
                scrollAfterActionUp();
                getParent().requestDisallowInterceptTouchEvent(false);
                recycleVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                recycleVelocityTracker();
                break;
        }
        return true;
    }

    // 手指松开后惯性滚动
    private void scrollAfterActionUp() {
        if (!isScroll) return;
        final float velocity = getVelocity();
        // Velocity is in px per second. Speeds of 10000 or more fling the full scroll range over
        // 1000 ms; slower speeds scale down linearly.
        float endX = maxXInit - minXInit;// 最大
        if (Math.abs(velocity) < 10000) {
            // 10000 对应 1000ms 的最大移动量,计算需要移动的量
            endX = (maxXInit - minXInit) * Math.abs(velocity) / 10000;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, endX);
        // Example: range 600 and velocity -5000 give endX 300 and 500 ms, moving left. With no
        // drag range, endX is 0 and the division yields NaN, which the cast turns into 0 ms.
        long duration = (long) (endX / (maxXInit - minXInit) * 1000);
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(new DecelerateInterpolator());
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private float done = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The animated value is the distance flung so far; each frame moves xInit by its
                // growth since the last frame, so the whole fling moves endX. It stops at the bounds.
                float value = (float) animation.getAnimatedValue() - done;
                done += value;
                if (velocity < 0 && xInit > minXInit) {// 向左滚动
                    if (xInit - value <= minXInit) {
                        xInit = minXInit;
                    } else {
                        xInit -= value;
                    }
                } else if (velocity > 0 && xInit < maxXInit) {// 向右滚动
                    if (xInit + value >= maxXInit) {
                        xInit = maxXInit;
                    } else {
                        xInit += value;
                    }
                }
                invalidate();
            }
        });
        valueAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                isScrolling = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                isScrolling = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                isScrolling = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        valueAnimator.start();
    }

    // 获取移动速度
    private float getVelocity() {
        if (velocityTracker != null) {
            // Units of 1000 give px per second, matching the 10000 threshold above. The tracker
            // exists only when isScroll is set.
            velocityTracker.computeCurrentVelocity(1000);
            return velocityTracker.getXVelocity();
        }
        return 0;
    }

    private void clickAction(MotionEvent event) {
        int radius = dpToPx(8);
        float xCLick = event.getX();
        float yCLick = event.getY();
        for (int i = 0; i < xValue.size(); i++) {
            float moveX = xInit + interval * i;
            float moveY = yOri - ((yOri * 0.9f) * (value.get(xValue.get(i)) - startY)) / (yValue.get(yValue.size() - 1) - startY);
            // The hit box is a square with an 8 dp half-side around each point of value, then of
            // value2 at the same x. The first match in index order selects the point, redraws and
            // notifies the listener.
            if (xCLick >= moveX - radius && xCLick <= moveX + radius) {
                if (yCLick >= moveY - radius && yCLick <= moveY + radius) {
                    selectIndex = (i + 1);

                    invalidate();
                    if (onPointClickListener != null) {
                        onPointClickListener.onPointClickListener(selectIndex - 1);
                    }
                    return;
                }
                if (value2.size() > 0) {
                    float moveY1 = yOri - ((yOri * 0.9f) * (value2.get(xValue.get(i)) - startY)) / (yValue.get(yValue.size() - 1) - startY);
                    if (yCLick >= moveY1 - radius && yCLick <= moveY1 + radius) {
                        selectIndex = (i + 1);

                        invalidate();
                        if (onPointClickListener != null) {
                            onPointClickListener.onPointClickListener(selectIndex - 1);
                        }
                        return;
                    }
                }

            }

            Rect textBounds = getTextBounds(xValue.get(i), xyTextPaint);
            float xTitle = xInit + interval * i;
            float yTitle = yOri + xylinewidth + dpToPx(2);
            // A tap on the label area under the x axis at this point changes the selection without
            // notifying the listener. The hit range reaches further right than left.
            if (xCLick >= (xTitle - textBounds.width() / 2 - radius) && xCLick <= (xTitle + textBounds.width() + radius / 2)) {
                if (yCLick >= (yTitle - radius) && yCLick <= (yTitle + textBounds.height() + radius)) {
                    if (selectIndex != i + 1) {
                        selectIndex = (i + 1);
                        invalidate();
                        return;
                    }
                }
            }
        }

    }

    private void obtainVelocityTracker(MotionEvent event) {
        // Fling tracking is collected only when scrolling is enabled.
        if (!isScroll) return;
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    private void recycleVelocityTracker() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
    }


    public int getSelectIndex() {
        return selectIndex;
    }

    /**
     * Takes a one-based index; 0 shows no selection, since no point index equals -1.
     */
    public void setSelectIndex(int selectIndex) {
        this.selectIndex = selectIndex;
        invalidate();


    }

    /**
     * Only stores the list. Bounds and spacing are not recomputed and no redraw is requested; the
     * full setValue overloads do both.
     */
    public void setxValue(List<String> xValue) {
        this.xValue = xValue;
    }

    public void setyValue(List<Float> yValue) {
        this.yValue = yValue;
        invalidate();
    }

    /**
     * Keeps the current keys, spacing and scroll bounds, and only redraws with the new map.
     */
    public void setValue(Map<String, Float> value) {
        this.value = value;
        invalidate();
    }

    public void setValue(Map<String, Float> value, List<String> xValue, List<Float> yValue) {
        this.value = value;
        this.xValue = xValue;
        this.yValue = yValue;
        // Spacing and line width are chosen from the count of entries in the map before
        // refreshXinit, so minXInit uses the new interval.
        xIntervalByData(value.size());
        refreshXinit();
        invalidate();
    }

    public void setValue(Map<String, Float> value, Map<String, Float> value2, List<String> xValue, List<Float> yValue) {
        this.value = value;
        this.value2 = value2;
        this.xValue = xValue;
        this.yValue = yValue;
        xIntervalByData(value.size());
        refreshXinit();
        invalidate();
    }


    //设置错点点坐标
    public void setErrPoints(List<Integer> error) {
        errPoints = error;
    }

    //设置异常点颜色
    public void setErrPointColor(int errPointColor) {
        this.errPointColor = errPointColor;
    }

    //点击坐标点回调
    public void setPointClickListener(OnPointClickListener onPointClickListener) {
        this.onPointClickListener = onPointClickListener;
    }

    /**
     * Example: 12 entries fall in the middle band, giving 30 dp spacing, a 1 dp line and an
     * unzoomed 4 dp dot.
     */
    private void xIntervalByData(int size) {
        if (size <= 5) {
            pointZoom = 2;
            setLineWidth(2);
            setInterval(50);
        } else if (size > 5 && size <= 20) {
            setInterval(30);
            setLineWidth(1);
            pointZoom = 1;
        } else if (size > 20) {
            setInterval(15);
            setLineWidth(1);
            pointZoom = 1;
        }
    }

    /**
     * Receives the zero-based index of a point hit directly on either series.
     */
    public interface OnPointClickListener {
        public void onPointClickListener(int index);
    }

    public List<String> getxValue() {
        return xValue;
    }

    public List<Float> getyValue() {
        return yValue;
    }

    public Map<String, Float> getValue() {
        return value;
    }

    //设置两点间距
    public void setInterval(int interval) {
        // Takes dp. Nothing is redrawn and no scroll bound is recomputed until refreshXinit runs.
        this.interval = dpToPx(interval);
    }

    public void setLineWidth(int width) {
        this.lineWidth = dpToPx(width);
    }

    public void setIsIntY(boolean isInt) {
        this.isInt = isInt;
    }

    /**
     * Returns a new Rect each call holding the tight glyph bounds, not the advance width.
     */
    private Rect getTextBounds(String text, Paint paint) {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    private int dpToPx(int dp) {
        // Rounds half away from zero. Example: 2 dp at density 2.625 is 5.25 + 0.5 = 5.75,
        // truncated to 5.
        return (int) (dp * getContext().getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
    }

    private int spToPx(int sp) {
        return (int) (sp * getContext().getResources().getDisplayMetrics().scaledDensity + (sp >= 0 ? 0.5f : -0.5f));
    }

}
