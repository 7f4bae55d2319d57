/*
 * Draws a coloured ring of six 54-degree sectors separated by 6-degree gaps, with a white disc
 * over the middle so only an outer band stays visible. onSizeChanged fixes the radius from the
 * smaller side and builds a sweep gradient of the same palette. onDraw calls drawShadeRing with
 * isEdit false. The other branch strokes the gradient ring instead and cuts white 6-degree wedges
 * at each multiple of 60 degrees.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;

import com.fennolor.Health.R;

/**
 * 画彩色圆环
 */

public class DrawRingRand extends com.fennolor.playback.BaseDraw {

    public DrawRingRand(Context context) {
        super(context);

        init(context, null);
    }

    public DrawRingRand(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public DrawRingRand(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private Shader mShader = null;
    private int radius = 0;

    //圆环各段的颜色值
    private int[] randColor = {getResources().getColor(R.color.color_main_histogram4),
            getResources().getColor(R.color.color_main_histogram5),
            getResources().getColor(R.color.color_main_histogram6),
            getResources().getColor(R.color.color_main_histogram1),
            getResources().getColor(R.color.color_main_histogram2),
            getResources().getColor(R.color.color_main_histogram2)
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Half the smaller side keeps the ring inside the view; a 300x200 view gives radius 100.
        radius = Math.min(mBaseWidth, mBaseHeight) / 2;

        // With null positions the six colours are spread evenly around the centre.
        mShader = new SweepGradient(mBaseWidth / 2, mBaseHeight / 2, randColor, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        drawShadeRing(canvas, false);
    }

    /**
     * 画彩色外圈
     *
     * @param canvas
     */
    private void drawShadeRing(Canvas canvas, boolean isEdit) {
        // This is the bounding square of the ring, shared by every arc drawn below.
        RectF rectF = new RectF(mBaseWidth / 2 - radius, mBaseHeight / 2 - radius, mBaseWidth / 2 + radius, mBaseHeight / 2 + radius);

        if (isEdit) {
            mBasePaint.setShader(mShader);
            mBasePaint.setStyle(Paint.Style.STROKE);
            mBasePaint.setStrokeWidth(mBasePaintWidth);

            // The circle is inset by half the stroke plus 1 px so the whole stroke stays inside
            // the view.
            canvas.drawCircle(mBaseWidth / 2, mBaseHeight / 2, radius - mBasePaintWidth / 2.0f - 1, mBasePaint);

            // The shader is cleared first, otherwise it would override the white colour of the
            // wedges.
            mBasePaint.setShader(null);
            mBasePaint.setColor(Color.WHITE);
            mBasePaint.setStrokeWidth(metrics.density);
            mBasePaint.setStyle(Paint.Style.FILL);

            for (int i = 0; i < 6; i++) {
                // Each wedge is centred on a sector boundary; for i = 1 it spans 57 to 63 degrees.
                canvas.drawArc(rectF, i * 60 - 3, 6, true, mBasePaint);
            }
        } else {
            // The shared paint may still hold a shader from another draw, which would override the
            // per-sector colours.
            mBasePaint.setShader(null);
            for (int i = 0; i < 6; i++) {
                mBasePaint.setColor(randColor[i]);
                // Sector i covers i*60+3 to i*60+57 degrees, so i = 0 spans 3 to 57 and leaves a
                // 6-degree gap before the next sector.
                canvas.drawArc(rectF, i * 60 + 3, 54, true, mBasePaint);
            }

            mBasePaint.setStyle(Paint.Style.FILL);
            mBasePaint.setColor(Color.WHITE);
            // The white disc leaves a coloured band of radius minus this radius, that is half the
            // base stroke width plus 1 px.
            canvas.drawCircle(mBaseWidth / 2, mBaseHeight / 2, radius - mBasePaintWidth / 2.0f - 1, mBasePaint);
        }
    }

    private void init(Context context, AttributeSet attrs) {
    }
}
