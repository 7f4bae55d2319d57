package com.fennolor.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.fennolor.base.BaseDate;
import com.fennolor.recvdata.StaticReceive;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The draw package's views: the AP-20 screen's live wave (MainAP20) when the screen is left while it draws, the other live waves and the playback charts. */
@RunWith(RobolectricTestRunner.class)
public class WaveSurfaceViewTest {

    /** The surface goes while samples arrive and are drawn: the draw thread ends, without an exception, before surfaceDestroyed returns. */
    @Test
    public void surfaceDestroyedWhileDrawing() throws Exception {
        // An exception on the draw thread does not fail the test by itself, so the default handler
        // collects it.
        final List<Throwable> errors = new CopyOnWriteArrayList<Throwable>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        try {
            // 20 rounds, because the draw thread and surfaceDestroyed race and one round may not
            // hit the overlap.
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
                // Kept before surfaceDestroyed so the thread can still be checked after it.
                Thread drawing = view.mDrawTh;
                for (int i = 0; i < 300; i++) {
                    // Values 0 to 127, with the flag set on every 42nd sample.
                    view.addSpO2Wave(Collections.singletonList(new BaseDate.Wave(i % 128, i % 42 == 0 ? 1 : 0)));
                }
                view.surfaceDestroyed(view.mHolder);
                // The thread must already be dead when surfaceDestroyed returns, not merely
                // ending.
                assertFalse(drawing.isAlive()); // ended before the surface is given back
                // The join only tidies up if the assertion above failed.
                drawing.join(2000);
            }
        } finally {
            // Restored in finally so later tests get the usual handler even if a round fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        // An empty list prints as "[]", and the message shows any exceptions collected.
        assertEquals("[]", errors.toString());
    }

    /**
     * Screen density, for turning dp positions into pixels.
     */
    private static final float DP = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density;

    /** After cleanScreen the ECG zoom trace keeps its gain, and a prompt on the SpO2 wave leaves the wave and its marker in place. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void liveWavesKeepTheirScaleAndPlace() {
        ECGZoomWave zoom = new ECGZoomWave(RuntimeEnvironment.getApplication());
        zoom.layout(0, 0, 1350, 400);
        // Gain is set before cleanScreen; the trace below must still be drawn at gain 1.
        zoom.setGain(1);
        zoom.cleanScreen();
        // One draw of the cleared view before data arrives, as on screen.
        zoom.draw(new Canvas(Bitmap.createBitmap(1350, 400, Bitmap.Config.ARGB_8888)));
        zoom.addData(0xC00); // a quarter of the range above the midline: y 100 at gain 1
        Bitmap trace = Bitmap.createBitmap(1350, 400, Bitmap.Config.ARGB_8888);
        zoom.draw(new Canvas(trace));
        assertTrue(Color.alpha(trace.getPixel(0, 150)) > 0);

        // A static flag shared with other tests, set here so the result does not depend on test
        // order.
        StaticReceive.isECGData = false;
        DrawSPOWave wave = new DrawSPOWave(RuntimeEnvironment.getApplication());
        wave.layout(0, 0, 400, 200);
        wave.drawMsg("Probe off");
        Bitmap shown = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        wave.draw(new Canvas(shown));
        // the write-position marker stays on column 0, not moved by the prompt's (6,40)
        assertTrue(shown.getPixel(1, 120) != 0 && shown.getPixel(6, 120) == 0);
    }

    /** Continue after Pause (a screen paused and resumed) does not wait out the SpO2 wave thread's pause between samples. */
    @Test
    public void spo2WaveContinuesAtOnce() throws Exception {
        StaticReceive.WAVE_BUFFER.clear(); // the thread then polls every 500 ms
        DrawSPOWave wave = new DrawSPOWave(RuntimeEnvironment.getApplication());
        Thread drawing = new Thread(wave);
        drawing.start();
        // Wait until the thread sits in its timed 500 ms wait, so Continue is measured against a
        // sleeping thread.
        while (drawing.getState() != Thread.State.TIMED_WAITING) {
            Thread.sleep(1);
        }
        wave.Pause();
        long start = System.nanoTime();
        wave.Continue();
        long ms = (System.nanoTime() - start) / 1000000;
        wave.Stop();
        drawing.join(2000);
        // 250 ms is half the poll interval, so waiting out a poll fails the test.
        assertTrue(ms + " ms", ms < 250);
    }

    private static String[] labels(int n) {
        return Collections.nCopies(n, "t").toArray(new String[0]);
    }

    private static List<HashMap<String, Integer>> spo2(int n) {
        List<HashMap<String, Integer>> list = new ArrayList<HashMap<String, Integer>>();
        for (int i = 0; i < n; i++) {
            HashMap<String, Integer> sample = new HashMap<String, Integer>();
            sample.put("spo", 97);
            sample.put("PR", 70);
            list.add(sample);
        }
        return list;
    }

    /** The SpO2 playback plot takes data before its first layout, and a shorter recording loaded after scrolling starts at its first sample. */
    @Test
    public void spo2PlotTakesDataBeforeLayoutAndStartsANewRecordingAtItsStart() {
        PlaybackSpo2DoubleAxis plot = new PlaybackSpo2DoubleAxis(RuntimeEnvironment.getApplication());
        plot.setmHandler(new Handler(Looper.getMainLooper()));
        plot.setMaxY(100, 0, 5);
        plot.setSrcData(spo2(200), labels(200));
        // drawData before the first layout, while the plot has no size yet, must not fail.
        plot.drawData();
        plot.layout(0, 0, 400, 300);
        // Zoom in and scroll left until each call returns false, i.e. as far as the plot allows.
        while (plot.blowUp()) {
        }
        while (plot.goLeft()) {
        }
        // A shorter recording, loaded while the view is still zoomed and scrolled.
        plot.setSrcData(spo2(30), labels(30));
        plot.drawData();
        // a tap just inside the plot's left edge is on the first sample
        plot.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40 * DP + 31, 100, 0));
        // cKeyDonw holds the selected sample's index.
        assertEquals(0, plot.cKeyDonw);
    }

    /** A tap a little left of a bar's centre selects that bar. */
    @Test
    public void scatterTapSelectsTheNearestBar() {
        PlaybackDrawScatter chart = new PlaybackDrawScatter(RuntimeEnvironment.getApplication());
        chart.layout(0, 0, 400, 300);
        List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < 3; i++) {
            Map<String, Object> entry = new HashMap<String, Object>();
            entry.put("value", 50);
            data.add(entry);
        }
        chart.setSrcData(data);
        // bars stand 40 dp apart from 60 dp (plot edge 40 dp plus half a step); bar 1's centre is at 100 dp
        chart.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 96 * DP, 100, 0));
        assertEquals(1, chart.cKeyDonw);
    }
}
