package com.fennolor.Health;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import example.devices.DeviceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command: does the Android host's part under Robolectric. It launches the launcher activity
 * WellCome, answers the privacy dialog with Allow, lets InitSysThread finish, follows the Intent it leads to
 * and writes a PNG of each screen it reaches to target/screens/.
 * Optional: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT point the app at the server stand-in;
 * -Ddevice=NAME -Dtile=N pair that device stand-in (e.g. SP-20 and tile 0), tap its tile and picture the live screen
 * (-Dwait=S: at least S seconds after the tap, e.g. for a measurement the stand-in starts later).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Storage is mounted so the start-up path that needs external storage can run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<WellCome> splash = Robolectric.buildActivity(WellCome.class).setup();
        // The privacy dialog may be absent or already dismissed, so it is only pictured and
        // accepted when showing.
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        if (privacy != null && privacy.isShowing()) {
            shot(privacy.getWindow().getDecorView(), "1-privacy");
            privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // follow polls because InitSysThread decides the next screen on its own thread.
        Intent next = follow(splash.get());
        System.out.println("Start: WellCome -> " + next.getComponent().getClassName());
        // Robolectric does not start the next activity itself, so it is built from the recorded
        // Intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shot(main.getWindow().getDecorView(), "2-main");
        String device = System.getProperty("device");
        if (device != null) {
            DeviceStandIn standIn = DeviceStandIn.pair(device);
            // Without -Dtile, tile 0 is tapped.
            LiveHost.tapTile(main, Integer.getInteger("tile", 0));
            LiveHost.runRequestedService();
            // Without -Dwait, run(0) still gives the 50 minimum steps.
            run(Long.getLong("wait", 0));
            shot(main.getWindow().getDecorView(), "3-" + device);
            Intent live = shadowOf(main).getNextStartedActivity();
            // The tap may start no activity; then only screen 3 is written.
            if (live != null) {
                String name = live.getComponent().getClassName();
                Activity shown = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), live).setup().get();
                run(0);
                shot(shown.getWindow().getDecorView(), "4-" + name.substring(name.lastIndexOf('.') + 1));
            }
            standIn.stop();
        }
    }

    /** Runs the main looper (and its clock) for 5 s of steps, and at least seconds of real time. */
    static void run(long seconds) throws InterruptedException {
        // The deadline is in real time, so the looper steps below advance the looper clock
        // independently of it.
        long end = System.currentTimeMillis() + 1000 * seconds;
        // At least 50 steps of 100 ms, which is 5 s of looper clock. With -Dwait=3, steps go on
        // until 3 s of real time have passed: with 20 ms sleeps, about 150 steps or 15 s of looper
        // clock, fewer if idling is slow.
        for (int i = 0; i < 50 || System.currentTimeMillis() < end; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the activity starts the next one (InitSysThread runs on its own thread). */
    static Intent follow(Activity from) throws InterruptedException {
        // At most 600 polls with 50 ms sleeps, about 30 s, before giving up.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
    }

    static void shot(View view, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        // A view not yet laid out reports 0 × 0; drawing then falls back to a 480 × 800 bitmap.
        int w = view.getWidth() > 0 ? view.getWidth() : 480, h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        // The result of mkdirs is ignored, since the folder may already exist.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Start: wrote target/screens/" + name + ".png");
    }
}
