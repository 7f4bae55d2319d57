package com.fennolor.playback;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.draw.BackGround;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.tools.SaveFileThread;
import com.fennolor.user.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Record folders written by FileOperation, listed by FilePlaybackActivity and played back. */
@RunWith(RobolectricTestRunner.class)
public class FilePlaybackTest {

    private SQLManager db;
    private String user;
    private File root;

    @Before
    public void logIn() {
        MainActivity.userInfo = new UserInfo();
        // A new user id each test keeps records and folders left by earlier tests in the same
        // process out of these lists. openFirst relies on that when it expects exactly one row.
        user = "f" + System.nanoTime();
        MainActivity.userInfo.userId = user;
        db = SQLManager.getSQLManger(RuntimeEnvironment.getApplication());
        // Record folders of this user are made under the app's files directory.
        root = new File(RuntimeEnvironment.getApplication().getFilesDir(), user);
    }

    /** Opens the only record of the list screen for DATAMODE mode and follows the tap. */
    private Intent openFirst(int mode, boolean longTap) {
        // In these tests mode 4 lists the SpO2 records and mode 5 the ECG ones.
        FilePlaybackActivity list = Robolectric.buildActivity(FilePlaybackActivity.class,
                new Intent().putExtra("DATAMODE", mode)).setup().get();
        ListView listView = (ListView) list.findViewById(R.id.file_playback_list);
        assertEquals(1, listView.getAdapter().getCount());
        // Builds the row views, so getChildAt(0) has a view to pass to the long-tap listener.
        shadowOf(listView).populateItems();
        if (longTap) {
            // A long tap opens DataPlayBackECGViewActivity and a plain tap
            // PlaybackDrawFileWaveActivity, as the callers below expect.
            listView.getOnItemLongClickListener().onItemLongClick(listView, listView.getChildAt(0), 0, 0);
        } else {
            shadowOf(listView).performItemClick(0);
        }
        return shadowOf(list).getNextStartedActivity();
    }

    /** Draws the viewer's wave view, after a touch at (x, y) when touchX is not negative. */
    private static void drawWave(PlaybackDrawFileWaveActivity viewer, float touchX, float touchY) {
        RelativeLayout box = (RelativeLayout) viewer.findViewById(R.id.playback_drawfile_view_layout);
        // The wave view is the last child added to the layout box.
        View wave = box.getChildAt(box.getChildCount() - 1);
        if (touchX >= 0) {
            wave.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, touchX, touchY, 0));
        }
        // Drawing into a bitmap of the view's own size runs its onDraw. The idle then runs
        // whatever the drawing posted.
        wave.draw(new Canvas(Bitmap.createBitmap(wave.getWidth(), wave.getHeight(), Bitmap.Config.ARGB_8888)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void spo2RecordPlaysBackAsWave() throws Exception {
        // a continuous record as StaticReceive has it saved: SpO2, PR and PI each second
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity.userInfo.createUserDir();
        SaveFileThread saver = new SaveFileThread(RuntimeEnvironment.getApplication());
        // 61 seconds of samples, each second one SpO2, one PR and one PI value; cleanSPO(true)
        // then saves them as a record.
        for (int i = 0; i < 61; i++) {
            saver.addSPOData(97, "spo");
            saver.addSPOData(70, "PR");
            saver.addSPOData(25, "PI");
        }
        saver.cleanSPO(true);

        Intent wave = openFirst(4, false);
        assertEquals(PlaybackDrawFileWaveActivity.class.getName(), wave.getComponent().getClassName());
        assertEquals(db.getSPORecord(user).get(0).path, wave.getStringExtra("filePath"));
        // the main thread may take messages before the view's first layout
        ActivityController<PlaybackDrawFileWaveActivity> opening = Robolectric.buildActivity(
                PlaybackDrawFileWaveActivity.class, wave).create();
        // create() only, then a pause and the queued messages, so they are handled before start,
        // resume and the first layout.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        final PlaybackDrawFileWaveActivity viewer = opening.start().resume().visible().get();
        // The side list (the "more" button) shows the chunk's start and end, one second per sample.
        viewer.findViewById(R.id.playback_drawfile_title_more).performClick();
        final ListView side = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.playback_file_list_listview);
        RecordScreensTest.await(() -> side.getAdapter() != null);
        Thread.sleep(300); // the chunk's own reading thread, then its drawing
        RecordScreensTest.await(() -> !viewer.progressDialog.isShowing());
        // a touch on the wave's right edge is past the last second: it points at nothing
        View box = viewer.findViewById(R.id.playback_drawfile_view_layout);
        drawWave(viewer, box.getWidth(), box.getHeight() / 4f);
        TextView row = (TextView) side.getAdapter().getView(0, null, side)
                .findViewById(R.id.playback_file_popupwindow_list_item_filename);
        String[] span = row.getText().toString().split("—");
        // floorMod keeps a span across midnight right: 23:59:30—00:00:31 gives 31 - 86370 =
        // -86339, and floorMod(-86339, 86400) = 61.
        assertEquals(61, Math.floorMod(LocalTime.parse(span[1]).toSecondOfDay() - LocalTime.parse(span[0]).toSecondOfDay(), 86400));
    }

    @Test
    public void ecgRecordPlaysBackAsWaveAndPages() throws Exception {
        ECGFile f = new ECGFile();
        f.time = "2024-03-05 08:00:00";
        f.nIndex = 1;
        f.nAverageHR = 72;
        f.nGain = 2;
        for (int i = 0; i < 200; i++) {
            // A flat 2048 with a 2448 peak at samples 0 and 150.
            f.ecgData.add(2048 + (i % 150 == 0 ? 400 : 0));
        }
        // The folder is named after the record time with ':' as '_'.
        String dir = new File(root, "2024-03-05 08_00_00").getPath();
        FileOperation.PackECGFile(f, dir);
        BaseData.ECG record = new BaseData.ECG();
        record.path = dir;
        record.TIME = f.time;
        record.from = "Android";
        db.insertECGRecord(record, user);

        final PlaybackDrawFileWaveActivity viewer = Robolectric.buildActivity(PlaybackDrawFileWaveActivity.class,
                openFirst(5, false)).setup().get();
        final TextView hr = (TextView) viewer.findViewById(R.id.playback_drawfile_title_arg2);
        RecordScreensTest.await(() -> "HR=72".equals(hr.getText().toString()));
        drawWave(viewer, -1, 0); // fewer samples than a screen holds
        // left while its file list is read: the reading threads end after the screen is gone
        Intent again = openFirst(5, false);
        final CountDownLatch left = new CountDownLatch(1);
        // Each get() on the list waits up to 5 s for the latch. The viewer's reading threads are
        // then still inside it when the screen is destroyed.
        FilePlaybackActivity.dataList = new ArrayList<Map<String, Object>>(FilePlaybackActivity.dataList) {
            @Override
            public Map<String, Object> get(int index) {
                try {
                    left.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.get(index);
            }
        };
        Robolectric.buildActivity(PlaybackDrawFileWaveActivity.class, again).setup().destroy();
        // Released only after destroy(), so the reads finish after the screen is gone.
        left.countDown();
        String readers = PlaybackDrawFileWaveActivity.class.getName() + "$";
        // Waits up to about 3 s (300 × 10 ms) for every thread of a nested class of the viewer to
        // end.
        for (int i = 0; i < 300 && Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getClass().getName().startsWith(readers)); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();

        DataPlayBackECGViewActivity pages = Robolectric.buildActivity(DataPlayBackECGViewActivity.class,
                openFirst(5, true)).setup().get();
        // One page was packed (nIndex 1), so the page button reads "1/1".
        assertEquals("1/1", ((Button) pages.findViewById(R.id.playback_info_page)).getText().toString());
        assertEquals("HR=72", ((TextView) pages.findViewById(R.id.playback_info_hr)).getText().toString());
        assertEquals("2024-03-05 08:00:00", ((TextView) pages.findViewById(R.id.playback_info_time)).getText().toString());

        // two pages: a touch on the thumbnail past the wave's end, then play, goes on to the next
        // page; when the last one has ended, a page picked from the list plays and pauses again
        f.nIndex = 2;
        FileOperation.PackECGFile(f, dir);
        ActivityController<DataPlayBackECGViewActivity> twoPages = Robolectric.buildActivity(
                DataPlayBackECGViewActivity.class, openFirst(5, true)).setup();
        DataPlayBackECGViewActivity two = twoPages.get();
        final Button page = (Button) two.findViewById(R.id.playback_info_page);
        final View play = two.findViewById(R.id.playback_context_play);
        View thumb = two.findViewById(R.id.playback_context_thum);
        for (int i = 0; i < 2; i++) {
            // width - 1 is the thumbnail's rightmost pixel, past the end of the wave.
            thumb.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, thumb.getWidth() - 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idle();
            play.performClick();
            RecordScreensTest.await(() -> "2/2".equals(page.getText().toString()));
        }
        // After the last page has ended, the play button is hidden.
        RecordScreensTest.await(() -> play.getVisibility() == View.INVISIBLE);
        page.performClick();
        android.app.AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
        // Picks the first page, then confirms with the positive button.
        pick.getListView().performItemClick(null, 0, 0);
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1/2", page.getText().toString());
        assertEquals(View.VISIBLE, play.getVisibility());
        play.performClick();
        // After the pause the button shows the play drawable again.
        assertEquals(R.drawable.playback_play, shadowOf(play.getBackground()).getCreatedFromResId());
        // left while paused: its drawing thread ends
        twoPages.pause().stop().destroy();
        // Passes only once no thread named "playBackRunnable" is left.
        RecordScreensTest.await(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().equals("playBackRunnable")));

        // a record whose folder is empty closes the viewer, and the app goes on
        for (File file : new File(dir).listFiles()) {
            file.delete();
        }
        final PlaybackDrawFileWaveActivity closing = Robolectric.buildActivity(PlaybackDrawFileWaveActivity.class,
                openFirst(5, false)).setup().get();
        RecordScreensTest.await(closing::isFinishing);
        // Lets the closing viewer's remaining work and its posted messages run, so an error there
        // still fails this test.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The wave views go on after clean() and with a page of another kind than the first. */
    @Test
    public void waveViewsAfterCleanAndAnotherKind() {
        Context app = RuntimeEnvironment.getApplication();
        DrawFileDataView view = new DrawFileDataView(app);
        view.layout(0, 0, 320, 400);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.clean();
        Map<String, List<Integer>> spo = Collections.singletonMap("spo", Arrays.asList(97, 98, 96));
        view.setSrcDrawDataMap(spo, 200, 0, 4, Collections.singletonMap("spo", Color.BLUE), 0);

        // a PC-300 page (unit type 4, about 128) after the layout of an 80B one: its own scale
        DataPlayBackECGContentViewThread ecg = new DataPlayBackECGContentViewThread(app);
        ecg.layout(0, 0, 320, 200);
        ecg.setECGType(4);
        // 100 units apart (128 and 228) come out as gridHeigh / 114.3 * 100 * 2 pixels, so each
        // unit is gridHeigh * 2 / 114.3.
        assertEquals(BackGround.gridHeigh / 114.3f * 100 * 2, ecg.gethMm(128) - ecg.gethMm(228), 0.001f);
    }
}
