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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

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

    /** Continuous SpO2 (as StaticReceive feeds it): a finished run of more than 60 samples becomes a record folder. */
    @Test
    public void continuousSpO2BecomesARecordFolder() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        SQLManager.mySQLManger = null;
        UserInfo user = new UserInfo();
        user.userId = "1001";
        user.createUserDir();
        MainActivity.userInfo = user;
        SaveFileThread thread = new SaveFileThread(context);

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
}
