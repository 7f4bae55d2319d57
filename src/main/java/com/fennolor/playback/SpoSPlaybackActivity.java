/*
 * Shows the user's SpO2 spot-check records in trend, list and pie fragments and deletes the
 * selected ones. initData loads the records on a worker thread into maps holding id, arg1 (SpO2),
 * arg2 (pulse rate), arg3 (PI), abnormal, RANK and TIME, swaps them into dataList, and posts to
 * mHandler. mHandler then refreshes the fragments and the progress dialog on its own thread.
 * delData maps the list fragment's selected positions to record ids through dataList, deletes
 * those records and reloads through initData.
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
import java.util.Map;

public class SpoSPlaybackActivity extends BasePlayBackActivity {
    /**
     * Message codes for mHandler: START shows the progress dialog, OK refreshes the fragments and
     * leaves select mode, and FAIL shows the no-data toast.
     */
    protected static final int DATAINIT_OK = 0;
    protected static final int DATAINIT_FAIL = 1;
    protected static final int DATAINIT_START = 2;

    private DataTrendsFragment trendsFragment = DataTrendsFragment.newInstance();
    private DataListFragment dataListFragment = DataListFragment.newInstance();
    private DataPieFragment pieFragment = DataPieFragment.newInstance();
    /**
     * Flips on every selectALL call, so the first call selects every row and the next one clears
     * them.
     */
    private boolean isSelectALL = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataMode = 1;
        trendsFragment.setFather(this);
        dataListFragment.setFather(this);
        pieFragment.setFather(this);
        // The rank colours must be loaded before initData, because the loader clamps each RANK to
        // the last index of pieChartColor.
        pieChartColor = getResources().getIntArray(
                R.array.color_spo2_rank_colors);
        pieChartLabel = getResources().getStringArray(R.array.spo2_rank_replay);
        initData();
    }

    protected void initData() {
        mHandler.sendEmptyMessage(DATAINIT_START);
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Emptied at once; the rows are read into a list of their own and handed over whole.
                dataList = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                List<BaseData.SPO2_S> listdata = mySqlManager
                        .getSPOData(MainActivity.getUserID());
                if (listdata == null || listdata.isEmpty()) {
                    // The cleared list is shown (a delete may have emptied it), then the toast.
                    mHandler.sendEmptyMessage(DATAINIT_OK);
                    mHandler.sendEmptyMessage(DATAINIT_FAIL);
                } else {
                    for (int i = 0; i < listdata.size(); i++) {
                        Map<String, Object> item = new HashMap<String, Object>();
                        int spo2 = listdata.get(i).SPO2;
                        int pr_spo = listdata.get(i).PR;
                        item.put("id", listdata.get(i).id);
                        item.put("arg1", spo2);
                        item.put("arg2", pr_spo);
                        item.put("arg3", listdata.get(i).PI);

                        boolean isNotNormal = false;
                        // A record counts as abnormal when SpO2 is 95 or lower, or the pulse rate
                        // is 100 or more, or 60 or less. For example, SpO2 97 with pulse 58 is
                        // abnormal, while SpO2 97 with pulse 75 is not.
                        isNotNormal |= spo2 <= 95;
                        isNotNormal |=  (pr_spo >= 100 || pr_spo<=60);
                        listdata.get(i).isAbnormal = isNotNormal;
                        item.put("abnormal", listdata.get(i).isAbnormal);

                        // The row's rank is the higher of the SpO2 and pulse-rate ranks, capped at
                        // the last colour index. For example, ranks 1 and 3 with three colours
                        // give 3, which is then capped to 2.
                        int rank = MeasureResult.getSpO2Rank(spo2);
                        int rank_pr_spo = MeasureResult.getPRRank(pr_spo);
                        if (rank < rank_pr_spo)
                            rank = rank_pr_spo;
                        if (rank >= pieChartColor.length)
                            rank = pieChartColor.length - 1;
                        item.put("RANK", rank);

                        item.put("TIME", listdata.get(i).TIME);
                        rows.add(item);
                    }
                    // Handing over the finished list in one assignment keeps a partly filled list
                    // out of dataList.
                    dataList = rows;
                    mHandler.sendEmptyMessage(DATAINIT_OK);
                }
            }
        }.start();
    }

    @Override
    protected Fragment getTrendsFragement() {
        return trendsFragment;
    }

    @Override
    protected Fragment getListFragement() {
        return dataListFragment;
    }

    @Override
    protected Fragment getPieFragement() {
        return pieFragment;
    }

    @Override
    protected void initToolBar() {
        super.initToolBar();
        getSupportActionBar().setTitle(R.string.playback_item_spo2);
    }

    @Override
    protected void setSelectMode(boolean isSelect) {
        super.setSelectMode(isSelect);
        dataListFragment.setSelectMode(isSelect);
    }

    @Override
    protected void selectALL() {
        dataListFragment.selectALL(!isSelectALL);
        isSelectALL = !isSelectALL;
    }

    @Override
    protected void delData() {
        mHandler.sendEmptyMessage(DATAINIT_START);
        new Thread() {
            public void run() {
                synchronized (this) {
                    // Positions come from the list fragment and are looked up in dataList, so they
                    // must follow the row order dataList had when the list was shown.
                    List<Integer> delItemSet = dataListFragment.getDelItem();
                    if (delItemSet == null || delItemSet.isEmpty()) {
                        mHandler.sendEmptyMessage(DATAINIT_OK);
                        return;
                    }
                    for (int i = 0; i < delItemSet.size(); i++) {
                        // Stops at the first position past the end of dataList, so any later
                        // positions in the set are not deleted.
                        if (delItemSet.get(i) < dataList.size()) {
                            int id = (int) dataList.get(delItemSet.get(i)).get(
                                    "id");
                            mySqlManager.delSPObyID(id);
                        } else break;
                    }
                }
                // initData reloads on another thread, which posts the OK (and FAIL when no rows
                // are left) once the reload has finished.
                initData();
            }
        }.start();
    }

    /**
     * A Handler built without a Looper uses the Looper of the thread that creates the activity.
     * The fragment and dialog calls therefore run on that thread even though the messages come
     * from worker threads.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DATAINIT_OK:
                    trendsFragment.dataInit();
                    dataListFragment.dataInit();
                    progressDialog.dismiss();
                    // Select mode is left after every load, including the reload after a delete.
                    setSelectMode(false);
                    break;
                case DATAINIT_FAIL:
                    Toast.makeText(SpoSPlaybackActivity.this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
                    progressDialog.dismiss();
                    break;
                case DATAINIT_START:
                    // Guarded because both initData and delData send DATAINIT_START, so a delete
                    // sends it twice.
                    if (!progressDialog.isShowing())
                        progressDialog.show();
                    break;
            }
        }
    };
}
