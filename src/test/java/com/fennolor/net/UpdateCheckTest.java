/*
 * Exercises update and download code against the server that CloudRule runs. It covers
 * VersionManager's check before and after a release is published, a repeated checkVer on one
 * manager, three OKNetUtil downloads started at once, and the static Wi-Fi and GPS checks fed
 * through Robolectric shadows. Downloads report through IProgressCallBack, and the tests poll with
 * CloudRule.waitFor until the awaited state appears.
 */
package com.fennolor.net;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fennolor.Health.CloudRule;
import com.fennolor.tools.AnalyseXML2SoftInfo;
import com.fennolor.tools.VersionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The update check of VersionManager against the update site of the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    /**
     * Holds the temporary folder and the cloud object whose publishRelease makes a release visible
     * to update checks.
     */
    @Rule
    public CloudRule cloud = new CloudRule();

    @Test
    public void newerReleaseIsReported() throws Exception {
        VersionManager versions = new VersionManager(RuntimeEnvironment.getApplication());
        // -1 is expected while no release has been published.
        assertEquals(-1, versions.haveNewVer());

        File apk = cloud.folder.newFile("Health-2.0.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        // Publishes the file as release "2.0" with number 2. After this, haveNewVer must return 1
        // and fill in remoteInfo.
        cloud.cloud.publishRelease("2.0", 2, apk);
        assertEquals(1, versions.haveNewVer());
        // The download path must keep the percent-escaped folder name of the update site.
        assertEquals("http://updates.example/AndroidAPK/%40Health/Health-2.0.apk", versions.remoteInfo.downLoadPath);
        // a later update.xml without softInfo names no release
        assertNull(AnalyseXML2SoftInfo.getRemoteSoftInfo("<?xml version=\"1.0\"?><update/>"));
    }

    /** A second check on the same VersionManager is answered too: its checking dialog closes. */
    @Test
    public void secondCheckIsAnswered() throws Exception {
        VersionManager versions = new VersionManager(RuntimeEnvironment.getApplication());
        // The same manager checks twice. Each round takes the dialog that the check opened and
        // waits until it no longer shows, so a second check that got no answer would leave its
        // dialog up.
        for (int i = 0; i < 2; i++) {
            versions.checkVer();
            final Dialog checking = ShadowDialog.getLatestDialog();
            CloudRule.waitFor(() -> !checking.isShowing());
        }
    }

    /** Downloads started together each fill their own file; a missing file is a failure and leaves no file. */
    @Test
    public void downloadsFillTheirOwnFilesAndAMissingOneFails() throws Exception {
        // The firmware folder holds only a.bin and b.bin; c.bin is requested but never written.
        File site = cloud.folder.newFolder("firmware");
        Files.write(new File(site, "a.bin").toPath(), "first".getBytes("UTF-8"));
        Files.write(new File(site, "b.bin").toPath(), "second".getBytes("UTF-8"));
        File dir = cloud.folder.newFolder("down");
        // Each callback adds exactly one entry, so three entries mean every download has ended,
        // whether it succeeded or failed.
        final List<String> results = new ArrayList<String>();
        OKNetUtil.IProgressCallBack callBack = new OKNetUtil.IProgressCallBack() {
            public void onProgress(long total, long current) {
            }

            public void onSuccess(String msg) {
                results.add("ok");
            }

            public void onFail(String msg) {
                results.add("fail");
            }
        };
        // All three downloads start before any is awaited, so they run side by side into the same
        // directory.
        for (String name : new String[]{"a.bin", "b.bin", "c.bin"}) {
            OKNetUtil.getInstance().downLoadFile("http://updates.example/firmware/" + name, name, dir.getPath(), callBack);
        }
        CloudRule.waitFor(() -> results.size() == 3);
        assertEquals("first", new String(Files.readAllBytes(new File(dir, "a.bin").toPath()), "UTF-8"));
        assertEquals("second", new String(Files.readAllBytes(new File(dir, "b.bin").toPath()), "UTF-8"));
        // The failed download of c.bin must not leave an empty or partial file behind.
        assertFalse(new File(dir, "c.bin").exists());
        // Callbacks arrive in no fixed order, so the list is sorted before it is compared.
        Collections.sort(results);
        assertEquals(Arrays.asList("fail", "ok", "ok"), results);
    }

    /** On mobile data the Wi-Fi check is false, and with only network location on the GPS check is false. */
    @Test
    public void wifiAndGpsChecksSeeOnlyTheirOwn() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The only active network is a connected mobile one, so the Wi-Fi check must answer false.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(OKNetUtil.isWifiEnabled(context));
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is off and network location is on, so the GPS check must not count network location.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertFalse(OKNetUtil.isGpsEnabled(context));
    }
}
