/*
 * Lets the user pick a ring tone or an alarm tone from a list that the phone core fills in through
 * onMusicAlarm callbacks. The "isAlarm" extra picks the mode, and in each step the alarm branch
 * and the ring branch mirror each other. A click sends the chosen ring's own index to the phone
 * with byte 0x08. Leaving the screen sends the last chosen index again with byte 0xEE, or 0 if
 * nothing was clicked, and stores the checked list position in SharedPreferences so the row can be
 * checked again next time. The activity registers itself as an observer in onCreate and removes
 * itself in onDestroy.
 */
package com.evdenex.btphone.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.btphone.R;

import java.util.ArrayList;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.EvdenexTelphone;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneState;

/**
 * <p> Title: ChooseRingActivity.java </p>
 * <p> Description: 选择铃声</p>
 */
public class ChooseRingActivity extends BaseActivity implements EvdenexTelphone {
	private EvdenexSmartPhone mPhone;
	private ChooseRingAdapter chooseRingAdapter;
	private LayoutInflater mInflator;
	/**
	 * Static, so all instances share it, and each onCreate opens it again.
	 */
	private static SharedPreferences mShare;
	/**
	 * Created by the adapter's constructor; rows are only ever appended, one per onMusicAlarm
	 * callback.
	 */
	private ArrayList<MusicRing> mList;
	/**
	 * The ring index clicked during this visit, or -1 if none was clicked; onDestroy uses it to
	 * choose what to send and whether to save.
	 */
	private int currentIndex = -1;
	private boolean isAlarm;
	private int curAlarm = -1;
	private int curRing = -1;
	private ListView musicAlarm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_choose_ring);

		// 侧栏返回键监听
		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
		}

		// A new activity starts with mPhone null, so it always takes the shared instance here
		// before registering as an observer.
		if (mPhone == null) {
			mPhone = EvdenexSmartPhone.getInstance();
		}
		// 添加观察者
		mPhone.addObserver(this);

		mShare = getSharedPreferences("newminetel", MODE_PRIVATE);
		curAlarm = mShare.getInt("CurrentAlarm", -1);
		curRing = mShare.getInt("CurrentRing", -1);

		Intent intent = getIntent();
		// If the extra is missing, the screen defaults to alarm mode.
		isAlarm = intent.getBooleanExtra("isAlarm", true);

		chooseRingAdapter = new ChooseRingAdapter();
		musicAlarm = (ListView) findViewById(R.id.chooseRing);// 初始化 ListView
		musicAlarm.setAdapter(chooseRingAdapter);
		musicAlarm.setOnItemClickListener(setRing);
		if (isAlarm) {
			if (curAlarm != -1) {
				// The stored value is the list position of the row picked on the last visit, which
				// need not be the ring's own index minus one.
				musicAlarm.setItemChecked(curAlarm, true);
			}
		} else {
			if (curRing != -1) {
				musicAlarm.setItemChecked(curRing, true);
			}
		}
	}

	private class ChooseRingAdapter extends BaseAdapter {

		/**
		 * Sets up the activity's mList and mInflator, which addRing, getView and the click
		 * listener depend on.
		 */
		public ChooseRingAdapter() {
			super();
			mList = new ArrayList<MusicRing>();
			mInflator = getLayoutInflater();
		}

		public void addRing(MusicRing ring) {
			mList.add(ring);
		}

		public MusicRing getRing(int position) {
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener finds the ring by position, not by id.
			return 0;
		}

		@Override
		public View getView(int position, View mView, ViewGroup parent) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (mView == null) {
				// A recycled view keeps its holder in its tag, so only new rows are inflated and
				// searched.
				mView = mInflator.inflate(R.layout.adapter_musicring, null);
				viewHolder = new ViewHolder();
				viewHolder.mName = (TextView) mView.findViewById(R.id.ring_name);
				mView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) mView.getTag();
			}

			MusicRing ring = mList.get(position);
			viewHolder.mName.setText(ring.getRingName());
			return mView;
		}

		private class ViewHolder {
			TextView mName;
		}

	}

	private class MusicRing {
		String ringName;
		/**
		 * The ring's own index as the phone reported it; this, not the list position, is what gets
		 * sent back.
		 */
		short index;
		boolean isAlarm;

		public String getRingName() {
			return ringName;
		}

		public void setRingName(String ringName) {
			this.ringName = ringName;
		}

		public short getIndex() {
			return index;
		}

		public void setIndex(short index) {
			this.index = index;
		}

		public void setAlarm(boolean isAlarm) {
			this.isAlarm = isAlarm;
		}

		public boolean getIsAlarm() {
			return isAlarm;
		}
	}

	private AdapterView.OnItemClickListener setRing =new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The position selects the row, and the row carries the ring's index: row 2 may hold
			// index 5, and then 5 is what gets sent.
			short index = chooseRingAdapter.getRing(position).getIndex();
			currentIndex = index;
			if (isAlarm) {
				// The short is narrowed to a byte, which keeps only the low 8 bits, so index 300
				// would be sent as 44.
				mPhone.setMusicAlarm((byte) 0x08, (byte) index);
			} else {
				mPhone.setMusicRing((byte) 0x08, (byte) index);
			}
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:// 点击返回图标事件
			finish();
			return true;
		}
		// Returning false for any other item leaves it to other handlers.
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		SharedPreferences.Editor editor = mShare.edit();
		if (isAlarm) {
			// With no click this visit, 0 is sent and nothing is written, so the position saved on
			// an earlier visit stays.
			if (currentIndex == -1) {
				mPhone.setMusicAlarm((byte) 0xEE, (byte) 0x00);
			} else {
				mPhone.setMusicAlarm((byte) 0xEE, (byte) currentIndex);
				editor.putInt("CurrentAlarm", musicAlarm.getCheckedItemPosition());
			}
		} else {
			if (currentIndex == -1) {
				mPhone.setMusicRing((byte) 0xEE, (byte) 0x00);
			} else {
				mPhone.setMusicRing((byte) 0xEE, (byte) currentIndex);
				editor.putInt("CurrentRing", musicAlarm.getCheckedItemPosition());
			}
		}
		editor.apply();
		// Reset so that a later callback or destroy does not reuse this visit's pick.
		currentIndex = -1;
		// 移除观察者
		mPhone.removeObserver(this);
	}

	@Override
	public void onMusicAlarm(final short index, final String ringName, final boolean isAlarm) {
		// The ring is built on the calling thread, and the list change and refresh are posted to
		// the main thread, where the ListView reads the list.
		final MusicRing mRing = new MusicRing();
		mRing.setRingName(ringName);
		mRing.setIndex(index);
		mRing.setAlarm(isAlarm);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				chooseRingAdapter.addRing(mRing);
				chooseRingAdapter.notifyDataSetChanged();
			}
		});

	}

	/**
	 * The empty callbacks below exist only to satisfy EvdenexTelphone.
	 */
	@Override
	public void onStateChange(TelphoneState state) {
	}

	@Override
	public void onPhoneCall() {
	}

	@Override
	public void onIncomingCall() {
	}

	@Override
	public void onHangup() {
	}

	@Override
	public void onOffhook() {
	}

	@Override
	public void onRecordReceive(BluetoothRecord record) {
	}

	@Override
	public void onDiscover(TelphoneDevice telphoneDevice) {
	}

	@Override
	public void onSearchError(int code, int value1, int value2) {
	}

	@Override
	public void onAuthenticated() {
	}

	@Override
	public void onConnected(TelphoneDevice telphoneDevice) {
	}

	@Override
	public void onDisConnected(TelphoneDevice telphoneDevice) {
	}

	@Override
	public void onShowCallerId(boolean isCallerId, String callerId) {
	}

	@Override
	public void onRemoteHangup() {
	}


}
