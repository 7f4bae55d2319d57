/*
 * Shows a recorded SpO2 or ECG history file as a waveform in a DrawFileDataViewCopy, and lets the
 * user switch files from a side popup list. onCreate checks the intent extras and builds the title
 * bar, the drawing view and the popup. After the view's first layout it starts a worker thread
 * that maps FilePlaybackActivity.dataList directories to files, then reads and parses the selected
 * file. Worker threads never touch views: they post messages to mHandler, which shows or hides
 * progress, finishes the activity, fills the list or hands parsed data to the view. The fields
 * srcFileList, readFileIndex, spoFile and ecgFile are written on worker threads and read on the
 * main thread.
 */
package com.fennolor.playback;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;
import com.fennolor.filemanage.SPOFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 播放历史文件
 */
public class PlaybackDrawFileWaveActivity extends AppCompatActivity {
  private static final String TAG = "frf";

  protected ArrayList<Map<String, Object>> dataList;

  /**
   * Set to null in onDestroy, and mHandler then ignores every message, so late worker results are
   * dropped.
   */
  private DrawFileDataViewCopy drawFileDataView;

  protected ProgressDialog progressDialog;

  /**
   * A value of 4 parses and draws SpO2 data; any other value takes the ECG path, and the title
   * checks for 5. A value of -1 means the extra was absent.
   */
  private int dataMode;
  /**
   * Directory path from the intent, compared with each dataList "path" to pick the file shown
   * first.
   */
  private String filePath;

  /**
   * One file per dataList entry in the same order, which is also the row order of the popup list;
   * stays null until initFiles succeeds.
   */
  private List<File> srcFileList;

  /**
   * Index into srcFileList of the file on screen. A list click sets it on the main thread, and
   * initFiles sets it on a worker thread.
   */
  private int readFileIndex;

  private TextView mArg1TextView;
  private TextView mArg2TextView;
  private TextView mTimeTextView;
  //显示平滑标记
  private ImageView mSmoothImageView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_playback_draw_file_wave);
    // Starts at 0, so the first file is shown when filePath matches no entry.
    readFileIndex = 0;
    filePath = getIntent().getStringExtra("filePath");
    dataMode = getIntent().getIntExtra("DATAMODE", -1);
    // If either extra is missing, the activity ends before any view, popup or thread exists.
    if (TextUtils.isEmpty(filePath) || dataMode == -1) {
      finish();
      return;
    }
    mArg1TextView = (TextView) findViewById(R.id.playback_drawfile_title_arg1);
    mArg2TextView = (TextView) findViewById(R.id.playback_drawfile_title_arg2);
    mTimeTextView = (TextView) findViewById(R.id.playback_drawfile_title_time);
    mArg1TextView.setTextColor(getResources().getColor(R.color.data_spo2));
    mArg2TextView.setTextColor(getResources().getColor(R.color.data_pr));
    mSmoothImageView = (ImageView) findViewById(R.id.playback_drawfile_title_sh);
    if (dataMode == 5) {
      ((TextView) findViewById(R.id.playback_drawfile_title_title)).setText(R.string.data_ecg);
    } else {
      ((TextView) findViewById(R.id.playback_drawfile_title_title)).setText(R.string.data_spoc);
      //不显示平滑标记
      mSmoothImageView.setVisibility(View.GONE);
    }
    findViewById(R.id.playback_drawfile_title_back).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
    findViewById(R.id.playback_drawfile_title_more).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showFileListPopWindow();
      }
    });
    RelativeLayout view = (RelativeLayout) findViewById(R.id.playback_drawfile_view_layout);
    drawFileDataView = new DrawFileDataViewCopy(this);
    view.addView(drawFileDataView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
    // The view gets mHandler so that it can post messages, such as the cursor readouts in case 3,
    // back to this activity.
    drawFileDataView.setHandler(mHandler);
    progressDialog = new ProgressDialog(this);
    progressDialog.setCanceledOnTouchOutside(false);
    progressDialog.setMessage(getResources().getString(R.string.updata_opering));

    // The popup must exist before the data thread runs, because the handler's list message sets an
    // adapter on mFileListView.
    initPopupWindow();
    // The file is drawn into bitmaps that the view makes at its first layout.
    drawFileDataView.post(new Runnable() {
      @Override
      public void run() {
        initDataThread();
      }
    });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (drawFileDataView != null) {
      drawFileDataView.clean();
    }
    drawFileDataView = null;
    srcFileList = null;
  }

  private PopupWindow mFileListPopupWindow;
  private ListView mFileListView;
  private View mFilePopupWindowView;

  /**
   * The popup takes one third of the screen width and the full height, and it holds the list of
   * history files.
   */
  private void initPopupWindow() {
    LayoutInflater inflater = getLayoutInflater();
    mFilePopupWindowView = inflater.inflate(R.layout.playback_file_popupwindow_activity, null);
    mFileListPopupWindow = new PopupWindow(mFilePopupWindowView, getResources()
            .getDisplayMetrics().widthPixels / 3, WindowManager.LayoutParams.MATCH_PARENT);
    // 设置动画
    mFileListPopupWindow.setAnimationStyle(R.style.PopupWindow_Animation);

    mFileListPopupWindow.setOutsideTouchable(true);
    // A background drawable lets touches outside the popup dismiss it on older Android releases.
    mFileListPopupWindow.setBackgroundDrawable(new BitmapDrawable());
    mFileListPopupWindow.setFocusable(true);

    mFileListView = (ListView) mFilePopupWindowView.findViewById(R.id.playback_file_list_listview);
    mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
        // Tapping the row already shown only closes the popup; any other row starts a new read of
        // that file.
        if (index != readFileIndex) {
          readFileIndex = index;
          readFileDataThread();
        }
        mFileListPopupWindow.dismiss();
      }
    });
  }

  /**
   * Each press of the "more" button toggles the popup, which is anchored to the right edge of the
   * window.
   */
  private void showFileListPopWindow() {
    //		TL = 上边和左边对齐.
    //		TR = 上边和右边对齐.
    //		BL = 下边和左边对齐.
    //		BR = 下边和右边对齐.
    //		left = 左边对齐.
    //		right = 右边对齐.
    //		bottom = 底部对齐.
    //		top = 顶部对齐.
    //		center_horizontal = 水平居中.
    //		center = 水平垂直居中.
    //		fill_horizontal = 水平填充.
    //		fill = 水平垂直填充.
    if (mFileListPopupWindow.isShowing()) {
      mFileListPopupWindow.dismiss();
    } else {
      mFileListPopupWindow.showAtLocation((View) findViewById(R.id.playback_drawfile_title_more),
              Gravity.RIGHT, 0, 0);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back closes an open popup first; the next press leaves the activity.
    if (keyCode == KeyEvent.KEYCODE_BACK && mFileListPopupWindow.isShowing()) {
      mFileListPopupWindow.dismiss();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Order matters here: initFiles must fill srcFileList and readFileIndex before
   * readFileDataThread reads them. If dataList is null, srcFileList stays null, srcFileList.get
   * throws in the reading thread, and its catch finishes the activity.
   */
  private void initDataThread() {
    new Thread() {
      @Override
      public void run() {
        super.run();
        mHandler.sendEmptyMessage(0);
        initFiles();
        readFileDataThread();
        // When initFiles has asked to finish the activity, srcFileList stays null and no list is built.
        if (srcFileList != null) mHandler.obtainMessage(1, 1, 0).sendToTarget();
      }
    }.start();
  }

  /**
   * Each entry's path must be an existing directory with at least one child, and the first child
   * that listFiles returns is used; File.listFiles gives no ordering guarantee. For example, with
   * entries A, B and C where B equals filePath, files holds the first child of each and
   * readFileIndex becomes 1. The first failing entry posts a finish message and leaves srcFileList
   * null.
   */
  private void initFiles() {

    if (FilePlaybackActivity.dataList == null) {
      return;
    }

    int fileSize = FilePlaybackActivity.dataList.size();
    File[] files = new File[fileSize];
    for (int i = 0; i < fileSize; i++) {
      Map<String, Object> map = FilePlaybackActivity.dataList.get(i);
      String filePath = (String) map.get("path");
      File file = new File(filePath);
      if (file.exists() && file.isDirectory()) {
        File[] subFiles = file.listFiles();
        if (subFiles == null || subFiles.length < 1) {
          //directoryNull
          mHandler.obtainMessage(1, 0, 0).sendToTarget();
          return;
        }
        files[i] = subFiles[0];
        if (filePath.equals(this.filePath)) {
          readFileIndex = i;
        }
      } else {
        //directoryNull
        mHandler.obtainMessage(1, 0, 0).sendToTarget();
        return;
      }
    }
    // Arrays.asList gives a fixed-size list backed by files.
    srcFileList = Arrays.asList(files);
  }

  /**
   * These hold the result of the latest read. The main thread reads them when it receives message
   * 1 with arg1 3, or message 3.
   */
  private SPOFile spoFile;
  private ECGFile ecgFile;

  private void readFileDataThread() {
    new Thread() {
      @Override
      public void run() {
        super.run();
        mHandler.sendEmptyMessage(0);
        try {
          // A null parse result or any exception finishes the activity through message 1 with arg1
          // 0. On success, message 1 with arg1 3 tells the handler to draw.
          if (dataMode == 4) {
            spoFile = getSPOFile(srcFileList.get(readFileIndex));
            if (spoFile == null) {
              //fileError
              mHandler.obtainMessage(1, 0, 0).sendToTarget();
              return;
            }
          } else {
            ecgFile = getECGFile(srcFileList.get(readFileIndex));
            if (ecgFile == null) {
              //fileError
              mHandler.obtainMessage(1, 0, 0).sendToTarget();
              return;
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
          //fileError
          mHandler.obtainMessage(1, 0, 0).sendToTarget();
          return;
        }
        mHandler.obtainMessage(1, 3, 0).sendToTarget();
      }
    }.start();
  }

  /**
   * Returns null only when readData finds no file; otherwise the result comes from
   * FileOperation.AnalyseSPOFile.
   */
  private SPOFile getSPOFile(File file) throws IOException {
    Vector<Integer> dataValue = readData(file);
    if (dataValue != null) {
      return FileOperation.AnalyseSPOFile(dataValue);
    }
    return null;
  }

  private ECGFile getECGFile(File file) throws IOException {
    Vector<Integer> dataValue = readData(file);
    if (dataValue != null) {
      return FileOperation.AnalyseECGFile(dataValue);
    }
    return null;
  }

  /**
   * Reads the whole file into memory, 1024 bytes at a time. Each byte becomes an unsigned value
   * from 0 to 255, so byte 0xFF gives 255 and not -1. Returns null when the file is null or does
   * not exist.
   */
  private Vector<Integer> readData(File file) throws IOException {
    if (file != null && file.exists()) {
      Vector<Integer> dataValue = new Vector<Integer>();
      FileInputStream inputStream = new FileInputStream(file);
      byte[] buffer = new byte[1024];
      int readLength;
      while ((readLength = inputStream.read(buffer)) != -1) {
        for (int i = 0; i < readLength; i++) {
          dataValue.add(buffer[i]&0xFF);
        }
      }
      inputStream.close();
      return dataValue;
    }
    return null;
  }

  /**
   * Each row shows the start and end time of one srcFileList entry. Every getView call reads and
   * parses that file again.
   */
  private class FileListAdapter extends BaseAdapter {

    private LayoutInflater inflater;

    public FileListAdapter(Context context) {
      inflater = LayoutInflater.from(context);
    }

    private class Holder {
      public TextView mTextViewTime;
    }

    @Override
    public int getCount() {
      return srcFileList.size();
    }

    @Override
    public Object getItem(int i) {
      return srcFileList.get(i);
    }

    @Override
    public long getItemId(int i) {
      return i;
    }

    @Override
    public View getView(int index, View view, ViewGroup viewGroup) {
      Holder holder;
      if (view == null) {
        holder = new Holder();
        view = inflater.inflate(R.layout.playback_file_popupwindow_list_item, null);
        holder.mTextViewTime = (TextView) view.findViewById(R.id.playback_file_popupwindow_list_item_filename);
        view.setTag(holder);
      } else {
        holder = (Holder) view.getTag();
      }
      String time = null;
      String time1 = null;
      try {
        if (dataMode == 4) {
          SPOFile spoFile = getSPOFile(srcFileList.get(index));
          // The row omits the first 11 characters of each time string. For SpO2 the end time is
          // addTime applied with the number of "spo" samples, and for ECG with a fixed 30.
          time = spoFile.time.substring(11);
          time1 = BaseData.addTime(spoFile.time, spoFile.data.get("spo").size()).substring(11);
        } else {
          ECGFile ecgFile = getECGFile(srcFileList.get(index));
          System.out.println("position:" + index + " file:" + ecgFile.time);
          time = ecgFile.time.substring(11);
          time1 = BaseData.addTime(ecgFile.time, 30).substring(11);
          System.out.println(time + "  " + time1);
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
      holder.mTextViewTime.setText(time + "—" + time1);
      return view;
    }
  }

  /**
   * Created during activity construction on the main thread, so every message is handled there and
   * views can be updated safely.
   */
  private Handler mHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);
      // A reading thread may still report after onDestroy, which dropped the view: nothing is left to show.
      if (drawFileDataView == null) return;
      // what 0 shows progress. what 1 hides it and then acts on arg1: 0 finishes, 1 sets the list
      // adapter, 3 draws the parsed file. what 3 updates the readouts for a sample index.
      switch (msg.what) {
        case 0:
          progressDialog.show();
          break;
        case 1:
          progressDialog.dismiss();
          if (msg.arg1 == 0) {
            //directoryNull
            finish();
          } else if (msg.arg1 == 1) {
            //uiList
            mFileListView.setAdapter(new FileListAdapter(getApplicationContext()));
          } else if (msg.arg1 == 3) {
            //readFileData
            if (dataMode == 4) {//spo 波形
              Map<String, Integer> colors = new HashMap<String, Integer>();
              colors.put("spo", getResources().getColor(R.color.data_spo2));
              colors.put("PR", getResources().getColor(R.color.data_pr));
              colors.put("PI", getResources().getColor(R.color.data_pi));
              // For SpO2, the same 200 and 0 go to both the coordinate computer and the view, and
              // the start time, in milliseconds, labels the axis.
              drawFileDataView.setComputeCoords(new ComputeSpo_CData(200, 0,
                      drawFileDataView.getContentHeight()));
              drawFileDataView.setSrcDrawDataMap(spoFile.data, 200, 0, dataMode, colors,
                      BaseData.getTimeByMillis(spoFile.time));
            } else {//心电波形
              Map<String, Integer> colors = new HashMap<String, Integer>();
              colors.put("ECG", Color.RED);
              Map<String, List<Integer>> ecgDataMap = new HashMap<>();
              ecgDataMap.put("ECG", ecgFile.ecgData);
              // For ECG, 4096 and 0 are passed to the coordinate computer and the view, along with
              // the file's gain; the start time passed is 0, and the title shows the gain, the
              // average HR and the file time.
              drawFileDataView.setComputeCoords(new ComputeECGData(getApplicationContext(),
                      4096.0F, 0, drawFileDataView.getContentHeight(), ecgFile.nGain));
              drawFileDataView.setGain(ecgFile.nGain);
              drawFileDataView.setSrcDrawDataMap(ecgDataMap, 4096, 0,
                      dataMode, colors, 0);
              mArg1TextView.setText("x=" + ecgFile.nGain);
              mArg2TextView.setText("HR=" + ecgFile.nAverageHR);
              mTimeTextView.setText(getResources().getString(R.string.const_time) + "=" + ecgFile.time);
              // The smoothing mark is shown only when nSmoothingMode is 1.
              if (ecgFile.nSmoothingMode == 1) {
                //显示平滑符号
                mSmoothImageView.setVisibility(View.VISIBLE);
              } else {
                //不显示平滑符号
                mSmoothImageView.setVisibility(View.GONE);
              }
            }
          }
          break;
        case 3:
          // arg1 is a sample index into both the "spo" and "PR" lists, and the time shown is the
          // file start plus that index through addTime, minus its first five characters.
          mArg1TextView.setText(getResources().getString(R.string.const_spo2_text) + "=" + "" + spoFile.data.get("spo").get(msg.arg1));
          mArg2TextView.setText(getResources().getString(R.string.const_pr_text) + "=" + "" + spoFile.data.get("PR").get(msg.arg1));
          mTimeTextView.setText(getResources().getString(R.string.const_time) + "=" + BaseData.addTime(spoFile.time, msg.arg1).substring(5));
          break;
      }
    }
  };

}
