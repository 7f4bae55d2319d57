package com.fennolor.net;

import com.fennolor.Health.CloudRule;
import com.fennolor.tools.VersionManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/** The update check of VersionManager against the update site of the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    @Rule
    public CloudRule cloud = new CloudRule();

    @Test
    public void newerReleaseIsReported() throws Exception {
        VersionManager versions = new VersionManager(RuntimeEnvironment.getApplication());
        assertEquals(-1, versions.haveNewVer());

        File apk = cloud.folder.newFile("Health-2.0.apk");
        Files.write(apk.toPath(), new byte[]{'P', 'K', 3, 4});
        cloud.cloud.publishRelease("2.0", 2, apk);
        assertEquals(1, versions.haveNewVer());
        assertEquals("http://updates.example/AndroidAPK/%40Health/Health-2.0.apk", versions.remoteInfo.downLoadPath);
    }
}
