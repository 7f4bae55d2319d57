/*
 * Starts HelpActivity under Robolectric on SDK 35. It checks that the activity shows the picture
 * named by its resID extra until a touch finishes it, and that it finishes at once when started
 * without that extra.
 */
package com.fennolor.Health;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HelpActivityTest {

    @Test
    public void showsThePictureAndATouchClosesIt() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HelpActivity.class)
                .putExtra("resID", R.mipmap.arrows_up);
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        assertFalse(activity.isFinishing());
        assertNotNull(((ImageView) activity.findViewById(R.id.help_img)).getDrawable());

        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN event at (10, 10) is enough to finish the activity.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closesAtOnceWithoutAPicture() {
        HelpActivity activity = Robolectric.buildActivity(HelpActivity.class).setup().get();
        // With no resID extra, the activity is already finishing when setup returns.
        assertTrue(activity.isFinishing());
    }
}
