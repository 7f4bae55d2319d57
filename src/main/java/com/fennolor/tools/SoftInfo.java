/*
 * Holds the fields describing one software update: file size, Chinese and English messages,
 * download path and package info.
 */
package com.fennolor.tools;

import android.content.pm.PackageInfo;

public class SoftInfo {

	public int size;//文件大小
	public String msg_zh;//升级信息(中文)
	public String msg_EN;//升级信息(英文)
	public String downLoadPath;//下载路径
	public PackageInfo mPackageInfo; 
}
