package com.fennolor.playback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.fennolor.Health.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One record screen for a kind of stored value, written as CHOLPlaybackActivity is: the subclass
 * gives its dataMode, pie colours, rank labels and title, reads its rows (readRows) and deletes a
 * row by its id (delRow).
 */
public abstract class ValuePlaybackActivity extends BasePlayBackActivity {

    /**
     * The fragments are created with the activity and never restored, because the base onCreate
     * passes null.
     */
    private DataTrendsFragment trendsFragment = DataTrendsFragment
            .newInstance();
    private DataListFragment dataListFragment = DataListFragment.newInstance();
    private DataPieFragment pieFragment = DataPieFragment.newInstance();

    protected static final int DATAINITOK = 0, DATAINITFAIL = 1,
            DATAINITSTART = 2;

    private final int mode, colorsId, labelsId, titleId;

    protected ValuePlaybackActivity(int mode, int colorsId, int labelsId, int titleId) {
        this.mode = mode;
        this.colorsId = colorsId;
        this.labelsId = labelsId;
        this.titleId = titleId;
    }

    /** The user's rows (id, arg1, arg2, abnormal, RANK, TIME), newest first; empty when there are none. */
    protected abstract List<Map<String, Object>> readRows();

    protected abstract void delRow(int id);

    /**
     * A Handler built without a Looper binds to the thread that creates the activity.
     * Worker-thread messages therefore touch the fragments and the dialog on the UI thread.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case DATAINITOK: {
                trendsFragment.dataInit();
                dataListFragment.dataInit();
                progressDialog.dismiss();
                // Every finished load or delete ends select mode.
                setSelectMode(false);
            }
                break;
            case DATAINITFAIL: {
                Toast.makeText(ValuePlaybackActivity.this,
                        R.string.playback_nodata, Toast.LENGTH_SHORT).show();
                progressDialog.dismiss();
            }
                break;
            case DATAINITSTART: {
                // delData and its later initData both send this, so the dialog is shown only once.
                if (!progressDialog.isShowing())
                    progressDialog.show();
            }
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dataMode = mode;
        // setFather must run before initData, whose DATAINITOK calls dataInit on these fragments.
        trendsFragment.setFather(this);
        dataListFragment.setFather(this);
        pieFragment.setFather(this);
        this.pieChartColor = getResources().getIntArray(colorsId);
        this.pieChartLabel = getResources().getStringArray(labelsId);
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
                // Runs on the worker thread, so readRows must not touch views.
                List<Map<String, Object>> rows = readRows();
                if (rows.isEmpty()) {
                    // The cleared list is shown (a delete may have emptied it), then the toast.
                    mHandler.sendEmptyMessage(DATAINITOK);
                    mHandler.sendEmptyMessage(DATAINITFAIL);
                    return;
                }
                // The volatile write hands the finished list to the UI thread.
                dataList = rows;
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
        getSupportActionBar().setTitle(titleId);
    }

    @Override
    protected void setSelectMode(boolean selectMode) {
        super.setSelectMode(selectMode);
        dataListFragment.setSelectMode(selectMode);
    }

    private boolean isSelectALL = false;

    @Override
    protected void selectALL() {
        // Flips between select-all and clear-all on each call, starting with select-all.
        dataListFragment.selectALL(!isSelectALL);
        isSelectALL = !isSelectALL;
    }

    @Override
    protected void delData() {
        mHandler.sendEmptyMessage(DATAINITSTART);
        new Thread() {
            public void run() {
                // These indices refer to dataList as read before any delete. The list is not
                // replaced until initData runs after the loop.
                List<Integer> delItem = dataListFragment.getDelItem();
                // stops at the first index outside the current list
                for (int i = 0; delItem != null && i < delItem.size()
                        && delItem.get(i) < dataList.size(); i++) {
                    // readRows must store an Integer under "id", or this cast fails.
                    delRow((Integer) dataList.get(delItem.get(i)).get("id"));
                }
                // The reload sends DATAINITOK once the new rows are in; with nothing deleted the
                // list is only taken out of select mode.
                if (delItem != null && !delItem.isEmpty()) initData();
                else mHandler.sendEmptyMessage(DATAINITOK);
            };
        }.start();
    }

}
