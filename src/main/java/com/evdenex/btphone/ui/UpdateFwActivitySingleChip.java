package com.evdenex.btphone.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.app.telphone.firmware.FirmwareUpdater;
import com.evdenex.app.telphone.firmware.FirmwareUpdaterSingleChip;
import com.evdenex.btphone.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class UpdateFwActivitySingleChip extends BaseActivity {
	private TextView mLogView;
	private ScrollView mScroll;
	private boolean mWritting;
	private FirmwareUpdater updater = null;
	private EvdenexSmartPhone mPhone;
	private UpHandler upHandler = new UpHandler();
	private PowerManager.WakeLock mWakeLock;
	private PowerManager powerManager;
	private TextView mTargImage;
	private TextView mTarget;
	private TextView mProgressInfo;
	private ProgressBar mProgress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_fw_sc);
		if (mPhone == null) {
			mPhone = EvdenexSmartPhone.getInstance();
		}
		mProgressInfo = (TextView)findViewById(R.id.tw_info);
		mTargImage = (TextView)findViewById(R.id.tw_target);
		mTarget = (TextView)findViewById(R.id.tv_target);
		mProgress = (ProgressBar)findViewById(R.id.pb_progress);
		mLogView = (TextView)findViewById(R.id.textView1);
		mScroll = (ScrollView)findViewById(R.id.scrollView1);
		((Button)findViewById(R.id.btn_fw_run)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doFwRun();
			}
		});
		//屏幕保持常亮，防止锁屏
		powerManager = (PowerManager) getApplicationContext().getSystemService(POWER_SERVICE);
		mWakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "");
		mWakeLock.setReferenceCounted(false);
		mWakeLock.acquire();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mWakeLock.release();
		mPhone.isboxUpdate(false);
	}
	private FirmwareUpdater.OnFirmwareUpdate mFwUpdateCallBack = new FirmwareUpdater.OnFirmwareUpdate() {
		public void onStart(int fwMajor, int fwminor , Date compileTime, long fwFileSize) {
			String s = String.format(getString(R.string.str_hardware_fw_ver)+": %d.%02d, "+
							getString(R.string.str_hardware_size)+": %d, "+
							getString(R.string.str_compile_time)+": "+
							compileTime.toLocaleString(),
					fwMajor, fwminor, fwFileSize);
			Message msg = new Message();
			msg.what = 1;
			msg.arg1 = (int)fwFileSize;
			msg.obj = s;
			upHandler.sendMessage(msg);
		}
		public void onMessage(String msg, int type) {
			Message m = new Message();
			if (type < 0) {
				m.what = 5;
			} else if (type == 0) {
				m.what = 6;
			} else if (type == 1) {
				m.what = 9;
			}else if (type == 2) {
				m.what = 8;
			}else{
				m.what = 7;
			}
			m.obj = msg;
			upHandler.sendMessage(m);
		}
		public void onUpdate(long finishedSize) {
			Message m = new Message();
			m.what = 2;
			m.arg1 = (int)finishedSize;
			upHandler.sendMessage(m);
		}
		@Override
		public void onFinished(boolean result) {
			Message msg = new Message();
			if (result) {
				msg.what = 3;
			} else {
				msg.what = 4;
			}
			upHandler.sendMessage(msg);
		}
	};

	private void doFwRun() {
		if (mPhone.isConnected()) {
			if (!mWritting) {
				if (updater == null) {
					updater = new FirmwareUpdaterSingleChip(getApplicationContext(),mPhone.getIsBox());
				}
				updater.setOnFirmwareUpdate(mFwUpdateCallBack);
				mPhone.isboxUpdate(true);
				mPhone.setFirmwareUpdater(updater);
				updater.startUpdate();
			}
		} else  {
			Toast.makeText(this, R.string.device_not_connected, Toast.LENGTH_SHORT).show();
		}
	}

	private class UpHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what){
				case 1:
					log(String.format("<font color='#FF0000'>%s</font>",msg.obj));
					break;
				case 2:
					mProgress.setVisibility(View.VISIBLE);
					mProgress.setProgress(msg.arg1);
					break;
				case 3:
					mWritting = false;
					log(String.format("<font color='#007F00'>%s</font>",getString(R.string.str_upgrade_success)));
					break;
				case 4:
					mWritting = false;
					log(String.format("<font color='#FF0000'>%s</font>",getString(R.string.str_upgrade_fail)));
					break;
				case 5:
					mWritting = false;
					log(String.format("<font color='#FF0000'>%s</font>",msg.obj));
					break;
				case 6:
					log(String.format("<font color='#00007F'>%s</font>",msg.obj));
					break;
				case 7:
					log(String.format("<font color='#007F00'>%s</font>",msg.obj));
					break;
				case 8:
					mWritting = true;
					mTarget.setVisibility(View.VISIBLE);
					mTargImage.setVisibility(View.VISIBLE);
					mTargImage.setText(String.valueOf(msg.obj));
					break;
				case 9:
					mProgressInfo.setVisibility(View.VISIBLE);
					mProgressInfo.setText(String.valueOf(msg.obj));
					break;
			}
		}
	}

	private String getTimeStr() {
		Date d = new Date();
		return "<font color='#ADADAD'>["+
				new SimpleDateFormat("HH:mm:ss", Locale.US).format(d)+
				"]</font>";
	}

	private void log(String log) {
		upHandler.post(new RunnableLog(getTimeStr()+log+"\n"));
	}

	private class RunnableLog implements Runnable {
		private String log;
		RunnableLog(String _log) {
			log = _log.replaceAll("\n", "<br>");
		}
		public void run() {
			mLogView.append(Html.fromHtml(log));
			mScroll.post(new RunnableScrollView());
		}
	}

	private class RunnableScrollView implements Runnable {
		public void run() {
			mScroll.fullScroll(ScrollView.FOCUS_DOWN);
		}
	}

	@Override
	public void onBackPressed() {
		if (mWritting) {
			Toast.makeText(this, R.string.str_warngotoback, Toast.LENGTH_LONG).show();
		} else {
			super.onBackPressed();
		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_HOME == keyCode) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
