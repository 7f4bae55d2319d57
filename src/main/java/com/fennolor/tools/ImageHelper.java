/*
 * Makes circular bitmaps: toRoundBitmap cuts the largest centred circle from a bitmap, and
 * toRoundDraw first renders a Drawable into a bitmap.
 */
package com.fennolor.tools;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * 图片工具类
 */
public class ImageHelper {

    /** 将图片裁为圆形 */
    public static Bitmap toRoundBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // Example: a 200x100 bitmap gives size 100; the canvas shifts by (-50, 0), so the circle
        // centred at (100, 50) lands at (50, 50) in the output.
        canvas.translate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        canvas.drawCircle(bitmap.getWidth() / 2f, bitmap.getHeight() / 2f, size / 2f, paint);
        return output;
    }

    /** 将Drawable画为圆形图片 */
    public static Bitmap toRoundDraw(Drawable drawable) {
        // A Drawable with no intrinsic size reports -1; the floor of 1 keeps createBitmap from
        // failing.
        int w = Math.max(drawable.getIntrinsicWidth(), 1);
        int h = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return toRoundBitmap(bitmap);
    }
}
