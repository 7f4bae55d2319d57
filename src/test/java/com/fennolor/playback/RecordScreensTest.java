/*
 * Drives each record screen over two stored records, one of which is expected to count as
 * abnormal. It checks the list, the trend and the pie, then deletes everything through the menu.
 * logIn stores a SQLManager subclass in db and in the static SQLManager.mySQLManger. That subclass
 * passes every record read through held(): while hold is set, a read signals reading and then
 * blocks until release. This lets a test look at a screen in the middle of its reload. await polls
 * a condition while draining the main looper, and FilePlaybackTest uses it too. Further tests
 * cover the trend after a deletion, fragment re-attach and recreation, list adapters and
 * filtering, and the distance a fling moves the trend.
 */
package com.fennolor.playback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.user.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Each record screen lists the user's records, draws them in its trend, counts the abnormal one in
 * its pie, and deletes them all through select / all / delete.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordScreensTest {

    /**
     * The overriding manager; tests insert rows and read back through it.
     */
    private SQLManager db;
    /**
     * A fresh id from nanoTime for each test, so records left by other tests never show on these
     * screens.
     */
    private String user;
    /** While set, the screens' record reads wait for release (a reload that takes its time). */
    private volatile boolean hold;
    /**
     * Both latches count down once and serve one test. reading opens when the first held read
     * starts. Once release has opened, any later held read returns at once.
     */
    private final CountDownLatch reading = new CountDownLatch(1), release = new CountDownLatch(1);

    /**
     * Returns rows unchanged. The caller has already read them before this runs, so a held read
     * gives the rows as they stood before the wait. The wait is capped at 10 seconds so that a
     * test that never releases cannot hang, and the result of that wait is ignored.
     */
    private <T> T held(T rows) {
        if (hold) {
            reading.countDown();
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The overrides cannot throw checked exceptions, so an interrupt is rethrown
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        return rows;
    }

    @Before
    public void logIn() {
        MainActivity.userInfo = new UserInfo();
        user = "u" + System.nanoTime();
        MainActivity.userInfo.userId = user;
        // The same instance goes into db and into the static field, so test inserts and the
        // screens' reads meet one object.
        db = SQLManager.mySQLManger = new SQLManager(RuntimeEnvironment.getApplication()) {
            // Each override reads from the superclass first and then hands the rows to held.
            public List<BaseData.NIBP> getNIBPData(String id) { return held(super.getNIBPData(id)); }
            public List<BaseData.SPO2_S> getSPOData(String id) { return held(super.getSPOData(id)); }
            public List<BaseData.GLU> getGLUData(String id) { return held(super.getGLUData(id)); }
            public List<BaseData.CHOL> getCHOLData(String id) { return held(super.getCHOLData(id)); }
            public List<BaseData.WEIGHT> getWeightData(String id) { return held(super.getWeightData(id)); }
            public List<BaseData.TMP> getTEMPData(String id) { return held(super.getTEMPData(id)); }
            public List<BaseData.UA> getUAData(String id) { return held(super.getUAData(id)); }
        };
    }

    @After
    public void releaseReads() {
        // Clearing hold and opening release lets any read still waiting finish. Resetting the
        // static field leaves no overriding manager for the next test.
        hold = false;
        release.countDown();
        SQLManager.mySQLManger = null;
    }

    /** Two times a minute apart, so the trend's 3 days hold both. */
    private static String time(int i) {
        // time(i) is now minus (i+1) minutes: time(0) is one minute ago and time(1) two minutes
        // ago, both formatted by BaseData.getTime.
        return BaseData.getTime(System.currentTimeMillis() - 60000L * (i + 1));
    }

    /**
     * Runs up to 300 rounds of idling the main looper and sleeping 10 ms, stopping early once done
     * is true. A last idle runs any work still posted, and then the assert fails if the condition
     * never held.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.call());
    }

    private void listPieAndDelete(Class<? extends BasePlayBackActivity> screen,
                                  final Callable<List<?>> records) throws Exception {
        // setup() takes the screen through create, start and resume.
        final BasePlayBackActivity activity = Robolectric.buildActivity(screen).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Records may load after setup returns, so the test waits until both rows are in the list.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // The trend must hold a value for each of the two records.
        assertEquals(2, ((ChartXYLineView) activity.findViewById(R.id.chartXYLineView)).getValue().size());

        ((android.support.v4.view.ViewPager) activity.findViewById(R.id.playback_viewpager)).setCurrentItem(1);
        // After the pager moves to page 1, the pie must count both records and exactly one of them
        // as abnormal.
        DataPieFragment pie = (DataPieFragment) activity.getPieFragement();
        assertEquals(2, pie.getJavaChartInfo().getTotalData());
        assertEquals(1, pie.getJavaChartInfo().getErrCnt());

        ShadowActivity shadow = shadowOf(activity);
        // Select mode, then select all. hold is set just before delete so that the reload after
        // deleting blocks inside held.
        shadow.clickMenuItem(R.id.playback_menu_select);
        shadow.clickMenuItem(R.id.playback_menu_select_all);
        hold = true;
        shadow.clickMenuItem(R.id.playback_menu_delete);
        // the delete's reload is held: the screen stays busy and keeps its rows until it ends
        assertTrue(reading.await(5, TimeUnit.SECONDS));
        // The sleep and idle let the main thread run what the screen posted during the reload; the
        // progress dialog must still be showing.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.progressDialog.isShowing());
        // hold is cleared before release, so every later read, including records.call below,
        // passes straight through.
        hold = false;
        release.countDown();
        // Both null and an empty list count as all records gone.
        await(() -> {
            List<?> left = records.call();
            return left == null || left.isEmpty();
        });
        // Once the reload ends, the list must be empty and the dialog closed.
        await(() -> list.getAdapter().getCount() == 0 && !activity.progressDialog.isShowing());
    }

    @Test
    public void bloodPressure() throws Exception {
        // Each row is {SYS, DIA, RANK}.
        int[][] values = {{120, 80, 1}, {165, 100, 5}};
        for (int i = 0; i < 2; i++) {
            BaseData.NIBP r = new BaseData.NIBP();
            r.SYS = values[i][0];
            r.DIA = values[i][1];
            r.PR = 70;
            r.RANK = values[i][2];
            r.TIME = time(i);
            db.insertNIBPData(r, user);
        }
        listPieAndDelete(NibpPlaybackActivity.class, () -> db.getNIBPData(user));
    }

    @Test
    public void spo2SpotChecks() throws Exception {
        for (int i = 0; i < 2; i++) {
            BaseData.SPO2_S r = new BaseData.SPO2_S();
            // SpO2 98 and 90; RankRulesTest has getSpO2Rank(90) at rank 2.
            r.SPO2 = i == 0 ? 98 : 90;
            r.PR = 75;
            r.PI = "2.5";
            r.TIME = time(i);
            db.insertSPOData(r, user);
        }
        listPieAndDelete(SpoSPlaybackActivity.class, () -> db.getSPOData(user));
    }

    @Test
    public void glucose() throws Exception {
        for (int i = 0; i < 2; i++) {
            BaseData.GLU r = new BaseData.GLU();
            r.GLU = i == 0 ? "5.0" : "7.5";
            r.TIME = time(i);
            db.insertGLUData(r, user);
        }
        listPieAndDelete(GluPlaybackActivity.class, () -> db.getGLUData(user));
    }

    @Test
    public void cholesterol() throws Exception {
        for (int i = 0; i < 2; i++) {
            BaseData.CHOL r = new BaseData.CHOL();
            r.CHOL = i == 0 ? "4.0" : "6.0";
            // Each record carries its value in two units, both as strings.
            r.CHOL_MGDL = i == 0 ? "154.7" : "232.0";
            r.TIME = time(i);
            db.insertCHOLData(r, user);
        }
        listPieAndDelete(CHOLPlaybackActivity.class, () -> db.getCHOLData(user));
    }

    @Test
    public void weight() throws Exception {
        for (int i = 0; i < 2; i++) {
            BaseData.WEIGHT r = new BaseData.WEIGHT();
            // Weight and BMI pairs of 65.0/22.0 and 92.0/31.0.
            r.WEIGHT = i == 0 ? "65.0" : "92.0";
            r.BMI = i == 0 ? "22.0" : "31.0";
            r.TIME = time(i);
            db.insertWEIGHTData(r, user);
        }
        listPieAndDelete(WeightPlaybackActivity.class, () -> db.getWeightData(user));
    }

    /** Rows as the SP-20 and PC-300 save them: tenths of a degree; uric acid in mmol/L and mg/dL. */
    @Test
    public void temperature() throws Exception {
        for (int i = 0; i < 2; i++) {
            BaseData.TMP r = new BaseData.TMP();
            // 365.0 and 385.0 in tenths of a degree, which is 36.5 and 38.5.
            r.TMP1 = i == 0 ? "365.0" : "385.0";
            r.TIME = time(i);
            db.insertTEMPData(r, user);
        }
        listPieAndDelete(TempPlaybackActivity.class, () -> db.getTEMPData(user));
    }

    @Test
    public void uricAcid() throws Exception {
        for (int i = 0; i < 2; i++) {
            BaseData.UA r = new BaseData.UA();
            // 1.50 is above the 1.19 that RankRulesTest pins as rank 4.
            r.UA = i == 0 ? "0.36" : "1.50";
            r.UA_MGDL = i == 0 ? "6.00" : "25.22";
            r.TIME = time(i);
            db.insertUAData(r, user);
        }
        listPieAndDelete(UAPlaybackActivity.class, () -> db.getUAData(user));
    }

    /**
     * After its points are read again (here after a record went), the trend's first point is the
     * new first record; a trend view made again keeps one set of axis values; a turned screen
     * shows its records again.
     */
    @Test
    public void trendAfterItsPointsChange() throws Exception {
        // The times are fixed once, so the deletion below can match its record by exact TIME.
        String[] times = {time(0), time(1)};
        for (int i = 0; i < 2; i++) {
            BaseData.GLU r = new BaseData.GLU();
            r.GLU = i == 0 ? "5.0" : "7.5";
            r.TIME = times[i];
            db.insertGLUData(r, user);
        }
        ActivityController<GluPlaybackActivity> screen = Robolectric.buildActivity(GluPlaybackActivity.class).setup();
        BasePlayBackActivity activity = screen.get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        TextView when = (TextView) activity.findViewById(R.id.playback_nibp_info_time);
        ChartXYLineView chart = (ChartXYLineView) activity.findViewById(R.id.chartXYLineView);
        chart.onPointClickListener.onPointClickListener(0);
        // Point 0 is the oldest record, which is times[1], two minutes ago.
        assertTrue(when.getText().toString().endsWith(times[1])); // oldest first
        // Deletes the older record by id, leaving only times[0].
        for (BaseData.GLU r : db.getGLUData(user)) {
            if (r.TIME.equals(times[1])) db.delGLUbyID(r.id);
        }
        // Choosing a date range makes the trend read its points again, so point 0 must now be the
        // remaining record.
        activity.findViewById(R.id.playback_data_date_select_1).performClick();
        chart.onPointClickListener.onPointClickListener(0);
        assertTrue(when.getText().toString().endsWith(times[0]));

        Fragment trend = activity.getTrendsFragement();
        FragmentManager fragments = activity.getSupportFragmentManager();
        // Detaching and attaching rebuilds the fragment's view. After another range click, the
        // chart must hold 8 y-axis values, one set and not a repeated one.
        fragments.beginTransaction().detach(trend).commitNow();
        fragments.beginTransaction().attach(trend).commitNow();
        trend.getView().findViewById(R.id.playback_data_date_select_1).performClick();
        assertEquals(8, ((ChartXYLineView) trend.getView().findViewById(R.id.chartXYLineView)).getyValue().size());

        // turned: the screen is made again and lists what is left
        final ListView turned = (ListView) screen.recreate().get().findViewById(android.R.id.list);
        await(() -> turned.getAdapter() != null && turned.getAdapter().getCount() == 1);
    }

    /**
     * A record list shows its own rows after the next list is built, and its search keeps the rows
     * of the time searched for; the weight list heads each day once, whatever order its rows are
     * built in.
     */
    @Test
    public void listRows() {
        Context app = RuntimeEnvironment.getApplication();
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (String glu : new String[]{"5.0", "7.5"}) {
            Map<String, Object> row = new HashMap<String, Object>();
            row.put("arg1", glu);
            row.put("RANK", 0);
            // time(rows.size()) gives time(0) for the first row and time(1) for the second.
            row.put("TIME", time(rows.size()));
            rows.add(row);
        }
        RecyclerViewAdapterFactory.PinnedHeaderListViewAdapter first =
                RecyclerViewAdapterFactory.getListViewAdapter(app, 3, rows, null, null, false);
        // A second adapter is built on the second row only. The first adapter's row 0 must still
        // show 5.0 afterwards.
        RecyclerViewAdapterFactory.getListViewAdapter(app, 3, rows.subList(1, 2), null, null, false);
        View row = first.getView(0, null, new ListView(app));
        assertEquals("5.0", ((TextView) row.findViewById(R.id.newplayback_item_glu_glu)).getText().toString());
        String searched = (String) rows.get(0).get("TIME");
        // doFilter keeps the row whose TIME equals the searched text and drops the other row.
        assertTrue(first.doFilter(rows.get(0), searched));
        assertFalse(first.doFilter(rows.get(1), searched));

        List<Map<String, String>> weights = new ArrayList<Map<String, String>>();
        for (String kg : new String[]{"65.0", "64.5"}) {
            Map<String, String> weight = new HashMap<String, String>();
            // Both weights fall on the same day, one minute apart, so only one of them should
            // carry the day heading.
            weight.put("TIME", "2024-03-05 08:0" + weights.size());
            weight.put("WEIGHT", kg);
            weight.put("DVALUE", "");
            weights.add(weight);
        }
        MyAdapter days = new MyAdapter(app, weights);
        // Builds both rows, then selectAll rebuilds them starting from row 0, and row 0 must still
        // show its day.
        days.getView(0, null, null);
        days.getView(1, null, null);
        days.selectAll(true); // rows built again, first row first
        View day = days.getView(0, null, null).findViewById(R.id.playback_weight_item_tv_data);
        assertEquals(View.VISIBLE, day.getVisibility());
    }

    /** x of the chart's n-th drawn dot (point by point; the chosen one is drawn twice). */
    private static float dotX(ChartXYLineView chart, int n) {
        // A 320 by 300 bitmap matches the chart's layout. The shadow canvas records circles in the
        // order they are drawn.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 300, Bitmap.Config.ARGB_8888));
        chart.draw(canvas);
        return shadowOf(canvas).getDrawnCircle(n).centerX;
    }

    /** A fling moves the trend by the distance its speed gives, once, not that far again each frame. */
    @Test
    public void trendFling() {
        Context app = RuntimeEnvironment.getApplication();
        ChartXYLineView chart = new ChartXYLineView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.isscroll, "true").build());
        List<String> times = new ArrayList<String>();
        Map<String, Float> values = new HashMap<String, Float>();
        for (int i = 0; i < 30; i++) {
            times.add(time(i));
            values.put(time(i), 50f);
        }
        chart.setValue(values, times, Arrays.asList(0f, 100f));
        // The chart gets a parent before layout and touch.
        new FrameLayout(app).addView(chart);
        chart.layout(0, 0, 320, 300);
        // interval is the x spacing between neighbouring dots.
        float start = dotX(chart, 0), interval = dotX(chart, 1) - start;
        // With start 40 and interval 10, min = 320 - (320 - 30) * 0.1 - 10 * 29 = 320 - 29 - 290 =
        // 1.
        float min = 320 - (320 - (start - interval)) * 0.1f - interval * 29;

        VelocityTracker speed = VelocityTracker.obtain();
        // Each entry is {action, eventTime, x}. The finger moves from x 200 to 160 in 40 ms, so
        // the speed comes out near 1000 px/s.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 0, 200}, {MotionEvent.ACTION_MOVE, 20, 180},
                {MotionEvent.ACTION_MOVE, 40, 160}, {MotionEvent.ACTION_UP, 40, 160}};
        for (int[] move : moves) {
            MotionEvent event = MotionEvent.obtain(0, move[1], move[0], move[2], 10, 0);
            speed.addMovement(event);
            chart.dispatchTouchEvent(event);
        }
        // 1000 gives the velocity in pixels per second.
        speed.computeCurrentVelocity(1000);
        // Two seconds of looper time let the fling run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With start - min = 39 and a speed of 1000, flung = 39 * 1000 / 10000 = 3.9. The first
        // dot must then sit at start minus the 40 px drag minus 3.9, within 1 px; a fling applied
        // again on each frame would land much further away.
        float flung = (start - min) * Math.abs(speed.getXVelocity()) / 10000;
        assertEquals(start - 40 - flung, dotX(chart, 0), 1f);
    }
}
