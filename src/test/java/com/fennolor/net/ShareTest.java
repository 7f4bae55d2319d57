/*
 * Checks that Share.share, called on a visible activity, starts ShareActivity. The "imgPath" extra
 * must name a saved file that decodes as a bitmap.
 */
package com.fennolor.net;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.fennolor.Health.ShareActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void shareSavesTheScreenAndOpensTheAppList() throws Exception {
        // visible() attaches the activity's window, so there is a screen to save.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().visible().get();
        // The given path lies inside a TemporaryFolder, which is removed after the test.
        new Share(activity).share(folder.getRoot().getPath() + "/other");

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(BitmapFactory.decodeFile(next.getStringExtra("imgPath")));
    }
}
