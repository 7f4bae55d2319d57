/*
 * Drives the settings screens through Robolectric and checks what each one leaves behind:
 * preferences that a fresh Setting instance reads back, broadcasts and started intents, toasts,
 * and frames sent to the oximeter. The Setting tests work on the main screen's switches, unit
 * radio buttons and link rows. Other tests cover the help pages, the feedback form, the image
 * share chooser and the AP-20/SP-20 preference screen. Update-check tests publish releases through
 * CloudRule and poll with CloudRule.waitFor, because the reply can arrive after the click returns.
 */
package com.fennolor.Health;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.preference.Preference;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolor.ap_sp_oximeter.ApSpSendCMDThread;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Setting, SettingHelp, SettingOpinion, ShareActivity and SettingDialogActivity. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Supplies the temporary folder and the release publisher used by the update-check and share
     * tests.
     */
    @Rule
    public CloudRule cloud = new CloudRule();

    /**
     * Clears the static sender that the AP-20 test installs, so no test starts with a frame sink
     * left over from an earlier test.
     */
    @After
    public void noDevice() {
        ReflectionHelpers.setStaticField(ApSpSendCMDThread.class, "sender", null);
    }

    /**
     * Reads the on/off state of a SwitchCompat on the Setting screen; the id must name a
     * SwitchCompat or the cast fails.
     */
    private static boolean on(Setting s, int id) {
        return ((SwitchCompat) s.findViewById(id)).isChecked();
    }

    /**
     * Reads whether a unit RadioButton is selected; the id must name a RadioButton.
     */
    private static boolean checked(Setting s, int id) {
        return ((RadioButton) s.findViewById(id)).isChecked();
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void switchesAndUnitsAreKeptAfterARestart() {
        // Mounted storage is needed so that turning on SpO2 saving is accepted;
        // spo2SavingStaysOffWithoutStorage covers the removed case.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        // Records the starting states first, so the later assertions check that each switch
        // flipped and do not depend on the defaults.
        boolean auto = on(s, R.id.setting_update_img), spo = on(s, R.id.setting_spodata_img),
                speech = on(s, R.id.setting_speech_img), ua = on(s, R.id.setting_ua_img);
        s.findViewById(R.id.setting_aotuupdate).performClick();
        s.findViewById(R.id.setting_spo2_data).performClick();
        s.findViewById(R.id.setting_speech).performClick();
        s.findViewById(R.id.setting_ua_img).performClick();
        // Selecting kPa, lb, °F and mg each replaces the other unit in its group, so mmHg must
        // come out unchecked right after.
        s.findViewById(R.id.setting_nibp_unit_kpa).performClick();
        s.findViewById(R.id.setting_weight_unit_lb).performClick();
        s.findViewById(R.id.setting_temp_unit_f).performClick();
        s.findViewById(R.id.setting_glu_unit_mg).performClick();
        assertFalse(checked(s, R.id.setting_nibp_unit_mm));
        // Index 0 means the SpO2 save-mode change must be the first broadcast of the test; another
        // broadcast sent earlier by setup or these clicks would break this check.
        assertEquals(Setting.BROADCAST_FILTER_SPOSAVEMODECHANGE,
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());

        // A second, freshly built Setting can only show the flipped values if the first instance
        // persisted them, so this proves they are stored and not just held in the old views.
        Setting again = Robolectric.buildActivity(Setting.class).setup().get();
        assertEquals(!auto, on(again, R.id.setting_update_img));
        assertEquals(!spo, on(again, R.id.setting_spodata_img));
        assertEquals(!speech, on(again, R.id.setting_speech_img));
        assertEquals(!ua, on(again, R.id.setting_ua_img));
        assertTrue(checked(again, R.id.setting_nibp_unit_kpa) && checked(again, R.id.setting_weight_unit_lb)
                && checked(again, R.id.setting_temp_unit_f) && checked(again, R.id.setting_glu_unit_mg));
        assertFalse(checked(again, R.id.setting_nibp_unit_mm) || checked(again, R.id.setting_weight_unit_kg)
                || checked(again, R.id.setting_temp_unit_c) || checked(again, R.id.setting_glu_unit_mmol));
    }

    @Test
    public void spo2SavingStaysOffWithoutStorage() {
        // With storage removed, the click on the SpO2 row must leave the switch off and explain
        // why in a toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        s.findViewById(R.id.setting_spo2_data).performClick();
        assertFalse(on(s, R.id.setting_spodata_img));
        assertEquals(s.getString(R.string.const_nosdcard_spo), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateCheckAgainstTheUpdateSite() throws Exception {
        final Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        // The file is an empty APK, which is enough for publishRelease to announce a release.
        File apk = cloud.folder.newFile("Health.apk");
        // Publishes version 1.0 (code 1), the same version the app reports (see the label checked
        // in the next test), so the check ends in the up-to-date toast and not in an offer.
        cloud.cloud.publishRelease("1.0", 1, apk);
        s.findViewById(R.id.setting_update).performClick();
        CloudRule.waitFor(() -> s.getString(R.string.update_new).equals(ShadowToast.getTextOfLatestToast()));

        // Raising the published release to 2.0 (code 2) makes the same click show an AlertDialog
        // whose message names the new version.
        cloud.cloud.publishRelease("2.0", 2, apk);
        s.findViewById(R.id.setting_update).performClick();
        CloudRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) offer.findViewById(android.R.id.message)).getText().toString().contains("Version 2.0"));
    }

    @Test
    public void shortcutVendorPageAndOpinionAreStarted() {
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        // The version label is filled from the installed version, 1.0 here.
        assertTrue(((TextView) s.findViewById(R.id.setting_update_v)).getText().toString().startsWith("Version 1.0"));
        s.findViewById(R.id.setting_createico).performClick();
        // No other broadcast precedes the shortcut request in this test, so index 0 is that
        // request.
        assertEquals("com.android.launcher.action.INSTALL_SHORTCUT",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertEquals(s.getString(R.string.setting_basic_icon_su), ShadowToast.getTextOfLatestToast());

        // The vendor row must start an ACTION_VIEW intent for the vendor site, and the opinion row
        // must start SettingOpinion explicitly.
        s.findViewById(R.id.setting_introduce).performClick();
        Intent vendor = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, vendor.getAction());
        assertEquals(Uri.parse("http://www.device-vendor.example"), vendor.getData());
        s.findViewById(R.id.setting_opinion).performClick();
        assertEquals(SettingOpinion.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void everyHelpEntryOpensItsPage() {
        Setting s = Robolectric.buildActivity(Setting.class).setup().get();
        // Entries are visited in this order, so the expected list below must keep the same order.
        int[] entries = {R.id.setting_explain, R.id.setting_knowledge, R.id.setting_about, R.id.tv_userProtocol,
                R.id.tv_privacy};
        List<String> pages = new ArrayList<String>();
        for (int entry : entries) {
            s.findViewById(entry).performClick();
            // Each click's intent is fed into a new SettingHelp, which picks its content from that
            // intent: a WebView, the FAQ list, or the about view.
            SettingHelp help = Robolectric.buildActivity(SettingHelp.class, shadowOf(s).getNextStartedActivity())
                    .setup().get();
            WebView web = (WebView) help.findViewById(R.id.more_help_webview);
            if (web != null) {
                pages.add(shadowOf(web).getLastLoadedUrl());
            } else if (help.findViewById(R.id.questionList) != null) {
                ExpandableListView faq = (ExpandableListView) help.findViewById(R.id.questionList);
                assertEquals(help.getResources().getStringArray(R.array.help_q).length, faq.getExpandableListAdapter().getGroupCount());
                pages.add("faq");
            } else {
                pages.add(((TextView) help.findViewById(R.id.setting_help_about_ver)).getText().toString());
            }
        }
        // Shows the outcome of each entry in turn: explain gives the FAQ, knowledge and the two
        // legal pages give asset URLs, and about gives the version text 1.0.
        assertEquals("[faq, file:///android_asset/setting_html/zh/knowledge.html, 1.0, "
                + "file:///android_asset/protocol.html, file:///android_asset/privacy.html]", pages.toString());
    }

    @Test
    public void opinionRefusesAnEmptyField() {
        SettingOpinion o = Robolectric.buildActivity(SettingOpinion.class).setup().get();
        ((EditText) o.findViewById(R.id.setting_opin_content)).setText("More units please");
        // With only the content filled in, submitting is refused with setting_opinion_err; adding
        // a phone number then lets the same submit succeed.
        o.findViewById(R.id.setting_opin_submit).performClick();
        assertEquals(o.getString(R.string.setting_opinion_err), ShadowToast.getTextOfLatestToast());
        ((EditText) o.findViewById(R.id.setting_opin_phone)).setText("13900000020");
        o.findViewById(R.id.setting_opin_submit).performClick();
        assertEquals(o.getString(R.string.setting_opinion_s), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsTheImageStraightToTheChosenApp() throws Exception {
        File image = cloud.folder.newFile("ecg.png");
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ShareActivity.class).putExtra("imgPath", image.getPath());
        // With no installed app accepting an image send, ShareActivity shows share_noAPP and
        // finishes at once.
        ShareActivity none = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        assertEquals(none.getString(R.string.share_noAPP), ShadowToast.getTextOfLatestToast());
        assertTrue(none.isFinishing());

        ComponentName chat = new ComponentName("com.example.chat", "com.example.chat.ShareIn");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(chat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        pm.addIntentFilterForActivity(chat, filter);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, start).setup().get();
        ListView apps = (ListView) share.findViewById(R.id.share_list);
        // Clicking that entry must start an explicit intent to the chosen component that carries
        // the image as a file Uri in EXTRA_STREAM, with no system chooser in between.
        apps.performItemClick(apps.getAdapter().getView(0, null, apps), 0, 0);
        Intent sent = shadowOf(share).getNextStartedActivity();
        assertEquals(chat, sent.getComponent());
        assertEquals(Uri.fromFile(image), sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void ap20SettingsAreSentToTheDeviceAndRepliesShown() {
        final List<byte[]> frames = new ArrayList<byte[]>();
        // The constructed thread is not kept; the test relies on it installing itself as the
        // static sender, so every frame it sends ends up in this list.
        new ApSpSendCMDThread(frames::add, null);
        ActivityController<SettingDialogActivity> screen = Robolectric.buildActivity(SettingDialogActivity.class).setup();
        // Two full leave-and-return cycles on top of setup; the exact count of six frames pins
        // down how many frames that whole sequence sends.
        screen.pause().stop().restart().start().resume().pause().stop().restart().start().resume(); // left and returned to twice
        SettingDialogActivity d = screen.get();
        assertEquals(6, frames.size());
        // Without the isSP20 extra the screen is the AP-20 one, so it shows backlight and omits
        // pulse beep; sp20HasPulseBeepButNoBacklight checks the reverse.
        assertTrue(d.findPreference(d.getString(R.string.pref_key_title_backlight_lve)) != null);
        assertNull(d.findPreference(d.getString(R.string.pulse_beep_key)));

        Preference spo2Low = d.findPreference(d.getString(R.string.spo2_low_key));
        // Calls the change listener directly with "90", then compares only the first seven bytes
        // of the latest frame, so any trailing bytes are not checked.
        spo2Low.getOnPreferenceChangeListener().onPreferenceChange(spo2Low, "90");
        byte[] sent = frames.get(frames.size() - 1);
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x0F, 0x04, (byte) 0x92, 2, 90},
                java.util.Arrays.copyOf(sent, 7));

        // Broadcasts an alert of type 4 with parameter 120. The assertion below shows that type 4
        // updates the PR-high preference, so its summary must read "120".
        d.sendBroadcast(new Intent("com.example.apsp20_alert_info").putExtra("alertType", 4).putExtra("alertParam", 120));
        // The broadcast is delivered on the main looper, so the summary changes only after idling.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertEquals("120", d.findPreference(d.getString(R.string.pr_high_key)).getSummary().toString());
    }

    @Test
    public void sp20HasPulseBeepButNoBacklight() {
        // The isSP20 extra switches the screen to the SP-20 set of preferences.
        Intent sp20 = new Intent(RuntimeEnvironment.getApplication(), SettingDialogActivity.class).putExtra("isSP20", true);
        SettingDialogActivity d = Robolectric.buildActivity(SettingDialogActivity.class, sp20).setup().get();
        assertNull(d.findPreference(d.getString(R.string.pref_key_title_backlight_lve)));
        assertTrue(d.findPreference(d.getString(R.string.pulse_beep_key)) != null);
    }
}
