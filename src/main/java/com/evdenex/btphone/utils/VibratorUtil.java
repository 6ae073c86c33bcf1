package com.evdenex.btphone.utils;

import android.app.Activity;
import android.app.Service;
import android.os.Vibrator;

/**
 * 按键震动
 */
public class VibratorUtil {

	/** 震动 milliseconds 毫秒 */
	public static void Vibrate(final Activity activity, long milliseconds) {
		Vibrator vib = (Vibrator) activity.getSystemService(Service.VIBRATOR_SERVICE);
		vib.vibrate(milliseconds);
	}
}
