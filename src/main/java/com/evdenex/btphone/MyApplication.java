/*
 * Holds app-wide state for the phone UI in one Application object: a flag for whether the dial
 * screen is on, cached lists of contacts, blacklist entries and two call-log lists, and the
 * current city, each kept in a plain field with a getter and setter. onCreate stores the instance
 * in a static field so other code can reach it through getInstance, and it records the device
 * model string.
 */
package com.evdenex.btphone;

import android.app.Application;
import android.os.Build;
import android.util.Log;

import com.evdenex.btphone.entity.BlackList;
import com.evdenex.btphone.entity.CallLog;
import com.evdenex.btphone.entity.ContactsInfo;

import java.util.ArrayList;

public class MyApplication extends Application {
	private boolean DialAtyOn = false;
	/**
	 * Lists stay null until a setter runs, and setters keep the caller's reference, so code that
	 * changes a returned list changes the shared one.
	 */
	private ArrayList<ContactsInfo > mContactsInfo;
	private ArrayList<BlackList> mBlackList;
	private ArrayList<CallLog> mPhoneLog;
	private ArrayList<CallLog> mMobileLog;
	private String currentCity;

	public boolean getDialAtyOn() {
		return DialAtyOn;
	}

	public void setDialAtyOn(boolean DialAtyOn) {
		this.DialAtyOn = DialAtyOn;
	}
	public ArrayList<ContactsInfo> getmContactsInfo() {
		return mContactsInfo;
	}

	public void setmContactsInfo(ArrayList<ContactsInfo> mContactsInfo) {
		this.mContactsInfo = mContactsInfo;
	}
	public ArrayList<BlackList> getmBlackList() {
		return mBlackList;
	}

	public void setmBlackList(ArrayList<BlackList> mBlackList) {
		this.mBlackList = mBlackList;
	}



	public ArrayList<CallLog> getmPhoneLog() {
		return mPhoneLog;
	}

	public void setmPhoneLog(ArrayList<CallLog> mPhoneLog) {
		this.mPhoneLog = mPhoneLog;
	}

	public ArrayList<CallLog> getmMobileLog() {
		return mMobileLog;
	}

	public void setmMobileLog(ArrayList<CallLog> mMobileLog) {
		this.mMobileLog = mMobileLog;
	}
	public String getCurrentCity() {
		return currentCity;
	}

	public void setCurrentCity(String currentCity) {
		this.currentCity = currentCity;
	}
	//手机型号获取
	public static String Model;
	/**
	 * Set only in onCreate, so getInstance returns null until the system has created the
	 * Application.
	 */
	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		Model = Build.MODEL;
		Log.w("MyApplication", "启动Application");
	}
}
