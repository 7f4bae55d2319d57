/*
 * Backs a selectable list of weight records, with one row per map in listData holding TIME, WEIGHT
 * and DVALUE strings. Each position's view is inflated once and cached in viewList, and posList
 * records which position each cached view belongs to. setSelectMode empties both caches, so the
 * next layout pass rebuilds every row with the current checkbox visibility and checked flags.
 * Check state lives in hasChecked, one flag per row, toggled by checkbox clicks and by selectAll
 * or counterselect; getChecked returns the checked positions in ascending order.
 */
package com.fennolor.playback;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.fennolor.Health.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyAdapter extends BaseAdapter{
    private static final String TAG = "lj";

    public final class Holder{
        public TextView tv_Data;
        public TextView tv_Time;
        public TextView tv_Weight;
        public TextView tv_Dvalue;
        public CheckBox cb_select;
    }

    private List<View> viewList;
    private List<Map<String, String>> listData;
    private List<Integer> posList;
    private LayoutInflater inflater;
    private Context context;
    private boolean selectAll = false;
    private boolean selectMode = false;
    private boolean hasChecked[];

    public MyAdapter(Context context, List<Map<String, String>> listData) {
        super();

        this.context = context;
        inflater = LayoutInflater.from(context);
        this.listData = listData;
        // One flag per row of the list as passed in here; the array is not resized afterwards.
        hasChecked = new boolean[listData.size()];

        if(viewList != null)
            viewList.clear();
        viewList = new ArrayList<>();

        if(posList != null)
            posList.clear();
        posList = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return listData.size();
    }

    @Override
    public Object getItem(int iIndex) {
        return listData.get(iIndex);
    }

    @Override
    public View getView(final int selectID, View view, ViewGroup parent) {
        // The convertView passed in is ignored; a row is built only the first time its position is
        // asked for since the last cache clear.
        if(!posList.contains(selectID)){
            posList.add(selectID);

            View convertV = null;
            final Holder holder = new Holder();
            convertV = inflater.inflate(R.layout.playback_weight_item, null);

            holder.tv_Data = (TextView) convertV.findViewById(R.id.playback_weight_item_tv_data);
            holder.tv_Time = (TextView) convertV.findViewById(R.id.playback_weight_item_tv_time);
            holder.tv_Weight = (TextView) convertV.findViewById(R.id.playback_weight_item_tv_weight);
            holder.tv_Dvalue = (TextView) convertV.findViewById(R.id.playback_weight_item_tv_dvalue);
            holder.cb_select = (CheckBox) convertV.findViewById(R.id.playback_weight_item_cb_select);

            String strTime = listData.get(selectID).get("TIME").trim();
            String date;
            String time;

            // The first ten characters are taken as the date and everything from index 11 on as
            // the time, skipping the character at index 10, so a TIME shorter than 11 characters
            // throws.
            date = strTime.substring(0, 10);
            time = strTime.substring(11);

            // The date header is shown only when it differs from the date of the row above, in
            // whatever order rows are built.
            if(selectID > 0 && date.equals(listData.get(selectID - 1).get("TIME").trim().substring(0, 10))){
                holder.tv_Data.setVisibility(View.GONE);
            }
            else{
                holder.tv_Data.setVisibility(View.VISIBLE);
                holder.tv_Data.setText(date);
            }

            holder.tv_Time.setText(time);

            holder.tv_Weight.setText(listData.get(selectID).get("WEIGHT"));

            String dvalue = listData.get(selectID).get("DVALUE");
            // A plus sign colours the difference red and a minus sign colours it green; with
            // neither sign, the text is cleared.
            if (dvalue.contains("+")) {
                holder.tv_Dvalue.setTextColor(Color.RED);
            } else if (dvalue.contains("-")) {
                holder.tv_Dvalue.setTextColor(Color.GREEN);
            } else {
                holder.tv_Dvalue.setTextColor(Color.BLACK);
                dvalue = "";
            }
            holder.tv_Dvalue.setText(dvalue);
            if(selectMode){
                holder.cb_select.setVisibility(View.VISIBLE);
                // The box starts from the stored flag, and each click flips the flag for the
                // position captured when the row was built.
                holder.cb_select.setChecked(hasChecked(selectID));
                holder.cb_select.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hasChecked[selectID] = !hasChecked[selectID];
                    }
                });
            } else {
                holder.cb_select.setVisibility(View.GONE);
            }

            viewList.add(convertV);
            return convertV;
        } else {
            // Cached views are stored in the same order as their positions in posList
            return viewList.get(posList.indexOf(selectID));
        }
    }

    public void selectAll(boolean selectAll) {
        this.selectAll = selectAll;
        for (int i = 0; i < hasChecked.length; i++) {
            hasChecked[i] = selectAll;
        }
        // Called with the current mode only to empty the view caches, so notifyDataSetChanged
        // rebuilds rows with the new flags instead of returning cached ones.
        setSelectMode(selectMode);
        notifyDataSetChanged();
    }

    public void counterselect()
    {
        for(int i = 0; i < hasChecked.length; i++)
            hasChecked[i] = !hasChecked[i];
        // Clears the caches the same way selectAll does, after every flag has been inverted.
        setSelectMode(selectMode);
        notifyDataSetChanged();
    }

    public boolean hasChecked(int posittion) {
        return hasChecked[posittion];
    }

    //get all the checkbox which has checked
    public List<Integer> getChecked() {
        // Collects the positions in ascending order and returns an empty list when nothing is
        // checked.
        List<Integer> tmp = new ArrayList<Integer>();
        for (int i = 0; i < hasChecked.length; i++) {
            if (hasChecked(i))
                tmp.add(i);
        }
        return tmp;
    }

    public int getcheckedcnt(){
        int cnt = 0;
        for(int i = 0; i < hasChecked.length; i++){
            if(!hasChecked(i)){
                cnt++;
            }
        }
        return cnt;
    }

    public boolean isSelectAll() {
        return selectAll;
    }

    public void setSelectAll(boolean selectAll) {
        this.selectAll = selectAll;
    }

    public boolean isSelectMode() {
        return selectMode;
    }

    public void setSelectMode(boolean selectMode) {
        // Cached rows were built for the old mode, so both caches are dropped and the rows are
        // rebuilt on demand.
        this.selectMode = selectMode;
        if(posList != null)
            posList.clear();
        if(viewList != null)
            viewList.clear();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
}
