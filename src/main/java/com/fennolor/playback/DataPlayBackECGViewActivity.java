/*
 * Plays back ECG recordings stored one file per page in the directory named by the launching
 * intent's "filePath" extra. The files are sorted oldest first. readFile loads one file as
 * unsigned bytes, parses it with FileOperation.AnalyseECGFile, and feeds the samples to a content
 * view that draws on its own thread and to a thumbnail view. Both views report back through
 * mHandler: end of drawing advances to the next file, and thumbnail touches pause and reposition
 * the content view. readFilePost is the shared index used by the page dialog, auto-advance and
 * resume.
 */
package com.fennolor.playback;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.Health.R;
import com.fennolor.draw.BackGround;
import com.fennolor.filemanage.ECGFile;
import com.fennolor.filemanage.FileOperation;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

public class DataPlayBackECGViewActivity extends AppCompatActivity {

	private static final String TAG = "frf";

	/**
	 * Parsed current file; null until a readFile parse succeeds, and read by setDataInfo and the
	 * draw-over handler.
	 */
	private ECGFile ecgFile;
	private File []drawFile;
	/**
	 * ecgResult is indexed by ecgFile.nAnalysis; contextFilePath is the last path readFile
	 * accepted, used to skip reloading it.
	 */
	private String ecgResult[], contextFilePath;

	private Button btContextPlay, btFileList;
	private TextView tvFileInfoTime, tvFileInfoHR, tvFileInfoGain, tvContextPause;

	private BackGround backGroundView;
	private ImageView imgSmooth;
	/**
	 * Non-null once a playback thread was started; continuePlay treats null as "load a file"
	 * instead of "resume".
	 */
	private Thread drawThread;

	private DataPlayBackECGThumbnail thumbnailView;
	private DataPlayBackECGContentViewThread playBackRunnable;

	/**
	 * Zero-based index into drawFile; shown one-based on the page button, so index 2 of 5 files
	 * reads "3/5".
	 */
	private int readFilePost = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.playback_ecgview);
		initWidget();
		// No file is read here; onResume calls continuePlay, which loads drawFile[0] because
		// drawThread is still null.
		initFiles(getIntent().getExtras().get("filePath").toString());
	}

	private void initFiles(String filePath) {
		File path = new File(filePath);
		if (path.exists() && path.isDirectory()) {
			drawFile = path.listFiles();
			// listFiles gives null on an I/O error; that and an empty directory both fall through
			// to the toast and finish.
			if (drawFile != null && drawFile.length > 0) {
				// Ascending order by modification time, so index 0 is the oldest file.
				Arrays.sort(drawFile, new LastModifiedFileComparator());
				return;
			}
		}
		Toast.makeText(this, R.string.data_noexist, Toast.LENGTH_SHORT).show();
		finish();
	}

	private void initWidget() {
		ecgResult = getResources().getStringArray(R.array.ecg_measureres);
		btFileList = (Button) findViewById(R.id.playback_info_page);
		tvFileInfoTime = (TextView) findViewById(R.id.playback_info_time);
		tvFileInfoGain = (TextView) findViewById(R.id.playback_info_gain);
		tvFileInfoHR = (TextView) findViewById(R.id.playback_info_hr);
		tvContextPause = (TextView) findViewById(R.id.playback_context_text);
		imgSmooth = (ImageView) findViewById(R.id.playback_info_smooth);
		btContextPlay = (Button) findViewById(R.id.playback_context_play);
		findViewById(R.id.playback_title_back).setOnClickListener(myPageOnClickListener);
		playBackRunnable = (DataPlayBackECGContentViewThread) findViewById(R.id.playback_context_draw);
		thumbnailView = (DataPlayBackECGThumbnail) findViewById(R.id.playback_context_thum);
		backGroundView = (BackGround) findViewById(R.id.playback_context_background);

		// Defaults until a file is loaded; readFile overrides both per the file's unit type.
		playBackRunnable.setECGType(1);
		thumbnailView.setIs80BMode(true);

		// Both views post their events to this one handler, so UI updates run on the main thread.
		playBackRunnable.setmHandler(mHandler);
		thumbnailView.setmHandler(mHandler);

		btContextPlay.setOnClickListener(myPageOnClickListener);
		btFileList.setOnClickListener(myPageOnClickListener);
	}

	private void showDataList() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.data_selectdata);
		builder.setIcon(android.R.drawable.ic_dialog_info);

		// Each entry shows the page number taken from the file name
		String str[] = new String[drawFile.length];
		for (int i = 0; i < str.length; i++) {
			// The label uses the integer before the first dot of the file name, so "007.dat" is
			// shown as page 7.
			str[i] = getResources().getString(R.string.playback_page_page_1) + Integer.valueOf(drawFile[i].getName().split("\\.")[0])
					+ getResources().getString(R.string.playback_page_page_2);
		}
		// Choosing an item changes readFilePost at once; the file is only loaded by the positive
		// button.
		builder.setSingleChoiceItems(str, readFilePost, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				readFilePost = which;
			}
		});

		builder.setPositiveButton(R.string.const_submit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				readFile(drawFile[readFilePost].getAbsolutePath());
			}
		});

		builder.setNegativeButton(R.string.const_cancel, null);
		builder.show();
	}

	private void readFile(String filePath) {
		// Picking the page already loaded does nothing, so it is not restarted.
		if (filePath.equals(contextFilePath)) {
			return;
		}
		File file = new File(filePath);
		
		try {
			if (file.exists()) {
				// Set before parsing, so a file that fails to parse is still treated as current.
				contextFilePath = filePath;
				Vector<Integer> bufReadData = new Vector<Integer>();
				FileInputStream in = new FileInputStream(file);
				byte[] nBuff = new byte[1024];
				int nLen = 0;
				while ((nLen = in.read(nBuff)) != -1) {
					for (int i = 0; i < nLen; i++) {
						// Masks the signed byte to 0..255, e.g. byte -1 becomes 255.
						int value = nBuff[i] & 0xff;
						bufReadData.add(value);
					}
				}
				in.close();

				ecgFile = FileOperation.AnalyseECGFile(bufReadData);
				if (ecgFile != null) {
					playBackRunnable.setData(ecgFile.ecgData);
					thumbnailView.setData(ecgFile.ecgData);
					// Unit type 4 selects ECG type 4 with 80B thumbnail mode off, 5 selects type 5
					// with it on, any other value type 1 with it on.
					if (ecgFile.unitType == 4) {
						playBackRunnable.setECGType(4);
						thumbnailView.setIs80BMode(false);
					} else if (ecgFile.unitType == 5) {
						playBackRunnable.setECGType(5);
						thumbnailView.setIs80BMode(true);
					} else {
						playBackRunnable.setECGType(1);
						thumbnailView.setIs80BMode(true);
					}
					// The same runnable is reused for the new thread, so the old loop is stopped
					// and the UI thread waits 20 ms before goOn resets it.
					if (drawThread != null || playBackRunnable.isRuning()) {
						playBackRunnable.Stop();
						Thread.sleep(20);
						drawThread = null;
					}
					playBackRunnable.goOn();
					drawThread = new Thread(playBackRunnable, "playBackRunnable");
					drawThread.start();
					setDataInfo();
					btContextPlay.setBackgroundResource(R.drawable.playback_pause);
					// a file picked after the last one ended plays and can be paused again
					isDrawEnd = false;
					btContextPlay.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setDataInfo() {

		btFileList.setText((readFilePost + 1) + "/" + drawFile.length);
		tvFileInfoGain.setText("X" + ecgFile.nGain);
		playBackRunnable.setGain(ecgFile.nGain);
		thumbnailView.setGain(ecgFile.nGain);
		backGroundView.setGain(ecgFile.nGain);

		// Only ever cleared here, so after one non-type-1 file the background stays out of ECG
		// mode for later files.
		if (ecgFile.unitType != 1) {
			backGroundView.isECGMode = false;
		}
		// An average of 0 is shown as the no-data string.
		if (ecgFile.nAverageHR == 0) {
			tvFileInfoHR.setText("HR=" + getResources().getString(R.string.const_data_nodata));
		} else {
			tvFileInfoHR.setText("HR=" + ecgFile.nAverageHR);
		}
		// Underscores in the stored time become colons, e.g. "10_30_05" shows "10:30:05".
		tvFileInfoTime.setText(ecgFile.time.replace("_", ":"));
		// Modes 1 and 128 show the smoothing icon, 0 hides it, and any other value leaves it as it
		// was.
		if (ecgFile.nSmoothingMode == 1 || ecgFile.nSmoothingMode == 128) {
			imgSmooth.setVisibility(View.VISIBLE);
		} else if (ecgFile.nSmoothingMode == 0) {
			imgSmooth.setVisibility(View.GONE);
		}
	}

	/**
	 * Message codes sent by the views; mHandler has no case for TH_MOVE or CO_MOVE.
	 */
	public static final int PLAYBACK_MSG_DRAWOVER = 0x01;
	public static final int PLAYBACK_MSG_DRAWSTOP = 0x02;
	public static final int PLAYBACK_MSG_SCREEN = 0x03;
	public static final int PLAYBACK_MSG_TH_DOWN = 0x04;
	public static final int PLAYBACK_MSG_TH_MOVE = 0x05;
	public static final int PLAYBACK_MSG_CO_MOVE = 0x06;

	private View.OnClickListener myPageOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playback_info_page:
				if (drawFile != null && drawFile.length > 1) {
					showDataList();
				}
				break;
			case R.id.playback_context_play:
				// Once playback has ended the play button does nothing until readFile clears
				// isDrawEnd.
				if (!isDrawEnd) {
					if (!playBackRunnable.isPause()) {
						pausePlay();
					} else {
						// After a thumbnail drag, the thumbnail window is resynced to the content
						// view's position before resuming.
						if (isMoving) {
							thumbnailView.setRectStart(playBackRunnable.getDrawPost());
						}
						isMoving = false;
						continuePlay();
					}
				}
				break;
			case R.id.playback_title_back:
				finish();
				break;
			default:
				break;
			}
		}
	};

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case PLAYBACK_MSG_DRAWOVER:
				playBackRunnable.cleanWaveData();
				// One file shows its analysis text and ends; with several, each non-last file
				// advances to the next, and the last only ends.
				if (drawFile.length == 1) {
					if (!tvContextPause.isShown()) {
						tvContextPause.setVisibility(View.VISIBLE);
					}
					tvContextPause.setText(ecgResult[ecgFile.nAnalysis]);
					btContextPlay.setVisibility(View.INVISIBLE);
					isDrawEnd = true;
				} else if (drawFile.length > 1 && readFilePost < drawFile.length - 1) {
					readFilePost++;
					// The next path differs from contextFilePath, so readFile loads and starts it.
					readFile(drawFile[readFilePost].getAbsolutePath());
				} else if (drawFile.length > 1 && readFilePost == drawFile.length - 1) {
					if (!tvContextPause.isShown()) {
						tvContextPause.setVisibility(View.VISIBLE);
					}
					btContextPlay.setVisibility(View.INVISIBLE);
					isDrawEnd = true;
				}
				break;
			case PLAYBACK_MSG_DRAWSTOP:
				isDrawEnd = true;
				break;
			case PLAYBACK_MSG_SCREEN:
				// arg1 is the content view's start position, which the thumbnail window follows.
				int start = msg.arg1;
				thumbnailView.setRectStart(start);
				break;
			case PLAYBACK_MSG_TH_DOWN:
				// A thumbnail touch pauses playback, moves the content to arg1 and marks isMoving
				// for the play button's resync.
				if (!playBackRunnable.isPause()) {
					playBackRunnable.Pause();
				}
				tvContextPause.setVisibility(View.VISIBLE);
				btContextPlay.setBackgroundResource(R.drawable.playback_play);
				playBackRunnable.moveCanvas(msg.arg1);
				isMoving = true;
				break;
			}
		};
	};

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Resumes a paused thread, or loads the file at readFilePost if none has started.
		continuePlay();
	}

	/**
	 * isMoving is set by thumbnail touches and cleared on resume; isDrawEnd blocks the play button
	 * after the last file.
	 */
	private boolean isMoving = false, isDrawEnd = false;

	private void pausePlay() {
		if (!playBackRunnable.isPause()) {
			tvContextPause.setText(R.string.playback_ecg_pause);
			btContextPlay.setBackgroundResource(R.drawable.playback_play);
			playBackRunnable.Pause();
			tvContextPause.setVisibility(View.VISIBLE);
		}
	}

	private void continuePlay() {
		if (drawThread != null) {
			// Only a paused runnable is continued, so a resume while already playing changes
			// nothing.
			if (playBackRunnable.isPause()) {
				btContextPlay.setBackgroundResource(R.drawable.playback_pause);
				playBackRunnable.Continue();
				tvContextPause.setVisibility(View.INVISIBLE);
			}
		} else if (drawFile != null && readFilePost < drawFile.length) {
			readFile(drawFile[readFilePost].getAbsolutePath());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen always pauses; onResume continues from the same spot.
		pausePlay();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void stopPlay() {
		// No sleep here, unlike readFile, since no new thread follows.
		if (drawThread != null) {
			playBackRunnable.Stop();
			drawThread = null;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlay();
		// Cleared after stopping so the destroyed activity holds no runnable or thread.
		playBackRunnable = null;
		drawThread = null;
	}

	class LastModifiedFileComparator implements Comparator<Object> {

		public int compare(Object f1, Object f2) {
			// Returns the sign of the difference rather than casting the long to int, which could
			// overflow for far-apart times.
			long diff = ((File) f1).lastModified() - ((File)f2).lastModified();
			if (diff < 0) {
				return -1;
			} else if (diff > 0) {
				return 1;
			} else {
				return 0;
			}
		}
	}
}
