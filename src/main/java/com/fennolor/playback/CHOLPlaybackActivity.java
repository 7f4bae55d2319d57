/*
 * Loads the current user's cholesterol readings and shows them in trend, list and pie fragments,
 * and deletes the readings selected in the list. onCreate sets up the fragments and pie resources,
 * then calls initData, which reads the database on a worker thread and builds one map per reading
 * with its abnormal flag and rank. Worker threads only post messages to mHandler, so fragment,
 * dialog and toast calls run on the UI thread. delData removes the selected rows by their stored
 * id, then calls initData to reload, and both threads replace or read the inherited dataList.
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

public class CHOLPlaybackActivity extends BasePlayBackActivity {

    /**
     * All three fragments are created once with the activity, so the getters below and the handler
     * always work on the same instances.
     */
    private DataTrendsFragment trendsFragment = DataTrendsFragment
            .newInstance();
    private DataListFragment dataListFragment = DataListFragment.newInstance();
    private DataPieFragment pieFragment = DataPieFragment.newInstance();

    protected static final int DATAINITOK = 0, DATAINITFAIL = 1,
            DATAINITSTART = 2;

    /**
     * Created on the UI thread with the no-argument constructor, so messages from the loader and
     * delete threads are handled on that thread. DATAINITOK refreshes the trend and list
     * fragments, closes the dialog and leaves select mode.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DATAINITOK: {
                trendsFragment.dataInit();
                dataListFragment.dataInit();
                progressDialog.dismiss();
                setSelectMode(false);
            }
                break;
            case DATAINITFAIL: {
                Toast.makeText(CHOLPlaybackActivity.this,
                        R.string.playback_nodata, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
                break;
            // The visibility check stops a second show when delData and then initData both post
            // DATAINITSTART.
            case DATAINITSTART: {
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataMode = 8;
        trendsFragment.setFather(this);
        dataListFragment.setFather(this);
        pieFragment.setFather(this);
        // Pie colours and labels are read from resources here, before the first load starts.
        this.pieChartColor = getResources().getIntArray(
                R.array.color_chol_rank_colors);
        this.pieChartLabel = getResources().getStringArray(
                R.array.chol_rank_replay);
        initData();
    }

    @Override
    protected void initData() {
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread() {
            public void run() {
                super.run();
                // Emptied at once; the rows are read into a list of their own and handed over whole.
                dataList = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
                List<BaseData.CHOL> cholList = mySqlManager.getCHOLData(MainActivity
                        .getUserID());
                // When there are no rows, the loop is skipped: the cleared dataList is shown (a
                // delete may have emptied it), then FAIL tells the user there is nothing.
                if (cholList == null || cholList.isEmpty()) {
                    mHandler.sendEmptyMessage(DATAINITOK);
                    mHandler.sendEmptyMessage(DATAINITFAIL);
                    return;
                }
                for (int i = 0; i < cholList.size(); i++) {
                    Map<String, Object> mapTemp = new HashMap<String, Object>();
                    mapTemp.put("id", cholList.get(i).id);
                    mapTemp.put("arg1", cholList.get(i).CHOL);
                    mapTemp.put("arg2", cholList.get(i).CHOL_MGDL);
                    float cholTemp = 0F;
                    // The stored reading is turned into a float so it can be compared with the
                    // range bounds and ranked.
                    cholTemp = Float.valueOf(cholList.get(i).CHOL);
                    int ifAbnormal = 0;
                    // Both comparisons are strict, so only values outside 2.59 to 5.2 are flagged:
                    // 5.3 is abnormal, while 5.2 and 2.59 are not.
                    if (cholTemp > 5.2F||cholTemp<2.59f)
                        ifAbnormal = 1;
                    // The flag is also written back onto the database object, not only into the
                    // row map.
                    cholList.get(i).isAbnormal = ifAbnormal == 1;
                    mapTemp.put("abnormal", cholList.get(i).isAbnormal);
                    mapTemp.put("RANK", MeasureResult.getCHOLRank(cholTemp));
                    mapTemp.put("TIME", cholList.get(i).TIME);
                    rows.add(mapTemp);
                }
                dataList = rows;
                // Sent only after dataList holds the new rows, so the fragments' dataInit calls
                // read the finished list.
                mHandler.sendEmptyMessage(DATAINITOK);
            };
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
        getSupportActionBar().setTitle(R.string.playback_item_chol);
    }

    @Override
    protected void setSelectMode(boolean selectMode) {
        // Select mode is also pushed to the list fragment, which owns the checkboxes.
        super.setSelectMode(selectMode);
        dataListFragment.setSelectMode(selectMode);
    }

    private boolean isSelectALL = false;

    @Override
    protected void selectALL() {
        // The flag toggles on every call: the first call selects all rows and the second clears
        // them.
        dataListFragment.selectALL(!isSelectALL);
        isSelectALL = !isSelectALL;
    }

    @Override
    protected void delData() {
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread() {
            public void run() {
                synchronized (this) {
                    List<Integer> delItem = dataListFragment.getDelItem();
                    // With nothing selected, DATAINITOK still closes the dialog and leaves select
                    // mode, without deleting or reloading.
                    if (delItem == null || delItem.isEmpty()) {
                        mHandler.sendEmptyMessage(DATAINITOK);
                        return;
                    }
                    // stops at the first index outside the current list
                    for (int i = 0; i < delItem.size()
                            && delItem.get(i) < dataList.size(); i++) {
                        // Selected values are positions in dataList, and each row's "id" entry is
                        // the key passed to the database. With three rows, a selection of [0, 2]
                        // deletes rows 0 and 2, but [0, 5, 1] deletes only row 0.
                        mySqlManager.delCHOLbyID((Integer) dataList.get(
                                delItem.get(i)).get("id"));
                    }
                }
                // initData posts DATAINITSTART and reloads on another thread, which sends the
                // DATAINITOK once the new rows are in.
                initData();
            };
        }.start();

    }

}
