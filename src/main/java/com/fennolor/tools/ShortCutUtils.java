/*
 * Asks the home-screen launcher to add or remove a shortcut for the app by broadcasting launcher
 * intents, and checks for an existing shortcut by querying the launcher's favorites provider. Add
 * and remove are one-way broadcasts, so neither reports whether the launcher acted. Removal and
 * the check both identify the shortcut by the app's label, which is read from the PackageManager.
 */
package com.fennolor.tools;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.fennolor.Health.R;
import com.fennolor.Health.WellCome;

public class ShortCutUtils {

	/**
	 * 添加快捷方式
	 */
	public static void addShortcut(Context context) {
		// The launcher that receives this broadcast builds the shortcut from the name,
		// launch-intent and icon extras set below.
		Intent shortcutintent = new Intent(
				"com.android.launcher.action.INSTALL_SHORTCUT");
		// 需要现实的名称
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, context
				.getResources().getString(R.string.const_appname));
		// 不允许重复创建
		shortcutintent.putExtra("duplicate", false);
		// 快捷方式的动作
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// The shortcut opens WellCome explicitly as a MAIN/LAUNCHER activity, so tapping it starts
		// the app at that screen.
		intent.setClassName(context, WellCome.class.getName());
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		shortcutintent.putExtra("duplicate", false);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
		shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(context,
						R.mipmap.appicon));
		// 发送广播。OK
		context.sendBroadcast(shortcutintent);
	}

	/**
	 * 删除快捷方式
	 */
	public static void delShortcut(Context context) {
		Intent shortcut = new Intent(
				"com.android.launcher.action.UNINSTALL_SHORTCUT");
		// If the label lookup throws, appName stays null and the name extra is sent as null.
		String appName = null;
		try {
			PackageManager mPackageManager = context.getPackageManager();
			appName = mPackageManager.getApplicationLabel(mPackageManager
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA)).toString();

		} catch (Exception e) {
		}
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, appName);
		// Removal describes the shortcut by the package's default launch intent, not by the
		// explicit WellCome intent built in addShortcut.
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, context
				.getPackageManager().getLaunchIntentForPackage(
						context.getPackageName()));
		context.sendBroadcast(shortcut);
	}

	
	
	/**
	 * 检测是否创建了桌面快捷方式
	 */
	public static boolean hasShortcut(Context context){
		   String appName = null;
	        try {
	            PackageManager mPackageManager = context.getPackageManager();
	            appName = mPackageManager.getApplicationLabel(
	                    mPackageManager.getApplicationInfo(
	                            context.getPackageName(),
	                            PackageManager.GET_META_DATA)).toString();

	        } catch (Exception e) {
	        }
	        String url = "";
	        // The provider authority depends on the API level: below 8 the older launcher
	        // authority, from 8 on the launcher2 one.
	        if(Build.VERSION.SDK_INT < 8){
	             url = "content://com.android.launcher.settings/favorites?notify=true";
	        }else{
	             url = "content://com.android.launcher2.settings/favorites?notify=true";
	        }
	        Uri CONTENT_URI = Uri.parse(url);
	        // Rows whose title column equals the app label count as a shortcut; any match gives
	        // true, and a null cursor gives false.
	        Cursor cursor = context.getContentResolver().query(CONTENT_URI, null,
	                "title=?", new String[] {appName}, null);
	        if (cursor != null && cursor.getCount() > 0) {
	            return true;
	        }
	        return false;        
	}

}
