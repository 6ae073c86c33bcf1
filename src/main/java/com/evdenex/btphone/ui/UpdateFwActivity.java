package com.evdenex.btphone.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.app.telphone.firmware.FirmwareUpdater;
import com.evdenex.app.telphone.firmware.FirmwareUpdaterDualChip;
import com.evdenex.btphone.R;
import com.evdenex.btphone.waterwave.WaterWaveProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class UpdateFwActivity extends BaseActivity {
	private TextView mLogView;
	private ScrollView mScroll;
	private long mTotalSize;
	private boolean mWritting;
	private FirmwareUpdater updater = null;
	private EvdenexSmartPhone mPhone;
	private UpHandler upHandler = new UpHandler();
	private PowerManager.WakeLock mWakeLock;
	private PowerManager powerManager;


	//水波纹进度条
	private WaterWaveProgress waterWave;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_update_fw);
		if (mPhone == null) {
			mPhone = EvdenexSmartPhone.getInstance();
		}
		DisplayMetrics dm = getResources().getDisplayMetrics();

		//获取水波纹对象
		waterWave = (WaterWaveProgress) findViewById(R.id.progress_water_wave);
		//设置水波纹控件高宽
		ViewGroup.LayoutParams layoutParams = waterWave.getLayoutParams();
		layoutParams.height = dm.heightPixels/3;
		layoutParams.width = dm.heightPixels/3;
		waterWave.setLayoutParams(layoutParams);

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
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Taken on every start, right after onCreate too, as onStop releases it.
		mWakeLock.acquire();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mWakeLock.release();
	}

	private FirmwareUpdater.OnFirmwareUpdate mFwUpdateCallBack = new FirmwareUpdater.OnFirmwareUpdate() {
		public void onStart(int fwMajor, int fwminor , Date compileTime, long fwFileSize) {
			mWritting = true;
			String s = String.format(getString(R.string.str_hardware_fw_ver)+": %d.%02d, "+
					getString(R.string.str_hardware_size)+": %d, "+
					getString(R.string.str_compile_time)+": "+
					compileTime.toLocaleString(), fwMajor, fwminor, fwFileSize);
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
			} else {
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
					updater = new FirmwareUpdaterDualChip(getApplicationContext());
				}
				updater.setOnFirmwareUpdate(mFwUpdateCallBack);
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
					mTotalSize = msg.arg1;
					log(String.format("<font color='#FF0000'>%s</font>",msg.obj));
					break;
				case 2:
					waterWave.setVisibility(View.VISIBLE);
					int persent = (int) (msg.arg1 * 100 / mTotalSize);
					waterWave.setProgress(persent);
					break;
				case 3:
					waterWave.setVisibility(View.GONE);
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
}
