/*
 * Supplies uric-acid rows and single-row deletes to the shared value playback screen, keeping both
 * stored values UA and UA_MGDL.
 */
package com.fennolor.playback;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.tools.MeasureResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Uric-acid records (dataMode 7). */
public class UAPlaybackActivity extends ValuePlaybackActivity {

    public UAPlaybackActivity() {
        super(7, R.array.color_other_rank_colors, R.array.other_rank, R.string.playback_item_ua);
    }

    @Override
    protected List<Map<String, Object>> readRows() {
        List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        List<BaseData.UA> uaList = mySqlManager.getUAData(MainActivity.getUserID());
        // No list gives no rows, which the screen reports as having no data.
        if (uaList == null) return rows;
        for (BaseData.UA record : uaList) {
            Map<String, Object> mapTemp = new HashMap<String, Object>();
            mapTemp.put("id", record.id);
            // arg1 and arg2 keep the stored strings unchanged; only the UA value is parsed for the
            // checks.
            mapTemp.put("arg1", record.UA);
            mapTemp.put("arg2", record.UA_MGDL);
            float ua = Float.valueOf(record.UA);
            // Flagged above 1.19 or below 0.18 mmol/L, as in the trend.
            mapTemp.put("abnormal", ua > 1.19f || ua < 0.18f);
            mapTemp.put("RANK", MeasureResult.getUARank(0, ua));
            mapTemp.put("TIME", record.TIME);
            rows.add(mapTemp);
        }
        return rows;
    }

    @Override
    protected void delRow(int id) {
        // Deletes one row by the id stored in its map.
        mySqlManager.delUAbyID(id);
    }
}
