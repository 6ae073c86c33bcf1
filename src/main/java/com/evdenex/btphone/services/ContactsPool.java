package com.evdenex.btphone.services;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.util.Log;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.utils.SystemUtil;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;

public class ContactsPool extends Service {
	
	public final static String ACTION_CONTACTS_QUERYED = "com.evdenex.btphone.ACTION_CONTACTS_QUERYED";
	public final static String ACTION_CONTACTS_CHANGED = "com.evdenex.btphone.ACTION_CONTACTS_CHANGED";
	private static final String tag = ContactsPool.class.getSimpleName();
	private MHandler mHandler = new MHandler();
	
	private ContentObserver mObserver = new ContentObserver(mHandler) {
		@Override
		public void onChange(boolean selfChange) {
			Log.i(tag, "联系人数据库改变 selfChange = " + Boolean.toString(selfChange));
			Intent intent = new Intent();
			intent.setAction(ACTION_CONTACTS_CHANGED);
			sendBroadcast(intent);
			new ThreadQuery().start();
		}
	};
	
	private static class MHandler extends Handler{
		@Override
		public void handleMessage(Message msg) {
		}
	}
	
	
	
	@Override 
	public void onCreate() {
		super.onCreate();
		Log.i(tag, "onCreate");
		new ThreadQuery().start();
		getContentResolver().registerContentObserver(
				Contacts.CONTENT_URI, 
				true, 
				mObserver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	
	private class ThreadQuery extends Thread{
		private Cursor cursor;
		private Uri uri = Phone.CONTENT_URI;
		private String[] projection = {Phone._ID,Phone.DISPLAY_NAME,Phone.NUMBER,Phone.SORT_KEY_PRIMARY, Phone.CONTACT_ID,Phone.PHOTO_ID};
		private String sortOrder = Phone.SORT_KEY_PRIMARY + " COLLATE LOCALIZED asc";
		private ArrayList<ContactsInfo> ciList;
		@Override
		public void run() {
			Log.i(tag,"查询联系人线程开始...");
			cursor = getContentResolver().query(uri, projection, null, null, sortOrder);
			ciList = new ArrayList<ContactsInfo>();
			
			if (cursor != null){
				if (cursor.getCount()>0){
					Log.i(tag, "读取到联系人" + String.format("%d", cursor.getCount()));
					try {
						cursor.moveToFirst();
						ContactsInfo ci;
						for (int i=0;i<cursor.getCount();i++){
							cursor.moveToPosition(i);
							String name = cursor.getString(1);	//获取联系人名字
							String number = cursor.getString(2).replace("-", "").replace(" ", "");	//获取联系人电话
							long contactId = cursor.getLong(4); //获取联系人id
							String photoId_tmp = cursor.getString(5);	//获取联系人photoId
							ci = new ContactsInfo();
							ci.setConName(name);
							ci.setConPhoneNum(number);
							ci.setConId(contactId);
							ci.setConPhotoId(photoId_tmp);							
							if (name == null)
								ci.setConName("");
		        			if (!SystemUtil.getDeviceManufacturer().startsWith("HUAWEI")){
		        				if (photoId_tmp != null && Long.parseLong(photoId_tmp, 10) > 0){
		        					Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);  
		        					InputStream input= Contacts.openContactPhotoInputStream(getContentResolver(), contactUri, true);  
		        					if (input != null){
		        						Bitmap contactPhoto = BitmapFactory.decodeStream(input);
		        						input.close();
		        						ci.setConPhotoImage(contactPhoto);
		        					}
		        				}
		        			}
							ciList.add(ci);
						}
						
						/**从MyApplication中获取全局的变量设置存储地址**/
						MyApplication appState;
						appState = ((MyApplication)getApplication());
						if (appState != null){
							appState.setmContactsInfo(ciList);
							Log.w(tag, "添加contacts到application");
						}
						
						/**创建一个广播将查询的结构发送出去-通知界面更新**/
						Intent intent = new Intent();
						intent.setAction(ACTION_CONTACTS_QUERYED);
						sendBroadcast(intent);
						Log.w(tag, "联系人查询完毕发送广播");

					} catch (Exception e) {
						Log.w(tag, "查询联系人过程中发生错误");
						e.printStackTrace();
		                StringWriter sw = new StringWriter();    
		                e.printStackTrace(new PrintWriter(sw, true));    
		                String str = sw.toString();    
		                System.out.println(str);
					}
				}
			}
			if (cursor != null){
				cursor.close();
			}
			Log.i(tag,"查询联系人线程结束");
		}
	}
}
