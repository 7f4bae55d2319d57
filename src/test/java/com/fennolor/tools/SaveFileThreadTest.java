package com.fennolor.tools;

import android.content.Context;
import android.os.Environment;

import com.fennolor.Health.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.filemanage.SPOFile;
import com.fennolor.user.UserInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveFileThreadTest {

    @After
    public void tearDown() {
        MainActivity.userInfo = null;
        SQLManager.mySQLManger = null;
    }

    private static void add(SaveFileThread thread, int samples) {
        for (int i = 0; i < samples; i++) {
            thread.addSPOData(97, "spo");
            thread.addSPOData(70, "PR");
            thread.addSPOData(25, "PI");
        }
    }

    private static SaveFileThread newThread() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SQLManager.mySQLManger = null;
        UserInfo user = new UserInfo();
        user.userId = "1001";
        user.createUserDir();
        MainActivity.userInfo = user;
        return new SaveFileThread(RuntimeEnvironment.getApplication());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Continuous SpO2 (as StaticReceive feeds it): a finished run of more than 60 samples becomes a record folder. */
    @Test
    public void continuousSpO2BecomesARecordFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SaveFileThread thread = newThread();

        add(thread, 60);
        thread.cleanSPO(true);
        assertNull("60 samples or fewer are dropped", SQLManager.getSQLManger(context).getSPORecord("1001"));

        add(thread, 61);
        thread.cleanSPO(true);
        List<BaseData.SPO2_C> records = SQLManager.getSQLManger(context).getSPORecord("1001");
        assertEquals(1, records.size());
        File[] chunks = new File(records.get(0).path).listFiles();
        assertEquals(1, chunks.length);
        Vector<Integer> bytes = new Vector<Integer>();
        for (byte b : Files.readAllBytes(chunks[0].toPath())) {
            bytes.add(b & 0xFF);
        }
        SPOFile chunk = FileOperation.AnalyseSPOFile(bytes);
        assertEquals(61, chunk.data.get("spo").size());
        assertEquals(Integer.valueOf(70), chunk.data.get("PR").get(0));
    }

    /**
     * The save loop outlives a save asked for before any SpO2 sample, and a recording that the loop
     * saves once and cleanSPO(true) ends after an earlier one stays one record folder.
     */
    @Test
    public void recordingAfterARecordingStaysOneFolder() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SaveFileThread thread = newThread();
        add(thread, 61);
        thread.cleanSPO(true);

        thread.addSPOData(70, "PR");
        thread.save_SPO();
        thread.start();
        waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING || !thread.isAlive());
        assertTrue("save loop alive", thread.isAlive());
        add(thread, 61);
        waitFor(() -> SQLManager.getSQLManger(context).getSPORecord("1001").size() == 2
                && new File(SQLManager.getSQLManger(context).getSPORecord("1001").get(1).path).list() != null
                && thread.getState() == Thread.State.TIMED_WAITING);
        add(thread, 61);
        thread.cleanSPO(true);
        thread.Stop();
        thread.interrupt();
        thread.join();
        List<BaseData.SPO2_C> records = SQLManager.getSQLManger(context).getSPORecord("1001");
        assertEquals(2, records.size());
        assertEquals(2, new File(records.get(1).path).list().length);
    }
}
