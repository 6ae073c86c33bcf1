/*
 * Shows an incoming call with the caller's number, name and photo taken from intent extras, and
 * keeps the screen awake and the lock screen off for as long as it is open. It binds to
 * BtPhoneServices so that it can stop that service's ringing when it closes. Hang-up broadcasts
 * close the screen, and a new-number broadcast looks up the contact again and redraws the caller.
 * The refuse button cuts the call off and closes. The answer button retries offHook and then
 * closes. The application's dial-activity flag is true from onCreate until onDestroy.
 */
package com.evdenex.btphone.ui;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.utils.Util;
import com.evdenex.btphone.view.ImageCircleView;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

/**
 * <p> Title: ComeCallActivity.java </p>
 * <p> Description: 接听来电</p>
 */
public class ComeCallActivity extends BaseActivity {

	/**
	 * Created when the activity is constructed on the main thread, so the delayed finish it posts
	 * runs there.
	 */
	private Handler handler = new Handler();

	private EvdenexSmartPhone mPhone;
	private PowerManager.WakeLock mWakelock;
	private KeyguardManager.KeyguardLock mKeyguardLock;
	private MyApplication application;
	private TextView callName;
	private TextView callNum;
	private ImageCircleView callPhoto;
	private String dialName;
	private String dialNumber;
	private String dialPhotoId;
	/**
	 * Stays 0 when the intent has no "dialId" extra.
	 */
	private long dialId;

	private BtPhoneServices myService;
	private MsgReceiver msgReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_come_call);
		// 全局
		application = MyApplication.getInstance();
		application.setDialAtyOn(true);

		if (mPhone == null) {
			mPhone = EvdenexSmartPhone.getInstance();
		}
		// 绑定服务
		Intent bindService = new Intent(ComeCallActivity.this, BtPhoneServices.class);
		// Binding is asynchronous, so myService stays null until onServiceConnected runs.
		bindService(bindService, mServiceConn, Context.BIND_AUTO_CREATE);
		// 注册
		RegisterReceiver();
		// 取得信息
		Intent intent = getIntent();
		dialName = intent.getStringExtra("dialName");
		dialNumber = intent.getStringExtra("dialNumber");
		dialPhotoId = intent.getStringExtra("dialPhoto");
		dialId = intent.getLongExtra("dialId", 0);
		// 设置信息
		initView();
		callNum.setText(dialNumber);

		// With no name, the name view keeps the text from its layout.
		if (dialName != null) {
			callName.setText(dialName);
		}
		// 加载头像
		Bitmap imagePhoto = Util.getHighPhoto(ComeCallActivity.this, dialPhotoId, dialId);
		// The layout's photo stays when no high-resolution photo is found.
		if (imagePhoto != null) {
			callPhoto.setImageBitmap(imagePhoto);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		wakeUpAndUnlock();
	}

	/**
	 * Not calling super keeps the back key from closing the screen; only the buttons or the
	 * broadcasts finish it.
	 */
	@Override
	public void onBackPressed() {
		// 不允许后退
	}

	@Override
	protected void onDestroy() {
		// Without the service (not yet bound, or lost) its ringing is left to the service itself.
		if (myService != null)
			myService.endMusicRinging();// 停止呼叫铃声
		application.setDialAtyOn(false);

		// The receiver and the binding were each made once in onCreate, so each is undone once
		// here.
		unregisterReceiver(msgReceiver);// 注销广播接收器
		unbindService(mServiceConn);// 解绑服务
		// Releases the wake lock taken in the most recent onResume and gives the lock screen back.
		mWakelock.release();// 释放锁
		mKeyguardLock.reenableKeyguard();
		Log.i("ComeCall", "close");
		super.onDestroy();
	}

	private void initView() {
		callName = (TextView) findViewById(R.id.comecall_name);
		callNum = (TextView) findViewById(R.id.comecall_number);
		callPhoto = (ImageCircleView) findViewById(R.id.comecall_photo);
		ImageButton callRefuse = (ImageButton) findViewById(R.id.comecall_refuse);
		ImageButton callRecv = (ImageButton) findViewById(R.id.comecall_offhook);

		callRefuse.setOnClickListener(doRefuse);
		callRecv.setOnClickListener(doOffhook);
	}

	private void RegisterReceiver() {
		msgReceiver = new MsgReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.evdenex.btphone.ACTION_HANGUP");
		intentFilter.addAction("com.evdenex.btphone.ACTION_REHANGUP");
		intentFilter.addAction("com.evdenex.btphone.ACTION_NEWNUM");
		// The RECEIVER_NOT_EXPORTED flag exists from API 33, and with it the receiver gets no
		// broadcasts from other apps; older versions use the form without the flag.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(msgReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(msgReceiver, intentFilter);
		}
	}

	/**
	 * 根据号码匹配联系人并更新来电显示
	 * 
	 * @param number
	 */
	private void updateNumber(String number) {
		// Returns null when no contact matches the number.
		ContactsInfo contactsbyNum = Util.getContactsbyNum(number);
		if (contactsbyNum != null) {
			dialName = contactsbyNum.getConName();
			dialPhotoId = contactsbyNum.getConPhotoId();
			dialId = contactsbyNum.getConId();
			Bitmap photo = Util.getHighPhoto(ComeCallActivity.this, dialPhotoId, dialId);
			updateDialUi(dialName, photo);
		} else {
			// With no match, the name is cleared and the default contact picture is shown.
			Bitmap photo = BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_contact_picture_holo);
			updateDialUi("", photo);
		}
	}

	/**
	 * 更新UI--来电
	 * 
	 * @param name
	 */
	private void updateDialUi(final String name, final Bitmap photo) {
		// Called from the receiver on the main thread, where runOnUiThread runs the update at
		// once; from any other thread it would post it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Reads the field at run time, so it shows the number the latest broadcast stored.
				callNum.setText(dialNumber);
				callName.setText(name);
				callPhoto.setImageBitmap(photo);
			}
		});
	}

	/**
	 * Runs on every onResume, so a screen that turned off during the ring is woken again. The one
	 * keyguard lock stays disabled until onDestroy re-enables it.
	 */
	private void wakeUpAndUnlock() {
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		// One keyguard lock is made and reused on each resume, so the later reenable call undoes
		// the same lock.
		if (mKeyguardLock == null)
			mKeyguardLock = km.newKeyguardLock("unLock");
		mKeyguardLock.disableKeyguard();
		// 释放之前持有的锁,避免重复获取造成泄漏
		if (mWakelock != null && mWakelock.isHeld()) {
			mWakelock.release();
		}
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired, and without a
		// timeout the lock holds until it is released.
		mWakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "bright");
		mWakelock.acquire();
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The cast assumes the binder comes from BtPhoneServices in this same process.
			myService = ((BtPhoneServices.MyBinder) service).getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}
	};

	/**
	 * 接收广播
	 * 
	 */
	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// 本地挂电话
			if (action.equals("com.evdenex.btphone.ACTION_HANGUP")) {
				finish();
			}
			// 远端挂电话
			if (action.equals("com.evdenex.btphone.ACTION_REHANGUP")) {
				finish();
			}
			// 更改来电显示
			if (action.equals("com.evdenex.btphone.ACTION_NEWNUM")) {
				// Only the number comes from the broadcast; the name and the photo are looked up
				// again from it.
				dialNumber = intent.getStringExtra("dialNumber");
				// 匹配联系人和更改头像
				updateNumber(dialNumber);
			}
		}
	}

	private View.OnClickListener doRefuse = new View.OnClickListener() {

		public void onClick(View v) {
			// Closes at once, without checking any result from the phone.
			mPhone.flashCutOff((byte) 100);
			finish();
		}
	};
	// 摘机,失败时最多重试5次
	private View.OnClickListener doOffhook = new View.OnClickListener() {

		public void onClick(View v) {
			try {
				Boolean flag = false;
				int count = 0;
				// Each failed try sleeps 50 ms. Failing twice and then succeeding makes 3 calls
				// and waits 100 ms; five failures make 5 calls and wait 250 ms, all inside the
				// click handler.
				do {
					flag = mPhone.offHook();
					count++;
					if (!flag) {
						Thread.sleep(50);
					}
				} while (!flag && count < 5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			// The finish is posted to run after the click handler returns, whether or not offHook
			// succeeded.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}
			}, 1);
		}
	};

}
