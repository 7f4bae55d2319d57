/*
 * Lets the user pick an installed app to send an image file to. The image path arrives as the
 * "imgPath" string extra; if it is missing or the file does not exist, setup stops and the list
 * stays empty. Otherwise the candidate apps from Share.getShareApps become AppInfo entries with
 * label and icon, listed by ShareCustomAdapter. A tap sends an ACTION_SEND intent carrying the
 * file directly to the chosen activity. With no candidate apps, a toast is shown and the activity
 * closes.
 */
package com.fennolor.Health;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fennolor.net.Share;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {
	
	/**
	 * Holds what a list row and the send intent need: the package and activity class name to
	 * address the target, plus the label and icon to display.
	 */
	private class AppInfo {
		private String appPkgName;
		private String AppLauncherClassName;
		private String AppName;
		private Drawable AppIcon;
		
		public void setAppPkgName( String name){
			appPkgName = name;
		}
		public void setAppLauncherClassName(String name){
			AppLauncherClassName = name;
		}
		public void setAppName (String name){
			AppName = name;
		}
		public void setAppIcon( Drawable drawable){
			AppIcon = drawable;
		}
		
		public String getAppPkgName(){
			return appPkgName;
		}
		public String getAppLauncherClassName () {
			return AppLauncherClassName;
		}
		public String getAppName() {
			return AppName;
		}
		public Drawable getAppIcon () {
			return AppIcon;
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_layout);
		// The back control in share_layout simply closes the activity.
		findViewById(R.id.main_title_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				ShareActivity.this.finish();
			}
		});

		initShareWinByLayout();
	}


    private void initShareWinByLayout(){ 
    	String imgPath = getIntent().getStringExtra("imgPath");
    	if (null == imgPath) {
    		return;
    	}
    	// Final so the item click listener below can capture it.
    	final File imageFile = new File(imgPath);
    	if (!imageFile.exists()) {
    		return;
    	}

		ListView listView = (ListView) findViewById(R.id.share_list);

		List<AppInfo> appInfoList = getShareAppList(this);

		// Covers both a null result, when Share.getShareApps returned null, and an empty list.
		if ( appInfoList == null || appInfoList.size() == 0){
			Toast.makeText(this, R.string.share_noAPP, Toast.LENGTH_SHORT).show();
			finish();
			return ;
		}
		
		final ShareCustomAdapter adapter = new ShareCustomAdapter(this, appInfoList);
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
					StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
					StrictMode.setVmPolicy(builder.build());
					builder.detectFileUriExposure();	//android.os.FileUriExposure    file:// Uri exposed
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND); 
				AppInfo info = (AppInfo) adapter.getItem(position);

				// Addresses the intent to the exact activity the user picked instead of letting
				// the system show a chooser.
				intent.setComponent(new ComponentName(info.getAppPkgName(), info.getAppLauncherClassName()));
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		});
		
	}
	
    private class ShareCustomAdapter extends BaseAdapter {
    	
    	private LayoutInflater listContainer;
		private List<AppInfo> appInfo;
		private Context context;
		
		public ShareCustomAdapter(Context context, List<AppInfo> appInfo) {
			this.appInfo = appInfo;
			this.context = context;
			listContainer = LayoutInflater.from(context);	// 创建视图容器并设置上下文  
		}

		@Override
		public int getCount() {
			return appInfo.size();
		}

		@Override
		public Object getItem( int position) {
			return appInfo.get(position);
		}

		@Override
		public long getItemId( int position) {
			return position;
		}
		
		/**
		 * Reuses recycled rows through the Item holder stored in the view tag, and fills icon and
		 * label from the AppInfo at this position.
		 */
		@Override
		public View getView( int position, View convertView, ViewGroup parent) {
			final Item item;
			if (convertView == null) {
				item = new Item();
				// 获取share_item布局文件的视图
				convertView = listContainer.inflate(R.layout.share_item, null);

				item.icon = (ImageView) convertView.findViewById(R.id.share_item_apkimg);
				item.appname = (TextView) convertView.findViewById(R.id.share_item_apkname);

				convertView.setTag(item);// 设置控件集到convertView  
			} else {
				item = (Item) convertView.getTag();
			}
			
			item.icon.setImageDrawable(appInfo.get(position).getAppIcon());
			item.appname.setText(appInfo.get(position).getAppName());

			return convertView;  
		}

		private class Item{
			public ImageView icon;
			public TextView appname;
		}
    }



	/**
	 * Builds one AppInfo per ResolveInfo, loading label and icon through the PackageManager. It
	 * returns null only when Share.getShareApps does, and an empty list when that list is empty.
	 */
	protected List<AppInfo> getShareAppList( Context context){
		List<AppInfo> appInfo = new ArrayList<>();
		final PackageManager pckMan = context.getPackageManager();
		List<ResolveInfo> appList = Share.getShareApps(context);
		if ( null == appList) {
			return null;
		}
		AppInfo info;
		for ( ResolveInfo app : appList) {
			info = new AppInfo();
			info.setAppPkgName(app.activityInfo.packageName);
			info.setAppLauncherClassName( app.activityInfo.name);
			info.setAppName(app.loadLabel(pckMan).toString());
			info.setAppIcon(app.loadIcon(pckMan));
			appInfo.add(info);
		}
		return appInfo;
	}
}
