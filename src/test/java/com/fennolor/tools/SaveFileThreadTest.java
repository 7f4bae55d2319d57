/*
 * Robolectric tests of SaveFileThread and SQLManager on a local database. SpO2 samples and device
 * ECG files, fed byte by byte, go into a SaveFileThread made for user "1001", and the tests check
 * the records and folders that getSPORecord and getECGRecord return. Two more tests fill or
 * upgrade the database directly. The static fields MainActivity.userInfo and
 * SQLManager.mySQLManger are shared: newThread sets them and tearDown clears them. Tests that
 * start the thread poll with waitFor, then call Stop, interrupt and join, so the test returns only
 * after the loop has ended.
 */
package com.fennolor.tools;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.fennolor.Health.MainActivity;
import com.fennolor.constant.BaseData;
import com.fennolor.database.MySQLiteOpenHelper;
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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import static com.fennolor.Health.CloudRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SaveFileThreadTest {

    @After
    public void tearDown() {
        // Both statics are set during a test, so clearing them keeps one test's user and manager
        // out of the next.
        MainActivity.userInfo = null;
        SQLManager.mySQLManger = null;
    }

    private static void add(SaveFileThread thread, int samples) {
        // One sample is three calls, one per key: SpO2 97, PR 70 and PI 25. So add(thread, 61)
        // queues 61 values under each of "spo", "PR" and "PI".
        for (int i = 0; i < samples; i++) {
            thread.addSPOData(97, "spo");
            thread.addSPOData(70, "PR");
            thread.addSPOData(25, "PI");
        }
    }

    private static SaveFileThread newThread() {
        // Storage is marked mounted before createUserDir and the thread run, and the manager is
        // reset, so each thread starts with a fresh user 1001 as MainActivity.userInfo.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        SQLManager.mySQLManger = null;
        UserInfo user = new UserInfo();
        user.userId = "1001";
        user.createUserDir();
        MainActivity.userInfo = user;
        return new SaveFileThread(RuntimeEnvironment.getApplication());
    }

    /** Continuous SpO2 (as StaticReceive feeds it): a finished run of more than 60 samples becomes a record folder. */
    @Test
    public void continuousSpO2BecomesARecordFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        SaveFileThread thread = newThread();

        add(thread, 60);
        thread.cleanSPO(true);
        // Exactly 60 samples do not pass the limit, so cleanSPO(true) writes no record, and
        // getSPORecord gives null rather than an empty list.
        assertNull("60 samples or fewer are dropped", SQLManager.getSQLManger(context).getSPORecord("1001"));

        // The record checked below holds 61 "spo" values, not 121, so the 60 dropped samples were
        // not carried into the next run.
        add(thread, 61);
        thread.cleanSPO(true);
        List<BaseData.SPO2_C> records = SQLManager.getSQLManger(context).getSPORecord("1001");
        assertEquals(1, records.size());
        // The record's path is a folder, and a run of 61 samples fits in a single chunk file
        // inside it.
        File[] chunks = new File(records.get(0).path).listFiles();
        assertEquals(1, chunks.length);
        Vector<Integer> bytes = new Vector<Integer>();
        for (byte b : Files.readAllBytes(chunks[0].toPath())) {
            // AnalyseSPOFile takes unsigned values, so each Java byte is masked: the byte -1
            // becomes 255.
            bytes.add(b & 0xFF);
        }
        SPOFile chunk = FileOperation.AnalyseSPOFile(bytes);
        assertEquals(61, chunk.data.get("spo").size());
        assertEquals(Integer.valueOf(70), chunk.data.get("PR").get(0));
    }

    /** A device ECG file as FileOperation.AnalyseSCPFile reads it, recorded at the given second: 4500 samples and its checksum. */
    private static void addEcgFile(SaveFileThread thread, int second) {
        // Bytes 3 to 8 hold the time, which reads back as 2024-05-06 07:08 plus the given second.
        // The last two bytes give the sample count: 4500 >> 8 = 17 and 4500 & 0xFF = 148, and 17 *
        // 256 + 148 = 4500.
        int[] head = {'S', 'C', 'P', 24, 5, 6, 7, 8, second, 0, 75, 2, 0x80, 4500 >> 8, 4500 & 0xFF};
        int sum = 0;
        // The 9000 bytes after the 15-byte header are two per sample, 0x08 then 0. Each byte goes
        // in as its own "ecgFile" map, in order, and is added to the sum.
        for (int i = 0; i < head.length + 9000; i++) {
            int b = i < head.length ? head[i] : (i - head.length) % 2 == 0 ? 0x08 : 0;
            sum += b;
            HashMap<String, Integer> map = new HashMap<String, Integer>();
            map.put("ecgFile", b);
            thread.addECGData(map);
        }
        HashMap<String, Integer> checksum = new HashMap<String, Integer>();
        // The checksum is the low byte of the plain sum. For second 10 the header adds up to 660
        // and the samples to 4500 * 8 = 36000, so 36660 & 0xFF = 52 is sent.
        checksum.put("ecgFile", sum & 0xFF);
        thread.addECGData(checksum);
        thread.dataType = thread.DATATYPE_ECGFILE;
        thread.save_ECG(true);
    }

    /** A device ECG file that arrives while the one before it is being saved becomes its own record. */
    @Test
    public void ecgFileArrivingDuringASaveIsSavedNext() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final SaveFileThread thread = newThread();
        addEcgFile(thread, 9);
        // sdbWrite is private, so ReflectionHelpers reads it. The test thread holds a transaction
        // on that same handle, and the save thread's insert then has to wait for the connection.
        SQLiteDatabase db = ReflectionHelpers.getField(SQLManager.getSQLManger(context), "sdbWrite");
        db.beginTransaction(); // the save waits for the database once it has read its file
        thread.start();
        // The stack shows insertECGRecord only while the first save is inside that call, so the
        // second file is queued during that save.
        waitFor(() -> Arrays.stream(thread.getStackTrace()).anyMatch(f -> f.getMethodName().equals("insertECGRecord")));
        addEcgFile(thread, 10);
        // The transaction ends without setTransactionSuccessful. It held no writes, so the
        // rollback only frees the connection for the waiting insert.
        db.endTransaction();
        waitFor(() -> SQLManager.getSQLManger(context).getECGRecord("1001") != null
                && SQLManager.getSQLManger(context).getECGRecord("1001").size() == 2);
        thread.Stop();
        thread.interrupt();
        thread.join();
        // The second record carries second 10, so the file queued during the first save became a
        // record of its own.
        assertEquals("2024-05-06 07:08:10", SQLManager.getSQLManger(context).getECGRecord("1001").get(1).TIME);
    }

    /** At the limit of 1000 records a new ECG or SpO2 wave record takes the place of the oldest; the ECG's folder goes with it. */
    @Test
    public void aFullRecordListDropsItsOldest() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        String root = FileHelper.getRootPath();
        SQLManager.mySQLManger = null;
        SQLiteDatabase full = new MySQLiteOpenHelper(context).getWritableDatabase();
        // The recursive query yields i = 0 to 999, so each insert adds exactly 1000 rows: ECG
        // paths root/ecg0 to root/ecg999 with rank '0', and SpO2 paths spo0 to spo999.
        String thousand = "with recursive n(i) as (select 0 union all select i + 1 from n where i < 999) ";
        full.execSQL(thousand + "insert into tb_ECG(userID, path, rank) select '1001', ? || i, '0' from n", new Object[]{root + "/ecg"});
        full.execSQL(thousand + "insert into tb_SpO2_wave(userID, path) select '1001', 'spo' || i from n");
        // The helper's connection is closed before SQLManager opens the same database.
        full.close();
        File oldest = new File(root, "ecg0");
        // Only the oldest ECG has a folder on disk, so assertFalse below shows that dropping its
        // record also deleted its folder.
        oldest.mkdirs();
        SQLManager db = SQLManager.getSQLManger(context);
        BaseData.ECG ecg = new BaseData.ECG();
        ecg.path = root + "/ecg1000";
        // Each list gets its 1001st record, yet stays at 1000, with ecg0 and spo0 gone and the new
        // paths last.
        db.insertECGRecord(ecg, "1001");
        db.insertSPORecord("spo1000", "1001");

        List<BaseData.ECG> ecgs = db.getECGRecord("1001");
        assertEquals(1000, ecgs.size());
        assertEquals("ecg1", new File(ecgs.get(0).path).getName());
        assertEquals("ecg1000", new File(ecgs.get(999).path).getName());
        assertFalse(oldest.exists());
        assertEquals("spo1", db.getSPORecord("1001").get(0).path);
        assertEquals("spo1000", db.getSPORecord("1001").get(999).path);
    }

    /** A database of the first version, as the file's old create statements made it, is upgraded with its rows in place. */
    @Test
    public void firstVersionDatabaseIsUpgradedWithItsRows() {
        Context context = RuntimeEnvironment.getApplication();
        SQLManager.mySQLManger = null;
        // The file is created under the name MySQLiteOpenHelper uses, so the manager below opens
        // this prepared database.
        File file = context.getDatabasePath(MySQLiteOpenHelper.SQL_DATABASENAME);
        // Opening the file directly, not through the helper, needs the databases folder to exist
        // first.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL(MySQLiteOpenHelper.oldString);
        old.execSQL("insert into tb_user values ('1001', 'Bo', 'pw', 'bo@example.com', '13700000001', 'M', "
                + "'1990-01-01', '170', '65', '2024-01-01 08:00:00', 'Y', 'Y', 'none')");
        String[][] tables = {
                {MySQLiteOpenHelper.SQL_CREATE_PRE_V1, "tb_NIBP", "'120', '80', '70', '1', '2024-01-01 08:00:00'"},
                {MySQLiteOpenHelper.SQL_CREATE_GUL_V1, "tb_glu", "'5.5', '2024-01-01 08:00:00'"},
                {MySQLiteOpenHelper.SQL_CREATE_SPO2_WAVE_V1, "tb_SpO2_wave", "'/spo/08_00_00'"},
                {MySQLiteOpenHelper.SQL_CREATE_SPO2_V1, "tb_SpO2_sampling", "'98', '72', '2.5', '2024-01-01 08:00:00'"},
                {MySQLiteOpenHelper.SQL_CREATE_ECG_V1, "tb_ECG", "'/ecg/08_00_00', '1'"},
                {MySQLiteOpenHelper.SQL_CREATE_TEMP_V1, "tb_temperature", "'365.0', '', '2024-01-01 08:00:00'"},
                {MySQLiteOpenHelper.SQL_CREATE_UA_V1, "tb_ua", "'0.36', '2024-01-01 08:00:00'"},
                {MySQLiteOpenHelper.SQL_CREATE_CHOL_V1, "tb_chol", "'5.17', '2024-01-01 08:00:00'"}};
        for (String[] t : tables) {
            old.execSQL(t[0]);
            // Each row is a null id, user 1001, the table's own values and then 'Android'.
            old.execSQL("insert into " + t[1] + " values (null, '1001', " + t[2] + ", 'Android')");
        }
        // Version 1 is stored so that opening through the helper upgrades the tables rather than
        // creating them.
        old.setVersion(1);
        old.close();

        SQLManager db = SQLManager.getSQLManger(context);
        UserInfo user = db.getUserInfo("1001");
        assertEquals("Bo pw bo@example.com 13700000001 M 1990-01-01 170 65 none", user.name + " " + user.password + " "
                + user.email + " " + user.mobilePhone + " " + user.sex + " " + user.birthday + " " + user.height + " "
                + user.weight + " " + user.allergy);
        // Values stored as text come back in the getters' types: '120' as the int 120, '5.5' as a
        // string.
        assertEquals(120, db.getNIBPData("1001").get(0).SYS);
        assertEquals("5.5", db.getGLUData("1001").get(0).GLU);
        assertEquals("/spo/08_00_00", db.getSPORecord("1001").get(0).path);
        assertEquals(98, db.getSPOData("1001").get(0).SPO2);
        assertEquals("/ecg/08_00_00", db.getECGRecord("1001").get(0).path);
        assertEquals("365.0", db.getTEMPData("1001").get(0).TMP1);
        assertEquals("0.36", db.getUAData("1001").get(0).UA);
        assertEquals("5.17", db.getCHOLData("1001").get(0).CHOL);
        // The old database got no weight table, so a count of 0 shows the upgraded one answers
        // that query with no rows.
        assertEquals(0, db.getWEIGHTCount("1001"));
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

        // Only a PR value is queued, so the save asked for next finds no SpO2 sample.
        thread.addSPOData(70, "PR");
        thread.save_SPO();
        thread.start();
        // TIMED_WAITING means the loop has reached its timed wait after that save, and isAlive
        // shows the empty save did not end it.
        waitFor(() -> thread.getState() == Thread.State.TIMED_WAITING || !thread.isAlive());
        assertTrue("save loop alive", thread.isAlive());
        add(thread, 61);
        // This waits until the loop has saved the new 61 samples as record 2, that record's folder
        // exists, and the loop is waiting again.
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
        // The two files are the chunk the loop wrote and the one cleanSPO(true) wrote when it
        // ended the same recording.
        assertEquals(2, new File(records.get(1).path).list().length);
    }
}
