/*
 * Lets the user pick a nearby phone device found by Bluetooth discovery and returns its address
 * and link type to the calling screen as the activity result. onCreate builds the views and
 * initializes the shared EvdenexSmartPhone with BLE or SPP, depending on the Android version.
 * onResume registers this activity as an observer and restarts discovery, and onPause stops it.
 * Each onDiscover callback copies the found device and appends it to the list adapter on the UI
 * thread. The SPP and BLE radio buttons reinitialize the phone with the other type and rescan, and
 * the QR button opens a camera scanner after a runtime permission check.
 */
package com.evdenex.btphone.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.evdenex.btphone.R;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;

import net.evdenex.app.telphone.core.BluetoothRecord;
import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.EvdenexTelphone;
import net.evdenex.app.telphone.core.TelphoneDevice;
import net.evdenex.app.telphone.core.TelphoneState;

/**
 * Implements EvdenexTelphone so it can register itself as an observer of the shared phone; only
 * onDiscover does any work.
 */
public class DeviceScanActivity extends BaseActivity implements EvdenexTelphone {
	
	/**
	 * Keys for the result intent extras: the address is stored as a String, and the second key
	 * carries the int DEV_TYPE.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "设备地址";
	public static String EXTRA_DEVICE_VER = "蓝牙版本";
	
	/**
	 * Current link type, BLE or SPP; it is set in actInit and by the radio buttons, and returned
	 * with the chosen device. Being static, it is shared by every instance of this activity.
	 */
	private static int DEV_TYPE;
	/**
	 * Request code that onRequestPermissionsResult matches.
	 */
	private static final int REQUEST_CAMERA = 2;
	private static String[] PERMISSIONS_CAMERA = {Manifest.permission.CAMERA};
	
	private View scanView;
	/**
	 * Toolbar group holding the SPP/BLE switch; it is hidden when only one type should be offered.
	 */
	private RelativeLayout mLayout;
	private RadioButton btnScanSpp,btnScanBle;
	
	
	private DeviceListAdapter mDeviceAdapter;
	
	/**
	 * Backing list for mDeviceAdapter; it is created in the adapter's constructor, so it exists
	 * once onCreate has built the adapter.
	 */
	private ArrayList<TelphoneDevice> NMDevice ;
	
	private EvdenexSmartPhone mPhone;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_scan);
		// The adapter must exist before initView binds it to the list view.
		mDeviceAdapter = new DeviceListAdapter();
		initView();
		// actInit runs after initView because it may hide mLayout.
		actInit();
	}
	
	private void actInit() {
		if(mPhone==null)
			mPhone = EvdenexSmartPhone.getInstance();
		
		String FirmwareVersion = "";
		// BLE scanning is used from API 18 (JELLY_BEAN_MR2). Older versions fall back to SPP and
		// hide the type switch, since BLE is not offered there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
			DEV_TYPE = TelphoneDevice.TEL_DEV_TYPE_BLE;
			mPhone.Initialize(getApplicationContext(), DEV_TYPE);
		}else{
			DEV_TYPE = TelphoneDevice.TEL_DEV_TYPE_SPP;
			mPhone.Initialize(getApplicationContext(), DEV_TYPE);
			mLayout.setVisibility(View.GONE);
		}
		
		// A firmware version stored in this preferences file also hides the type switch when it
		// starts with "20" or "6"; a missing value reads as empty and changes nothing.
		SharedPreferences sp = this.getSharedPreferences("newminetel", MODE_PRIVATE);
		FirmwareVersion = sp.getString("FirmwareVersion", "");
		if(FirmwareVersion.startsWith("20") || FirmwareVersion.startsWith("6")){
			mLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * View初始化
	 */
	private void initView(){
		scanView = findViewById(R.id.scan_view);
		mLayout = (RelativeLayout) findViewById(R.id.toolbar_group);
		Button btnQrScan =  (Button) findViewById(R.id.toolbar_QrScan);
		btnScanSpp = (RadioButton) findViewById(R.id.btn_scan_spp);
		btnScanBle = (RadioButton) findViewById(R.id.btn_scan_ble);
		Button btnReScan = (Button) findViewById(R.id.toolbar_ReScan);
		
		btnQrScan.setOnClickListener(actScanQr);
		// BLE starts selected, so its button is disabled and SPP is the only enabled choice; the
		// two listeners swap these states.
		btnScanBle.setEnabled(false);
		btnScanSpp.setOnClickListener(actScanSpp);
		btnScanBle.setOnClickListener(actScanBle);
		btnReScan.setOnClickListener(actReScan);
		
		ListView lvList = (ListView) findViewById(R.id.list_device);
		lvList.setAdapter(mDeviceAdapter);
		lvList.setOnItemClickListener(showDevice);
	}
	
	private Button.OnClickListener actScanQr = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			// Without camera permission, the request is made and the scanner is opened later from
			// onRequestPermissionsResult. With permission, the scanner starts at once and this
			// screen finishes.
			if (ActivityCompat.checkSelfPermission(DeviceScanActivity.this,
			Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestCameraPermissions();
			}else {
				Intent intent = new Intent(DeviceScanActivity.this, CaptureActivity.class);
				DeviceScanActivity.this.startActivity(intent);
				finish();
			}
		}
	};
	
	private Button.OnClickListener actScanSpp = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			
			// Disabling the clicked button and enabling the other keeps exactly one type
			// selectable, like a switch.
			if(btnScanSpp.isEnabled()){
				btnScanSpp.setEnabled(false);
				btnScanBle.setEnabled(true);
			}
			// Discovery of the old type stops before the phone is reinitialized with the new type;
			// then the list is emptied and a fresh scan starts.
			mPhone.stopDiscover();
			
			DEV_TYPE = TelphoneDevice.TEL_DEV_TYPE_SPP;
			mPhone.Initialize(getApplicationContext(), DEV_TYPE);
			mDeviceAdapter.clear();
			actDiscover();
		}
	};
	
	private Button.OnClickListener actScanBle = new Button.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if(btnScanBle.isEnabled()){
				btnScanBle.setEnabled(false);
				btnScanSpp.setEnabled(true);
			}
			mPhone.stopDiscover();
			
			DEV_TYPE = TelphoneDevice.TEL_DEV_TYPE_BLE;
			mPhone.Initialize(getApplicationContext(), DEV_TYPE);
			mDeviceAdapter.clear();
			actDiscover();
		}
	};
	
	private Button.OnClickListener actReScan = new Button.OnClickListener() {
		@Override
		public void onClick(View v) {
			mDeviceAdapter.clear();
			actDiscover();
		}
	};
	
	private ListView.OnItemClickListener showDevice = new ListView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes NMDevice directly, matching getItemId, which returns the position.
			TelphoneDevice device = mDeviceAdapter.getDevice(position);
			
			Intent intent = new Intent();
			intent.putExtra(DeviceScanActivity.EXTRA_DEVICE_ADDRESS, device.getAddr());
			// The result carries the link type that was active when the device was listed, so the
			// caller knows which kind of connection to make.
			intent.putExtra(DeviceScanActivity.EXTRA_DEVICE_VER, DEV_TYPE);
			
			setResult(RESULT_OK,intent);
			finish();
		}
	};
	
	/**
	 * Adapter over NMDevice. Entries change only through addDevice and clear, which the activity
	 * calls on the UI thread.
	 */
	private class DeviceListAdapter extends BaseAdapter {
		private LayoutInflater mInflator;
		private DeviceListAdapter() {
			super();
			NMDevice = new ArrayList<TelphoneDevice>();
			mInflator = getLayoutInflater();
		}

		/**
		 * Does not notify the list; onDiscover calls notifyDataSetChanged after adding.
		 */
		private void addDevice(TelphoneDevice device) {
			NMDevice.add(device);
		}

		public TelphoneDevice getDevice(int position) {
			return NMDevice.get(position);
		}

		private void clear() {
			NMDevice.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return NMDevice.size();
		}

		@Override
		public Object getItem(int i) {
			return NMDevice.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null) {
				// A new row inflates the layout once and caches its three views in a ViewHolder
				// tag; recycled rows reuse that tag.
				viewHolder = new ViewHolder();
				view = mInflator.inflate(R.layout.layout_devicelist, viewGroup, false);
				viewHolder.deviceName = (TextView) view.findViewById(R.id.device_name);
				viewHolder.deviceAddress = (TextView) view.findViewById(R.id.device_address);
				viewHolder.deviceRssi = (ImageView) view.findViewById(R.id.device_rssi);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			
			TelphoneDevice device = NMDevice.get(position);
			// Maps RSSI to a 0..100 strength by adding 150 and clamping. For example, -70 gives
			// 80, which falls in (60,80] and shows signal_3, while -100 gives 50 and shows
			// signal_2. Values at or below 20 set no icon here.
			int tmpRssi = device.getRssi()+150;
			if(tmpRssi > 100)
				tmpRssi = 100;
			if(tmpRssi < 0)
				tmpRssi = 0;
			if(tmpRssi>20 && tmpRssi<=40){
				viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_1);
			}else if(tmpRssi>40 && tmpRssi<=60){
				viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_2);
			}else if(tmpRssi>60 && tmpRssi<=80){
				viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_3);
			}else if(tmpRssi>80 && tmpRssi<=100){
				viewHolder.deviceRssi.setBackgroundResource(R.drawable.stat_sys_wifi_signal_4);
			}
			
			final String deviceName = device.getName();
			final String deviceAddress = device.getAddr();
			
			// An empty name shows the localized unknown-name text; the address is shown as is.
			if (deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText(getString(R.string.act_text_UnKnowName));
			viewHolder.deviceAddress.setText(deviceAddress);

			return view;
		}
		
		private final class ViewHolder {
			private TextView deviceName;
			private TextView deviceAddress;
			private ImageView deviceRssi;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		// Only the camera request is handled. When it is granted the scanner opens; otherwise a
		// short message appears on scanView.
		if (requestCode == REQUEST_CAMERA) {
			if (grantResults.length == 1
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				startActivity(new Intent(this, CaptureActivity.class));
			} else {
				Snackbar.make(scanView, getString(R.string.camera_permission),
						Snackbar.LENGTH_SHORT).show();
			}
		}
	}
	
	private void requestCameraPermissions() {
		// If the user has denied the permission before, an indefinite Snackbar explains the need
		// and asks again only when its confirm action is tapped. Otherwise the system dialog is
		// shown directly.
		if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.CAMERA)) {
			Snackbar
					.make(scanView, getString(R.string.need_permission),
							Snackbar.LENGTH_INDEFINITE)
					.setAction(getString(R.string.text_confirm),
							new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ActivityCompat.requestPermissions(
											DeviceScanActivity.this, PERMISSIONS_CAMERA,
											REQUEST_CAMERA);
								}
							}).show();
		} else {
			ActivityCompat.requestPermissions(this, PERMISSIONS_CAMERA,
					REQUEST_CAMERA);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		// Paired with addObserver and the scan in onResume, so discovery runs and its callbacks
		// arrive only while this screen is in the foreground.
		mPhone.stopDiscover();
		mPhone.removeObserver(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Registers before starting discovery so that no onDiscover callback is missed. If
		// isInitialize reports false, a Bluetooth-off toast is shown instead of scanning.
		mPhone.addObserver(this);
		if(mPhone.isInitialize()){
			// Emptying the list on each resume keeps devices from a previous scan from being
			// listed twice.
			mDeviceAdapter.clear();
			actDiscover();
		}else{
			Toast.makeText(this,getString(R.string.bluetooth_close),Toast.LENGTH_SHORT).show();
		}
	}

	private void actDiscover() {
		// Stopping first lets a rescan restart discovery even while one is already running.
		mPhone.stopDiscover();
		mPhone.startDiscover();
	}
	
	@Override
	public void onDiscover(TelphoneDevice device) {// 发现设备
		// Copies name, address and RSSI into a new object before posting, so the list keeps its
		// own instance rather than the one passed to the callback; the list itself is changed only
		// on the UI thread.
		final TelphoneDevice mDevice = new TelphoneDevice();
		mDevice.setName(device.getName());
		mDevice.setAddr(device.getAddr());
		mDevice.setRssi(device.getRssi());
		runOnUiThread(new Runnable() {//更新ui
			@Override
			public void run() {
				mDeviceAdapter.addDevice(mDevice);
				mDeviceAdapter.notifyDataSetChanged();
			}
		});
	}
	/**
	 * Call, connection and record callbacks are not used on this screen and are left empty to
	 * satisfy EvdenexTelphone.
	 */
	@Override
	public void onSearchError(int code, int value1, int value2) {
	}
	@Override
	public void onConnected(TelphoneDevice device) {

	}
	@Override
	public void onDisConnected(TelphoneDevice device) {
	}
	@Override
	public void onStateChange(TelphoneState newstate) {
	}
	@Override
	public void onOffhook() {}
	@Override
	public void onHangup() {}
	@Override
	public void onIncomingCall() {
	}
	@Override
	public void onRemoteHangup() {
	}
	@Override
	public void onShowCallerId(boolean show, String number) {
	}
	@Override
	public void onAuthenticated() {
	}
	@Override
	public void onPhoneCall() {
	}
	@Override
	public void onMusicAlarm(short index, String ringName, boolean isAlarm) {
		
	}
	@Override
	public void onRecordReceive(BluetoothRecord arg0) {
	}
	
}
