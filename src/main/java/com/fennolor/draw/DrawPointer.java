/*
 * Draws a pointer as a dot at the view centre with a line running right, rotated 210 degrees
 * clockwise about the centre. Its colour comes from a six-entry palette picked by rand, and
 * setRand stores the index and requests a redraw.
 */
package com.fennolor.draw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.fennolor.Health.R;

/**
 * 转动的指针
 */
public class DrawPointer extends com.fennolor.playback.BaseDraw {

    public DrawPointer(Context context) {
        super(context);
    }

    public DrawPointer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawPointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int rand = 0;
    private int[] randColor = {getResources().getColor(R.color.color_main_histogram4),
            getResources().getColor(R.color.color_main_histogram5),
            getResources().getColor(R.color.color_main_histogram6),
            getResources().getColor(R.color.color_main_histogram1),
            getResources().getColor(R.color.color_main_histogram2),
            getResources().getColor(R.color.color_main_histogram2)
    };


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The rotation is applied before drawPointer, so the horizontal line ends up pointing 210
        // degrees clockwise from the right-hand direction.
        canvas.rotate(210, mBaseWidth / 2, mBaseHeight / 2);

        drawPointer(canvas);
    }

    private void drawPointer(Canvas canvas) {
        // Working on a copy keeps the colour and stroke changes below off the shared base paint.
        Paint paint = new Paint(mBasePaint);

        // The index is shifted by three, so rand 4 gives (4 + 3) % 6 = 1, the second palette
        // colour.
        paint.setColor(randColor[(rand + 3) % 6]);
        paint.setStrokeWidth(3 * metrics.density);
        canvas.drawCircle(mBaseWidth / 2, mBaseHeight / 2, metrics.density * 5, paint);
        // The line stops short of the right edge by the base paint's stroke width plus 10 px.
        canvas.drawLine(mBaseWidth / 2, mBaseHeight / 2, mBaseWidth - mBasePaint.getStrokeWidth() - 10, mBaseHeight / 2, paint);

    }

    public void setRand(int rand) {
        this.rand = rand;

        invalidate();
    }
}
