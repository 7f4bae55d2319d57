/*
 * Drives the login, registration and password-reset screens through Robolectric against the
 * in-process health-cloud server that CloudRule starts fresh for each test. Helpers type into
 * fields and press buttons, and CloudRule.waitFor pumps the main looper until worker threads
 * deliver a started activity, a toast, a finished screen or a changed field. Results a screen
 * returns are handed back to the login screen with receiveResult, and SQLManager's login-user
 * table is checked where the cache matters.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.fennolor.database.SQLManager;
import com.fennolor.user.UserInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** StartUserLog, UserRegister, UserGetPassword against the health-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    @Rule
    public CloudRule cloud = new CloudRule();

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Returns the text of a string resource, so an assertion can compare it with the latest
     * toast's text.
     */
    private static String toast(Activity a, int id) {
        return a.getString(id);
    }

    /**
     * Builds the login screen through its full lifecycle and gives its window focus before
     * returning the activity.
     */
    private static StartUserLog loginScreen() {
        ActivityController<StartUserLog> c = Robolectric.buildActivity(StartUserLog.class).setup();
        c.windowFocusChanged(true);
        return c.get();
    }

    /**
     * Types the account and password, presses login and returns the activity the screen started,
     * or null when the screen only showed a toast. Resetting the toast record first keeps an older
     * toast from ending the wait.
     */
    private static Intent login(StartUserLog screen, String account, String password) throws Exception {
        type(screen, R.id.start_userlog_usernameedit, account);
        type(screen, R.id.start_userlog_pwdedit, password);
        ShadowToast.reset();
        screen.findViewById(R.id.start_userlog_log).performClick();
        final Intent[] next = new Intent[1];
        // The lambda stores the started intent as a side effect. Because of the short-circuit, a
        // started activity ends the wait before any toast is checked.
        CloudRule.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null
                || ShadowToast.getLatestToast() != null);
        return next[0];
    }

    @Test
    public void registerOpensTheMainScreenWithTheNewUser() throws Exception {
        StartUserLog screen = loginScreen();
        screen.findViewById(R.id.start_userlog_adduser).performClick();
        // The register button opens UserRegister for result with request code 1. Clearing the
        // record afterwards means the next started activity read below is the one launched on the
        // result.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        shadowOf(screen).clearNextStartedActivities();

        final UserRegister register = Robolectric.buildActivity(UserRegister.class, asked.intent).setup().get();
        type(register, R.id.user_register_account, "13900000001");
        register.findViewById(R.id.user_register_bt_getvercode).performClick();
        // The wait ends when the get-code button is disabled, taken here as the sign that the code
        // was requested; the code itself is then fetched from the server by CloudRule.code.
        CloudRule.waitFor(() -> !register.findViewById(R.id.user_register_bt_getvercode).isEnabled());
        type(register, R.id.user_register_auth_code, cloud.code("13900000001", "GET_REGISTER_CODE"));
        type(register, R.id.user_register_pwd, "pass1");
        register.findViewById(R.id.user_register_bt_confirm).performClick();
        CloudRule.waitFor(register::isFinishing);
        assertEquals(1, shadowOf(register).getResultCode());
        Intent result = shadowOf(register).getResultIntent();

        // Feeding the register result back with result code 1 makes the login screen start
        // MainActivity with the new user in the username extra. That user is then in the local
        // login cache.
        shadowOf(screen).receiveResult(asked.intent, 1, result);
        Intent main = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        UserInfo user = (UserInfo) main.getSerializableExtra("username");
        assertEquals("13900000001", user.mobilePhone);
        assertTrue(SQLManager.getSQLManger(screen).isLoginUser(user.userId));
    }

    @Test
    public void registerChecksCodeLengthAndPassword() {
        UserRegister register = Robolectric.buildActivity(UserRegister.class).setup().get();
        type(register, R.id.user_register_account, "13900000002");
        type(register, R.id.user_register_auth_code, "123");
        register.findViewById(R.id.user_register_bt_confirm).performClick();
        assertEquals(toast(register, R.string.user_register_err_code), ShadowToast.getTextOfLatestToast());
        type(register, R.id.user_register_auth_code, "123456");
        type(register, R.id.user_register_pwd, "a b");
        register.findViewById(R.id.user_register_bt_confirm).performClick();
        assertEquals(toast(register, R.string.user_register_err_pwd), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginOnlineThenOfflineFromTheCache() throws Exception {
        UserInfo user = cloud.loggedIn("13900000003", "pass1");
        // Removing the cached copy that loggedIn wrote means the first successful login below must
        // come from the server. The later offline login then depends on what that online login
        // cached.
        SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).delLoginUser(user.userId);

        StartUserLog screen = loginScreen();
        assertNull(login(screen, "13900000003", "wrong"));
        assertEquals(toast(screen, R.string.user_loginerr), ShadowToast.getTextOfLatestToast());
        Intent main = login(screen, "13900000003", "pass1");
        assertTrue(main.getBooleanExtra("isConNet", false));
        assertEquals(user.userId, ((UserInfo) main.getSerializableExtra("username")).userId);

        // With the server stopped, a fresh login screen shows the last account already filled in.
        // The same password still opens MainActivity, but with isConNet false instead of true.
        cloud.down();
        StartUserLog again = loginScreen();
        assertEquals("13900000003", ((EditText) again.findViewById(R.id.start_userlog_usernameedit)).getText().toString());
        main = login(again, "13900000003", "pass1");
        assertFalse(main.getBooleanExtra("isConNet", true));
        assertEquals(user.userId, ((UserInfo) main.getSerializableExtra("username")).userId);
    }

    @Test
    public void loginRefusesEmptyPasswordAndBadPhone() throws Exception {
        StartUserLog screen = loginScreen();
        // Both cases stop before any activity starts: an empty password gives the general login
        // error, and a seven-digit number gives the phone-format error.
        assertNull(login(screen, "13900000004", ""));
        assertEquals(toast(screen, R.string.user_loginerr), ShadowToast.getTextOfLatestToast());
        assertNull(login(screen, "1390000", "pass1"));
        assertEquals(toast(screen, R.string.user_reg_err_phone), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickAndDeleteACachedUser() throws Exception {
        UserInfo first = new UserInfo(); // signed up by e-mail: no phone
        first.userId = "77";
        first.email = "ann@mail.example.com";
        first.password = "pass5";
        // One user cached directly with only an e-mail address and one created through the server
        // give two rows in the drop-down list. Row 1 is the e-mail user and row 0 the phone user,
        // as the assertions show.
        SQLManager.getSQLManger(RuntimeEnvironment.getApplication()).insertLoginUser(first);
        UserInfo second = cloud.loggedIn("13900000006", "pass6");
        StartUserLog screen = loginScreen();
        screen.findViewById(R.id.start_userlog_moreuser).performClick();
        PopupWindow popup = ReflectionHelpers.getField(screen, "selectPopupWindow");
        ListView list = (ListView) popup.getContentView().findViewById(R.id.userlog_username_list);
        assertEquals(2, list.getAdapter().getCount());

        list.getAdapter().getView(1, null, list).findViewById(R.id.userlog_listitem_name).performClick();
        // Choosing the e-mail user's name closes the popup and fills both fields with that user's
        // cached account and password.
        CloudRule.waitFor(() -> !popup.isShowing());
        assertEquals("pass5", ((EditText) screen.findViewById(R.id.start_userlog_pwdedit)).getText().toString());
        assertEquals("ann@mail.example.com", ((EditText) screen.findViewById(R.id.start_userlog_usernameedit)).getText().toString());

        screen.findViewById(R.id.start_userlog_moreuser).performClick();
        // Deleting row 0 asks for confirmation in an AlertDialog. After its positive button and an
        // idle looper, the phone user is gone from the cache, one login user is left and the
        // username field holds the e-mail user.
        list.getAdapter().getView(0, null, list).findViewById(R.id.userlog_listitem_delimg).performClick();
        CloudRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SQLManager.getSQLManger(screen).isLoginUser(second.userId));
        assertEquals(1, SQLManager.getSQLManger(screen).getLoginUsers().size());
        assertEquals("ann@mail.example.com", ((EditText) screen.findViewById(R.id.start_userlog_usernameedit)).getText().toString());
    }

    @Test
    public void resetPasswordByCodeThenLoginWithTheNewOne() throws Exception {
        cloud.loggedIn("13900000007", "old7");
        StartUserLog screen = loginScreen();
        screen.findViewById(R.id.start_userlog_getpwd).performClick();
        // The get-password button opens UserGetPassword for result with request code 2.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);
        shadowOf(screen).clearNextStartedActivities();

        final UserGetPassword reset = Robolectric.buildActivity(UserGetPassword.class, asked.intent).setup().get();
        type(reset, R.id.user_change_phone, "13900000007");
        reset.findViewById(R.id.user_change_bt_getvercode).performClick();
        // The wait ends when the screen's private autoCode field is set after the code request. A
        // two-digit entry is then refused with the code-error toast.
        CloudRule.waitFor(() -> ReflectionHelpers.getField(reset, "autoCode") != null);
        type(reset, R.id.user_change_auth_code, "12");
        reset.findViewById(R.id.user_change_bt_confirm).performClick();
        assertEquals(toast(reset, R.string.user_reg_code_err), ShadowToast.getTextOfLatestToast());

        type(reset, R.id.user_change_auth_code, ReflectionHelpers.<String>getField(reset, "autoCode"));
        type(reset, R.id.user_change_pwd, "new7");
        reset.findViewById(R.id.user_change_bt_confirm).performClick();
        CloudRule.waitFor(reset::isFinishing);
        assertEquals(1, shadowOf(reset).getResultCode());

        // Receiving the reset result with result code 1 empties the login screen's password field.
        // The new password then logs in and opens MainActivity.
        shadowOf(screen).receiveResult(asked.intent, 1, shadowOf(reset).getResultIntent());
        assertEquals("", ((EditText) screen.findViewById(R.id.start_userlog_pwdedit)).getText().toString());
        Intent main = login(screen, "13900000007", "new7");
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
    }

    @Test
    public void weChatButtonAsksTheSignInServiceAndStaysHere() {
        StartUserLog screen = loginScreen();
        screen.findViewById(R.id.start_userlog_qq).performClick();
        assertNotNull(ReflectionHelpers.getField(screen, "api"));
        assertNull(shadowOf(screen).getNextStartedActivity());
        assertFalse(screen.isFinishing());
    }
}
