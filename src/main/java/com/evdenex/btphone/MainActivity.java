/*
 * A test screen for a Bluetooth desk-phone library: each button sends one command through the
 * shared EvdenexSmartPhone instance and writes the result to an on-screen log. The activity also
 * registers itself as the library's EvdenexTelphone observer while it is in the foreground, so
 * device events such as discovery, connection, ringing, caller ID and hook changes are logged as
 * they arrive. Every log line is built as coloured HTML, posted through a Handler and appended to
 * a scrolling TextView. One button instead starts a dual-chip firmware update, whose progress
 * callbacks go through the same log path.
 */
package com.evdenex.btphone;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdenex.app.telphone.firmware.FirmwareUpdater;
import com.evdenex.app.telphone.firmware.FirmwareUpdaterDualChip;
import com.evdenex.btphone.ui.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.EvdenexTelphone;
import net.evdenex.app.telphone.core.TelphoneCallLog;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneState;

public class MainActivity extends BaseActivity implements EvdenexTelphone {

	/**
	 * Static, so every instance of this activity shares the one Handler; each log line is posted
	 * through it and appended when the handler's looper runs it.
	 */
	private static Handler mHandler = new Handler();
	/**
	 * Set on the first actInit click, which onCreate performs itself, so the click handlers and
	 * lifecycle methods below assume it is non-null once onCreate has run.
	 */
	private EvdenexSmartPhone mPhone;
	private TextView  mLogView;
	private ScrollView mScroll;


	// Device Type : 座机 or 手机
	private static final int DEV_TYPE = TelphoneDevice.TEL_DEV_TYPE_SPP;

	/**
	 * Toggle states for the mute, ring-tone, busy-tone and ear-mode commands. They start false
	 * and, being static, keep their values if the activity is recreated in the same process.
	 */
	private static boolean mMuteCtrl;
	private static boolean mRingToneCtrl;
	private static boolean mBusyToneCtrl;
	private static boolean mEarMode;

	/**
	 * Returns a grey 24-hour timestamp prefix; at 14:05:09 it yields "<font
	 * color='#ADADAD'>[14:05:09]</font>". Locale.US keeps the digits ASCII whatever the device
	 * locale.
	 */
	private String getTimeStr() {
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
		return String.format("<font color='#ADADAD'>[%s]</font>", df.format(date));
	}

	/**
	 * Library callbacks from here to onSearchError only write a green info line; onMusicAlarm,
	 * onPhoneCall, onRecordReceive and onSearchError do nothing.
	 */
	@Override
	public void onDiscover(TelphoneDevice device) {
		logi("发现设备 "+device.toString());
	}
	@Override
	public void onConnected(TelphoneDevice device) {
		logi("设备连接 "+device.toString());
	}
	@Override
	public void onDisConnected(TelphoneDevice device) {
		logi("设备断开 "+device.toString());
	}

	@Override
	public void onAuthenticated() {
		logi("鉴权通过");
	}

	@Override
	public void onStateChange(TelphoneState state) {
		logi("状态改变 "+ state.toString());
	}

	@Override
	public void onIncomingCall() {
		logi("新来电振铃");
	}

	@Override
	public void onShowCallerId(boolean isFsk, String callerId) {
		logi("显示号码 " + (isFsk?"FSK":"DTMF") + " " + callerId);
	}

	@Override
	public void onMusicAlarm(short index, String ringName, boolean isAlarm) {

	}

	@Override
	public void onOffhook() {
		logi("摘机了");
	}

	@Override
	public void onHangup() {
		logi("挂机了");
	}

	@Override
	public void onRemoteHangup() {
		logi("未接听对方已经挂机了");
	}

	@Override
	public void onPhoneCall() {}

	@Override
	public void onRecordReceive(BluetoothRecord record) {

	}

	@Override
	public void onSearchError(int code, int value1, int value2) {

	}

	/**
	 * Removing the observer in onPause pairs with adding it in onResume, so library events are
	 * logged only while the screen is in the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mPhone.removeObserver(this);
	}

	@Override
	protected void onResume() {
		// onResume always follows onCreate, so mPhone has already been created by the forced
		// actInit click.
		super.onResume();
		mPhone.addObserver(this);
	}

	/**
	 * The four log helpers differ only in colour: red for errors, orange for warnings, green for
	 * info and blue for debug. Each appends "\n", which RunnableLog turns into a line break.
	 */
	private void loge(final String msg)
	{
		final String logmsg = getTimeStr() + String.format("<font color='#FF0000'>%s</font>", msg)+"\n";
		mHandler.post(new RunnableLog(logmsg));
	}

	private void logw(final String msg)
	{
		final String logmsg = getTimeStr() + String.format("<font color='#FF7F00'>%s</font>", msg)+"\n";
		mHandler.post(new RunnableLog(logmsg));
	}

	private void logi(final String msg)
	{
		final String logmsg = getTimeStr() + String.format("<font color='#007F00'>%s</font>", msg)+"\n";
		mHandler.post(new RunnableLog(logmsg));
	}

	private void logd(final String msg)
	{
		final String logmsg = getTimeStr() + String.format("<font color='#00007F'>%s</font>", msg)+"\n";
		mHandler.post(new RunnableLog(logmsg));
	}
	
	/**
	 * Shared red error line for any library call that returns false, null or a non-positive value.
	 */
	private void cmdError() {
		loge("指令执行失败");
	}

	/**
	 * Converts newlines to <br> because Html.fromHtml treats a raw newline as ordinary whitespace,
	 * so without this all entries would run together on one line.
	 */
	private class RunnableLog implements Runnable {

		private String log;
		RunnableLog(String html) {
			log = html.replaceAll("\n", "<br>");
		}
		
		@Override
		public void run() {
			mLogView.append(Html.fromHtml(log));
			// The scroll is queued on the ScrollView rather than done at once, so it runs after
			// the append has been handled and the view scrolls to the new bottom line.
			mScroll.post(new RunnableScrollView());
		}
	}

	protected class RunnableScrollView implements Runnable {
		@Override
		public void run() {
			mScroll.fullScroll(View.FOCUS_DOWN);
		}
	}
	
	 /**
	  * Wires each button to its listener, then calls actInit directly so the phone object exists
	  * before onResume registers the observer.
	  */
	 @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		mLogView = (TextView) findViewById(R.id.textView1);
		mScroll = (ScrollView) findViewById(R.id.scrollView1);
		Button btnInit = (Button) findViewById(R.id.id_btnInit);
		btnInit.setOnClickListener(actInit);
		
		Button btnDiscover = (Button) findViewById(R.id.id_btnDiscover);
		btnDiscover.setOnClickListener(actDiscover);
		
		Button btnConnect = (Button) findViewById(R.id.id_btnConnect);
		btnConnect.setOnClickListener(actConnect);
		
		Button btnDisconn = (Button) findViewById(R.id.id_btnDisconn);
		btnDisconn.setOnClickListener(actDisconn);


		Button btnGetState = (Button) findViewById(R.id.id_btnGetStatus);
		btnGetState.setOnClickListener(actGetState);
		
		Button btnGetFwVer = (Button) findViewById(R.id.id_btnGetFwVer);
		btnGetFwVer.setOnClickListener(actGetFwVer);
		
		Button btnGetMac = (Button) findViewById(R.id.id_btnGetMac);
		btnGetMac.setOnClickListener(actGetMacAddr);

		Button btnGetMcuID = (Button) findViewById(R.id.id_btnGetMcuID);
		btnGetMcuID.setOnClickListener(actGetMcuID);

		Button btnOffhook = (Button) findViewById(R.id.id_btnOffhook);
		btnOffhook.setOnClickListener(actOffhook);
		
		Button btnHangup = (Button) findViewById(R.id.id_btnHangup);
		btnHangup.setOnClickListener(actHangup);
		
		Button btnForceHangup = (Button) findViewById(R.id.id_btnForceHangup);
		btnForceHangup.setOnClickListener(actForceHangup);


		Button btnDialout = (Button) findViewById(R.id.id_btnDialout);
		btnDialout.setOnClickListener(actDialout);
		
		Button btnSyncDate = (Button) findViewById(R.id.id_btnSyncDate);
		btnSyncDate.setOnClickListener(actSyncDateTime);

		Button btnBusyToneCtrl = (Button) findViewById(R.id.id_btnBusyToneCtrl);
		btnBusyToneCtrl.setOnClickListener(actBusyToneCtrl);
		
		Button btnRingToneCtrl = (Button) findViewById(R.id.id_btnRingToneCtrl);
		btnRingToneCtrl.setOnClickListener(actRingToneCtrl);

		Button btnMuteCtrl = (Button) findViewById(R.id.id_btnMuteCtrl);
		btnMuteCtrl.setOnClickListener(actMuteCtrl);
		
		Button btnGetMAC1 = (Button) findViewById(R.id.id_btnGetMAC1);
		btnGetMAC1.setOnClickListener(actGetMac1);
		
		Button btnGetMAC2 = (Button) findViewById(R.id.id_btnGetMAC2);
		btnGetMAC2.setOnClickListener(actGetMac2);
		
		Button btnGetBTNum = (Button) findViewById(R.id.id_btnGetBTNum);
		btnGetBTNum.setOnClickListener(actGetBTNum);
		
		Button btnSetBTNum = (Button) findViewById(R.id.id_btnSetBTNum);
		btnSetBTNum.setOnClickListener(actSetBTNum);
		
		Button btnGetFlashDelay = (Button) findViewById(R.id.id_btnGetFlashDelay);
		btnGetFlashDelay.setOnClickListener(actGetFlashDelay);
		
		Button btnSetFlashDelay = (Button) findViewById(R.id.id_btnSetFlashDelay);
		btnSetFlashDelay.setOnClickListener(actSetFlashDelay);
		
		Button btnGetBTName = (Button) findViewById(R.id.id_btnGetBTName);
		btnGetBTName.setOnClickListener(actGetBTName);
		
		Button btnSetBTName = (Button) findViewById(R.id.id_btnSetBTName);
		btnSetBTName.setOnClickListener(actSetBTName);

		Button btnGetHotline = (Button) findViewById(R.id.id_btnGetHotline);
		btnGetHotline.setOnClickListener(actGetHotLine);
		
		Button btnSetHotline = (Button) findViewById(R.id.id_btnSetHotline);
		btnSetHotline.setOnClickListener(actSetHotline);
		
		Button btnGetFuncKeys = (Button) findViewById(R.id.id_btnGetFunckeys);
		btnGetFuncKeys.setOnClickListener(actGetFuncKeys);
		
		Button btnSetFuncKeys = (Button) findViewById(R.id.id_btnSetFuncKeys);
		btnSetFuncKeys.setOnClickListener(actSetFuncKeys);
		
		Button btnGetCallLogCount = (Button) findViewById(R.id.id_btnGetCallLogCount);
		btnGetCallLogCount.setOnClickListener(actGetCallLogCount);
		
		Button btnGetCallLogItem = (Button) findViewById(R.id.id_btnGetCallLogItem);
		btnGetCallLogItem.setOnClickListener(actGetCallLogItem);
		
		Button btnDelLogByIndex = (Button) findViewById(R.id.id_btnDelLogByIndex);
		btnDelLogByIndex.setOnClickListener(actDelCallLogbyIndex);
		
		Button btnDelLogByDate = (Button) findViewById(R.id.id_btnDelLogByDate);
		btnDelLogByDate.setOnClickListener(actDelCallLogByDate);
		
		Button btnGetCurrCallInfo = (Button) findViewById(R.id.id_btnGetCurrCallInfo);
		btnGetCurrCallInfo.setOnClickListener(actGetCurrCall);
		
		Button btnGetDialBuff = (Button) findViewById(R.id.id_btnGetDialBuff);
		btnGetDialBuff.setOnClickListener(actGetDialBuffer);
		
		Button btnFlashCutoff = (Button) findViewById(R.id.id_btnFlashCutoff);
		btnFlashCutoff.setOnClickListener(actFlashCutOff);

		Button btnEarMode = (Button) findViewById(R.id.id_btnEarMode);
		btnEarMode.setOnClickListener(actEarMode);

		// actInit creates mPhone only when it is null, so the OEM code is set here on the freshly
		// initialised instance, before any user command is sent.
		actInit.onClick(btnInit);
		if(null != mPhone) {
			mPhone.setOEMCode("YOUR_OEM_CODE");
			logi("初始化完成");
		}
	}


	/**
	 * Lazily fetches the singleton and initialises it with the application context and DEV_TYPE;
	 * later clicks do nothing because mPhone is already set.
	 */
	private View.OnClickListener actInit = new View.OnClickListener() {
		public void onClick(View v) {
			if(null == mPhone) {
				mPhone = EvdenexSmartPhone.getInstance();
				mPhone.Initialize(getApplicationContext(), DEV_TYPE);
			}
		}
	};
	
	private View.OnClickListener actDiscover = new View.OnClickListener() {
		public void onClick(View v) {
			// Discovery is stopped before it is restarted, so a second click begins a fresh scan
			// instead of overlapping a running one.
			mPhone.stopDiscover();
			mPhone.startDiscover();
		}
	};
	
	private View.OnClickListener actConnect = new View.OnClickListener() {
		// Builds a device with a fixed address chosen by DEV_TYPE; for a type other than SPP or
		// BLE it returns without connecting. Since DEV_TYPE is SPP, the first branch is the one
		// taken.
		public void onClick(View v) {
			final TelphoneDevice dev = new TelphoneDevice();
			switch (DEV_TYPE) {
				case TelphoneDevice.TEL_DEV_TYPE_SPP: {
					dev.setAddr("00:BA:55:56:38:94");
					dev.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
				}break;
				case TelphoneDevice.TEL_DEV_TYPE_BLE: {
					dev.setAddr("00:18:30:EB:99:52");
					dev.setType(TelphoneDevice.TEL_DEV_TYPE_BLE);
				}break;
				default: return;
			}

			if(!mPhone.connect(dev))
				cmdError();
		}
	}; 
	
	private View.OnClickListener actDisconn = new View.OnClickListener() {
		public void onClick(View v) {
			mPhone.disconnect();
		}
	};
	
	private View.OnClickListener actGetState = new View.OnClickListener() {
		public void onClick(View v) {
			TelphoneState state = mPhone.readPhoneState();
			if(null != state)
				logi(state.toString());
			else
				cmdError();
		}
	};

	private View.OnClickListener actGetFwVer = new View.OnClickListener() {
		// The version packs major in the high byte and minor in the low byte, e.g. 0x0203 prints
		// as "2.03"; zero or a negative value is treated as failure.
		public void onClick(View v) {
			int ver = mPhone.readFirmwareVersion();
			if(ver > 0)
				logd("读取固件版本号为:"+String.format("%d.%02d", (short)(ver>>8), (short)(ver&0xFF)));
			else
				cmdError(); 
		}
	};
	
	private View.OnClickListener actGetMacAddr = new View.OnClickListener() {
		public void onClick(View v) {
			String mac = mPhone.readMACAddress();
			if(null != mac)
				logd("读取到蓝牙地址:"+mac);
			else
				cmdError();
		}
	};

	private View.OnClickListener actGetMcuID = new View.OnClickListener() {
		// The MCU identifier is raw bytes, so it is rendered with EvdenexSmartPhone.echoBytes;
		// null means the read failed.
		public void onClick(View v) {
			byte[] mcu = mPhone.readMCUIdentifier();
			if(null != mcu)
				logd("读取到MCUID:"+ EvdenexSmartPhone.echoBytes(mcu));
			else
				cmdError();
		}
	};
	
	// 普通摘机
	private View.OnClickListener actOffhook = new View.OnClickListener() {
		public void onClick(View v) {
			if(mPhone.offHook())
				logd("摘机指令执行成功");
			else
				cmdError();
		}
	};

	private View.OnClickListener actHangup = new View.OnClickListener() {
		public void onClick(View v) {
			if(mPhone.hangup())
				logd("挂机指令执行成功");
			else
				cmdError();
		}
	};

	private View.OnClickListener actForceHangup = new View.OnClickListener() {
		public void onClick(View v) {
			if(mPhone.forceHangup())
				logd("强制挂机指令成功");
			else
				cmdError();
		}
	};

	private View.OnClickListener actDialout = new View.OnClickListener() {
		public void onClick(View v) {
			// Sends the fixed number "900"; the true flag goes with a success message that reports
			// an off-hook-and-dial command.
			if(mPhone.dialupWithNumber("900", true))
				logd("摘机拨号指令执行成功");
			else
				cmdError();
		}
	};


	private View.OnClickListener actSyncDateTime = new View.OnClickListener() {
		public void onClick(View v) {
			if(mPhone.syncDateTime())
				logd("设置话机时间指令成功");
			else
				cmdError();
		}
	};
	
	/**
	 * The negated flag is sent, and the stored flag flips only after the library accepts the
	 * command, so the flag follows the last setting the device took; starting from false, the
	 * first click sends true.
	 */
	private View.OnClickListener actBusyToneCtrl = new View.OnClickListener() {
		public void onClick(View v) {
			if(mPhone.busyToneCtrl(!mBusyToneCtrl)) {
				logd("设置盲音监测:"+!mBusyToneCtrl+"成功");
				mBusyToneCtrl = !mBusyToneCtrl;
			} else {
				cmdError();
			}
		}
	};

	/**
	 * Same pattern as the busy-tone toggle: request !mRingToneCtrl, then flip the flag only on
	 * success.
	 */
	private View.OnClickListener actRingToneCtrl = new View.OnClickListener() {
		public void onClick(View v) {
			if(mPhone.ringToneCtrl(!mRingToneCtrl)) {
				logd("设置座机振铃:"+!mRingToneCtrl+"成功");
				mRingToneCtrl = !mRingToneCtrl;
			} else {
				cmdError();
			}
		}
	};
	
	private View.OnClickListener actMuteCtrl = new View.OnClickListener() {
		public void onClick(View v) {
			// Unlike the two toggles above, this sends the current flag as a byte (0x01 or 0x00)
			// and then flips it, so the first click sends 0x00 and the next sends 0x01.
			byte mute = (byte)(mMuteCtrl ? 0x01 : 0x00);
			if(mPhone.muteToneCtrl(mute)) {
				logd("设置通话静音:"+mMuteCtrl+"成功");
				mMuteCtrl = !mMuteCtrl;
			} else {
				cmdError();
			}
		}
	};
	
	/**
	 * readMacAddrByIndex separates two outcomes: null is a failed command and goes to cmdError,
	 * while an empty string is a successful read with no address and only gets a warning. Index 1
	 * is the first module.
	 */
	private View.OnClickListener actGetMac1 = new View.OnClickListener() {
		public void onClick(View v) {
			String mac = mPhone.readMacAddrByIndex((byte) 1);
			if(null == mac) {
				cmdError();
				return;
			}
			if(!mac.isEmpty())
				logi("读取第一个蓝牙模块地址:"+mac);
			else
				logw("读取第一个蓝牙模块地址为空");
		}
	};
	
	private View.OnClickListener actGetMac2 = new View.OnClickListener() {
		public void onClick(View v) {
			// Same handling as actGetMac1, for module index 2.
			String mac = mPhone.readMacAddrByIndex((byte) 2);
			if(null == mac) {
				cmdError();
				return;
			}
			if(!mac.isEmpty())
				logi("读取第二个蓝牙模块地址:"+mac);
			else
				logw("读取第二个蓝牙模块地址为空");
		}
	};
	
	private View.OnClickListener actGetBTNum = new View.OnClickListener() {
		public void onClick(View v) {
			// The number comes back as a signed byte, so zero and any value above 127 (negative as
			// a byte) are both reported as failure.
			byte seqNum = mPhone.readBluetoothNum();
			if(seqNum > 0)
				logi("读取蓝牙NM_BTHP? ?="+seqNum);
			else
				cmdError();
		}
	};
	
	private View.OnClickListener actSetBTNum = new View.OnClickListener() {
		public void onClick(View v) {
			// 0x3B is 59, the value named in the success message.
			if(mPhone.setBluetoothNum((byte) 0x3B, true))
				logd("将设备蓝牙序号设置为59成功");
			else
				cmdError();
		}
	};


	private View.OnClickListener actGetFlashDelay = new View.OnClickListener() {
		public void onClick(View v) {
			// The delay is stored in units of 10 ms, so a reading of 60 prints as 600 ms; as with
			// the Bluetooth number, zero or a negative byte counts as failure.
			byte delay = mPhone.readFlashOffDelay();
			if(delay > 0)
				logi("话机当前设置的闪断间隔为 "+delay*10+"毫秒");
			else
				cmdError();
		}
	};
	
	private View.OnClickListener actSetFlashDelay = new View.OnClickListener() {
		public void onClick(View v) {
			// 0x3C is 60, i.e. 60 × 10 ms = 600 ms, matching the message.
			if(mPhone.setFlashOffDelay((byte) 0x3C))
				logi("设置话机闪断为600毫秒");
			else
				cmdError();
		}
	};
	
	private View.OnClickListener actGetBTName = new View.OnClickListener() {
		public void onClick(View v) {
			// No null check here: the returned name is logged as is, so a failed read shows as the
			// text "null".
			String name = mPhone.readBluetoothName();
			logw("读取自定义蓝牙模块名称为:"+name);
		}
	};
	
	private View.OnClickListener actSetBTName = new View.OnClickListener() {
		public void onClick(View v) {
			final String name = "SAMPLEBT";

			if(mPhone.setBluetoothName(name, true))
				logw("设置自定义蓝牙名称:"+name);
			else
				cmdError();
		}
	};
	
	private View.OnClickListener actGetHotLine = new View.OnClickListener() {
		public void onClick(View v) {
			String number= mPhone.readHotlineNumber();
			logw("读取话机热线按钮设置的号码为:"+number);
		}
	};
	
	/**
	 * Sets a fixed hotline number; a false result is not logged.
	 */
	private View.OnClickListener actSetHotline = new View.OnClickListener() {
		public void onClick(View v) {
			final String number="4004008888";

			if(mPhone.setHotlineNumber(number))
				logi("设置热线按钮上的拨出号码为:"+number);
		}
	};
	
	private View.OnClickListener actGetFuncKeys = new View.OnClickListener() {
		public void onClick(View v) {
			// Function keys are numbered 1 to 12; the loop stops before 13.
			for(byte i = 1; i < 13; i += 1) {
				String number = mPhone.readFunctionKeyStore(i);
				logd("读取功能键 "+i+" 设置的号码为:"+number);
			}
		}
	};
	
	private View.OnClickListener actSetFuncKeys = new View.OnClickListener() {
		public void onClick(View v) {
			// Key i is given number 7000+i, so key 1 gets "7001" and key 12 gets "7012". A failure
			// on one key logs an error and the loop goes on to the next.
			for(byte i = 1; i < 13; i += 1) {
				String number = Integer.toString(7000+i);
				if(mPhone.setFunctionKeyStore(i, number))
					logi("设置功能键 "+i+" 的拨出号码为:"+number);
				else
					cmdError();
			}
		}
	};

	private View.OnClickListener actGetCallLogCount = new View.OnClickListener() {
		public void onClick(View v) {
			// The count is logged without a check, so an error value from the library appears as a
			// number.
			byte count = mPhone.readCallLogCount();
			logi("读取通话记录总数为:"+count);
		}
	};
	
	private View.OnClickListener actGetCallLogItem = new View.OnClickListener() {
		public void onClick(View v) {
			// Reads the record at index 1 only; null means the read failed.
			TelphoneCallLog log = mPhone.readCallLogWithIndex((byte)1);
			if(null != log)
				logi(log.toString());
			else
				cmdError();
		}
	};
	
	private View.OnClickListener actDelCallLogbyIndex = new View.OnClickListener() {
		public void onClick(View v) {
			// Deletes the record at index 1; nothing is logged when the call returns false.
			if(mPhone.deleteCallLogWithIndex((byte)1))
				logi("删除第一条通话记录成功");
		}
	};
	
	private View.OnClickListener actDelCallLogByDate = new View.OnClickListener() {
		public void onClick(View v) {
			// Deletion by date first reads record 1 and then passes its call time, so the record
			// deleted is the one that was at index 1. If that read fails, nothing is sent and
			// nothing is logged.
			TelphoneCallLog log = mPhone.readCallLogWithIndex((byte)1);
			if(null != log) {
				if(mPhone.deleteCallLogWithDate(log.getCallTime()))
					logi("依据时间删除通话记录成功");
			}
		}
	};
	
	private View.OnClickListener actGetCurrCall = new View.OnClickListener() {
		public void onClick(View v) {
			TelphoneCallLog log = mPhone.readCurrentCallInfo();
			if(null != log)
				logi("当前通话:"+log.toString());
		}
	};
	
	/**
	 * The dial buffer is logged without a check, so a null result appears as "null".
	 */
	private View.OnClickListener actGetDialBuffer = new View.OnClickListener() {
		public void onClick(View v) {
			String number = mPhone.readDialBuffer();
			logi("当前拨号缓冲区内号码为:"+number);
		}
	};
	
	private View.OnClickListener actFlashCutOff = new View.OnClickListener() {
		public void onClick(View v) {
			// The argument is in 10 ms units: 70 gives the 700 ms named in the message.
			if(mPhone.flashCutOff((byte)70))
				logd("闪断 700毫秒成功");
		}
	};

	/**
	 * This button starts a firmware update, not an ear-mode change. The updater is created once
	 * and reused, its callback is set again on each click, and it is registered with the phone
	 * before startUpdate is called.
	 */
	private View.OnClickListener actEarMode = new View.OnClickListener() {
		public void onClick(View v) {
			if(null == updater) {
				updater = new FirmwareUpdaterDualChip(getApplicationContext());
			}
			updater.setOnFirmwareUpdate(mFwUpdateCallBack);
			mPhone.setFirmwareUpdater(updater);
			updater.startUpdate();
		}
	};

	/**
	 * Routes update progress into the on-screen log: onStart reports the image's version, size and
	 * build time, onUpdate reports bytes sent so far, and onFinished reports the result.
	 */
	private FirmwareUpdater.OnFirmwareUpdate mFwUpdateCallBack = new FirmwareUpdater.OnFirmwareUpdate() {

		@Override
		public void onStart(int majorVer, int minorVer, Date compileDate, long totalBytes) {
			String msg = String.format("固件版本 %d.%02d, 固件大小 %d ,编译时间:%s", majorVer, minorVer,
					totalBytes, compileDate.toLocaleString());
			logi(msg);
		}

		@Override
		public void onMessage(String msg, int lvl) {
			// The sign of lvl picks the colour: negative is an error in red, zero is debug in
			// blue, positive is info in green.
			if (lvl < 0) loge(msg);
			else if (lvl == 0) logd(msg);
			else logi(msg);
		}

		@Override
		public void onUpdate(long sentBytes) {
			String msg = String.format("已传送 %d ", sentBytes);
			logd(msg);
		}

		@Override
		public void onFinished(boolean isSuccess) {
			if(isSuccess) logi("固件升级成功");
			else loge ("固件升级失败");
		}
	};

	/**
	 * Declared after the listeners that use it, which is fine because actEarMode reads it only
	 * when clicked. It stays null until the first update click.
	 */
	private FirmwareUpdater updater = null;
}
