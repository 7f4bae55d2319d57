/*
 * Lists the user's stored oximetry or ECG recordings by time and opens one when tapped. onCreate
 * reads the records once from the database, newest first, into maps kept in the static dataList.
 * The same list feeds the adapter, so a row's position indexes dataList in both click handlers.
 */
package com.fennolor.playback;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fennolor.Health.BaseActivity;
import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 文件记录列表（extra "DATAMODE"：4 连续血氧，5 心电）。dataList 中每条记录有 "path"（记录目录）和 "TIME"，
 * 点击用 PlaybackDrawFileWaveActivity 看整个文件；心电记录长按用 DataPlayBackECGViewActivity 逐页回放。
 */
public class FilePlaybackActivity extends BaseActivity {

    /**
     * Static, so it outlives this screen and is replaced on each onCreate; the handlers read it
     * rather than the local list.
     */
    public static List<Map<String, Object>> dataList;

    private int dataMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing extra means mode 4.
        dataMode = getIntent().getIntExtra("DATAMODE", 4);
        // Any mode other than 5 gets the oximetry title.
        getSupportActionBar().setTitle(dataMode == 5 ? R.string.data_ecg : R.string.data_spoc);

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        SQLManager sqlManager = SQLManager.getSQLManger(this);
        List<? extends BaseData.FileDataBase> records = dataMode == 5
                ? sqlManager.getECGRecord(MainActivity.getUserID())
                : sqlManager.getSPORecord(MainActivity.getUserID());
        // A null result leaves the list empty, which leads to the toast below.
        if (records != null) {
            // 新记录在前
            for (int i = records.size() - 1; i >= 0; i--) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("path", records.get(i).path);
                map.put("TIME", records.get(i).TIME);
                list.add(map);
            }
        }
        dataList = list;
        if (list.isEmpty()) {
            Toast.makeText(this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
        }

        ListView listView = (ListView) findViewById(R.id.file_playback_list);
        // Each row shows only the TIME text.
        listView.setAdapter(new SimpleAdapter(this, list, android.R.layout.simple_list_item_1,
                new String[]{"TIME"}, new int[]{android.R.id.text1}));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(FilePlaybackActivity.this, PlaybackDrawFileWaveActivity.class);
                intent.putExtra("filePath", (String) dataList.get(position).get("path"));
                intent.putExtra("DATAMODE", dataMode);
                startActivity(intent);
            }
        });
        // Long press is set up only for ECG, mode 5.
        if (dataMode == 5) {
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(FilePlaybackActivity.this, DataPlayBackECGViewActivity.class);
                    intent.putExtra("filePath", (String) dataList.get(position).get("path"));
                    startActivity(intent);
                    // Returning true consumes the press, so the tap handler doesn't also fire.
                    return true;
                }
            });
        }
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_file_playback;
    }

    @Override
    protected Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.file_playback_toolbar);
    }
}
