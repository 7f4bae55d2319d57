/*
 * Exercises the user centre and the profile editor for a user logged in through CloudRule,
 * checking each change in three places: the screen or toast, the local SQLManager row, and a fresh
 * server login via UserLogin. Each test builds the screen after logIn has set
 * MainActivity.userInfo, which the activities read. Phone and e-mail changes fetch a verification
 * code, read it from the centre's autoCode field and submit it; the failure tests then change the
 * cloud between fetching and submitting. The avatar tests feed results to the pick, camera and
 * crop intents by hand through ShadowActivity.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.support.v7.app.AlertDialog;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.fennolor.database.SQLManager;
import com.fennolor.user.UserInfo;
import com.fennolor.user.UserLogin;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** UserCenter and UserInfomationChange with a logged-in user, against the health-cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserCentreTest {
    /**
     * Provides loggedIn, code and waitFor, which the setup and every server-side check rely on.
     */
    @Rule
    public CloudRule cloud = new CloudRule();
    /**
     * The account created in logIn; its userId is the key for every SQLManager lookup below.
     */
    private UserInfo user;
    private SQLManager sql;

    /**
     * Runs before each test, so every screen starts with a fresh logged-in account and
     * MainActivity.userInfo pointing at it.
     */
    @Before
    public void logIn() throws Exception {
        user = cloud.loggedIn("13900000010", "pass0");
        MainActivity.userInfo = user;
        sql = SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
    }

    /**
     * Clicks an entry row and returns the dialog it opened; the cast assumes the newest dialog is
     * a support AlertDialog.
     */
    private static AlertDialog open(Activity screen, int entry) {
        screen.findViewById(entry).performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void type(AlertDialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Resetting toasts before the click means an earlier success toast cannot satisfy the wait, so
     * the wait only ends on this submit's own success.
     */
    private static void submit(AlertDialog dialog, Activity screen) throws Exception {
        ShadowToast.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudRule.waitFor(() -> screen.getString(R.string.user_chenge_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Logs in with a throw-away result array; the tests expect 1 on success, passing type 1 with a
     * phone and type 5 with an e-mail.
     */
    private static int login(UserInfo as, int type) {
        return UserLogin.login(as, type, RuntimeEnvironment.getApplication(), new UserInfo[1]);
    }

    /** The change-phone dialog filled in for 13900000011, with the code the cloud sent. */
    private static AlertDialog phoneDialogWithCode(final UserCenter centre) throws Exception {
        // Fills in the new phone and the current password, then requests a code. The wait ends
        // once the centre has stored the code in autoCode, and that same code is typed back.
        AlertDialog dialog = open(centre, R.id.user_chinfo_phone);
        type(dialog, R.id.user_chinfo_phone_edit, "13900000011");
        type(dialog, R.id.user_chinfo_passwd_edit, "pass0");
        dialog.findViewById(R.id.user_chinfo_phone_getvercode).performClick();
        CloudRule.waitFor(() -> ReflectionHelpers.getField(centre, "autoCode") != null);
        type(dialog, R.id.user_chinfo_phone_code, ReflectionHelpers.<String>getField(centre, "autoCode"));
        return dialog;
    }

    @Test
    public void changePhoneWithTheSmsCode() throws Exception {
        final UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        // After success the new number must appear on the screen, in the local row, and as a
        // working login with the unchanged password.
        submit(phoneDialogWithCode(centre), centre);

        assertEquals("13900000011", ((TextView) centre.findViewById(R.id.user_chinfo_phone_text)).getText().toString());
        assertEquals("13900000011", sql.getUserInfo(user.userId).mobilePhone);
        UserInfo byNewPhone = new UserInfo();
        byNewPhone.mobilePhone = "13900000011";
        byNewPhone.password = "pass0";
        assertEquals(1, login(byNewPhone, 1));
    }

    @Test
    public void phoneTakenMeanwhileKeepsTheOldPhone() throws Exception {
        final UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        AlertDialog dialog = phoneDialogWithCode(centre);
        // A second account takes the new number after the code was sent, so the submit must fail
        // with the phone-in-use toast.
        cloud.loggedIn("13900000011", "pass1"); // another account takes the number first
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudRule.waitFor(() -> centre.getString(R.string.user_reg_err_phone_use).equals(ShadowToast.getTextOfLatestToast()));
        // The failure must leave the in-memory user on the original phone.
        assertEquals("13900000010", MainActivity.userInfo.mobilePhone);
    }

    /** The change-e-mail dialog filled in for ann@mail.example.com, with the code the cloud sent. */
    private static AlertDialog emailDialogWithCode(final UserCenter centre) throws Exception {
        // Same flow as the phone dialog but with the e-mail fields; the code is again read from
        // autoCode.
        AlertDialog dialog = open(centre, R.id.user_chinfo_email);
        type(dialog, R.id.user_chinfo_email_passwd_edit, "pass0");
        type(dialog, R.id.user_chinfo_email_email_edit, "ann@mail.example.com");
        dialog.findViewById(R.id.user_chinfo_email_getvercode).performClick();
        CloudRule.waitFor(() -> ReflectionHelpers.getField(centre, "autoCode") != null);
        type(dialog, R.id.user_chinfo_email_code_edit, ReflectionHelpers.<String>getField(centre, "autoCode"));
        return dialog;
    }

    @Test
    public void changeEmailWithTheMailCode() throws Exception {
        final UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        AlertDialog dialog = emailDialogWithCode(centre);
        submit(dialog, centre);

        assertEquals("ann@mail.example.com", sql.getUserInfo(user.userId).email);
        UserInfo byEmail = new UserInfo();
        byEmail.email = "ann@mail.example.com";
        byEmail.password = "pass0";
        // Type 5 logs in by e-mail, which proves the server now knows the new address.
        assertEquals(1, login(byEmail, 5));
    }

    @Test
    public void refusedEmailChangeRestoresTheEmailNotThePhone() throws Exception {
        final UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        AlertDialog dialog = emailDialogWithCode(centre);
        // Requesting a newer code for the same address makes the cloud refuse the one already
        // typed, so the submit ends in user_chenge_fail.
        cloud.code("ann@mail.example.com", "GET_MODIFY_CODE"); // a newer code: the cloud refuses the dialog's one
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudRule.waitFor(() -> centre.getString(R.string.user_chenge_fail).equals(ShadowToast.getTextOfLatestToast()));
        // Expected value: the phone is unchanged and the e-mail is back to empty; a null e-mail
        // would print "null" and fail this check.
        assertEquals("13900000010|", MainActivity.userInfo.mobilePhone + "|" + MainActivity.userInfo.email);
    }

    @Test
    public void changePasswordChecksTheOldOneThenSavesTheNew() throws Exception {
        // Storing a weight of 68 on the server first lets the final login show that changing the
        // password kept the rest of the profile.
        user.weight = "68";
        assertEquals(1, UserLogin.modifyOrdinaryInfo(RuntimeEnvironment.getApplication(), user));
        UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        AlertDialog dialog = open(centre, R.id.user_chinfo_password);
        type(dialog, R.id.user_chinfo_pwd_old, "nope");
        // A wrong old password is rejected before any server call, so idling the main looper is
        // enough to see the toast without waiting.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(centre.getString(R.string.user_change_oldpwderr), ShadowToast.getTextOfLatestToast());

        dialog = open(centre, R.id.user_chinfo_password);
        type(dialog, R.id.user_chinfo_pwd_old, "pass0");
        type(dialog, R.id.user_chinfo_pwd_new_1, "pass9");
        type(dialog, R.id.user_chinfo_pwd_new_2, "pass9");
        submit(dialog, centre);
        // The new password must reach both the local row and the server, which the login with
        // pass9 proves.
        assertEquals("pass9", sql.getUserInfo(user.userId).password);
        user.password = "pass9";
        UserInfo[] fromServer = new UserInfo[1];
        assertEquals(1, UserLogin.login(user, 1, centre, fromServer));
        assertEquals("68", fromServer[0].weight);
    }

    @Test
    public void newPhoneMustBeAnotherValidNumber() {
        UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        AlertDialog dialog = open(centre, R.id.user_chinfo_phone);
        type(dialog, R.id.user_chinfo_passwd_edit, "pass0");
        // "12345" is not a valid new number, so asking for a code is refused at once with
        // user_change_err_phoneoremail.
        type(dialog, R.id.user_chinfo_phone_edit, "12345");
        dialog.findViewById(R.id.user_chinfo_phone_getvercode).performClick();
        assertEquals(centre.getString(R.string.user_change_err_phoneoremail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void boundAccountsDialogIsShown() {
        UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        AlertDialog dialog = open(centre, R.id.user_chinfo_bound);
        assertTrue(dialog.isShowing() && dialog.findViewById(R.id.user_bound_wechat) != null);
    }

    @Test
    public void exitTellsTheLinkAndOpensTheLoginScreen() {
        UserCenter centre = Robolectric.buildActivity(UserCenter.class).setup().get();
        centre.findViewById(R.id.user_chinfo_exit_bt).performClick();
        // Index 0: logging out sends "userexit" as the first broadcast of the test, then opens
        // StartUserLog and finishes the centre.
        assertEquals("userexit", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(StartUserLog.class.getName(), shadowOf(centre).getNextStartedActivity().getComponent().getClassName());
        assertTrue(centre.isFinishing());
    }

    @Test
    public void editProfileAndAvatarIsKeptLocallyAndOnTheServer() throws Exception {
        UserInfomationChange edit = Robolectric.buildActivity(UserInfomationChange.class).setup().get();
        ((EditText) edit.findViewById(R.id.user_info_nickname)).setText("Walker");
        ((EditText) edit.findViewById(R.id.user_info_email)).setText("walker@mail.example.com");
        ((EditText) edit.findViewById(R.id.user_info_height)).setText("180");
        ((EditText) edit.findViewById(R.id.user_info_weight)).setText("75.5");
        ((EditText) edit.findViewById(R.id.user_info_allergy)).setText("pollen");
        edit.findViewById(R.id.user_info_sex_f).performClick();
        edit.findViewById(R.id.user_info_brithday).performClick();
        android.app.AlertDialog date = ShadowAlertDialog.getLatestAlertDialog();
        // DatePicker months start at 0, so updateDate(1990, 4, 7) becomes the stored birthday
        // 1990-05-07 once the neutral button confirms it.
        ReflectionHelpers.<DatePicker>getField(edit, "datePicker").updateDate(1990, 4, 7);
        date.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        edit.findViewById(R.id.user_info_head).performClick();
        // Item 0 chooses an existing picture: its content Uri result must lead straight to a CROP
        // request, whose result carries the 350×350 bitmap.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/1")));
        ShadowActivity.IntentForResult crop = shadowOf(edit).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        Bitmap head = Bitmap.createBitmap(350, 350, Bitmap.Config.ARGB_8888);
        shadowOf(edit).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", head));

        edit.findViewById(R.id.user_reg_bt_confirm).performClick();
        // Saving runs against the server, so the test waits for the success toast before reading
        // the stored row.
        CloudRule.waitFor(() -> edit.getString(R.string.user_reg_change_s).equals(ShadowToast.getTextOfLatestToast()));
        UserInfo stored = sql.getUserInfo(user.userId);
        assertEquals("Walker|walker@mail.example.com|180|75.5|pollen|F|1990-05-07", stored.name + "|" + stored.email
                + "|" + stored.height + "|" + stored.weight + "|" + stored.allergy + "|" + stored.sex + "|" + stored.birthday);
        // The cropped avatar is written as a PNG named after the user name inside the user's
        // otherPath.
        assertTrue(new File(user.otherPath, user.userName + ".png").exists());
        UserInfo[] fromServer = new UserInfo[1];
        assertEquals(1, UserLogin.login(user, 1, edit, fromServer));
        assertEquals("Walker|walker@mail.example.com", fromServer[0].name + "|" + fromServer[0].email);
        assertEquals("1990-05-07", fromServer[0].birthday);
    }

    @Test
    public void cameraAvatarIsSharedThroughTheFileProvider() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With death on file-Uri exposure, handing the camera a plain file Uri would fail the
        // test; the finally block restores LAX so later tests are not affected.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().detectFileUriExposure().penaltyDeathOnFileUriExposure().build());
        try {
            UserInfomationChange edit = Robolectric.buildActivity(UserInfomationChange.class).setup().get();
            edit.findViewById(R.id.user_info_head).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowActivity.IntentForResult camera = shadowOf(edit).getNextStartedActivityForResult();
            // A cancelled camera result must not start a crop, because no picture was taken.
            shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
            assertNull(shadowOf(edit).getNextStartedActivityForResult()); // no crop of a picture never taken
            edit.findViewById(R.id.user_info_head).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            camera = shadowOf(edit).getNextStartedActivityForResult();
            shadowOf(edit).receiveResult(camera.intent, Activity.RESULT_OK, null);
            Intent crop = shadowOf(edit).getNextStartedActivityForResult().intent;
            // After RESULT_OK the crop is handed a FileProvider content Uri for the user's own
            // PNG, with write permission granted so the cropper can write into it.
            assertEquals("content://com.fennolor.sz.Health.fileprovider/user_files/" + user.userId + "/other/"
                    + user.userId + ".png", crop.getData().toString());
            assertTrue((crop.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        } finally {
            StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
        }
    }

    @Test
    public void weightTextNullCountsAsNoWeight() throws Exception {
        UserInfomationChange edit = Robolectric.buildActivity(UserInfomationChange.class).setup().get();
        ((EditText) edit.findViewById(R.id.user_info_weight)).setText("null");
        edit.findViewById(R.id.user_reg_bt_confirm).performClick();
        CloudRule.waitFor(() -> edit.getString(R.string.user_reg_change_s).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void profileNeedsANameOfFourToTwentyLettersAndAValidEmail() {
        UserInfomationChange edit = Robolectric.buildActivity(UserInfomationChange.class).setup().get();
        ((EditText) edit.findViewById(R.id.user_info_nickname)).setText("Al");
        edit.findViewById(R.id.user_reg_bt_confirm).performClick();
        assertEquals(edit.getString(R.string.user_reg_err_nameerr), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.user_info_nickname)).setText("Alfred");
        ((EditText) edit.findViewById(R.id.user_info_email)).setText("alfred.mail.example.com");
        // Reset so the next assertion sees only the e-mail error for an address without '@'.
        ShadowToast.reset();
        edit.findViewById(R.id.user_reg_bt_confirm).performClick();
        assertEquals(edit.getString(R.string.user_change_err_email), ShadowToast.getTextOfLatestToast());
    }
}
