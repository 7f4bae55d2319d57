package com.fennolor.net;

import com.fennolor.tools.VersionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import example.vendor.health.HealthCloudServer;

import static org.junit.Assert.assertEquals;

/** The update check of VersionManager against the update site of the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HealthCloudServer cloud;

    @Before
    public void setUp() throws Exception {
        cloud = HealthCloudServer.start(0, folder.newFolder("cloud"));
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(cloud.getPort()));
    }

    @After
    public void tearDown() {
        cloud.stop();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void newerReleaseIsReported() throws Exception {
        VersionManager versions = new VersionManager(RuntimeEnvironment.getApplication());
        assertEquals(-1, versions.haveNewVer());

        File apk = folder.newFile("Health-2.0.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        cloud.publishRelease("2.0", 2, apk);
        assertEquals(1, versions.haveNewVer());
        assertEquals("http://updates.example/AndroidAPK/%40Health/Health-2.0.apk", versions.remoteInfo.downLoadPath);
    }
}
