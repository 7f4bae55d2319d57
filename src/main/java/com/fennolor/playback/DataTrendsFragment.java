/*
 * Shows stored health readings from the last 3, 7 or 30 days as a chart, plus the details of the
 * point the user taps. The host activity passed to setFather supplies dataMode. In onCreateView
 * that mode picks the detail panel, rank labels, rank colours and y-axis ticks; in changeDataByDay
 * it picks the database query, the error rule and the rank for each record. changeDataByDay
 * rebuilds the line maps, x labels, error indices and showDatas, then hands them to
 * ChartXYLineView. A tapped point reaches selectItem, which plays fade-out animations;
 * animationListener then writes the new texts and fades them back in. setFather must run before
 * onCreateView, and onCreateView before dataInit.
 */
package com.fennolor.playback;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.RadioButton;
import android.widget.TextView;

import com.fennolor.Health.MainActivity;
import com.fennolor.Health.R;
import com.fennolor.constant.BaseData;
import com.fennolor.draw.DrawRound;
import com.fennolor.draw.MeasureGradelRect;
import com.fennolor.tools.AnimationUtil;
import com.fennolor.tools.MeasureResult;
import com.fennolor.user.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataTrendsFragment extends BaseTabFragment {
	
	private static final String TAG = "frf";

	public static DataTrendsFragment newInstance() {
		return new DataTrendsFragment();
	}

	/**
	 * Stays null until setFather runs; onCreateView and changeDataByDay both read its dataMode and
	 * changeDataByDay also reads mySqlManager, so the host must call setFather first.
	 */
	private BasePlayBackActivity father;
	
	/**
	 * 分级色块的颜色
	 */
	private int[] randBGColor = null;
	/**
	 * 评级等级文字
	 */
	private String[] randStrings;
	
	/**
	 * Receives the lines, x labels, y ticks and error indices from changeDataByDay, and reports
	 * taps through pointClickListener.
	 */
	private ChartXYLineView chartView;
	private View viewLayout = null;
	private TextView tv_infoTime;
	private TextView tv_arg1;
	private TextView tv_arg2;
	private TextView tv_arg3;
	private TextView tv_rand;
	/**
	 * The container of the detail panel; dataInit starts the AnimationUtil.RightOut(0) animation
	 * on it after the first load.
	 */
	private View dataListAnimation;
	
	/**
	 * Round background behind the rank text; selectItem sets its colour from randBGColor by rank.
	 */
	private DrawRound randBG;
	
	private RadioButton rb_select1;
	private RadioButton rb_select2;
	private RadioButton rb_select3;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	/**
	 * Reads father.dataMode to fill in the fields used later by changeDataByDay and selectItem. A
	 * mode without a branch here leaves randStrings, randBGColor and the tv_arg fields unset and
	 * yList empty.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		viewLayout = inflater.inflate(R.layout.fragment_data_play_back_nibp_trends, container, false);
		chartView = (ChartXYLineView) viewLayout.findViewById(R.id.chartXYLineView);
		chartView.setPointClickListener(pointClickListener);
		tv_infoTime = (TextView) viewLayout.findViewById(R.id.playback_nibp_info_time);
		tv_rand = (TextView) viewLayout.findViewById(R.id.playback_nibp_rand);
		MeasureGradelRect measureGradelRect = (MeasureGradelRect) viewLayout.findViewById(R.id.measureGradeRect);
		yList.clear(); // a view made again takes the ticks again, not twice
		// Mode 0 is the only one that uses all three value views (systolic, diastolic, pulse).
		// Modes other than 0 and 1 assign only tv_arg1, so selectItem's null checks skip tv_arg2
		// and tv_arg3 there.
		if (father.dataMode == 0) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_nibp).setVisibility(View.VISIBLE);
			// 分级改成bp的
			randStrings = getResources().getStringArray(R.array.bp_rank);
			// 色块改成bp的
			randBGColor = getResources().getIntArray(R.array.color_nibp_rank_colors);
			
			measureGradelRect.setStyle(1);
			
			// Six ticks from 0 to 250 in steps of 50: 0, 50, 100, 150, 200, 250.
			for (int i = 0; i < 6; i++) {
				yList.add(i * 50f);
			}
			
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_nibp_data_sys);
			tv_arg2 = (TextView) viewLayout.findViewById(R.id.playback_nibp_data_dia);
			tv_arg3 = (TextView) viewLayout.findViewById(R.id.playback_nibp_data_pr);
		}
		else if (father.dataMode == 1) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_spo).setVisibility(View.VISIBLE);
			// 分级改成spo2的
			randStrings = getResources().getStringArray(R.array.spo2_rank_replay);
									
			// 色块改成spo2的
			randBGColor = getResources().getIntArray(R.array.color_spo2_rank_colors);
			
			measureGradelRect.setStyle(0);
			// Six ticks from 20 to 120 in steps of 20; unlike the other modes, there is no zero
			// tick.
			for (int i = 1; i <= 6; i++) {
				yList.add(i * 20f);
			}
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_spo_data_spo);
			tv_arg2 = (TextView) viewLayout.findViewById(R.id.playback_spo_data_pr);
			tv_arg3 = (TextView) viewLayout.findViewById(R.id.playback_spo_data_pi);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg1_text)).setText(R.string.const_spo2_text);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg2_text)).setText(R.string.const_pr_text);
		}
		else if (father.dataMode == 2) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_tmp).setVisibility(View.VISIBLE);
			randStrings = getResources().getStringArray(R.array.temp_rank_replay);
			randBGColor = getResources().getIntArray(R.array.color_temp_rank_colors);
			measureGradelRect.setStyle(2);
			// The loop runs i = 30, 33, 36, 39, 42, 45, which gives six ticks in the same units as
			// the temperature that changeDataByDay divides by 10.
			for (int i = 30; i <= 45; i+=3) {
				yList.add(i * 1.0f);
			}
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_tmp_data_tmp);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg1_text)).setText(R.string.const_temp_text);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_text).setVisibility(View.GONE);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_view).setVisibility(View.GONE);
		}
		else if (father.dataMode == 3) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_glu).setVisibility(View.VISIBLE);
			randStrings = getResources().getStringArray(R.array.glu_rank_replay);
			randBGColor = getResources().getIntArray(R.array.color_glu_rank_colors);
			measureGradelRect.setStyle(3);
			// The loop runs i = 0, 4, …, 28, so there are eight ticks: 0, 4.8, 9.6, … up to 33.6.
			for (int i = 0; i < 30; i+=4) {
				yList.add(i * 1.2f);
			}
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_glu_data_glu);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg1_text)).setText(R.string.const_glu_text);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_text).setVisibility(View.GONE);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_view).setVisibility(View.GONE);
		}
		else if (father.dataMode == 6) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_weight).setVisibility(View.VISIBLE);
			randStrings = getResources().getStringArray(R.array.bmi_rand);
			randBGColor = getResources().getIntArray(R.array.color_bmi_rank_colors);
			measureGradelRect.setStyle(6);
			// Seven ticks: 0, 20, 40, 60, 80, 100 and 120.
			for (int i = 0; i <= 120; i+=20) {
				yList.add(i * 1.0f);
			}
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_glu_data_weight);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg1_text)).setText(R.string.const_weight_text);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_text).setVisibility(View.GONE);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_view).setVisibility(View.GONE);
		}
		else if (father.dataMode == 7) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_ua).setVisibility(View.VISIBLE);
			randStrings = getResources().getStringArray(R.array.other_rank);
			randBGColor = getResources().getIntArray(R.array.color_other_rank_colors);
			measureGradelRect.setStyle(4);
			// The loop runs i = 0, 2, …, 12, which gives seven ticks of about 0.0, 0.2, … 1.2
			// (float products, so not exact).
			for (int i = 0; i <= 12; i+=2) {
				yList.add(i * 0.1f);
			}
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_ua_data);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg1_text)).setText(R.string.const_ua_text);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_text).setVisibility(View.GONE);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_view).setVisibility(View.GONE);
		}
		else if (father.dataMode == 8) {
			viewLayout.findViewById(R.id.fragment_data_playback_trends_showdata_chol).setVisibility(View.VISIBLE);
			randStrings = getResources().getStringArray(R.array.chol_rank_replay);
			randBGColor = getResources().getIntArray(R.array.color_chol_rank_colors);
			measureGradelRect.setStyle(5);
			// Seven ticks: 0, 1.2, 2.4, … 7.2.
			for (int i = 0; i <= 6; i++) {
				yList.add(i * 1.2f);
			}
			tv_arg1 = (TextView) viewLayout.findViewById(R.id.playback_chol_data);
			((TextView)viewLayout.findViewById(R.id.playback_trends_tips_arg1_text)).setText(R.string.const_chol_text);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_text).setVisibility(View.GONE);
			viewLayout.findViewById(R.id.playback_trends_tips_arg2_view).setVisibility(View.GONE);
		}
		
		dataListAnimation = viewLayout.findViewById(R.id.playback_nibp_view_animation);
		randBG = (DrawRound) viewLayout.findViewById(R.id.playback_nibp_rand_bg);
		// The background colour should change without its own drawing animation; selectItem scales
		// it separately with a scale animation.
		randBG.setIsDrawAnimation(false);
		
		rb_select1 = (RadioButton) viewLayout.findViewById(R.id.playback_data_date_select_1);
		rb_select2 = (RadioButton) viewLayout.findViewById(R.id.playback_data_date_select_2);
		rb_select3 = (RadioButton) viewLayout.findViewById(R.id.playback_data_date_select_3);
		
		// All three buttons share one listener, which tells them apart by view id.
		rb_select1.setOnClickListener(mOnClickListener);
		rb_select2.setOnClickListener(mOnClickListener);
		rb_select3.setOnClickListener(mOnClickListener);
		
		return viewLayout;
	}

	/**
	 * Maps the three range buttons to 3, 7 and 30 days; any other id does nothing.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.playback_data_date_select_1:
				changeDataByDay(3);
				break;
			case R.id.playback_data_date_select_2:
				changeDataByDay(7);
				break;
			case R.id.playback_data_date_select_3:
				changeDataByDay(30);
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Filled anew for each created view. The chart receives this list on every data reload.
	 */
	private List<Float> yList = new ArrayList<Float>();
	/**
	 * X-axis labels, one TIME string per record, in query order. Indices in this list match
	 * indices in showDatas and errIndexList.
	 */
	private List<String> xList = new ArrayList<String>();
	/**
	 * First line's values keyed by TIME. Because the key is TIME, two records with the same TIME
	 * keep only the later value here, while xList holds both.
	 */
	private Map<String, Float> line1Map = new HashMap<String, Float>();
	/**
	 * Second line, used only by modes 0 (diastolic) and 1 (pulse rate); the other modes call the
	 * setValue overload without it.
	 */
	private Map<String, Float> line2Map = new HashMap<String, Float>();
	/**
	 * Positions in xList whose record failed the mode's range check; the chart receives it through
	 * setErrPoints.
	 */
	private List<Integer> errIndexList = new ArrayList<Integer>();
	
	/**
	 * Index into showDatas of the point now shown; -1 means none. selectItem uses it to skip
	 * repeat taps, and onAnimationEnd uses it to pick the texts.
	 */
	private int showTextIndex = -1;

	/**
	 * One entry per chart point, in the same order as xList, so a tapped index maps straight to
	 * its record.
	 */
	private List<BaseShowData> showDatas = new ArrayList<BaseShowData>();
	
	/**
	 * Display strings for one record. arg2 and arg3 stay null in the single-value modes; rank
	 * indexes randStrings and randBGColor.
	 */
	class BaseShowData {
		public String arg1;
		public String arg2;
		public String arg3;
		public int error;
		public int rank;
		public String time;
	}
	
	/**
	 * Forwards the tapped point's index, which selectItem treats as a position in showDatas.
	 */
	private ChartXYLineView.OnPointClickListener pointClickListener = new ChartXYLineView.OnPointClickListener() {
		@Override
		public void onPointClickListener(int index) {
			selectItem(index);
		}
	};
	
	/**
	 * These four sets are built once when the fragment is created and reused on every tap.
	 * onAnimationEnd tells them apart by comparing hashCode against each field.
	 */
	private AnimationSet textOutAnimationSYS = getOutAnimation();
	private AnimationSet textOutAnimationDIA = getOutAnimation();
	private AnimationSet textOutAnimationPR = getOutAnimation();
	private AnimationSet textOutAnimationRand = getOutAnimation();
	/**
	 * 曲线上的点被点击了
	 * @param index
	 */
	private void selectItem(int index) {
		// A second tap on the point already shown replays nothing. An index at or past
		// showDatas.size() is ignored, so a stale index after a reload does nothing.
		if (showTextIndex == index) {
			return;
		}
		
		if (index < showDatas.size()) {
			showTextIndex = index;
			
			BaseShowData baseShowData = showDatas.get(index);
			
			tv_infoTime.setText(getString(R.string.playback_datainfo_time) + ":" + baseShowData.time);
			
			// Ranks below zero show colour 0; for example, NIBP RANK 0 is stored as -1. A rank
			// past the end of the colour array leaves the previous colour in place.
			int rand = baseShowData.rank;
			if (rand < 0) {
				rand = 0;
			}
			Log.i(TAG, "selectItem iRank: " + rand + ",length:" + randBGColor.length);
			if (randBGColor != null && rand < randBGColor.length) {
				randBG.setColor(randBGColor[rand]);
			}
			randBG.startAnimation(AnimationUtil.scaleToMax(0, 500));
			
			// Only the fade-out starts here. The new texts are written in onAnimationEnd, so each
			// value changes while its view is faded out, before it fades back in.
			textOutAnimationRand.setStartOffset(0);
			textOutAnimationRand.setAnimationListener(animationListener);
			tv_rand.startAnimation(textOutAnimationRand);
			
			textOutAnimationSYS.setStartOffset(0);
			textOutAnimationSYS.setAnimationListener(animationListener);
			if (tv_arg1 != null) {
				tv_arg1.startAnimation(textOutAnimationSYS);
			}
			
			// Start offsets of 0, 50 and 100 ms make the three values change one after another,
			// left to right.
			textOutAnimationDIA.setStartOffset(50);
			textOutAnimationDIA.setAnimationListener(animationListener);
			if (tv_arg2 != null) {
				tv_arg2.startAnimation(textOutAnimationDIA);
			}
			
			textOutAnimationPR.setStartOffset(100);
			textOutAnimationPR.setAnimationListener(animationListener);
			if (tv_arg3 != null) {
				tv_arg3.startAnimation(textOutAnimationPR);
			}
		}
	}
	
	/**
	 * Only onAnimationEnd does work: it runs once per fade-out set and updates the view that the
	 * finished set belongs to.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			
			// The guard stops a reload from breaking a fade-out still in flight. changeDataByDay
			// clears showDatas and resets showTextIndex to -1, so a pending end-callback writes
			// nothing.
			if (showDatas.size() >= 1 && showTextIndex != -1) {
				String ARG1 = showDatas.get(showTextIndex).arg1;
				String ARG2 = showDatas.get(showTextIndex).arg2;
				String ARG3 = showDatas.get(showTextIndex).arg3;
				int ERROR = showDatas.get(showTextIndex).error;
				int RANK = showDatas.get(showTextIndex).rank;
				
				int hashCode = animation.hashCode();
				if (hashCode == textOutAnimationSYS.hashCode()) {
					if (tv_arg1 != null) {
						tv_arg1.setText(ARG1);
						startTextViewAnimation(tv_arg1, 0);
					}
				}
				else if (hashCode == textOutAnimationDIA.hashCode()) {
					if (tv_arg2 != null) {
						tv_arg2.setText(ARG2);
						startTextViewAnimation(tv_arg2, 0);
					}
				}
				else if (hashCode == textOutAnimationPR.hashCode()) {
					if (tv_arg3 != null) {
						tv_arg3.setText(ARG3);
						startTextViewAnimation(tv_arg3, 0);
					}
				}
				else if (hashCode == textOutAnimationRand.hashCode()) {
					// The same clamp and bounds check as selectItem's colour lookup, applied to
					// the label array. The fade-in still runs even if the label was not replaced.
					int iRank = RANK;
					if (iRank < 0) {
						iRank = 0;
					}
					
					if (randStrings != null && iRank < randStrings.length) {
						tv_rand.setText(randStrings[iRank]);
					}
					
					startTextViewAnimation(tv_rand, 0);
				}
				
			}
		}
	};
	
	
	/**
	 * Loads the 3-day range first, matching the first range button. chartView and
	 * dataListAnimation must already exist, so this runs only after onCreateView.
	 */
	@Override
	public void dataInit() {
		changeDataByDay(3);
		dataListAnimation.startAnimation(AnimationUtil.RightOut(0));
	}
	
	/**
	 * Clears all shared collections before the query, so a range with no records leaves an empty
	 * chart. For each record it fills the x label, the line values, the error index and a
	 * BaseShowData at the same index i.
	 */
	private void changeDataByDay(int day) {
		line1Map.clear();
		line2Map.clear();
		xList.clear();
		errIndexList.clear();
		showDatas.clear();
		showTextIndex = -1; // no point of the new range is chosen yet
		
		if (father.dataMode == 0) {
			// A null result skips the loop; the chart still gets the cleared, empty collections.
			List<BaseData.NIBP> nibpDatas = father.mySqlManager.getNIBPDataByDay(MainActivity.getUserID(), day);
			if (nibpDatas != null) {
				for (int i = 0; i < nibpDatas.size(); i++) {
					int dataDia = nibpDatas.get(i).DIA;
					int dataSys = nibpDatas.get(i).SYS;
					int dataPr = nibpDatas.get(i).PR;
					// The stored RANK is shifted to start at 0. A record counts as an error when
					// the shifted rank is above 2: stored RANK 4 becomes 3, which is an error,
					// while RANK 3 becomes 2, which is not.
					int dataRand = nibpDatas.get(i).RANK - 1;
					int error = 0;
					if (dataRand > 2) {
						error = 1;
					}
					String time = nibpDatas.get(i).TIME;
					
					line1Map.put(time, Float.valueOf(dataSys));
					line2Map.put(time, Float.valueOf(dataDia));
					
					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = "" + dataSys;
					baseShowData.arg2 = "" + dataDia;
					baseShowData.arg3 = "" +dataPr;
					baseShowData.time = time;
					baseShowData.error = error;
					baseShowData.rank = dataRand;
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, line2Map, xList, yList);
			chartView.setIsIntY(true);
		}
		else if (father.dataMode == 1) {
			// PI is kept as its stored string and is shown only in the third value view, not drawn
			// on the chart.
			List<BaseData.SPO2_S> spoDatas = father.mySqlManager.getSPODataByDay(MainActivity.getUserID(), day);
			if (spoDatas != null) {
				for (int i = 0; i < spoDatas.size(); i++) {
					int dataSPO2 = spoDatas.get(i).SPO2;
					int dataPR = spoDatas.get(i).PR;
					String dataPI = spoDatas.get(i).PI;
					String time = spoDatas.get(i).TIME;
					
					line1Map.put(time, Float.valueOf(dataSPO2));
					line2Map.put(time, Float.valueOf(dataPR));
					
					// Either check can set the error flag. For example, SpO2 97 with pulse 105 is
					// flagged by the pulse rule alone, and SpO2 95 with pulse 70 by the SpO2 rule
					// alone.
					int error = 0;
					if (dataSPO2 <= 95) {
						error = 1;
					}
					if (dataPR >= 100 || dataPR <= 60) {
						error = 1;
					}

					// 计算分级
					int rank = 0;
					int spo2Rank = MeasureResult.getSpO2Rank(dataSPO2);
					int prRank = MeasureResult.getPRRank(dataPR);

					// The shown rank is the worse of the two MeasureResult ranks, capped at 2. For
					// example, ranks 1 and 3 give 3, which is capped to 2.
					rank = spo2Rank > prRank ? spo2Rank : prRank;
					if (rank >= 2) {
						rank = 2;
					}

					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = "" + dataSPO2;
					baseShowData.arg2 = "" + dataPR;
					baseShowData.arg3 = dataPI;
					baseShowData.time = time;
					baseShowData.error = error;
					baseShowData.rank = rank;// 初步的取的大的那个
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, line2Map, xList, yList);
			chartView.setIsIntY(true);
		}
		else if (father.dataMode == 2) {
			List<BaseData.TMP> tmpDatas = father.mySqlManager.getTEMPDataByDay(MainActivity.getUserID(), day);
			if (tmpDatas != null) {
				for (int i = 0; i < tmpDatas.size(); i++) {
					// TMP1 is stored in tenths of a degree, so 368 becomes 36.8, which lies inside
					// 35.8–37.4 and is not an error.
					float dataT = Float.valueOf(tmpDatas.get(i).TMP1) / 10f;
					int rank = MeasureResult.getTempRank(dataT);
					int error = 0;
					if (dataT < 35.8f || dataT > 37.4f) {
						error = 1;
					}
					
					String time = tmpDatas.get(i).TIME;
					
					line1Map.put(time, Float.valueOf(dataT));
					
					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = "" + dataT;
					baseShowData.time = time;
					baseShowData.error = error;
					baseShowData.rank = rank;
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, xList, yList);
			chartView.setIsIntY(true);
		}
		else if (father.dataMode == 3) {
			List<BaseData.GLU> gluDatas = father.mySqlManager.getGLUDataByDay(MainActivity.getUserID(), day);
			if (gluDatas != null) {
				for (int i = 0; i < gluDatas.size(); i++) {
					String dataGLU = gluDatas.get(i).GLU;
					// Float.valueOf throws NumberFormatException on a string it cannot parse,
					// which ends this reload partway through. The chart keeps whatever it was
					// given by the last reload.
					float dataGluValue = Float.valueOf(dataGLU);
					int rand = MeasureResult.getGLURank(dataGluValue);
					int error = 0;
					// Flagged outside 1.1–6.1: 6.2 is an error, while 6.1 and 1.1 themselves are
					// not.
					if (dataGluValue > 6.1f || dataGluValue < 1.1f) {
						error = 1;
					}
					String time = gluDatas.get(i).TIME;
					
					line1Map.put(time, dataGluValue);
					
					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = dataGLU;
					baseShowData.time = time;
					baseShowData.error = error;
					baseShowData.rank = rand;
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, xList, yList);
		}
		else if (father.dataMode == 8) {
			List<BaseData.CHOL> cholDatas = father.mySqlManager.getCHOLDataByDay(MainActivity.getUserID(), day);
			if (cholDatas != null) {
				for (int i = 0; i < cholDatas.size(); i++) {
					String dataCHOL = cholDatas.get(i).CHOL;
					float dataCHOLValue = Float.valueOf(dataCHOL);
					int error = 0;
					// Flagged outside 2.59–5.2; both ends count as in range.
					if (dataCHOLValue > 5.2f || dataCHOLValue < 2.59f) {
						error = 1;
					}
					String time = cholDatas.get(i).TIME;
					
					line1Map.put(time, dataCHOLValue);
					
					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = dataCHOL;
					baseShowData.time = time;
					baseShowData.error = error;
					baseShowData.rank = MeasureResult.getCHOLRank(dataCHOLValue);
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, xList, yList);
		}
		else if (father.dataMode == 7) {
			List<BaseData.UA> uaDatas = father.mySqlManager.getUADataByDay(MainActivity.getUserID(), day);
			if (uaDatas != null) {
				for (int i = 0; i < uaDatas.size(); i++) {
					String dataUA = uaDatas.get(i).UA;
					float dataUAValue = Float.valueOf(dataUA);
					int error = 0;
					// Flagged outside 0.18–1.19; both ends count as in range.
					if (dataUAValue > 1.19f || dataUAValue < 0.18f) {
						error = 1;
					}
					String time = uaDatas.get(i).TIME;
					
					line1Map.put(time, dataUAValue);
					
					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = dataUA;
					baseShowData.time = time;
					baseShowData.error = error;
					// Uses the error flag as the rank, so UA shows only rank 0 (in range) or rank
					// 1 (out of range).
					baseShowData.rank = error;
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, xList, yList);
		}
		else if (father.dataMode == 6) {
			// The chart line is the weight, but the error flag and rank come from the record's BMI
			// string, not from the weight.
			List<BaseData.WEIGHT> weightDatas = father.mySqlManager.getWeightDataByData(MainActivity.getUserID(), day);
			if (weightDatas != null) {
				for (int i = 0; i < weightDatas.size(); i++) {
					String dataWEIGHT = weightDatas.get(i).WEIGHT;
					float dataWEIGHTValue = Float.valueOf(dataWEIGHT);
					int error = 0;
					// Every BMI rank except 1 (normal) marks the point as an error. The shown rank is
					// computed again from the same BMI string.
					int bmiRand = UserInfo.getBMIRand(Float.valueOf(weightDatas.get(i).BMI));
					if (bmiRand != 1) {
						error = 1;
					}
					String time = weightDatas.get(i).TIME;
					
					line1Map.put(time, dataWEIGHTValue);
					
					if (error == 1) {
						errIndexList.add(i);
					}
					xList.add(time);
					
					BaseShowData baseShowData = new BaseShowData();
					baseShowData.arg1 = dataWEIGHT;
					baseShowData.time = time;
					baseShowData.error = error;
					baseShowData.rank = UserInfo.getBMIRand(Float.valueOf(weightDatas.get(i).BMI));
					showDatas.add(baseShowData);
				}
			}
			chartView.setValue(line1Map, xList, yList);
		}
		
		// Sent after setValue in every mode, including modes without a branch here, which send an
		// empty list.
		chartView.setErrPoints(errIndexList);
	}
	
	/**
	 * Must be called before the view is created; see the father field.
	 */
	public void setFather(BasePlayBackActivity father) {
		this.father = father;
	}

	/**
	 * A 100 ms shrink combined with a fade from fully visible to invisible. AnimationSet(false)
	 * lets each child keep its own interpolator.
	 */
	private AnimationSet getOutAnimation() {
		AnimationSet outAnimationSet = new AnimationSet(false);
		outAnimationSet.addAnimation(AnimationUtil.sacleToMin(0, 100));
		outAnimationSet.addAnimation(AnimationUtil.getAlpha(1f, 0f, 0, 100));
		return outAnimationSet;
	}
	
	/**
	 * A 200 ms grow combined with a fade from 0.3 to 1 that plays after a value is replaced. Every
	 * caller in this class passes delay 0.
	 */
	private void startTextViewAnimation(TextView tv, int delay) {
		AnimationSet inAnimationSet = new AnimationSet(false);
		inAnimationSet.addAnimation(AnimationUtil.scaleToMax(delay, 200));
		inAnimationSet.addAnimation(AnimationUtil.getAlpha(0.3f, 1f, delay, 200));
		tv.startAnimation(inAnimationSet);
	}
}
