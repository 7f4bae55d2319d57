/*
 * Supplies temperature rows and single-row deletes to the shared value playback screen, which
 * calls readRows and delRow on its worker threads.
 */
package com.fennolor.playback;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.tools.MeasureResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Temperature records (dataMode 2). */
public class TempPlaybackActivity extends ValuePlaybackActivity {

    public TempPlaybackActivity() {
        // The 2 becomes the screen's dataMode; the arrays give the pie colours and rank labels.
        super(2, R.array.color_temp_rank_colors, R.array.temp_rank_replay, R.string.playback_item_temp);
    }

    @Override
    protected List<Map<String, Object>> readRows() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (BaseData.TMP record : mySqlManager.getTEMPData(MainActivity.getUserID())) {
            Map<String, Object> mapTemp = new HashMap<String, Object>();
            // The id is what delRow receives when this row is deleted.
            mapTemp.put("id", record.id);
            // TMP1 is stored in tenths of a degree, as the trend reads it: "365.0" is 36.5.
            float tmp = Float.valueOf(record.TMP1) / 10f;
            // Locale.US keeps a dot as separator. Example: TMP1 "372" gives "37.2", not abnormal;
            // "380" gives 38.0, which is flagged.
            mapTemp.put("arg1", String.format(Locale.US, "%.1f", tmp));
            // Flagged outside 35.8..37.4, as in the trend.
            mapTemp.put("abnormal", tmp < 35.8f || tmp > 37.4f);
            mapTemp.put("RANK", MeasureResult.getTempRank(tmp));
            mapTemp.put("TIME", record.TIME);
            rows.add(mapTemp);
        }
        return rows;
    }

    @Override
    protected void delRow(int id) {
        mySqlManager.delTEMPbyID(id);
    }
}
