package com.fennolor.Health;

import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.FileHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import static com.fennolor.Health.LiveHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ECG screen's title bar, without a device. */
@RunWith(RobolectricTestRunner.class)
public class MainPC80BTest {
    private MainPC80B ecg;

    @Before
    public void setUp() {
        reset();
        // The user is a static. Clearing it makes the screen run with no user logged in, whatever
        // an earlier test set.
        MainActivity.userInfo = null;
        ecg = build(MainPC80B.class, new Intent(RuntimeEnvironment.getApplication(), MainPC80B.class));
        // Takes the connecting screen's start off the record, so the next started activity is the
        // share screen.
        shadowOf(ecg).getNextStartedActivity(); // the connecting screen
    }

    @After
    public void tearDown() {
        reset();
    }

    /** With no user logged in, Share saves the screen in the app folder. */
    @Test
    public void guestShares() {
        ecg.findViewById(R.id.main_pc80B_title_share).performClick();
        Intent share = shadowOf(ecg).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // With no user logged in, the image goes directly under the app's root folder.
        assertTrue(share.getStringExtra("imgPath").startsWith(FileHelper.getRootPath()));
    }

    /** An empty battery makes the icon blink (message 0x302 re-posts itself) until the screen is destroyed. */
    @Test
    public void emptyBatteryBlinkEndsWithTheScreen() {
        Handler handler = ReflectionHelpers.getField(ecg, "mHandler");
        // Sent through the queue, so idle() has to run it before the blink can be seen.
        handler.obtainMessage(StaticReceive.MSG_DATA_BATTERY, 0, 0).sendToTarget();
        idle();
        assertTrue(handler.hasMessages(0x302));
        // reset() destroys the screen, and destroying it must remove the pending blink.
        reset();
        assertFalse(handler.hasMessages(0x302));
    }

    /** At 360 dp, with a heart rate and a gain shown, every control of the title bar has room on it. */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void titleBarFitsAt360dp() {
        ((TextView) ecg.findViewById(R.id.main_pc80B_title_hr)).setText("HR=120");
        ((TextView) ecg.findViewById(R.id.main_pc80B_title_gain)).setText("x2");
        idle();
        // The title's parent is the bar, and every child of the bar is checked.
        ViewGroup bar = (ViewGroup) ecg.findViewById(R.id.main_pc80B_title).getParent();
        for (int i = 0; i < bar.getChildCount(); i++) {
            View control = bar.getChildAt(i);
            // Every child needs an id: getResourceEntryName throws for a view without one.
            String name = ecg.getResources().getResourceEntryName(control.getId());
            // A control squeezed to zero width, or reaching past the bar's right edge, has no
            // room.
            assertTrue(name, control.getWidth() > 0 && control.getRight() <= bar.getWidth());
        }
    }
}
