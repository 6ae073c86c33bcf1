package com.evdenex.btphone.entity;

import android.graphics.drawable.Drawable;

public class AppInfo {

	public String appName = "";
	public String packageName = "";
	public String versionName = "";
	public int versionCode = 0;
	public Drawable appIcon = null;

	@Override
	public String toString() {
		return appName + " " + packageName + " " + versionName;
	}
}
