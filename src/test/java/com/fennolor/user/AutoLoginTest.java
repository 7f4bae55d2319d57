package com.fennolor.user;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.fennolor.Health.CloudRule;
import com.fennolor.InitSystem.InitSysThread;
import com.fennolor.database.SQLManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start's InitSysThread against the cloud stand-in: update check on Wi-Fi and login of the stored user. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {
    @Rule
    public CloudRule cloud = new CloudRule();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedUserIsLoggedInAndNewVersionReported() throws Exception {
        UserInfo user = new UserInfo();
        user.mobilePhone = "13700000001";
        user.password = "abcd";
        user.name = "Bo";
        UserInfo[] out = new UserInfo[1];
        UserLogin.register(user, 1, cloud.code("13700000001", "GET_REGISTER_CODE"), context, out);
        out[0].name = "old";
        SQLManager.getSQLManger(context).insertLoginUser(out[0]);
        File apk = cloud.folder.newFile("Health-2.0.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K'});
        cloud.cloud.publishRelease("2.0", 2, apk);
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        final Message[] sent = new Message[1];
        // run() is called directly, so all of the thread's work finishes on the test thread before
        // the looper is idled.
        new InitSysThread(context, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The looper recycles a message once handleMessage returns, so a copy is kept for
                // the assertions.
                sent[0] = Message.obtain(msg);
            }
        }).run();
        // Delivers the message waiting in the paused main looper's queue.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Bo", ((UserInfo) sent[0].obj).name);
        assertEquals(1, sent[0].getData().getInt("newVer"));
    }
}
