package com.fennolor.Health;

import android.content.Intent;

import com.fennolor.playback.FilePlaybackActivity;
import com.fennolor.user.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void menuOpensLoginWithoutUserAndUserCentreWithOne() {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(guest).clickMenuItem(R.id.menu_user);
        assertEquals(StartUserLog.class.getName(), shadowOf(guest).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guest.isFinishing());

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
        assertEquals(5, records.getIntExtra("DATAMODE", 0));
    }

    @Test
    public void deviceSettingsEntryFollowsTheLiveScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.updateMenu(0, true);
        shadowOf(main).clickMenuItem(R.id.menu_device_setting);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingDialogActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("isSP20", false));
    }
}
