package com.evdenex.btphone.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.fragment.CallLogFragment;
import com.evdenex.btphone.fragment.NewContactFragment;
import com.evdenex.btphone.fragment.NewSettingsFragment;
import com.evdenex.btphone.fragment.SearchRecordFragment;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.services.ContactsPool;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.EvdenexTelphone;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneState;

import java.util.Locale;

/**
 * 主界面: 通话记录、联系人、设置、录音查询四个标签页
 */
public class NewMainActivity extends BaseActivity implements EvdenexTelphone {
	private static final String ACTION_NEWCALLLOG = "com.evdenex.btphone.ACTION_NEWCALLLOG";
	private static final String[] TAGS = {"calllog", "contacts", "settings", "record"};

	public static BtPhoneServices myService;
	/** 已保存的设备被搜索到 */
	public static volatile boolean DevIsDiscover = false;
	/** 本次安装的标识 */
	public static String UUID;

	private SharedPreferences mShare;
	private EvdenexSmartPhone mPhone;
	private MsgReceiver msgReceiver;
	private TabLayout mTabs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_main);
		mShare = getSharedPreferences("newminetel", Context.MODE_PRIVATE);
		UUID = mShare.getString("UUID", "");
		if (UUID.isEmpty()) {
			UUID = java.util.UUID.randomUUID().toString();
			mShare.edit().putString("UUID", UUID).apply();
		}

		// 初始化蓝牙, 用上次连接的方式, 默认 BLE
		int type = mShare.getInt("LastLinkDevType", -1);
		mPhone = EvdenexSmartPhone.getInstance();
		mPhone.Initialize(getApplicationContext(), type == -1 ? TelphoneDevice.TEL_DEV_TYPE_BLE : type);
		mPhone.addObserver(this);

		mTabs = (TabLayout) findViewById(R.id.main_tabs);
		String[] titles = getResources().getStringArray(R.array.main_tabs);
		for (String title : titles) {
			mTabs.addTab(mTabs.newTab().setText(title));
		}
		mTabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			@Override
			public void onTabSelected(TabLayout.Tab tab) {
				showTab(tab.getPosition());
			}

			@Override
			public void onTabUnselected(TabLayout.Tab tab) {
			}

			@Override
			public void onTabReselected(TabLayout.Tab tab) {
			}
		});

		msgReceiver = new MsgReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_NEWCALLLOG);
		filter.addAction(ContactsPool.ACTION_CONTACTS_QUERYED);
		registerReceiver(msgReceiver, filter);

		startService(new Intent(this, ContactsPool.class));
		bindService(new Intent(this, BtPhoneServices.class), mServiceConn, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPhone.removeObserver(this);
		unregisterReceiver(msgReceiver);
		unbindService(mServiceConn);
	}

	private ServiceConnection mServiceConn = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			myService = ((BtPhoneServices.MyBinder) service).getService();
			// 通话记录表由服务创建, 所以服务连上后才加入各标签页
			addTabs();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			myService = null;
		}
	};

	private void addTabs() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.findFragmentByTag(TAGS[0]) == null) {
			Fragment[] fragments = {new CallLogFragment(), new NewContactFragment(), new NewSettingsFragment(), new SearchRecordFragment()};
			FragmentTransaction ft = fm.beginTransaction();
			for (int i = 0; i < fragments.length; i++) {
				ft.add(R.id.main_content, fragments[i], TAGS[i]);
			}
			ft.commitNow();
			// 联系人可能在标签页建好之前就已查询完毕
			if (MyApplication.getInstance().getmContactsInfo() != null) {
				((NewContactFragment) fm.findFragmentByTag(TAGS[1])).contactsQueried();
			}
		}
		showTab(mTabs.getSelectedTabPosition());
	}

	private void showTab(int position) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < TAGS.length; i++) {
			Fragment f = fm.findFragmentByTag(TAGS[i]);
			if (f == null) {
				return;
			}
			if (i == position) {
				ft.show(f);
			} else {
				ft.hide(f);
			}
		}
		ft.commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 设置页用 startActivityForResult 打开设备扫描, 结果经 super 交给 Fragment
		super.onActivityResult(requestCode, resultCode, data);
	}

	private class MsgReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			FragmentManager fm = getSupportFragmentManager();
			if (ACTION_NEWCALLLOG.equals(intent.getAction())) {
				CallLogFragment f = (CallLogFragment) fm.findFragmentByTag(TAGS[0]);
				if (f != null && f.getView() != null) {
					f.setAllCall();
				}
			} else if (ContactsPool.ACTION_CONTACTS_QUERYED.equals(intent.getAction())) {
				NewContactFragment f = (NewContactFragment) fm.findFragmentByTag(TAGS[1]);
				if (f != null && f.getView() != null) {
					f.contactsQueried();
				}
			}
		}
	}

	/** 自动重连开关 */
	public static void doAutoConnect(boolean autoConnect) {
		myService.setAutoConnect(autoConnect);
	}

	/** 保存默认连接的设备 */
	public static void saveConnect(String address, int type, boolean haveDefConn, boolean autoConnect) {
		SharedPreferences share = MyApplication.getInstance().getSharedPreferences("newminetel", Context.MODE_PRIVATE);
		share.edit().putString("LastLinkDevAddress", address)
				.putInt("LastLinkDevType", type)
				.putBoolean("HaveDefConn", haveDefConn)
				.apply();
		doAutoConnect(autoConnect);
	}

	public void doDial(String name, String number, String photoId, long id) {
		myService.dialNumber(name, number, photoId, id);
	}

	public void doDialadd0(String name, String number, String photoId, long id) {
		myService.dialNumberAdd0(name, number, photoId, id);
	}

	public void doOriginalDial(String name, String number, String photoId, long id) {
		myService.dialOriginalNumber(name, number, photoId, id);
	}

	public void deleteCallLog(long logTime) {
		myService.deleteCallLogByTime(logTime);
	}

	private void updateSettings(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				NewSettingsFragment f = (NewSettingsFragment) getSupportFragmentManager().findFragmentByTag(TAGS[2]);
				if (f != null && f.getView() != null) {
					f.setText(text);
					f.changeAdapyter();
				}
			}
		});
	}

	@Override
	public void onDiscover(TelphoneDevice device) {
		if (mShare.getString("LastLinkDevAddress", "").equals(device.getAddr())) {
			DevIsDiscover = true;
		}
	}

	@Override
	public void onConnected(final TelphoneDevice device) {
		// 读版本要等盒子应答, 不占用蓝牙回调线程
		new Thread(new Runnable() {
			@Override
			public void run() {
				saveConnect(device.getAddr(), device.getType(), true, true);
				int ver = mPhone.readFirmwareVersion();
				if (ver > 0) {
					mShare.edit().putString("FirmwareVersion", String.format(Locale.US, "%d.%02d", ver >> 8, ver & 0xFF)).apply();
				}
				updateSettings(getString(R.string.act_Btn_DisConnect));
			}
		}).start();
	}

	@Override
	public void onDisConnected(TelphoneDevice device) {
		DevIsDiscover = false;
		updateSettings(getString(R.string.act_Btn_Connect));
	}

	@Override
	public void onStateChange(TelphoneState state) {
	}

	@Override
	public void onOffhook() {
	}

	@Override
	public void onIncomingCall() {
	}

	@Override
	public void onPhoneCall() {
	}

	@Override
	public void onHangup() {
	}

	@Override
	public void onRemoteHangup() {
	}

	@Override
	public void onAuthenticated() {
	}

	@Override
	public void onSearchError(int code, int value1, int value2) {
	}

	@Override
	public void onRecordReceive(BluetoothRecord record) {
	}

	@Override
	public void onMusicAlarm(short index, String ringName, boolean isAlarm) {
	}

	@Override
	public void onShowCallerId(boolean isDisplay, String phoneNum) {
	}
}
