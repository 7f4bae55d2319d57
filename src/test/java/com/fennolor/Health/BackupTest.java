/*
 * Checks the backup screen's upload and download of a month of blood-pressure and ECG records
 * against the in-process health-cloud server. It also checks UserDataOperation's export to and
 * import from XML files and folders. Each test starts with a server-registered user set as
 * MainActivity.userInfo and two blood-pressure readings in the database. Helpers open a row's
 * swipe-menu action, accept the date picker, select every record in the choice dialog and confirm.
 * The outcome is read from the snackbar text, database row counts and files in the user's folders
 * or the server's storage folder.
 */
package com.fennolor.Health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.UserDataOperation;
import com.fennolor.net.MyHttpClient;
import com.fennolor.playback.FilePlaybackActivity;
import com.fennolor.tools.FileHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** UserBackUpCenter against the health-cloud stand-in, and UserDataOperation's XML export/import. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    @Rule
    public CloudRule cloud = new CloudRule();
    private SQLManager sql;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void userWithTwoPressureReadings() throws Exception {
        MainActivity.userInfo = cloud.loggedIn("13900000030", "pass3");
        sql = SQLManager.getSQLManger(app);
        for (int sys : new int[]{118, 131}) {
            BaseData.NIBP nibp = new BaseData.NIBP();
            nibp.SYS = sys;
            nibp.DIA = 80;
            nibp.PR = 70;
            nibp.RANK = 1;
            // Each reading is stamped sys seconds before now, 118 and 131 seconds, which gives the
            // two rows different times.
            nibp.TIME = BaseData.getTime(System.currentTimeMillis() - sys * 1000L);
            sql.insertNIBPData(nibp, MainActivity.getUserID());
        }
    }

    /**
     * A null result from getNIBPData counts as 0; otherwise the query runs a second time for the
     * size.
     */
    private int pressureCount() {
        return sql.getNIBPData(MainActivity.getUserID()) == null ? 0 : sql.getNIBPData(MainActivity.getUserID()).size();
    }

    /** Taps swipe-menu button `index` (0 upload, 1 download) of row `row` (0 blood pressure, 5 ECG), takes this month: the choice dialog. */
    private static AlertDialog chooseThisMonth(UserBackUpCenter screen, int row, int index) throws Exception {
        // Within a row the swipe buttons follow the row content at child 0, so index 0 taps child
        // 1 and index 1 taps child 2. The date picker's positive button then takes its preset
        // date.
        SwipeMenuListView list = (SwipeMenuListView) screen.findViewById(R.id.userbackups_recyclerview);
        ((ViewGroup) list.getChildAt(row)).getChildAt(1 + index).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // DatePickerDialog is itself an AlertDialog, so the wait excludes it and ends only when
        // the choice dialog is the latest dialog.
        CloudRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** As chooseThisMonth, then selects all and confirms. */
    private static void backUpThisMonth(UserBackUpCenter screen, int row, int index) throws Exception {
        AlertDialog choose = chooseThisMonth(screen, row, index);
        assertEquals(2, choose.getListView().getCount());
        choose.findViewById(R.id.btn_select).performClick();
        // Forgetting the choice dialog before confirming keeps it from satisfying a later wait for
        // an AlertDialog.
        ShadowDialog.reset();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadAMonthDeleteItLocallyAndDownloadItBack() throws Exception {
        final UserBackUpCenter screen = Robolectric.buildActivity(UserBackUpCenter.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        backUpThisMonth(screen, 0, 0);
        // The upload succeeds when the snackbar reads playback_oper_end. After the local rows are
        // deleted, the download action restores both readings.
        CloudRule.waitFor(() -> snackbar(screen) != null);
        assertEquals(screen.getString(R.string.playback_oper_end), snackbar(screen));

        sql.delNIBPbyUser(MainActivity.getUserID());
        assertEquals(0, pressureCount());
        backUpThisMonth(screen, 0, 1);
        CloudRule.waitFor(() -> pressureCount() == 2);
    }

    private void twoEcgRecords() {
        for (int s : new int[]{60, 120}) {
            BaseData.ECG ecg = new BaseData.ECG();
            // Each record folder is named after its time, 60 or 120 seconds ago, with colons
            // replaced by underscores. Each holds one 1.ecg file containing the text wave.
            ecg.path = MainActivity.userInfo.ecgPath + "/" + BaseData.getTime(System.currentTimeMillis() - s * 1000L).replace(":", "_");
            FileHelper.writeFileFromString(FileHelper.createFile(ecg.path + "/1.ecg"), "wave");
            sql.insertECGRecord(ecg, MainActivity.getUserID());
        }
    }

    @Test
    public void ecgUploadSendsNothingBeforeTheChoice() throws Exception {
        twoEcgRecords();
        UserBackUpCenter screen = Robolectric.buildActivity(UserBackUpCenter.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the choice dialog must leave no ECG folder for this user in the server's
        // storage.
        chooseThisMonth(screen, 5, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(new java.io.File(cloud.folder.getRoot(), "DownFile/" + MainActivity.getUserID() + "/ECG").exists());
    }

    @Test
    public void downloadingAnEcgMonthThatIsOnThePhoneKeepsItsFiles() throws Exception {
        twoEcgRecords();
        // The records are first uploaded directly, so the download below fetches a month the phone
        // already holds. It must neither duplicate the two records nor change their files.
        assertEquals(1, MyHttpClient.backUpsECG(sql.getECGRecord(MainActivity.getUserID())));
        final UserBackUpCenter screen = Robolectric.buildActivity(UserBackUpCenter.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        backUpThisMonth(screen, 5, 1);
        CloudRule.waitFor(() -> snackbar(screen) != null);
        assertEquals(screen.getString(R.string.playback_oper_end), snackbar(screen));
        assertEquals(2, sql.getECGRecord(MainActivity.getUserID()).size());
        for (BaseData.ECG ecg : sql.getECGRecord(MainActivity.getUserID())) {
            assertEquals("wave", FileHelper.readFile2String(ecg.path + "/1.ecg"));
        }

        // a download that fails part-way (one file gone from the cloud) leaves the phone's records whole
        new java.io.File(cloud.folder.getRoot(), "DownFile/" + MainActivity.getUserID() + "/ECG").listFiles()[0].delete();
        backUpThisMonth(screen, 5, 1);
        CloudRule.waitFor(() -> screen.getString(R.string.playback_oper_err).equals(snackbar(screen)));
        assertEquals(2, sql.getECGRecord(MainActivity.getUserID()).size());
        for (BaseData.ECG ecg : sql.getECGRecord(MainActivity.getUserID())) {
            assertEquals("wave", FileHelper.readFile2String(ecg.path + "/1.ecg"));
        }
    }

    private static String snackbar(UserBackUpCenter screen) {
        // Looks up the snackbar's text view in the window's decor view; null means no snackbar has
        // been shown.
        android.widget.TextView text = (android.widget.TextView) screen.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void exportThenImportRestoresTheRecords() {
        // Exporting both readings with data type 0 writes NIBP.xml in the user's otherPath and
        // returns 1. After the rows are deleted, importing that file with type 0 returns 1 and
        // both readings are back.
        int written = UserDataOperation.exportData(sql.getNIBPData(MainActivity.getUserID()), 0, null);
        assertEquals(1, written);
        String file = MainActivity.userInfo.otherPath + "/NIBP.xml";
        sql.delNIBPbyUser(MainActivity.getUserID());
        assertEquals(1, UserDataOperation.importDataFromXML(app, file, 0));
        assertEquals(2, pressureCount());
    }

    @Test
    public void importedSpo2FolderShowsInTheSpo2ContinuousList() {
        // The folder name carries the record time with underscores for colons, and config.xml
        // names this user and a target path under spoPath. Importing it with mode 4 returns 1.
        String folder = FileHelper.getRootPath() + "/import/2024-05-06 07_08_09";
        FileHelper.writeFileFromString(FileHelper.createFile(folder + "/1.spo"), "wave");
        FileHelper.writeFileFromString(FileHelper.createFile(folder + "/config.xml"), "<USER>" + MainActivity.getUserID()
                + "</USER><path>" + MainActivity.userInfo.spoPath + "/2024-05-06 07_08_09</path>");
        assertEquals(1, UserDataOperation.improtFromDir(app, folder, 4));

        FilePlaybackActivity list = Robolectric.buildActivity(FilePlaybackActivity.class,
                new Intent().putExtra("DATAMODE", 4)).setup().get();
        assertEquals(1, ((ListView) list.findViewById(R.id.file_playback_list)).getAdapter().getCount());
        // The playback list for DATAMODE 4 shows the single imported record, with its time turned
        // back into 2024-05-06 07:08:09.
        assertEquals("2024-05-06 07:08:09", FilePlaybackActivity.dataList.get(0).get("TIME"));
    }

    @Test
    public void importRefusesAnotherUsersFile() {
        String other = FileHelper.getRootPath() + "/other.xml";
        // The XML carries the same readings but under the user id someone-else, so the import
        // returns 0 and adds no rows.
        FileHelper.writeFileFromString(FileHelper.createFile(other),
                BaseData.fBaseData2XML(sql.getNIBPData(MainActivity.getUserID()), 0, "someone-else"));
        sql.delNIBPbyUser(MainActivity.getUserID());
        assertEquals(0, UserDataOperation.importDataFromXML(app, other, 0));
        assertEquals(0, pressureCount());
    }

    @Test
    public void importRefusesFilesWithoutTheirTags() {
        String cut = FileHelper.getRootPath() + "/cut.xml";
        // A file that opens its USER and NIBP tags without closing them is refused.
        FileHelper.writeFileFromString(FileHelper.createFile(cut), "<USER>" + MainActivity.getUserID() + "<NIBP>");
        assertEquals(0, UserDataOperation.importDataFromXML(app, cut, 0));

        String folder = FileHelper.getRootPath() + "/import/2024-05-06 07_08_09";
        FileHelper.writeFileFromString(FileHelper.createFile(folder + "/1.ecg"), "wave");
        // A config.xml with only a path and no USER tag is refused in ECG mode 5.
        FileHelper.writeFileFromString(FileHelper.createFile(folder + "/config.xml"), "<path>" + folder + "</path>");
        assertEquals(0, UserDataOperation.improtFromDir(app, folder, 5));
        // an ECG config without RANK and from
        FileHelper.writeFileFromString(FileHelper.createFile(folder + "/config.xml"), "<USER>" + MainActivity.getUserID()
                + "</USER><path>" + MainActivity.userInfo.ecgPath + "/2024-05-06 07_08_09</path><TIME>2024-05-06 07:08:09</TIME>");
        assertEquals(0, UserDataOperation.improtFromDir(app, folder, 5));
        // After the refused imports there are no ECG records, with getECGRecord returning null,
        // and no folder was made under ecgPath for the record.
        assertEquals(null, sql.getECGRecord(MainActivity.getUserID()));
        assertFalse("no folder without its record", new File(MainActivity.userInfo.ecgPath + "/2024-05-06 07_08_09").exists());
    }
}
