package com.evdenex.btphone.utils;

public class SystemUtil
{
	public static String getSystemVersion() { //Android版本
		return android.os.Build.VERSION.RELEASE;
	}

	public static String getSystemModel() {
		return android.os.Build.MODEL;
	}

	public static String getDeviceManufacturer() { //手机厂商
		return android.os.Build.MANUFACTURER;
	}

	public static String getDeviceBoard() { //品牌
		return android.os.Build.BOARD;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("厂商:" + getDeviceManufacturer() + " ");
		sb.append("品牌:" + getDeviceBoard() + " ");
		sb.append("型号:" + getSystemModel() + " ");
		sb.append("版本:" + getSystemVersion());

		return sb.toString();
	}
}
