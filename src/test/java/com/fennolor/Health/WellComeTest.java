/*
 * Drives the launch screen's privacy prompt under Robolectric. Before each test the stored
 * first-launch flag is set again. One test accepts the prompt and follows the launch into the main
 * screen. The other declines it, then clears the flag and launches again. Start.follow gives the
 * intent the splash started, and the shared dialog shadow is read between launches and reset
 * before the second one.
 */
package com.fennolor.Health;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;

import com.fennolor.database.SettingEdit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WellComeTest {

    @Before
    public void firstLaunch() {
        // SettingEdit keeps one SharedPreferences for the process, so each test starts as a first launch
        SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setFirstPrivacy(true);
    }

    @Test
    public void allowRunsInitAndOpensTheDeviceGrid() throws Exception {
        // setup() runs create, start and resume, so the prompt is already shown when the latest
        // dialog is read.
        WellCome splash = Robolectric.buildActivity(WellCome.class).setup().get();
        AlertDialog privacy = ShadowAlertDialog.getLatestAlertDialog();
        privacy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent next = Start.follow(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // The main activity is built from the intent the splash started, so it starts just as the
        // launch would start it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Work posted to the main looper during setup runs only when the looper is idled, so the
        // pager is read after this.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
    }

    @Test
    public void denyFinishesAndSecondStartSkipsTheDialog() throws Exception {
        WellCome splash = Robolectric.buildActivity(WellCome.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling lets any work posted by the button run before finishing and the absence of a next
        // activity are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(splash.isFinishing());
        assertNull(shadowOf(splash).getNextStartedActivity());

        SettingEdit.getSharedPre(RuntimeEnvironment.getApplication()).setFirstPrivacy(false);
        // Without the reset the latest dialog would still be the first launch's prompt, and the
        // null check below could not pass.
        ShadowAlertDialog.reset();
        WellCome again = Robolectric.buildActivity(WellCome.class).setup().get();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.class.getName(), Start.follow(again).getComponent().getClassName());
    }
}
