/*
 * Robolectric tests of MainActivity's toolbar menu that check which activity each item starts and
 * with what extras. A MainActivity built with no intent counts as a guest, while one given a
 * UserInfo under "username" counts as logged in. The device-settings entry depends on the live
 * screen reported through updateMenu. The uric-acid entry's visibility follows the Setting
 * screen's switch: the test toggles it in a separately built Setting activity, then checks the
 * menu after MainActivity goes through stop and restart.
 */
package com.fennolor.Health;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.fennolor.database.SettingEdit;
import com.fennolor.playback.FilePlaybackActivity;
import com.fennolor.playback.TempPlaybackActivity;
import com.fennolor.playback.UAPlaybackActivity;
import com.fennolor.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuOpensLoginWithoutUserAndUserCentreWithOne() {
        // A guest's user entry opens StartUserLog and finishes MainActivity, so returning would
        // need a new MainActivity.
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(guest).clickMenuItem(R.id.menu_user);
        assertEquals(StartUserLog.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());

        // Only userId is set here, which the test takes as enough for MainActivity to treat the
        // user as logged in.
        UserInfo user = new UserInfo();
        user.userId = "7";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("username", user);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_user);
        assertEquals(UserCenter.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertFalse(main.isFinishing());
        shadowOf(main).clickMenuItem(R.id.menu_ecg);
        Intent records = shadowOf(main).getNextStartedActivity();
        assertEquals(FilePlaybackActivity.class.getName(), records.getComponent().getClassName());
        // The ECG records entry reuses FilePlaybackActivity, which is told what to show by the
        // DATAMODE extra, expected as 5.
        assertEquals(5, records.getIntExtra("DATAMODE", 0));
    }

    @Test
    public void deviceSettingsEntryFollowsTheLiveScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After updateMenu(0, true), the settings entry is expected to start SettingDialogActivity
        // with isSP20 set.
        main.updateMenu(0, true);
        shadowOf(main).clickMenuItem(R.id.menu_device_setting);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingDialogActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isSP20", false));
    }

    /** Temperature records are in the menu; uric-acid records only while Settings' "Show uric acid" is on. */
    @Test
    public void recordEntriesFollowTheUricAcidSwitch() {
        // Clears the cached SettingEdit instance so the uric-acid switch is not read from one left
        // by an earlier test in the same process.
        ReflectionHelpers.setStaticField(SettingEdit.class, "setEdit", null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The menu object is fetched once and checked again after resume, so its item must change
        // in place.
        Menu menu = ((Toolbar) main.findViewById(R.id.maintoolbar)).getMenu();
        assertFalse(menu.findItem(R.id.menu_ua).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_temp);
        assertEquals(TempPlaybackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        shadowOf(main).clickMenuItem(R.id.menu_setting);
        // Stops MainActivity as Android does when Setting covers it.
        controller.pause().stop();
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(main).getNextStartedActivity()).setup().get();
        setting.findViewById(R.id.setting_ua_img).performClick();
        // The entry is expected visible only after this restart and a main-looper idle, which runs
        // any work posted during resume.
        controller.restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.findItem(R.id.menu_ua).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_ua);
        assertEquals(UAPlaybackActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
