package com.fennolor.Health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.database.UserDataOperation;
import com.fennolor.tools.FileHelper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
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
            nibp.TIME = BaseData.getTime(System.currentTimeMillis() - sys * 1000L);
            sql.insertNIBPData(nibp, MainActivity.getUserID());
        }
    }

    private int pressureCount() {
        return sql.getNIBPData(MainActivity.getUserID()) == null ? 0 : sql.getNIBPData(MainActivity.getUserID()).size();
    }

    /** Taps swipe-menu button `index` (0 upload, 1 download) of the blood-pressure row, takes this month, selects all. */
    private static void backUpThisMonth(UserBackUpCenter screen, int index) throws Exception {
        SwipeMenuListView list = (SwipeMenuListView) screen.findViewById(R.id.userbackups_recyclerview);
        ((ViewGroup) list.getChildAt(0)).getChildAt(1 + index).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        CloudRule.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof DatePickerDialog));
        AlertDialog choose = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(2, choose.getListView().getCount());
        choose.findViewById(R.id.btn_select).performClick();
        ShadowDialog.reset();
        choose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void uploadAMonthDeleteItLocallyAndDownloadItBack() throws Exception {
        final UserBackUpCenter screen = Robolectric.buildActivity(UserBackUpCenter.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        backUpThisMonth(screen, 0);
        CloudRule.waitFor(() -> snackbar(screen) != null);
        assertEquals(screen.getString(R.string.playback_oper_end), snackbar(screen));

        sql.delNIBPbyUser(MainActivity.getUserID());
        assertEquals(0, pressureCount());
        backUpThisMonth(screen, 1);
        CloudRule.waitFor(() -> pressureCount() == 2);
    }

    private static String snackbar(UserBackUpCenter screen) {
        android.widget.TextView text = (android.widget.TextView) screen.getWindow().getDecorView()
                .findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    @Test
    public void exportThenImportRestoresTheRecords() {
        int written = UserDataOperation.exportData(sql.getNIBPData(MainActivity.getUserID()), 0, null);
        assertEquals(1, written);
        String file = MainActivity.userInfo.otherPath + "/NIBP.xml";
        sql.delNIBPbyUser(MainActivity.getUserID());
        assertEquals(1, UserDataOperation.importDataFromXML(app, file, 0));
        assertEquals(2, pressureCount());
    }

    @Test
    public void importRefusesAnotherUsersFile() {
        String other = FileHelper.getRootPath() + "/other.xml";
        FileHelper.writeFileFromString(FileHelper.createFile(other),
                BaseData.fBaseData2XML(sql.getNIBPData(MainActivity.getUserID()), 0, "someone-else"));
        sql.delNIBPbyUser(MainActivity.getUserID());
        assertEquals(0, UserDataOperation.importDataFromXML(app, other, 0));
        assertEquals(0, pressureCount());
    }
}
