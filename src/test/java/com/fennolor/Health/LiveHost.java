package com.fennolor.Health;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ble.service.BLEManager;
import com.fennolor.base.Receive;
import com.fennolor.bluetooth.MyBluetooth;
import com.fennolor.database.SQLManager;
import com.fennolor.database.SettingEdit;
import com.fennolor.recvdata.ReceiveService;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.MySpeech;
import com.fennolor.user.UserInfo;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import example.vendor.health.HealthCloudServer;

import static org.robolectric.Shadows.shadowOf;

/** The Android host's part for the live-screen tests: the main screen with a user, tile taps, started services. */
final class LiveHost {
    /**
     * Every row the tests look up and the cloud account file are keyed by this id.
     */
    static final String USER = "1001";
    /** activities a test started, destroyed (as on leaving the app) when it ends */
    private static final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    private LiveHost() {
    }

    /** Ends the test's activities and clears what its app leaves in the process-wide statics. */
    static void reset() {
        // Ends the activities newest first, so each one goes before the activity that started it,
        // as when leaving the app.
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<?> c = started.get(i);
            // A test may already have destroyed its activity; that one is not driven through its
            // lifecycle again.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        started.clear();
        // Lets work the ending activities posted run now, before the statics below are cleared,
        // and not during the next test.
        idle();
        // These statics outlive a test in the same process. Left set, the next test would start
        // with this one's link, buffers and singletons.
        StaticReceive.StopReceive();
        StaticReceive.StopReceiveBLE();
        StaticReceive.WAVE_BUFFER.clear();
        Receive.originalData.clear();
        MyBluetooth.isConnected = false;
        MyBluetooth.bluSocket = null;
        MyBluetooth.bluStatus = MyBluetooth.BLU_STATUS_NORMAL;
        BLEManager.setTargetDevice(null);
        BLEManager.mBleHelper = null;
        MainActivity.bBLEConnected = false;
        MainActivity.mManager = null;
        SQLManager.mySQLManger = null;
        // Reached by field name through reflection, so renaming either field breaks this at run
        // time, not at compile time.
        ReflectionHelpers.setStaticField(SettingEdit.class, "setEdit", null);
        ReflectionHelpers.setStaticField(MySpeech.class, "mySpeech", null);
    }

    /** MainActivity as WellCome starts it for a user of 170 cm, with storage mounted. */
    static MainActivity startMain() {
        // pc80bGuestWithoutStorage sets MEDIA_REMOVED; this puts storage back for every test that
        // starts here.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        UserInfo user = new UserInfo();
        user.userId = USER;
        user.userName = "tester";
        // Used for the BMI: 65 kg / (1.70 m)² = 22.49, shown as "BMI 22.5" in the weight test.
        user.height = "170";
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // The whole UserInfo travels in "username"; a MainActivity built without it runs with no
        // user logged in.
        intent.putExtra("username", user);
        return build(MainActivity.class, intent);
    }

    /** Creates and resumes an activity as Android would. */
    static <T extends Activity> T build(Class<T> type, Intent intent) {
        // setup() creates, starts and resumes the activity and makes it visible.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        // Recorded so that reset() destroys it when the test ends.
        started.add(c);
        return c.get();
    }

    /** The health-cloud stand-in with the test user's account, reached through the proxy properties. */
    static HealthCloudServer startCloud(File folder) throws Exception {
        File accounts = new File(folder, "accounts");
        accounts.mkdirs();
        Files.write(new File(accounts, USER + ".properties").toPath(), ("userId=" + USER + "\n").getBytes("UTF-8"));
        // Port 0 lets the system pick a free port; the real one is read back from getPort().
        HealthCloudServer cloud = HealthCloudServer.start(0, folder);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
        return cloud;
    }

    /**
     * Clears the proxy even when no server was started (cloud null), so no later test sends its
     * requests to a stopped port.
     */
    static void stopCloud(HealthCloudServer cloud) {
        if (cloud != null) {
            cloud.stop();
        }
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** Taps the device tile at position (0-8) of MainContext's grid. */
    static void tapTile(MainActivity main, int position) {
        // Each pager page is a grid of 6 tiles, and item id 0 of a page is its first position. For
        // example, position 7 is on the page starting at 6, as item 7 % 6 = 1.
        ViewPager pager = (ViewPager) main.findViewById(R.id.viewPager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            GridView grid = (GridView) pager.getChildAt(i);
            ListAdapter adapter = grid.getAdapter();
            // Only pages the pager has built are its children, and only the page holding the
            // position is tapped.
            if (adapter.getItemId(0) == position / 6 * 6) {
                // MaterialRippleLayout hands its click listener to its child view
                ViewGroup ripple = (ViewGroup) adapter.getView(position % 6, null, grid)
                        .findViewById(R.id.gridview_item_ripple);
                ripple.getChildAt(0).performClick();
            }
        }
        // Runs the work the click posted (fragment change, service request) before the caller
        // looks.
        idle();
    }

    /** Starts ReceiveService when MainActivity asked for it, as Android does. */
    static void runRequestedService() {
        // Robolectric only records startService calls, and this takes the next one off that
        // record. A service other than ReceiveService is dropped without being run.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service != null && ReceiveService.class.getName().equals(service.getComponent().getClassName())) {
            Robolectric.buildService(ReceiveService.class, service).create().startCommand(0, 1);
        }
    }

    /** The activity `from` started next, created and resumed as Android would (waits for it). */
    static <T extends Activity> T follow(final Activity from, Class<T> type) throws Exception {
        // Holds the intent the lambda finds, since a lambda cannot assign a local variable.
        final Intent[] next = new Intent[1];
        waitFor(type.getSimpleName() + " started", () -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        // Another activity started first is a failure; it is not skipped over.
        if (!type.getName().equals(next[0].getComponent().getClassName())) {
            throw new AssertionError("started " + next[0].getComponent());
        }
        return build(type, next[0]);
    }

    static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    /** The text of a view of the shown live fragment, "" while it is not there. */
    static String text(MainActivity main, Class<? extends Fragment> screen, int id) {
        Fragment f = shown(main);
        // Null while another fragment is shown or before the view exists; "" lets waitFor keep
        // polling rather than throw.
        View v = screen.isInstance(f) && f.getView() != null ? f.getView().findViewById(id) : null;
        return v == null ? "" : ((TextView) v).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The shown dialog that holds the view id, or null. */
    static Dialog dialogWith(int id) {
        // Robolectric also lists dialogs that were shown and since dismissed, so only those still
        // showing count.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(id) != null) {
                return d;
            }
        }
        return null;
    }

    static SQLManager db() {
        // Goes through the app's getter, so it reads the same manager the app writes with; reset()
        // clears it between tests.
        return SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
    }

    static boolean has(List<?> rows) {
        return rows != null && !rows.isEmpty();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (and its clock) while the devices' threads work, until the condition holds (at most 40 s). */
    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves only when it is driven. Each turn advances it 100 ms
            // so that delayed messages come due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) {
                return;
            }
            // Gives the device threads real time to send their next frames.
            Thread.sleep(20);
        }
        // The condition is only checked between turns. A condition that throws ends the wait with
        // its own exception.
        throw new AssertionError("timed out waiting for " + what);
    }
}
