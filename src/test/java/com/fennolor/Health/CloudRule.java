package com.fennolor.Health;

import android.content.Context;
import android.os.Looper;
import android.support.v4.content.FileProvider;

import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.net.OKNetUtil;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import example.vendor.health.HealthCloudServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the tests against the health cloud: runs the health-cloud stand-in in-process, points the
 * app at it with the proxy properties, parses XML as Android does (AndroidSAXParserFactory), and starts each test with an empty database, settings and no user
 * (and FileProvider's cached roots cleared: each test has its own external storage folder).
 */
public class CloudRule extends ExternalResource {
    public final TemporaryFolder folder = new TemporaryFolder();
    public HealthCloudServer cloud;

    @Override
    protected void before() throws Throwable {
        folder.create();
        // Port 0 lets the server take any free port, read back below for the proxy.
        cloud = HealthCloudServer.start(0, folder.getRoot());
        System.setProperty("http.proxyHost", "127.0.0.1");
        // Every plain-http request of the app goes to the in-process server through this proxy.
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
        System.setProperty("javax.xml.parsers.SAXParserFactory", "com.fennolor.net.AndroidSAXParserFactory");
        // Singletons are dropped so each test opens the database and settings again in its own
        // folders.
        SQLManager.mySQLManger = null;
        ReflectionHelpers.setStaticField(SettingEdit.class, "setEdit", null);
        MainActivity.userInfo = null;
        // FileProvider caches its roots; a kept root would still point at the previous test's
        // folder.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Override
    protected void after() {
        cloud.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        folder.delete();
    }

    /** The server stops answering. */
    public void down() {
        cloud.stop();
    }

    /** The code the server sends by SMS or mail (it answers the request with it). */
    public String code(String phone, String messageType) throws Exception {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("TelNumber", phone);
        map.put("MessageType", messageType);
        return OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetVerifyCode", map).trim();
    }

    /** An account made on the server, logged in and cached as the app's StartUserLog does it. */
    public UserInfo loggedIn(String phone, String password) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        UserInfo user = new UserInfo();
        user.mobilePhone = phone;
        user.password = password;
        user.name = "Tester";
        UserInfo[] out = new UserInfo[1];
        // register returns 1 on success and puts the created user in out[0].
        assertEquals(1, UserLogin.register(user, 1, code(phone, "GET_REGISTER_CODE"), context, out));
        SQLManager.getSQLManger(context).insertLoginUser(out[0]);
        out[0].createUserDir();
        return out[0];
    }

    /** Runs the main looper until the worker threads' results have arrived. */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 400 rounds of 25 ms, about ten seconds. The main looper runs before every check,
        // so results posted by workers are handled first.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("timed out");
    }
}
