/*
 * Fills a circle with a colour read from the DrawRound styleable attributes. With animation
 * enabled, each draw moves every RGB channel of the last drawn colour at most colorStep toward the
 * target. It then schedules another draw 5 ms later, until all three channels match. Without
 * animation the target is drawn at once. setColor replaces the target and its cached channels,
 * then requests a redraw.
 */
package com.fennolor.draw;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;

import com.fennolor.Health.R;

/**
 * 画圆
 */
public class DrawRound extends com.fennolor.playback.BaseDraw {

    public DrawRound(Context context) {
        super(context);

        init(context, null);
    }

    public DrawRound(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public DrawRound(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private int targetColor = 0xff000000;
    private boolean isDrawAnimation = false;

    /**
     * Colour drawn in the last animated frame, which is the starting point of the next step.
     */
    private int currentColor = 0;
    /**
     * Red, green and blue of targetColor, refreshed whenever the target changes.
     */
    private int[] colorRGB = new int[3];
    private int colorStep = 5;

    private void init(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DrawRound);

        targetColor = typedArray.getColor(0, 0xff000000); //size = 0代表获取第0个和color有关的属性

        // Current starts equal to the target, so the first animated draw finds nothing to fade.
        currentColor = targetColor;
        colorRGB = computeRGB(targetColor);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean isContinue = false; //是否允许向上调用画图命令

        if (isDrawAnimation) {
            // Fresh channels of the last drawn colour; they are stepped in place and then drawn.
            int[] currentRGB = computeRGB(currentColor);

            if (!equals(colorRGB, currentRGB)) { //只要有一个元素没有同步，允许调用画图命令
                isContinue = true;

                // 每步最多移动colorStep，且不越过目标值
                if (colorRGB[0] > currentRGB[0]) {
                    // With colorStep 5, red going from 100 to 112 takes the values 105, 110 and
                    // then 112 over three frames.
                    currentRGB[0] += Math.min(colorStep, colorRGB[0] - currentRGB[0]);
                } else if (colorRGB[0] < currentRGB[0]) {
                    currentRGB[0] -= Math.min(colorStep, currentRGB[0] - colorRGB[0]);
                }

                if (colorRGB[1] > currentRGB[1]) {
                    currentRGB[1] += Math.min(colorStep, colorRGB[1] - currentRGB[1]);
                } else if (colorRGB[1] < currentRGB[1]) {
                    currentRGB[1] -= Math.min(colorStep, currentRGB[1] - colorRGB[1]);
                }

                if (colorRGB[2] > currentRGB[2]) {
                    currentRGB[2] += Math.min(colorStep, colorRGB[2] - currentRGB[2]);
                } else if (colorRGB[2] < currentRGB[2]) {
                    currentRGB[2] -= Math.min(colorStep, currentRGB[2] - colorRGB[2]);
                }
            }

            // Color.rgb gives full alpha, so a target's alpha is not kept while animating. The
            // value read back becomes the start of the next frame.
            mBasePaint.setColor(Color.rgb(currentRGB[0], currentRGB[1], currentRGB[2]));
            currentColor = mBasePaint.getColor();
        } else {
            // This path leaves currentColor unchanged, so a later switch to animation fades from
            // the last animated colour.
            mBasePaint.setColor(targetColor);
        }

        // The radius is half the smaller side, so the circle fits the view.
        canvas.drawCircle(mBaseWidth / 2, mBaseHeight / 2, Math.min(mBaseWidth, mBaseHeight) / 2, mBasePaint);

        // The repeat stops on the first frame that finds the channels already equal to the target.
        if (isContinue)
            postInvalidateDelayed(5);
    }

    /*
    * 比较两个一维数组是否相同
    * */
    private boolean equals(int[] arrOne, int[] arrTwo) {
        // Null arrays or arrays of different lengths count as different.
        if (arrOne != null && arrTwo != null && arrOne.length == arrTwo.length) {
            int length = arrOne.length, index = 0;
            while (index < length && arrOne[index] == arrTwo[index]) { //遇到不同元素即停止
                index++;
            }

            if (index == length) {
                return true;
            }
        }

        return false;
    }

    public void setColor(int color) {
        // An unchanged target returns early, with no redraw and no restart of the fade.
        if (targetColor == color)
            return;

        colorRGB = computeRGB(color);

        targetColor = color;

        invalidate();
    }

    public void setIsDrawAnimation(boolean isDrawAnimation) {
        this.isDrawAnimation = isDrawAnimation;
    }

    //计算RGB
    private int[] computeRGB(int tempColor) {
        // Alpha is dropped; 0xff336699 gives 51, 102 and 153.
        int r = (tempColor >> 16) & 0xff;
        int g = (tempColor >> 8) & 0xff;
        int b = tempColor & 0xff;

        return new int[]{r, g, b};
    }
}
