/*
 * Backs up health records by data type and month, either by uploading local database records to a
 * server or by pulling server records into the local database and record folders. A swipe on a row
 * of the six-type list picks the direction, and the row position picks the data type. A month-only
 * date picker then sets queryDate and starts a background query, local for upload and remote for
 * download. Worker threads report back only through mHandler messages, which drive the progress
 * animation, snackbars, toasts and a multi-choice dialog of record times. Submitting that dialog
 * starts an upload, database-insert or file-download thread, while mOperType, queryDate and the
 * two result lists are shared between the UI thread and these workers.
 */
package com.fennolor.Health;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.fennolor.constant.BaseData;
import com.fennolor.database.SQLManager;
import com.fennolor.net.MyDownLoadManager;
import com.fennolor.net.MyHttpClient;
import com.fennolor.net.NetWork;
import com.fennolor.net.OKNetUtil;
import com.fennolor.tools.AnalyseXML2ECG;
import com.fennolor.tools.AnalyseXML2GLU;
import com.fennolor.tools.AnalyseXML2NIBP;
import com.fennolor.tools.AnalyseXML2SPO_C;
import com.fennolor.tools.AnalyseXML2SPO_S;
import com.fennolor.tools.AnalyseXML2TEMP;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户数据备份
 */
public class UserBackUpCenter extends BaseActivity {
    private static final String TAG = "frf";
    /**
     * Set from the swipe-menu index before the date picker opens, and set to 0 again by the upload
     * thread. It decides which animation starts, which result list the dialog shows and what the
     * dialog's submit button does.
     */
    private int mOperType = 0;  // 0:上传，1：下载

    private ImageView iv_finger;    // 手指动画
    private ImageView iv_finger_btn;
    /**
     * Records read from the local database for the chosen type, trimmed in place to the chosen
     * month. Filled on a worker thread and read by the handler when building the upload dialog.
     */
    private List<? extends BaseData> serviceDataList;
    /**
     * Records parsed from the server reply for the chosen type and month. Filled on a worker
     * thread and read by the handler when building the download dialog.
     */
    List<? extends BaseData> dataList = null;
    /**
     * Message code for a finished month query. arg1 is 0 for no records, 1 for records found, or
     * anything else for a failure, and arg2 carries the data type index.
     */
    private final static int OPER_QUERY = 50;

    /**
     * Built during activity construction on the main thread, so every message sent here from a
     * worker thread is handled on the UI thread. Codes: 0 starts the progress animation, 1 ends a
     * transfer with arg1 1 meaning success, and OPER_QUERY delivers a query result.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0: // 上传备份或者下载备份开始
                    if (mOperType == 0) {
                        // The animation chosen here depends on mOperType, which must be set before
                        // message 0 is sent.
                        mProgessImage.setBackgroundResource(R.drawable.backup_up_anim);
                    } else if (mOperType == 1) {
                        mProgessImage.setBackgroundResource(R.drawable.backup_down_anim);
                    }
                    // The animation drawable comes from the background just set, so it is fetched
                    // again for every start message.
                    mAnimDrawable = (AnimationDrawable) mProgessImage.getBackground();
                    mAnimDrawable.start();
                    break;
                case 1: // 上传备份或者下载备份结束
                    if (mAnimDrawable != null) {
                        mAnimDrawable.stop();
                    }
                    // Restores the static progress image in place of the running animation.
                    mProgessImage.setBackgroundResource(R.mipmap.backups_progess);
                    // Any arg1 other than 1 counts as failure here, including a zero result from
                    // an upload call.
                    if (msg.arg1 == 1) {
                        Snackbar.make(mCoordinator, R.string.playback_oper_end, Snackbar.LENGTH_LONG).show();
                    } else {
                        Snackbar.make(mCoordinator, R.string.playback_oper_err, Snackbar.LENGTH_LONG).show();
                    }
                    break;
                case OPER_QUERY://查询queryDate月有没有数据：
                    // No records matched the month, so the animation started by a download query
                    // is stopped and the idle image restored.
                    if (msg.arg1 == 0) // 没有记录
                    {
                        if (mAnimDrawable != null) {
                            mAnimDrawable.stop();
                        }
                        mProgessImage.setBackgroundResource(R.mipmap.backups_progess);
                        Toast.makeText(UserBackUpCenter.this, R.string.playback_nodata, Toast.LENGTH_SHORT).show();
                    } else if (msg.arg1 == 1) {
                        // arg2 is the data type index, which the dialog uses to pick between
                        // per-record and grouped-by-time listing.
                        if (mOperType == 0) {
                            showDataListDialog(serviceDataList, msg.arg2);
                        } else {
                            showDataListDialog(dataList, msg.arg2);
                        }
                    } else // 网络异常
                    {
                        // Reached for arg1 values other than 0 and 1, which the server query sends
                        // as 2 when it throws.
                        Log.d(TAG, "网络异常");
                        if (mAnimDrawable != null) {
                            mAnimDrawable.stop();
                        }
                        mProgessImage.setBackgroundResource(R.mipmap.backups_progess);
                        Toast.makeText(UserBackUpCenter.this, getString(R.string.network_network_off), Toast.LENGTH_SHORT).show();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Dialog built last by showDataListDialog; the select-all button reads its list view through
     * this field.
     */
    AlertDialog alertDialog;
    /**
     * Select-all toggle state for the current dialog, reset whenever a new dialog is built.
     */
    boolean bAll;

    /**
     * Row adapter for the fixed list of data types. Each item is a string resource id, so
     * setText(int) shows the localized name, and a row's position is the data type index used
     * everywhere else.
     */
    private class MySwipeListViewAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return dataLists.size();
        }

        @Override
        public Object getItem(int position) {
            return dataLists.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row view and its cached holder when one is passed in, and
            // inflates a new row only the first time.
            MyViewHolder holder;
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.user_backups_datalist, parent, false);
                holder = new MyViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (MyViewHolder) convertView.getTag();
            }
            holder.mItemDataTypeTextView.setText(dataLists.get(position));
            return convertView;
        }

        public class MyViewHolder {
            private TextView mItemDataTypeTextView;

            public MyViewHolder(View view) {
                mItemDataTypeTextView = (TextView) view.findViewById(R.id.userbackups_item_datatype_textview);
            }
        }
    }

    /**
     * Database helper shared by the local query, the insert thread and the file-download thread.
     */
    private SQLManager sqlMangManager;
    private SwipeMenuListView listView;
    private MySwipeListViewAdapter adapter;
    /**
     * Entries are string resource ids whose order defines the type indexes: 0 NIBP, 1 SPO_S, 2
     * TEMP, 3 GLU, 4 SPO_C, 5 ECG.
     */
    private List<Integer> dataLists;    //备份数据列表
    private LayoutInflater mInflater;
    private CoordinatorLayout mCoordinator;
    private ImageView mProgessImage;
    private AnimationDrawable mAnimDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mToolbar is available here only because the base activity has already set up the layout
        // and toolbar in super.onCreate.
        mToolbar.setTitle(R.string.usercentre_oper_back);
        mInflater = LayoutInflater.from(this);
        sqlMangManager = SQLManager.getSQLManger(this);
        init();
        startFingerAnimation();
    }

    private void init() {
        // The order of these adds must match the type switches in getDataFromDB,
        // getDataFromServer, backUpsThread and fromStringGetData.
        dataLists = new ArrayList<>();
        dataLists.add(R.string.data_nibp);
        dataLists.add(R.string.data_spos);
        dataLists.add(R.string.data_tmp);
        dataLists.add(R.string.data_glu);
        dataLists.add(R.string.data_spoc);
        dataLists.add(R.string.data_ecg);
        mCoordinator = (CoordinatorLayout) findViewById(R.id.coordinatorLayout);
        iv_finger = (ImageView) findViewById(R.id.iv_finger);
        iv_finger_btn = (ImageView) findViewById(R.id.iv_finger_btn);
        listView = (SwipeMenuListView) findViewById(R.id.userbackups_recyclerview);
        mProgessImage = (ImageView) findViewById(R.id.userbackups_progess);
        adapter = new MySwipeListViewAdapter();
        listView.setAdapter(adapter);
        // Every row gets the same two-item swipe menu, and clicks on it go to
        // MySwipeMenuItemClickListener.
        listView.setMenuCreator(getSwipeMenuCreator());
        listView.setOnMenuItemClickListener(new MySwipeMenuItemClickListener());
    }

    /**
     * Builds one 100 dp wide swipe button with a solid color background and an icon.
     */
    private SwipeMenuItem getMenuItem(int resource, int color) {
        getResources().getDisplayMetrics();
        SwipeMenuItem backItem = new SwipeMenuItem(getApplicationContext());
        backItem.setWidth(dp2px(100));
        backItem.setBackground(new ColorDrawable(color));
        backItem.setIcon(resource);
        return backItem;
    }

    private SwipeMenuCreator getSwipeMenuCreator() {
        return new SwipeMenuCreator() {
            @Override
            public void create(SwipeMenu menu) {
                // Added first, so it has menu index 0 (upload); the next item has index 1
                // (download).
                menu.addMenuItem(getMenuItem(R.mipmap.backups_up, Color.rgb(0xE5, 0x18, 0x5E)));
                menu.addMenuItem(getMenuItem(R.mipmap.backups_down, Color.rgb(0x85, 0xC8, 0x05)));
            }
        };
    }

    @Override
    protected int getLayoutView() {
        return R.layout.activity_user_back_up_center;
    }

    @Override
    protected Toolbar getToolBar() {
        return (Toolbar) findViewById(R.id.maintoolbar);
    }

    private class MySwipeMenuItemClickListener implements SwipeMenuListView.OnMenuItemClickListener {

        @Override
        public void onMenuItemClick(int position, SwipeMenu menu, int index) {
            switch (index) {
                case 0:
                    mOperType = 0;
                    break;
                case 1:
                    mOperType = 1;
                    break;
            }
            showDatePickerDialog(position);
        }
    }

    /**
     * Converts dp to pixels using the screen density. For example, 100 dp at density 2.0 gives 200
     * px, and the result is truncated to an int.
     */
    private int dp2px(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, this.getResources().getDisplayMetrics());
    }

    /**
     * 上传那个月的数据   日期选择
     */
    private String queryDate = "";

    /**
     * Opens a month-only picker that starts on the current year and month with day 1. Choosing a
     * month starts the local query for upload or the server query for download, both for the given
     * type index.
     */
    private void showDatePickerDialog(final int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        int mYear = calendar.get(Calendar.YEAR);
        int mMonth = calendar.get(Calendar.MONTH);
        DatePickerDialog dpDialog = new DatePickerDialog(this, AlertDialog.THEME_HOLO_LIGHT, new DatePickerDialog.OnDateSetListener() {
            // Counts calls to this listener so that only the first onDateSet runs a query. Each
            // dialog creates a new listener, so the count starts again at 0 for every dialog.
            int cnt = 0;

            @Override
            public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                if (cnt == 0) {
                    // DatePicker months are zero-based. For example, month 2 becomes realMonth 3,
                    // which is padded to "03", so queryDate is the year followed by "-03".
                    int realMonth = month + 1;
                    if (realMonth < 10) {
                        queryDate = year + "-0" + (realMonth);
                    } else {
                        queryDate = year + "-" + (realMonth);
                    }
                    if (mOperType == 0) // 查数据库
                    {
                        getDataFromDB(position);
                    } else // 查网络
                    {
                        getDataFromServer(position);
                    }
                }
                cnt++;
            }
        }, mYear, mMonth, 1);
        // Not cancelable, so the dialog only closes through its buttons.
        dpDialog.setCancelable(false);
        DatePicker dp = dpDialog.getDatePicker();
        dp.setCalendarViewShown(false);
        // The day spinner is hidden so that only year and month can be picked. On API 21 and above
        // it is found through the platform's "day" view id.
        if (Build.VERSION.SDK_INT >= 21) {
            int daySpinnerId = Resources.getSystem().getIdentifier("day", "id", "android");
            if (daySpinnerId != 0) {
                View daySpinner = dp.findViewById(daySpinnerId);
                if (daySpinner != null) {
                    daySpinner.setVisibility(View.GONE);
                }
            }
        } else if (Build.VERSION.SDK_INT >= 14) {
            // On API 14 to 20 the day spinner is found by reflection on the picker's mDaySpinner
            // field. Any failure is only logged and leaves the day spinner visible.
            try {
                Field[] dpFields = dp.getClass().getDeclaredFields();
                for (Field datePickerField : dpFields) {
                    if ("mDaySpinner".equals(datePickerField.getName())) {
                        datePickerField.setAccessible(true);
                        Object dayPicker = datePickerField.get(dp);
                        ((View) dayPicker).setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dpDialog.show();
    }

    /**
     * 勾选要上传或下载的数据
     */
    private void showDataListDialog(final List<? extends BaseData> data, final int dataType) {
        // A null list shows nothing at all, and the progress animation is left as it is.
        if (data == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        bAll = false;   // 每个对话框都从未全选开始
        String[] items;
        final boolean[] checkedItems;
        // For types other than ECG (5) and SPO_C (4), each record is one row labeled by its TIME,
        // so row i maps directly to data.get(i).
        if (dataType != 5 && dataType != 4) {
            items = new String[data.size()];
            checkedItems = new boolean[data.size()];
            for (int i = 0; i < data.size(); i++) {
                items[i] = data.get(i).TIME;
                checkedItems[i] = false;
            }
        } else {
            // For ECG and SPO_C, several records can share one TIME. Rows are the distinct TIME
            // values in first-seen order, so three records timed A, A, B give two rows, A and B.
            List<String> timeList = new ArrayList<>();
            for (int i = 0; i < data.size(); i++) {
                if (!timeList.contains(data.get(i).TIME)) {
                    timeList.add(data.get(i).TIME);
                }
            }
            items = new String[timeList.size()];
            checkedItems = new boolean[timeList.size()];
            for (int i = 0; i < timeList.size(); i++) {
                items[i] = timeList.get(i);
                checkedItems[i] = false;
            }
        }
        View title = LayoutInflater.from(this).inflate(R.layout.dialog_with_btn, null);
        final Button btnSelected = (Button) title.findViewById(R.id.btn_select);
        builder.setCustomTitle(title);
        // Toggles all rows at once. Both the backing checkedItems array and the list view are
        // updated, because submit reads only the array while the list view shows the check marks.
        btnSelected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bAll = !bAll;
                if (bAll) {
                    btnSelected.setText(getString(R.string.dialog_select_nothing));
                } else {
                    btnSelected.setText(getString(R.string.dialog_select_all));
                }
                // alertDialog is assigned before the dialog is shown, so it refers to this dialog
                // by the time the button can be pressed.
                ListView listView = alertDialog.getListView();
                if (checkedItems != null && listView != null) {
                    for (int j = 0; j < checkedItems.length; j++) {
                        if (bAll) {
                            checkedItems[j] = true;
                            listView.setItemChecked(j, true);
                        } else {
                            checkedItems[j] = false;
                            listView.setItemChecked(j, false);
                        }
                    }
                }
            }
        });
        builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Keeps the array in step with single taps, since the submit handler reads only
                // checkedItems.
                checkedItems[which] = isChecked;
            }
        });
        final String[] finalItems = items;
        builder.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                List<BaseData> newDataList = new ArrayList<>();
                // For grouped types, each checked time pulls in every record whose TIME contains
                // that label. A record can be added more than once if its TIME contains more than
                // one checked label.
                if (dataType == 5 || dataType == 4) {
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            for (int j = 0; j < data.size(); j++) {
                                if (data.get(j).TIME.contains(finalItems[i])) {
                                    newDataList.add(data.get(j));
                                }
                            }
                        }
                    }
                } else {
                    for (int i = 0; i < checkedItems.length; i++) {
                        if (checkedItems[i]) {
                            // Per-record types rely on checkedItems having the same order and
                            // length as data.
                            newDataList.add(data.get(i));
                        }
                    }
                }
                // On download, file-based types (4, 5) fetch their files and database records,
                // while the others insert the parsed records directly. On upload, every type goes
                // to the server thread.
                if (mOperType == 1) {
                    if (dataType == 4 || dataType == 5) {
                        backUpsDownFile(newDataList, dataType);
                    } else {
                        backUpsToDataBase(newDataList);
                    }
                } else {
                    backUpsThread(dataType, newDataList);
                }
            }
        });
        builder.setNegativeButton(R.string.const_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling only resets the animation. No transfer starts, and the query result
                // lists keep their contents.
                if (mAnimDrawable != null) {
                    mAnimDrawable.stop();
                    mProgessImage.setBackgroundResource(R.mipmap.backups_progess);
                }
            }
        });
        alertDialog = builder.create();
        if (!isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * 备份数据到服务器
     */
    private void backUpsThread(final int type, final List<? extends BaseData> datas) {
        // Checked on the UI thread before any thread starts, so an offline upload shows a toast
        // and no animation.
        if (!NetWork.netWorkIsOK(this)) {
            Log.d(TAG, "backUpsThread netWorkIsOK:" + NetWork.netWorkIsOK(this));
            Toast.makeText(this, getString(R.string.network_network_off), Toast.LENGTH_SHORT).show();
            return;
        }
        Thread backThread = new Thread("backUp Thread") {
            @Override
            public void run() {
                // Forces the upload animation, then message 0 starts it.
                mOperType = 0;
                mHandler.sendEmptyMessage(0);
                // Stays 0 for an unknown type, which the handler reports as a failure.
                int response = 0;
                switch (type) {
                    // ECG and SPO_C records are cast to their concrete types, so a list holding
                    // any other record type throws ClassCastException on this thread.
                    case 5:
                        //ECG
                        if (datas != null) {
                            List<BaseData.ECG> ecgList = new ArrayList<>();
                            for (BaseData data : datas) {
                                ecgList.add((BaseData.ECG) data);
                            }
                            response = MyHttpClient.backUpsECG(ecgList);
                        }
                        break;
                    case 4:
                        //SPO_C
                        if (datas != null) {
                            List<BaseData.SPO2_C> spo_cList = new ArrayList<>();
                            for (BaseData data : datas) {
                                spo_cList.add((BaseData.SPO2_C) data);
                            }
                            response = MyHttpClient.backUpsSPO_C(spo_cList);
                        }
                        break;
                    // Spot-measurement types share one upload call that is told the type index.
                    case 3:
                        //GLU
                        response = MyHttpClient.backUpsSpot(datas, 3);
                        break;
                    case 2:
                        //TEMP
                        response = MyHttpClient.backUpsSpot(datas, 2);
                        break;
                    case 1:
                        //SPO_S
                        response = MyHttpClient.backUpsSpot(datas, 1);
                        break;
                    case 0:
                        //NIBP
                        response = MyHttpClient.backUpsSpot(datas, 0);
                        break;
                    default:
                        break;
                }
                System.out.println("备份返回码：" + response);
                // The upload call's return code goes straight into arg1, and the handler treats
                // only 1 as success.
                mHandler.obtainMessage(1, response, 0).sendToTarget();
            }
        };
        backThread.start();
    }

    /**
     * 查询这个月哪天有那些数据
     */
    private void getDataFromDB(final int upLoadIndex) {
        // Loads all of the current user's records of the chosen type from the local database on a
        // worker thread, keeps only those in queryDate's month, and reports the outcome with
        // OPER_QUERY. No start message is sent here, so no animation runs during this query.
        Thread uploadDateThread = new Thread("upload date thread") {
            @Override
            public void run() {
                switch (upLoadIndex) {
                    case 0:
                        serviceDataList = sqlMangManager.getNIBPData(MainActivity.userInfo.userId);
                        break;
                    case 1:
                        serviceDataList = sqlMangManager.getSPOData(MainActivity.userInfo.userId);
                        break;
                    case 2:
                        serviceDataList = sqlMangManager.getTEMPData(MainActivity.userInfo.userId);
                        break;
                    case 3:
                        serviceDataList = sqlMangManager.getGLUData(MainActivity.userInfo.userId);
                        break;
                    case 4:
                        serviceDataList = sqlMangManager.getSPORecord(MainActivity.userInfo.userId);
                        break;
                    case 5:
                        serviceDataList = sqlMangManager.getECGRecord(MainActivity.userInfo.userId);
                        break;
                    default:
                        break;
                }
                // Removes non-matching records in place. The index only advances when a record is
                // kept, so no element is skipped after a removal.
                if (serviceDataList != null && !serviceDataList.isEmpty()) {
                    for (int i = 0; i < serviceDataList.size(); ) {
                        if (!serviceDataList.get(i).TIME.contains(queryDate)) {
                            serviceDataList.remove(i);
                        } else {
                            i++;
                        }
                    }
                }
                int arg1 = 0;
                // An index outside 0 to 5 leaves serviceDataList as it was from an earlier query.
                if (serviceDataList == null || serviceDataList.isEmpty()) {
                    arg1 = 0;
                } else {
                    arg1 = 1;
                }
                mHandler.obtainMessage(OPER_QUERY, arg1, upLoadIndex).sendToTarget();
            }
        };
        uploadDateThread.start();
    }

    /**
     * Asks the server for the user's records of one type in queryDate's month and parses the reply
     * into dataList. The result is always reported through OPER_QUERY, with arg2 set to the type
     * index and arg1 set to 0 (none), 1 (found) or 2 (error).
     */
    private void getDataFromServer(final int dataIndex) {
        if (!NetWork.netWorkIsOK(this)) {
            Log.i(TAG, "getDataFromServer netWorkIsOK:" + NetWork.netWorkIsOK(this));
            Toast.makeText(UserBackUpCenter.this, getString(R.string.network_network_off), Toast.LENGTH_SHORT).show();
            return;
        }
        Thread httpThread = new Thread() {
            @Override
            public void run() {
                int arg1 = 0, arg2 = 0;
                try {
                    // Starts the download animation, since mOperType is 1 on this path.
                    mHandler.sendEmptyMessage(0);
                    // The form fields sent are the user id, the month filter and a type string
                    // built from the type index.
                    Map<String, Object> getParameter = new HashMap<>();
                    getParameter.put("userId", MainActivity.getUserID());
                    getParameter.put("TIME", queryDate);
                    if (dataIndex == 0) {
                        arg2 = 0;
                        getParameter.put("TYPE", BaseData.getTypeString(0));
                        String response = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", getParameter);
                        dataList = fromStringGetData(response, 0);
                    } else if (dataIndex == 1) {
                        arg2 = 1;
                        getParameter.put("TYPE", BaseData.getTypeString(1));
                        String response = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", getParameter);
                        dataList = fromStringGetData(response, 1);
                    } else if (dataIndex == 2) {
                        arg2 = 2;
                        getParameter.put("TYPE", BaseData.getTypeString(2));
                        String response = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", getParameter);
                        dataList = fromStringGetData(response, 2);
                    } else if (dataIndex == 3) {
                        arg2 = 3;
                        getParameter.put("TYPE", BaseData.getTypeString(3));
                        String response = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", getParameter);
                        dataList = fromStringGetData(response, 3);
                    } else if (dataIndex == 4) {
                        arg2 = 4;
                        getParameter.put("TYPE", BaseData.getTypeString(4));
                        String response = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", getParameter);
                        dataList = fromStringGetData(response, 4);
                    } else if (dataIndex == 5) {
                        arg2 = 5;
                        getParameter.put("TYPE", BaseData.getTypeString(5));
                        String response = OKNetUtil.getInstance().synPostStr("http://health.vendor.example/GetHealthParamServlet", getParameter);
                        dataList = fromStringGetData(response, 5);
                    }
                    if (dataList == null || dataList.isEmpty()) {
                        arg1 = 0;
                    } else {
                        arg1 = 1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    arg1 = 2;
                } finally {
                    // Runs even after an exception, so the UI always gets a query result.
                    mHandler.obtainMessage(OPER_QUERY, arg1, arg2).sendToTarget();
                }
            }
        };
        httpThread.start();
    }

    //将返回的字符串解析成数据集合
    private List<? extends BaseData> fromStringGetData(String result, int dataType) {
        List<? extends BaseData> dataList = null;
        if (result == null || "".equals(result)) {
            return null;
        }
        String splitStr[] = result.split("\n");
        if (splitStr != null && (Integer.valueOf(splitStr[0]) == 1)) {
            if (splitStr == null || splitStr.length < 2) {
                return null;
            }
            switch (dataType) {
                case 0:
                    // substring(2) drops the first two characters, which are the status "1" and
                    // the newline that follows it, so the rest of the reply goes to the parser.
                    dataList = AnalyseXML2NIBP.getNIBPList(result.substring(2));
                    break;
                case 1:
                    dataList = AnalyseXML2SPO_S.getSPO_SList(result.substring(2));
                    break;
                case 2:
                    dataList = AnalyseXML2TEMP.getTEMPPList(result.substring(2));
                    break;
                case 3:
                    dataList = AnalyseXML2GLU.getGLUPList(result.substring(2));
                    break;
                case 4:
                    dataList = AnalyseXML2SPO_C.getSPO_CList(result.substring(2));
                    break;
                case 5:
                    dataList = AnalyseXML2ECG.getECGList(result.substring(2));
                    break;
            }
        }
        return dataList;
    }

    /**
     * 将数据保存到数据库
     */
    private void backUpsToDataBase(final List<? extends BaseData> dataList) {
        // Inserts each selected record into the local database on a worker thread. It reports
        // success through message 1 only when the list was non-empty, so submitting with nothing
        // checked shows the error snackbar.
        Thread backThread = new Thread("backUp2Database Thread") {

            @Override
            public void run() {
                int msgArg1 = 0;
                if (dataList != null && !dataList.isEmpty()) {
                    for (BaseData data : dataList) {
                        data.insertToDataBase(sqlMangManager);
                    }
                    msgArg1 = 1;
                }
                mHandler.obtainMessage(1, msgArg1, 0).sendToTarget();
            }

        };
        backThread.start();
    }

    /**
     * 将文件数据下载到数据库
     */
    private void backUpsDownFile(final List<? extends BaseData> dataList, final int dataType) {
        // For SPO_C (4) and ECG (5), each selected record gets a folder under the user's data
        // directory for its type. The folder name is the record TIME with ':' turned into '_', so
        // 10:20:30 becomes 10_20_30. The record's file is downloaded into that folder, and the
        // first failure stops the loop and reports an error.
        Thread downFileArc = new Thread("backUps DownFile Thread") {
            @Override
            public void run() {
                int msgArg1 = 0;
                mHandler.sendEmptyMessage(0);
                if (dataList != null && !dataList.isEmpty()) {
                    String filePath = "";
                    System.out.println("数据类型：" + dataType);
                    // Holds the folder of the previous record, so the database row is written only
                    // once for a run of consecutive records that share a folder.
                    String timeNow = "";
                    for (BaseData.FileDataBase data : (List<BaseData.FileDataBase>) dataList) {
                        String baseDir = "";
                        if (dataType == 4) {
                            // SPO_C
                            baseDir = MainActivity.userInfo.spoPath;
                            filePath = MainActivity.userInfo.spoPath + "/" + data.TIME.replace(":", "_");
                        } else if (dataType == 5) {
                            //ECG
                            baseDir = MainActivity.userInfo.ecgPath;
                            filePath = MainActivity.userInfo.ecgPath + "/" + data.TIME.replace(":", "_");
                        }
                        // The local file name is the second '_'-separated part of the server path,
                        // with one leading zero dropped. For example, a part "07" gives "7", while
                        // "007" gives "07".
                        String localFileName = data.path.split("_")[1];
                        String dataFileName = data.path;
                        if (localFileName.startsWith("0")) {
                            localFileName = localFileName.substring(1);
                        }
                        // Both the folder and the final file path must resolve inside the type's
                        // base folder. Otherwise the whole download stops and a failure is
                        // reported.
                        if (!isInsideFolder(baseDir, filePath)
                                || !isInsideFolder(baseDir, filePath + "/" + localFileName)) {
                            mHandler.obtainMessage(1, 0, 0).sendToTarget();
                            return;
                        }
                        if (!timeNow.equals(filePath)) {
                            if (dataType == 4) {
                                // SPO_C
                                BaseData.SPO2_C spoLocal = (BaseData.SPO2_C) data;
                                // SPO_C updates an existing record row with the new folder,
                                // passing along the record's from value.
                                sqlMangManager.updateSPORecord(filePath, MainActivity.getUserID(), spoLocal.from);
                            } else if (dataType == 5) {
                                //ECG
                                BaseData.ECG dbEcg = (BaseData.ECG) data;
                                // ECG rows store the local folder in path before being inserted,
                                // so the server path is read into dataFileName beforehand.
                                dbEcg.path = filePath;
                                sqlMangManager.insertECGRecord(dbEcg, MainActivity.getUserID());
                            }
                            timeNow = filePath;
                        }
                        // A return value other than 1 counts as a failed download. Files already
                        // saved and rows already written for earlier records are kept.
                        if (MyDownLoadManager.downLoadFileToSave(dataFileName, filePath + "/" + localFileName) != 1) {
                            mHandler.obtainMessage(1, 0, 0).sendToTarget();
                            return;
                        }
                    }
                    msgArg1 = 1;
                }
                mHandler.obtainMessage(1, msgArg1, 0).sendToTarget();
            }

        };
        downFileArc.start();
    }

    /**
     * Resolves both paths to canonical form, so "..", "." and symbolic links are followed. It then
     * checks that the target begins with the base folder plus a separator. The added separator
     * stops a base of /data/ecg from matching /data/ecg2. A null base resolves as the current
     * directory, and any IOException gives false.
     */
    private static boolean isInsideFolder(String baseDir, String target) {
        try {
            String base = new File(baseDir == null ? "" : baseDir).getCanonicalPath();
            String resolved = new File(target).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return resolved.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 开始动画
     */
    private void startFingerAnimation() {
        // Plays the finger hint animation on repeat. When it ends, the button image is shown, and
        // after one second both hint images are hidden.
        Animation animation = AnimationUtils.loadAnimation(this,
                R.anim.finger_move_left);
        animation.setRepeatCount(Animation.INFINITE);
        iv_finger.startAnimation(animation);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                iv_finger_btn.setVisibility(View.VISIBLE);
                // The one-second wait runs on a plain thread so the UI thread is not blocked, and
                // the views are hidden back on the UI thread because only that thread may change
                // them.
                new Thread() {
                    public void run() {
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                iv_finger.setVisibility(View.GONE);
                                iv_finger_btn.setVisibility(View.GONE);
                            }
                        });
                    }
                }.start();
            }
        });
    }
}
