/*
 * Reads the current user's NIBP records on a background thread and turns each into a row map. Each
 * map holds the id, SYS as arg1, DIA as arg2, PR as arg3, an abnormal flag, a zero-based RANK and
 * TIME, and the finished list is swapped into dataList. Work off the main thread only posts codes
 * to mHandler. On the main thread, the handler shows or hides the progress dialog, re-initialises
 * the trends and list fragments and turns select mode off. A delete takes the positions selected
 * in the list fragment, removes those records by id and then reloads with initData.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NibpPlaybackActivity extends BasePlayBackActivity {
    /**
     * Codes that initData and delData post to mHandler.
     */
    protected static final int DATAINITOK = 0;
    protected static final int DATAINITFAIL = 1;
    protected static final int DATAINITSTART = 2;

    private DataTrendsFragment trendsFragment = DataTrendsFragment.newInstance();
    private DataListFragment dataListFragment = DataListFragment.newInstance();
    private DataPieFragment pieFragment = DataPieFragment.newInstance();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataMode = 0;   // It means nibp

        // Set before initData starts, so the fragments already know this activity when the first
        // DATAINITOK calls their dataInit.
        trendsFragment.setFather(this);
        dataListFragment.setFather(this);
        pieFragment.setFather(this);

        pieChartColor = getResources().getIntArray(R.array.color_nibp_rank_colors);
        pieChartLabel = getResources().getStringArray(R.array.bp_rank);

        initData();
    }

    @Override
    protected void initData() {
        // Brings up the progress dialog before the database read begins.
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread(){
            @Override
            public void run() {
                super.run();

                // Emptied at once; the rows are read into a list of their own and handed over whole.
                dataList = new ArrayList<Map<String, Object>>();
                List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();

                List<BaseData.NIBP> nibps = null;
                nibps = mySqlManager.getNIBPData(MainActivity.getUserID());
                if(nibps != null && !nibps.isEmpty()){
                    for(int i = 0; i < nibps.size(); i++){
                        Map<String, Object> map = new HashMap<String, Object>();

                        // RANK is shifted down by one, and a shifted rank above 2 counts as
                        // abnormal: a stored RANK of 3 gives 2 and is normal, while 4 gives 3 and
                        // is abnormal.
                        nibps.get(i).isAbnormal = (nibps.get(i).RANK - 1) > 2;

                        map.put("id", nibps.get(i).id);
                        map.put("arg1", nibps.get(i).SYS);
                        map.put("arg2", nibps.get(i).DIA);
                        map.put("arg3", nibps.get(i).PR);

                        map.put("abnormal", nibps.get(i).isAbnormal);

                        // The row keeps the shifted rank, the same value the abnormal test used.
                        map.put("RANK", nibps.get(i).RANK - 1);
                        map.put("TIME", nibps.get(i).TIME);
                        rows.add(map);
                    }

                    dataList = rows;
                    mHandler.sendEmptyMessage(DATAINITOK);
                }
                else{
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

        getSupportActionBar().setTitle(R.string.playback_item_nibp);
    }

    @Override
    protected void setSelectMode(boolean mode) {
        super.setSelectMode(mode);

        // The list fragment follows the activity's select mode, so its checkboxes appear and
        // disappear with it.
        dataListFragment.setSelectMode(mode);
    }

    private boolean isSelectALL = false;

    @Override
    protected void selectALL() {
        // isSelectALL flips on each call, so the first call selects every row and the next call
        // clears them.
        dataListFragment.selectALL(!isSelectALL);
        isSelectALL = !isSelectALL;
    }

    @Override
    protected void delData() {
        // initData will post DATAINITSTART again, and the handler's isShowing check keeps that
        // from opening a second dialog.
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread(){
            @Override
            public void run() {
                synchronized (this) {
                    // These positions refer to the dataList currently shown, so every delete runs
                    // before initData is called and replaces that list.
                    List<Integer> posList = dataListFragment.getDelItem();
                    if (posList == null || posList.isEmpty()) {
                        // An empty selection skips the delete and the reload; DATAINITOK still
                        // dismisses the dialog and ends select mode.
                        mHandler.sendEmptyMessage(DATAINITOK);
                        return;
                    }

                    // Stops at the first position outside the loaded data
                    for (int i = 0; i < posList.size() && posList.get(i) < dataList.size(); i++) {
                        mySqlManager.delNIBPbyID((Integer) dataList.get(posList.get(i)).get("id"));
                    }
                }
                // initData runs on its own thread and sends the DATAINITOK once the reload has
                // finished.
                initData();
            }
        }.start();
    }

    /**
     * Built during activity construction on the main thread, so this default Handler delivers each
     * message on that thread's looper.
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
                    // A finished load or delete always returns the activity to normal viewing.
                    setSelectMode(false);
                    break;
                case DATAINITFAIL:
                    // Follows DATAINITOK on the empty path, so this only adds the toast over a
                    // view that has already been refreshed and is empty.
                    Toast.makeText(NibpPlaybackActivity.this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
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
