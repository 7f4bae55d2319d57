/*
 * Plots a list of records, each a map with a "value" and a "tag", as vertical bars (or circles
 * when isDrawCircle) over a grid of cntY rows labeled by tickString. Points are drawn into an
 * offscreen bitmap shifted by a horizontal scroll offset, and the bitmap is then copied at the
 * plot area's top-left. A touch selects the entry under the finger; it is drawn red, its tag is
 * shown centered, and a message carrying its index goes to mHandler. setMaxY and setTickString
 * must be called before the first draw, because the grid divides by cntY and reads cntY + 1 tick
 * strings.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.fennolor.Health.R;
import com.fennolor.Health.WellCome;

import java.util.List;
import java.util.Map;

public class PlaybackDrawScatter extends BaseDraw {
    private Bitmap map;
    /**
     * Message what-code sent on selection; arg1 carries the selected index.
     */
    public static final int PLAYBACKDRAWSCATTER_DOWN = 0x02;
    private List<Map<String, Object>> srcData;
    private GestureDetector myGestureDetector;
    private int scrollingOffsetX;
    private RectF rectBG;
    private float maxY = 0;
    private float minY = 0;
    private int cntY = 0;
    private float itemRectW = 0;
    private String[] tickString;
    private int[] tickColor = null;
    public boolean isDrawCircle = false;
    public String unitString = "";
    public boolean isShowUnit = true;
    /**
     * Selected entry index, -1 for none; set by touches and setSelectChild.
     */
    public int cKeyDonw = -1;

    public PlaybackDrawScatter(Context context) {
        super(context);
        init(context);
    }

    public PlaybackDrawScatter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PlaybackDrawScatter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        myGestureDetector = new GestureDetector(context, new InnerGestureListener());
        itemRectW = 10*dm.density;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        myGestureDetector.setIsLongpressEnabled(true);
        return myGestureDetector.onTouchEvent(event);
    }

    /*
     * onSize change
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        // Entries are 40 dp apart.
        stepx = 40*dm.density;
        this.height = height;
        this.width = width;
        // Plot area inset 40 dp left and right, 20 dp top, 40 dp bottom, e.g. 1080x600 at density
        // 2 gives 80, 40, 1000, 520.
        rectBG = new RectF(40*dm.density, 20*dm.density, width-40*dm.density,height -  40*dm.density);
        // Full view height, so the index labels drawn below the plot's height still fit inside the
        // bitmap.
        map = Bitmap.createBitmap((int) rectBG.width(), height, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawBackGroud(canvas);
        drawData();
        canvas.drawBitmap(map, rectBG.left,rectBG.top,paint);
        drawRectInfo(canvas);
    }

    /**
     * 设置刻度颜色
     * @param colorList 颜色组
     */
    public void setTickColor(int[] colorList){
        tickColor = colorList;
    }

    /*
     * 画背景
     */
    private void drawBackGroud(Canvas canvas) {
        canvas.drawColor(getResources().getColor(R.color.playback_rect_bg));
        paint.setStrokeWidth(3* dm.density);
        paint.setColor(getResources().getColor(R.color.color_main_white));
        paint.setTextSize(16 * dm.density);
        paint.setTextAlign(Paint.Align.LEFT);
        // draw 底线
        canvas.drawLine(0, rectBG.bottom, width, rectBG.bottom, paint);

        // Row height, e.g. 480 / 4 = 120; cntY is 0 until setMaxY, which makes this Infinity.
        float canvasStep = rectBG.height() / (cntY);
        paint.setStrokeWidth(dm.density);
        Paint paint1 = new Paint(paint);

        // Draws cntY + 1 lines from bottom to top, so tickString and tickColor each need cntY + 1
        // entries.
        for (int i = 0; i < cntY + 1; i++) {

            // draw Rect
            canvas.drawLine(0, rectBG.bottom - i * canvasStep, width,
                    rectBG.bottom - i * canvasStep, paint);
            // draw 刻度
            if(tickColor!=null) {
                paint1.setColor(tickColor[i]);
            }
            canvas.drawText(tickString[i], 5, rectBG.bottom - i * canvasStep-2, paint1);
        }
        // unit

        paint1.setColor(getResources().getColor(R.color.color_main_white));
        String value;
        if (WellCome.isCNSystemLanguage()) {
            value = "次/月";
        } else {
            value = "times/Mon";
        }
        if(isShowUnit) {
            value += " "+getResources().getString(R.string.const_draw_unit)+":"+unitString;
        }

        // Right-aligned by hand, since paint alignment is LEFT here.
        canvas.drawText(value,
                rectBG.right - paint.measureText(value),
                rectBG.top +10, paint);
    }

    /**
     * 设置刻度显示文字
     * @param tickList 字符串数组
     */
    public void setTickString(String[] tickList){
        tickString = tickList;
    }

    private void drawData() {
        // check param
        if (srcData == null || srcData.isEmpty() || rectBG == null) {
            return;
        }

        // The offset is clamped to at most 60 px rightward and, leftward, to the data width, e.g.
        // 10 entries at an 80 px step give -800.
        if(scrollingOffsetX >60 ){
            scrollingOffsetX = 60;
        }
        if(Math.abs(scrollingOffsetX) > srcData.size()* stepx){
            scrollingOffsetX =-(int) (srcData.size()* stepx);
        }
        Canvas tmpCanvas = new Canvas(map);
        tmpCanvas.translate(scrollingOffsetX, 0);
        // CLEAR mode wipes the whole bitmap to transparent whatever color or translation is given.
        tmpCanvas.drawColor(getResources().getColor(R.color.playback_rect_bg), PorterDuff.Mode.CLEAR);

        for (int i = 0; i < srcData.size(); i++) {
            // Each entry sits half a step (20 dp) into its step; the value goes through its string
            // form, so a non-numeric value makes Float.valueOf throw NumberFormatException.
            drawPoint(tmpCanvas,i*stepx+20*dm.density,getY(Float.valueOf(""+srcData.get(i).get("value"))),paint, i);
        }
    }

    /*
     * 画点
     */
    private void drawPoint(Canvas canvas, float indexX, float value, Paint piant, int position) {
        // piant is the same object as paint, so color and width changes here apply to what is
        // drawn.
        paint.setColor(getResources().getColor(R.color.color_main_white));
        if (isDrawCircle) {
            paint.setColor(getResources().getColor(R.color.background_white_a));
            canvas.drawCircle(indexX, value, 8 * dm.density, piant);
            paint.setColor(getResources().getColor(R.color.color_main_white));
            canvas.drawCircle(indexX, value, 4 * dm.density, piant);
            paint.setStrokeWidth(1 * dm.density);
        }else {
            // The red highlight applies only in bar mode.
            if(cKeyDonw == position){
                paint.setColor(getResources().getColor(R.color.color_main_red));
            }
            paint.setStrokeWidth(itemRectW);
            // The bar runs from the value's y down to the plot bottom in bitmap coordinates.
            canvas.drawLine(indexX, value, indexX, rectBG.height(), piant);
        }
        paint.setTextSize(16 * dm.density);
        paint.setTextAlign(Paint.Align.RIGHT);
        // Labels count down, e.g. 5 entries are labeled 5, 4, 3, 2, 1.
        String value1 = "" + (srcData.size()-position) ;
        Paint.FontMetricsInt fmi = paint.getFontMetricsInt();
        // Right-aligned at x plus half the text width, which centers the label on the bar.
        canvas.drawText(value1, indexX + piant.measureText(value1) / 2,
                rectBG.height()  + (fmi.bottom - fmi.top),
                piant);
    }

    private void drawRectInfo(Canvas canvas){
        if(srcData == null){
            return;
        }
        // The message is sent on every redraw while a valid entry is selected, including redraws
        // during a scroll.
        if(cKeyDonw > -1 && cKeyDonw < srcData.size()){
            TextPaint textPaint = new TextPaint();
            textPaint.setColor(getResources().getColor(R.color.color_main_blue));
            textPaint.setTextSize(16 * dm.density);
            textPaint.setAntiAlias(true);
            String s = "" + srcData.get(cKeyDonw).get("tag");
            float mySize = (width -textPaint.measureText(s))/2;
            canvas.drawText(s,mySize,rectBG.height()/2,textPaint);
            mHandler.obtainMessage(PLAYBACKDRAWSCATTER_DOWN,cKeyDonw,0).sendToTarget();
        }
    }

    /**
     * Clamps to [minY, maxY], then y = h / (maxY - minY) * (maxY - v), e.g. h 480, max 200, min 0,
     * v 50 gives 2.4 * 150 = 360; maxY equal to minY divides by zero.
     */
    private float getY(float yValue) {
        // value => y
        return (rectBG.height()/(maxY - minY))*maxY
                - (rectBG.height()/(maxY - minY))
                * (Math.min(maxY, Math.max(minY, yValue)));
    }

    public void setMaxY(float maxY, float minY, int cntY) {
        this.maxY = maxY;
        this.minY = minY;
        this.cntY = cntY;
    }

    public void setSrcData(List<Map<String, Object>> tmpList) {
        srcData = tmpList;
        scrollingOffsetX = 0;
        // invalidate, unlike postInvalidate, must run on the UI thread.
        invalidate();
    }

    /**
     * Touches outside the plot select entry 0 rather than nothing. Each entry is drawn half a step
     * (20 dp) into its step, so the step under x holds the entry nearest to x.
     */
    private int computle(float x) {
        if (x < rectBG.left || x > rectBG.right) {
            return 0;
        }

        // E.g. x 300, left 80, step 80: offset 0 gives entry 2, offset -160 gives entry 4. The
        // result can pass the last index; drawRectInfo bounds-checks it.
        return (int) ((x -rectBG.left- scrollingOffsetX) / stepx);
    }

    public void setSelectChild(int position){
        cKeyDonw = position;
        // Scrolls the entry near the left edge, e.g. position 5, step 80, left 80 gives 60 - 400 =
        // -340; drawData then clamps it.
        scrollingOffsetX = 0-(int) ((position-1)*stepx+rectBG.left)+60;
        postInvalidate();
    }


    class InnerGestureListener extends GestureDetector.SimpleOnGestureListener{
        @Override
        public boolean onDown(MotionEvent e) {
            cKeyDonw = computle(e.getX());
            if (cKeyDonw >= 0) {
                invalidate();
            }
           return true;
        }


        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY){
            // distanceX is the previous x minus the current x, so dragging right raises the
            // offset.
            scrollingOffsetX += (-distanceX);
            invalidate();
            return super.onScroll(e1, e2, distanceX, distanceY);
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,  float velocityY) {
            return super.onFling(e1, e2, velocityX, velocityY);
        }

    }
}
