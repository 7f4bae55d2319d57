/*
 * Factory methods for view animations. Each one passes through timed, which sets the start delay
 * and length in milliseconds and keeps the view at its end state.
 */
package com.fennolor.tools;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

/**
 * 常用的视图动画，时间单位为毫秒
 */
public class AnimationUtil {

    /** 从0放大到原尺寸（以中心为轴） */
    public static Animation scaleToMax(int startOffset, int duration) {
        return timed(new ScaleAnimation(0f, 1f, 0f, 1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), startOffset, duration);
    }

    /** 从原尺寸缩小到0（以中心为轴） */
    public static Animation sacleToMin(int startOffset, int duration) {
        return timed(new ScaleAnimation(1f, 0f, 1f, 0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f), startOffset, duration);
    }

    /**
     * Example: getAlpha(1f, 0f, 0, 300) fades a view out over 300ms.
     */
    public static Animation getAlpha(float from, float to, int startOffset, int duration) {
        return timed(new AlphaAnimation(from, to), startOffset, duration);
    }

    /** 向右移出自身宽度，停在结束位置 */
    public static Animation RightOut(int startOffset) {
        // The length is fixed at 500ms; only the start delay is chosen.
        return timed(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f), startOffset, 500);
    }

    private static Animation timed(Animation animation, int startOffset, int duration) {
        animation.setStartOffset(startOffset);
        animation.setDuration(duration);
        // Without this the view would spring back after the animation, for example reappearing
        // after scaling to 0.
        animation.setFillAfter(true);
        return animation;
    }
}
