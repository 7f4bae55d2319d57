/*
 * Shows one of several help screens chosen by the "flag" string extra of the starting intent. It
 * can show an about screen with the installed version name, an expandable question-and-answer
 * list, or a web view loading a bundled asset page or a web address. getLayoutView and onCreate
 * both read the same flag, so the layout one picks must hold the views the other's branch looks
 * up. The question list comes from two string arrays, with the answers split on '|' into one child
 * row each, and an inner adapter reads the activity's lists.
 */
package com.fennolor.Health;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennolor.tools.VersionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SettingHelp extends BaseActivity {

	
	
	//帮助
	private ExpandableListView expandableListView; //创建ExpandableListView
	private QuestionAdapter adapter;  //BaseExpandableListAdapter 的实现类
	private List<String> fatherString; //父问题
	/**
	 * Indexed in parallel with fatherString: entry i holds the answer rows shown under question i.
	 */
	private List<List<String>> childString; //子回答

	

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		String str = bundle.getString("flag");
		if (str == null || str.equals("")){
			finish();
		}
		
		WebView webView = (WebView) findViewById(R.id.more_help_webview);
		
		// Stays null for the about and explain screens, so the web view is only loaded for the
		// page-based flags.
		String url = null;
		// Each branch matches one flag value; any other value sets no title and loads nothing.
		if (str.equals("about")){
			mToolbar.setTitle(R.string.setting_help_about);
			
			// Reads the version name from the local package info via VersionManager and shows it
			// in the about layout.
			VersionManager vm = new VersionManager(this);
			com.fennolor.tools.SoftInfo info = vm.getLocalInfo();
			String versionName = info.mPackageInfo.versionName;
			TextView text = (TextView) findViewById(R.id.setting_help_about_ver);
			text.setText(versionName);
		}else if (str.equals("explain")){
			mToolbar.setTitle(R.string.setting_help_help);
			// Fills the expandable list; the explain layout chosen in getLayoutView supplies
			// R.id.questionList.
			loadingQuestionActivity();
		}else if (str.equals("knowledge")){
			mToolbar.setTitle(R.string.setting_help_about);
			url = "file:///android_asset/setting_html/zh/knowledge.html";
		}else if (str.equals("introduce")){
			mToolbar.setTitle(R.string.setting_help_introduce);
			url = "http://www.vendor.example";
		}else if("privacy".equals(str)){
			mToolbar.setTitle("隐私政策");
			url = "file:///android_asset/privacy.html";
		}else if("userProtocol".equals(str)){
			mToolbar.setTitle("用户协议");
			url = "file:///android_asset/protocol.html";
		}
		if(url != null)
			webView.loadUrl(url);

	}

	@Override
	protected int getLayoutView() {
		// Must pick the layout matching onCreate's branch: explain and about get their own
		// layouts, and every other flag gets the shared web-view layout setting_help.
		String str = getIntent().getExtras().getString("flag");
		if (str.equals("explain"))
			return R.layout.setting_help_explain;
		else if (str.equals("about"))
			return R.layout.setting_about;
		else
			return R.layout.setting_help;
	}

	@Override
	protected Toolbar getToolBar() {
		return (Toolbar) findViewById(R.id.maintoolbar);
	}
	
	
	// 加载帮助文件
	private void loadingQuestionActivity(){

		expandableListView = (ExpandableListView) findViewById(R.id.questionList);
		// The arrow image set in getGroupView takes the place of the removed indicator.
		expandableListView.setGroupIndicator(null);// 去掉自带的图片(把图片设为null,需自定义)
		fatherString = Arrays.asList(getResources().getStringArray(R.array.help_q));
		// help_a must have at least as many entries as help_q, because getChildrenCount looks up
		// childString by group position.
		childString = getTwoDimensionalArray(Arrays.asList(getResources()
				.getStringArray(R.array.help_a)));
        //创建adapter对象     
		adapter = new QuestionAdapter(this);
		//给ExpandableListView绑定adapeter
		expandableListView.setAdapter(adapter);

	}
	
	/**
	 * Turns each answer string into a list of rows by trimming it and splitting on '|'. For
	 * example, " A|B " gives [A, B], so that question shows two child rows. String.split drops
	 * trailing empty pieces, so "A|" gives just [A]. The inner lists come from Arrays.asList and
	 * are fixed-size.
	 */
	private List<List<String>> getTwoDimensionalArray(List<String> data) {
		List<List<String>> newList = new ArrayList<List<String>>();
		for (int i = 0; i < data.size(); i++) {
			String[] s;
			s = data.get(i).trim().split("\\|");
			newList.add(Arrays.asList(s));
		}
		return newList;
	}
	
	private class GroupViewHolder {
		TextView question;
		ImageView gv_arrows;
	}
	
	private class ChildView {
		TextView answer;
	}
	
	/**
	 * Serves fatherString as groups and childString as each group's children; both are filled
	 * before setAdapter in loadingQuestionActivity.
	 */
	private class QuestionAdapter extends BaseExpandableListAdapter {

		private LayoutInflater inflater;

		public QuestionAdapter(Context context) {
			this.inflater = LayoutInflater.from(context);
		}

		@Override
		public int getGroupCount() {
			return fatherString.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return childString.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return fatherString.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childString.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Ids are plain positions, so they are reported as unstable.
		 */
		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			GroupViewHolder viewHolder;
			// A new row is inflated only when no recycled view is offered; its holder is kept in
			// the tag so later reuse skips findViewById.
			if (convertView == null) {
				viewHolder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.playback_grouplist, null);
				viewHolder.gv_arrows = (ImageView) convertView
						.findViewById(R.id.playback_grouplist_arrows);
				viewHolder.question = (TextView) convertView
						.findViewById(R.id.playback_grouplist_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GroupViewHolder) convertView.getTag();
			}
			
			// Both branches set the icon because a recycled row still shows the arrow of the group
			// it last displayed.
			if (isExpanded == true) {
				viewHolder.gv_arrows
						.setImageResource(R.mipmap.arrows_up);
			} else {
				viewHolder.gv_arrows
						.setImageResource(R.mipmap.arrows_down_normal);
			}
			viewHolder.question.setText(fatherString.get(groupPosition));

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			ChildView viewHolder;
			
			if (convertView == null) {
				viewHolder = new ChildView();
				convertView = inflater.inflate(R.layout.playback_childother, null);
				viewHolder.answer = (TextView) convertView.findViewById(R.id.pb_childlist_othertext);
				convertView.setTag(viewHolder);
			}else{
				viewHolder = (ChildView) convertView.getTag();
			}
			
			viewHolder.answer.setText(childString.get(groupPosition).get(childPosition));
			
			return convertView;
		}

		/**
		 * Answer rows are display-only and do not respond to clicks.
		 */
		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return false;
		}
	}

}
