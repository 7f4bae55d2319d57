package com.fennolor.Health;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;

import com.fennolor.bluetooth.ConnectGIfActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.database.DemoMode;
import com.fennolor.recvdata.StaticReceive;
import com.fennolor.tools.FileHelper;
import com.fennolor.tools.PC200UpdateInfo;
import com.fennolor.tools.UpdateFirmwareDialog;
import com.fennolor.tools.UploadDialogManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import example.devices.DeviceStandIn;
import example.devices.ScaleDevice;
import example.vendor.health.HealthCloudServer;

import static com.fennolor.Health.LiveHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Each device family from its tile through MainActivity's connect path to its screen, its records and its result. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private DeviceStandIn device;
    private HealthCloudServer cloud;

    @Before
    public void setUp() {
        // Clears anything left in the statics by an earlier test class before this test starts.
        reset();
    }

    @After
    public void tearDown() {
        reset();
        // Safe with cloud null: only some tests start a server.
        stopCloud(cloud);
        if (device != null) {
            device.stop();
        }
    }

    /** SP-20 (AP/SP protocol, classic): live SpO2 and temperature; the temperature is saved; a lost link returns to the device grid. */
    @Test
    public void sp20() throws Exception {
        device = DeviceStandIn.pair("SP-20");
        final MainActivity main = startMain();
        // Tile 0 opens SP-20. The other tests show 1 for PC-60NW, 2 for PC-300SNT, 4 for PC-80B, 6
        // for H600, 7 for the scale and 8 for AP-20.
        tapTile(main, 0);
        // Classic devices go through ReceiveService. The BLE tests (AP-20, H600) do not call this.
        runRequestedService();
        waitFor("SpO2 and temperature", () -> text(main, MainPCNW.class, R.id.realplay_sp20_spo2).equals("98")
                && text(main, MainPCNW.class, R.id.tv_sp20_temp).equals("36.5"));
        waitFor("temperature row", () -> has(db().getTEMPData(USER)));
        // Dropping the link from the device's side is what sends the app back to the grid.
        device.stop();
        waitFor("device grid after the link is lost", () -> shown(main) instanceof MainContext);
    }

    /**
     * An empty battery reported to the live screen: its icon blinks (message 0x302 re-posts itself) until the screen
     * goes; a second report is still queued when it goes.
     */
    private static Handler emptyBattery(Fragment screen) {
        Handler handler = ReflectionHelpers.getField(screen, "mHandler");
        // dispatchMessage handles the first report at once, so the blink is posted before the
        // assert. The second goes through the queue and is left there, because the looper is not
        // run.
        handler.dispatchMessage(handler.obtainMessage(StaticReceive.MSG_DATA_BATTERY, 0, 0, 0f));
        assertTrue(handler.hasMessages(0x302));
        handler.obtainMessage(StaticReceive.MSG_DATA_BATTERY, 0, 0, 0f).sendToTarget();
        return handler;
    }

    /** After the screen went, nothing blinks and the device's reports no longer reach its handler. */
    private static void leftBehind(Handler blink) {
        idle();
        assertFalse(blink.hasMessages(0x302));
        // Once the screen is gone, StaticReceive's handler must be a different one, so device
        // reports no longer reach the old screen.
        assertNotSame(blink, ReflectionHelpers.getStaticField(StaticReceive.class, "mHandler"));
    }

    /** SP-20: a temperature that arrives after the live screen is left is taken without the screen. */
    @Test
    public void sp20TemperatureAfterLeaving() throws Exception {
        device = DeviceStandIn.pair("SP-20");
        final MainActivity main = startMain();
        tapTile(main, 0);
        runRequestedService();
        waitFor("temperature", () -> text(main, MainPCNW.class, R.id.tv_sp20_temp).equals("36.5"));
        Handler blink = emptyBattery(shown(main));
        main.onBackPressed();
        // Removes the fragment now rather than on a later looper turn, so the blink must already
        // be gone here.
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(blink.hasMessages(0x302));
        leftBehind(blink);
        Thread.sleep(2200); // the next temperature (every 2 s) comes before the link is closed
        // The temperature arrives while no live screen is shown. It must neither fail nor bring
        // the screen back.
        idle();
        assertTrue(shown(main) instanceof MainContext);
    }

    /**
     * PC-60NW (finger oximeter, classic): live values on MainPCNW; 20 readings make a spot result that
     * is saved and toasted, and the upload dialog's Submit sends it to the cloud stand-in.
     */
    @Test
    public void pc60nwSpotResultUploaded() throws Exception {
        // Started before the app, so the proxy properties are set before the app's first request.
        cloud = startCloud(folder.getRoot());
        device = DeviceStandIn.pair("PC-60NW");
        final MainActivity main = startMain();
        tapTile(main, 1);
        runRequestedService();
        waitFor("SpO2 and PR", () -> text(main, MainPCNW.class, R.id.realplay_pod_spo2).equals("97")
                && text(main, MainPCNW.class, R.id.realplay_spo2_pr).equals("66"));
        waitFor("spot result row", () -> has(db().getSPOData(USER)));
        BaseData.SPO2_S row = db().getSPOData(USER).get(0);
        assertEquals(97, row.SPO2);
        assertEquals("3.1", row.PI);
        // String.valueOf turns a null (no toast yet) into "null" so that contains() does not
        // throw.
        waitFor("result toast and upload dialog", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("97")
                && ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final File stored = new File(folder.getRoot(), "records/" + USER + "/SPO2_S.txt");
        waitFor("record on the server", stored::exists);
        assertTrue(new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("<SPO2>97</SPO2>"));
    }

    /** AP-20 (AP/SP protocol over BLE): MainAP20 with SpO2 and respiration rate; leaving it disconnects. */
    @Test
    public void ap20() throws Exception {
        device = DeviceStandIn.pair("AP-20");
        final MainActivity main = startMain();
        // AP-20 is a BLE device, so no service start is run here.
        tapTile(main, 8);
        waitFor("SpO2 and RR", () -> text(main, MainAP20.class, R.id.realplay_spo2).equals("98")
                && text(main, MainAP20.class, R.id.realplay_rr).equals("16"));
        Handler blink = emptyBattery(shown(main));
        main.onBackPressed();
        main.getSupportFragmentManager().executePendingTransactions();
        assertFalse(blink.hasMessages(0x302));
        waitFor("main screen and BLE link closed", () -> shown(main) instanceof MainContext && !device.isLinked());
        assertTrue(!MainActivity.bBLEConnected);
        leftBehind(blink);
    }

    /**
     * PC-300SNT (spot check, classic): results on MainPC300 and in their tables (SpO2 as the mean of
     * 20 readings), the ECG in a record folder and drawn about the middle of its wave view; Submit on
     * each upload dialog sends them to the cloud stand-in.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pc300snt() throws Exception {
        cloud = startCloud(folder.getRoot());
        // This device name is written with an underscore, unlike "PC-60NW".
        device = DeviceStandIn.pair("PC_300SNT");
        final MainActivity main = startMain();
        tapTile(main, 2);
        runRequestedService();
        waitFor("cholesterol on the screen", () -> text(main, MainPC300.class, R.id.pc300_chol).contains("200"));
        waitFor("SpO2, temperature, glucose, uric acid, cholesterol rows", () -> has(db().getSPOData(USER))
                && has(db().getTEMPData(USER)) && has(db().getGLUData(USER)) && has(db().getUAData(USER))
                && has(db().getCHOLData(USER)));
        assertEquals(120, db().getNIBPData(USER).get(0).SYS);
        assertEquals(98, db().getSPOData(USER).get(0).SPO2);
        assertEquals("365.0", db().getTEMPData(USER).get(0).TMP1);
        // the row is written just before its folder
        waitFor("ECG record folder", () -> has(db().getECGRecord(USER))
                && new File(db().getECGRecord(USER).get(0).path).isDirectory()
                && new File(db().getECGRecord(USER).get(0).path).list().length > 0);
        // Looked up only after the rows exist, so the wave view has data to draw.
        final View wave = shown(main).getView().findViewById(R.id.pc300_wave);
        // Needs NATIVE graphics so that drawing makes real pixels. The wave passes within 2 px of
        // half the height: for a height of 301 that is rows 148 to 152.
        waitFor("ECG baseline across the middle of the wave view", () -> Math.abs(redRow(wave) - wave.getHeight() / 2) <= 2);
        final File ecgUploads = new File(folder.getRoot(), "DownFile/" + USER + "/ECG");
        // one upload at a time, as a user answers the dialogs: each takes the oldest queued result
        for (int i = 0; i < 4; i++) {
            waitFor("upload dialog", () -> ecgUploads.list() != null || dialogWith(R.id.tv_num) != null);
            if (ecgUploads.list() != null) {
                break;
            }
            // Null on the first turn. Otherwise it is the last result dialog, and the next wait
            // needs a new one.
            final Dialog shownResult = dialogWith(R.id.tv_dialog_msg);
            ((AlertDialog) dialogWith(R.id.tv_num)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor("upload result", () -> dialogWith(R.id.tv_dialog_msg) != null
                    && dialogWith(R.id.tv_dialog_msg) != shownResult);
        }
        waitFor("ECG upload", () -> ecgUploads.list() != null);
        // These results are among the dialogs answered in the loop above.
        for (String type : new String[]{"NIBP", "TMP", "GLU"}) {
            assertTrue(type, new File(folder.getRoot(), "records/" + USER + "/" + type + ".txt").exists());
        }
    }

    /** The row of the view's picture with the most red (wave) pixels. */
    private static int redRow(View view) {
        // ARGB_8888 keeps the alpha and each colour channel in full for the test below.
        Bitmap picture = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(picture));
        int[] row = new int[picture.getWidth()];
        int best = -1, most = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            picture.getPixels(row, 0, row.length, 0, y, row.length, 1);
            int red = 0;
            for (int p : row) {
                // Counts near-pure red pixels that are not transparent; blue is not checked.
                red += Color.alpha(p) > 0 && Color.red(p) > 200 && Color.green(p) < 60 ? 1 : 0;
            }
            // Strictly greater, so a tie keeps the upper row. The result is -1 when no pixel is
            // red.
            if (red > most) {
                most = red;
                best = y;
            }
        }
        return best;
    }

    /**
     * PC-200 (spot check, classic): the device information's firmware button reads the update site's
     * firmware info, and the update dialog downloads the image and programs the device to the end.
     */
    @Test
    public void pc200FirmwareUpdate() throws Exception {
        File site = new File(folder.getRoot(), "firmware");
        site.mkdirs();
        // The device's versions must meet lowSoftV 10 and lowHardwareV 20 for the update to be
        // offered.
        Files.write(new File(site, "pc200.properties").toPath(), ("softwareV=14\nhardwareV=21\nlowSoftV=10\n"
                + "lowHardwareV=20\nfileUrl=http://updates.example/firmware/pc200.bin\nupdateInfo=New firmware\n").getBytes("UTF-8"));
        // Only the image's length (300) is checked after the download.
        Files.write(new File(site, "pc200.bin").toPath(), new byte[300]);
        cloud = startCloud(folder.getRoot());
        // a PC-200 as the stand-ins can play it: the PC-300SNT's frames under a name with "PC-200"
        device = DeviceStandIn.pair("PC_300SNT PC-200");
        final MainActivity main = startMain();
        tapTile(main, 2);
        runRequestedService();
        // Waits for the reported versions, which the offer is decided on, before opening the
        // device information.
        waitFor("device versions", () -> shown(main) instanceof MainPC300 && StaticReceive.mSoftVer != null);
        main.tv_toolbarTitle.performClick();
        ((AlertDialog) main.devInfoDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final Dialog[] update = new Dialog[1];
        waitFor("firmware dialog", () -> (update[0] = dialogWith(R.id.btnYes)) != null);
        update[0].findViewById(R.id.btnYes).performClick();
        // The update dialog closes itself when the programming has run to its end.
        waitFor("update run to its end", () -> !update[0].isShowing());
        assertEquals(300, new File(FileHelper.getRootPath(), "pc200_iap.bin").length());
        assertEquals(main.getString(R.string.update_complete), ShadowToast.getTextOfLatestToast());
    }

    /** A PC-200 whose software is new enough but whose hardware is older than the firmware's lowest is not offered it. */
    @Test
    public void firmwareNotOfferedToOlderHardware() {
        MainActivity main = startMain();
        StaticReceive.mSoftVer = "1.4";
        StaticReceive.mHardVer = "1.0";
        PC200UpdateInfo info = new PC200UpdateInfo();
        info.setSoftwareV(15);
        info.setLowSoftV(10);
        info.setLowHardwareV(20);
        // Constructing the dialog shows it, which is why dialogWith finds it.
        new UpdateFirmwareDialog(main, info, false);
        // The dialog is still shown, but its Yes button is hidden.
        assertEquals(View.GONE, dialogWith(R.id.btnYes).findViewById(R.id.btnYes).getVisibility());
    }

    /** Back on an upload dialog cancels it as its Cancel button does: the result it offered is dropped. */
    @Test
    @SuppressWarnings("unchecked")
    public void backCancelsAnUploadDialog() throws Exception {
        MainActivity main = startMain();
        // The buffer is static and may hold packs from the app's start. Only the one added here
        // may be in it.
        StaticReceive.mPackBuffDatas.clear();
        ((List<Object>) (List<?>) StaticReceive.mPackBuffDatas).add(ReflectionHelpers.callConstructor(
                Class.forName("com.fennolor.recvdata.StaticReceive$UploadPack"),
                ClassParameter.from(int.class, 1), ClassParameter.from(BaseData.class, new BaseData.SPO2_S())));
        // UploadPack is a nested class, built by reflection. The pack and the dialog are both
        // given 1.
        new UploadDialogManager(main).addDialog("SpO2 97", 1);
        dialogWith(R.id.tv_num).onBackPressed();
        idle();
        // Back must remove the pack the dialog offered, as Cancel does.
        assertTrue(StaticReceive.mPackBuffDatas.isEmpty());
    }

    /**
     * PC-80B (ECG, classic): the connecting screen until the device starts, then MainPC80B with the
     * heart rate; the measurement and the transferred file become tb_ECG records with their folders,
     * the result is toasted and its upload reaches the cloud stand-in.
     */
    @Test
    public void pc80b() throws Exception {
        cloud = startCloud(folder.getRoot());
        device = DeviceStandIn.pair("PC80B");
        MainActivity main = startMain();
        tapTile(main, 4);
        runRequestedService();
        // The ECG screen is an activity, not a fragment of MainActivity.
        final MainPC80B ecg = follow(main, MainPC80B.class);
        // The default 0 differs from the expected 4, so a missing extra fails.
        assertEquals(4, ecg.getIntent().getIntExtra("connectDevicePostion", 0));
        final ConnectGIfActivity gif = follow(ecg, ConnectGIfActivity.class);
        assertEquals(main.getString(R.string.connect_gif_pc80b), text(gif, R.id.connect_gif_hint));
        // The connecting screen finishes itself once the device starts sending.
        waitFor("connecting screen closed", gif::isFinishing);
        waitFor("heart rate", () -> text(ecg, R.id.main_pc80B_title_hr).equals("HR=75"));
        waitFor("result toast", () -> String.valueOf(ShadowToast.getTextOfLatestToast())
                .startsWith(main.getString(R.string.measure_over)));
        // each row is written just before its folder
        waitFor("measurement and file records with their folders", () -> has(db().getECGRecord(USER)) && db().getECGRecord(USER).size() == 2
                && db().getECGRecord(USER).stream().allMatch(r -> new File(r.path).list() != null && new File(r.path).list().length > 0));
        ((AlertDialog) dialogWith(R.id.tv_num)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // ECG uploads land under DownFile/<user>/ECG, while other records go under records/.
        final File uploads = new File(folder.getRoot(), "DownFile/" + USER + "/ECG");
        waitFor("ECG on the server", () -> uploads.list() != null && uploads.list().length > 0);
    }

    /** PC-80B with no user logged in and no storage: every frame of the measurement and of its file is read, nothing is saved. */
    @Test
    public void pc80bGuestWithoutStorage() throws Exception {
        // Set before the activity starts, so the app finds no storage from the beginning.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        device = DeviceStandIn.pair("PC80B");
        // Built without the "username" extra, so no user is logged in.
        MainActivity main = build(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        tapTile(main, 4);
        runRequestedService();
        final MainPC80B ecg = follow(main, MainPC80B.class);
        waitFor("heart rate", () -> text(ecg, R.id.main_pc80B_title_hr).equals("HR=75"));
        waitFor("whole file", () -> text(ecg, R.id.main_pc80B_MSG).endsWith(":100%"));
        // The app logs "not read" for a frame it skipped; none may appear.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("not read")));
    }

    /** H600 (ECG over BLE), put on after the link is made: its first data closes the connecting screen, MainPC80B shows its heart rate. */
    @Test
    public void h600() throws Exception {
        device = DeviceStandIn.pair("H600");
        MainActivity main = startMain();
        tapTile(main, 6);
        final MainPC80B ecg = follow(main, MainPC80B.class);
        // The default 4 differs from the expected 6, so a missing extra fails.
        assertEquals(6, ecg.getIntent().getIntExtra("connectDevicePostion", 4));
        final ConnectGIfActivity gif = follow(ecg, ConnectGIfActivity.class);
        assertEquals(main.getString(R.string.connect_gif_h600), text(gif, R.id.connect_gif_hint));
        waitFor("connecting screen closed", gif::isFinishing);
        waitFor("H600 heart rate", () -> text(ecg, R.id.main_pc80B_title_hr).equals("HR=72"));
    }

    /** Without Bluetooth a tile runs the app's demo device on MainPCNW. */
    @Test
    public void demo() throws Exception {
        // Set before MainActivity starts, so it finds no Bluetooth and falls back to the demo
        // device.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        final MainActivity main = startMain();
        tapTile(main, 0);
        waitFor("demo values", () -> text(main, MainPCNW.class, R.id.realplay_pod_spo2).equals("98")
                && text(main, MainPCNW.class, R.id.realplay_spo2_pr).equals("72"));
        main.onBackPressed();
        idle();
        assertTrue(shown(main) instanceof MainContext);
    }

    /** The demo device's blood-pressure measurement: a second start while it runs is ignored, and a shutdown ends it as a stop does. */
    @Test
    public void demoMeasurementStartedTwiceThenShutDown() throws Exception {
        final List<Integer> seen = new ArrayList<Integer>();
        DemoMode demo = new DemoMode(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Packs the message's "what" and an arg1 of 0-255 into one int. For example, what
                // 0x05 with arg1 2 gives 0x502.
                seen.add(msg.what << 8 | msg.arg1);
            }
        });
        demo.StartMeasure();
        // The second start comes while the first measurement runs and must not start another.
        demo.StartMeasure();
        waitFor("cuff pressure", () -> seen.contains(StaticReceive.MSG_DATA_NIBP_REALTIME << 8));
        demo.shutDown();
        // arg1 2 is the status a stop reports; the shutdown must report it too.
        waitFor("measurement stopped", () -> seen.contains(StaticReceive.MSG_DATA_NIBP_STATUS_CH << 8 | 2));
    }

    /** The weight tile: WeightActivity reads the scale, shows weight and BMI and saves a tb_WEIGHT row. */
    @Test
    public void weight() throws Exception {
        device = new ScaleDevice();
        // The scale is a BLE device, so the feature must be present for the weight tile to reach
        // it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity main = startMain();
        tapTile(main, 7);
        final WeightActivity weight = follow(main, WeightActivity.class);
        waitFor("weight row", () -> has(db().getWeightData(USER)));
        // 65.0 kg at the test user's 170 cm gives BMI 22.5.
        assertEquals("65.0 kg", text(weight, R.id.weight_value));
        assertEquals("BMI 22.5", text(weight, R.id.weight_bmi));
        assertEquals("22.5", db().getWeightData(USER).get(0).BMI);
    }
}
