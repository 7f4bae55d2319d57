/*
 * Reads the current user's GLU records on a worker thread, converts each into a row map and swaps
 * the finished list into dataList for the trends and list fragments. Worker threads only post
 * DATAINITSTART, DATAINITOK or DATAINITFAIL to mHandler, which on the main thread shows or hides
 * the progress dialog, refreshes the fragments and ends select mode. A delete removes the records
 * at the positions selected in the list fragment by their ids, then reloads through initData.
 */
package com.fennolor.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.tools.MeasureResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class GluPlaybackActivity extends BasePlayBackActivity {
    /**
     * Message codes for mHandler: DATAINITOK refreshes the fragments, DATAINITFAIL adds the
     * no-data toast and DATAINITSTART raises the progress dialog.
     */
    protected static final int DATAINITOK = 0;
    protected static final int DATAINITFAIL = 1;
    protected static final int DATAINITSTART = 2;
    private static final String TAG = "frf";

    private DataTrendsFragment trendsFragment = DataTrendsFragment.newInstance();
    private DataListFragment dataListFragment = DataListFragment.newInstance();
    private DataPieFragment pieFragment = DataPieFragment.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataMode = 3;   // It means glucometer

        // Wired before initData so each fragment already knows this activity when the first
        // DATAINITOK calls dataInit.
        trendsFragment.setFather(this);
        dataListFragment.setFather(this);
        pieFragment.setFather(this);

        pieChartColor = getResources().getIntArray(R.array.color_glu_rank_colors);
        pieChartLabel = getResources().getStringArray(R.array.glu_rank_replay);

        initData();
    }

    @Override
    protected void initData(){
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread(){
            @Override
            public void run() {
                super.run();
                // Emptied at once; the rows are read into a list of their own and handed over whole.
                dataList = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

                List<BaseData.GLU> glus = null;
                glus = mySqlManager.getGLUData(MainActivity.getUserID());
                if (glus != null && !glus.isEmpty()) {
                    for (int i = 0; i < glus.size(); i++) {
                        Map<String, Object> map = new HashMap<String, Object>();
                        boolean abNormal;

                        map.put("id", glus.get(i).id);
                        map.put("arg1", glus.get(i).GLU);
                        // Float.valueOf throws on a GLU string that is not a number, which ends
                        // this thread before any message is posted. arg2 is the value times 18, to
                        // one decimal in US format: 5.5 gives "99.0".
                        float glu = Float.valueOf(glus.get(i).GLU);
                        map.put("arg2", String.format(Locale.US, "%.1f", glu * 18.0f));

                        // Both bounds are exclusive: 6.1 and 1.1 count as normal, while 6.2 and
                        // 1.0 count as abnormal.
                        abNormal = glu > 6.1f || glu < 1.1f;
                        glus.get(i).isAbnormal = abNormal;
                        map.put("abnormal", glus.get(i).isAbnormal);

                        map.put("RANK", MeasureResult.getGLURank(glu));
                        map.put("TIME", glus.get(i).TIME);
                        rows.add(map);
                    }

                    dataList = rows;
                    mHandler.sendEmptyMessage(DATAINITOK);
                } else {
                    // The cleared list is shown (a delete may have emptied it), then the toast.
                    mHandler.sendEmptyMessage(DATAINITOK);
                    mHandler.sendEmptyMessage(DATAINITFAIL);
                }
            }
        }.start();
    }

    /**
     * Description: Get trend view
     * @return Fragment: Trend view
     */
    @Override
    protected Fragment getTrendsFragement(){
        return this.trendsFragment;
    }

    /**
     * Description: Get list view
     * @return Fragment: List view
     */
    @Override
    protected Fragment getListFragement(){
        return this.dataListFragment;
    }

    /**
     * Description: Get pie view
     * @return Fragment: Pie view
     */
    @Override
    protected Fragment getPieFragement(){
        return this.pieFragment;
    }

    @Override
    protected void initToolBar() {
        super.initToolBar();

        getSupportActionBar().setTitle(R.string.playback_item_glu);
    }

    @Override
    protected void setSelectMode(boolean mode) {
        super.setSelectMode(mode);

        dataListFragment.setSelectMode(mode);
    }

    /**
     * Flipped on each selectALL call, so successive calls alternate between selecting and clearing
     * every row.
     */
    private boolean isSelectALL = false;

    @Override
    protected void selectALL() {
        dataListFragment.selectALL(!isSelectALL);
        isSelectALL = !isSelectALL;
    }

    @Override
    protected void delData() {
        // initData posts DATAINITSTART again, and the isShowing check in the handler keeps that to
        // a single dialog.
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread(){
            @Override
            public void run() {
                synchronized (this) {
                    // These positions index the dataList currently shown, so every delete runs
                    // before initData replaces that list.
                    List<Integer> posList = dataListFragment.getDelItem();
                    if (posList == null || posList.isEmpty()) {
                        // With nothing selected, the database and the reload are skipped;
                        // DATAINITOK still dismisses the dialog and ends select mode.
                        mHandler.sendEmptyMessage(DATAINITOK);
                        return;
                    }

                    // Stops at the first position outside the loaded data
                    for (int i = 0; i < posList.size() && posList.get(i) < dataList.size(); i++) {
                        mySqlManager.delGLUbyID((Integer) dataList.get(posList.get(i)).get("id"));
                    }
                }
                // initData reloads on its own thread and sends the DATAINITOK once the new rows
                // are in.
                initData();
            }
        }.start();
    }

    /**
     * Created during activity construction on the main thread, so this default Handler delivers
     * messages on that thread's looper, where the fragments and the dialog may be touched.
     */
    private Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case DATAINITOK:
                    trendsFragment.dataInit();
                    dataListFragment.dataInit();
                    progressDialog.dismiss();
                    // Ending select mode here returns the screen to normal viewing after each load
                    // or delete.
                    setSelectMode(false);
                    break;
                case DATAINITFAIL:
                    // Follows DATAINITOK on the empty path, so only the toast is new; the second
                    // dismiss finds the dialog already closed.
                    Toast.makeText(GluPlaybackActivity.this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    break;
                case DATAINITSTART:
                    if(!progressDialog.isShowing())
                        progressDialog.show();
                    break;
                default:
                    break;
            }
        }
    };
}
