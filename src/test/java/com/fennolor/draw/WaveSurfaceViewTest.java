package com.fennolor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import com.fennolor.base.BaseDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The AP-20 screen's live wave (MainAP20) when the screen is left while it draws. */
@RunWith(RobolectricTestRunner.class)
public class WaveSurfaceViewTest {

    /** The surface goes while samples arrive and are drawn: the draw thread ends, without an exception, before surfaceDestroyed returns. */
    @Test
    public void surfaceDestroyedWhileDrawing() throws Exception {
        final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            for (int run = 0; run < 20; run++) {
                WaveSurfaceView view = new WaveSurfaceView(RuntimeEnvironment.getApplication());
                view.layout(0, 0, 400, 200);
                // a surface to draw on, as Android gives one while the screen is shown
                final Canvas surface = new Canvas(Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888));
                view.mHolder = new ShadowSurfaceView.FakeSurfaceHolder() {
                    @Override
                    public Canvas lockCanvas(Rect dirty) {
                        return surface;
                    }
                };
                view.surfaceCreated(view.mHolder);
                Thread drawing = view.mDrawTh;
                for (int i = 0; i < 300; i++) {
                    view.addSpO2Wave(Collections.singletonList(new BaseDate.Wave(i % 128, i % 42 == 0 ? 1 : 0)));
                }
                view.surfaceDestroyed(view.mHolder);
                assertFalse(drawing.isAlive()); // ended before the surface is given back
                drawing.join(2000);
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals("[]", errors.toString());
    }
}
