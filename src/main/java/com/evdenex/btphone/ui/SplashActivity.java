package com.evdenex.btphone.ui;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.view.Window;
import android.view.WindowManager;

import com.evdenex.btphone.R;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends Activity {
	private static final int REQ_CODE_PERMISSION = 2; // 请求所有权限
	private static final int REQ_CODE_SETTING = 4; // 设置界面
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash);
		requestPermissions();
	}
	
	private void requestPermissions() {
		List<String> uncheckedPermissions = checkPermissions(
				Manifest.permission.READ_CONTACTS,
				Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.CAMERA);
		if (uncheckedPermissions.isEmpty()) {// 权限都已经有了
			new Handler().postDelayed(doMain, 1000);
		} else {// 请求所有未被授权的权限
			ActivityCompat.requestPermissions(this, uncheckedPermissions.toArray(new String[0]), REQ_CODE_PERMISSION);
		}
	}
	
	private void showRequestPermissionRationaleDialog() {
		new AlertDialog.Builder(this)
				.setTitle(R.string.str_req_permissions_dialog_title)
				.setMessage(R.string.str_req_permissions_dialog_message)
				.setNegativeButton(R.string.text_cancel,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						})
				.setPositiveButton(R.string.str_settings,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(
										Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
								Uri uri = Uri.parse("package:" + getPackageName());
								intent.setData(uri);
								startActivityForResult(intent, REQ_CODE_SETTING);
							}
						}).create().show();
	}
	
	/**
	 * 检查权限
	 * 
	 * @param permissions 待检查的权限
	 * @return 未被授权的权限
	 */
	private List<String> checkPermissions(String... permissions) {
		List<String> checkedList = new ArrayList<>();
		for (String permission : permissions) {
			int granted = ActivityCompat.checkSelfPermission(this, permission);
			if (granted != PackageManager.PERMISSION_GRANTED) {// 没有权限
				checkedList.add(permission);
			}
		}
		return checkedList;
	}
	
	/**
	 * 判断请求权限的结果
	 */
	private boolean shouldShowRequestPermissionRationale(List<String> permissions) {
		for (String permission : permissions) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
										   @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQ_CODE_PERMISSION && grantResults.length > 0) {
			List<String> forbidList = new ArrayList<>();
			for (int i = 0; i < grantResults.length; i++) {
				int result = grantResults[i];//判断是否获取权限
				String permission = permissions[i];//权限名称
				if (result != PackageManager.PERMISSION_GRANTED) {
					forbidList.add(permission);
				}
			}
			if(forbidList.isEmpty()) {
				jump();
			}else {//否则还是弹出被禁止提示框
				showRequestPermissionRationaleDialog();
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQ_CODE_SETTING) {// 返回该界面
			// 判断是否已经赋予权限
			requestPermissions();
		}
	}
	
	private Runnable doMain = new Runnable() {
		public void run() {
			jump();
		}
	};
	// 跳入主界面
	private void jump() {
		Intent intent = new Intent(SplashActivity.this, NewMainActivity.class);
		startActivity(intent);
		SplashActivity.this.finish();
	}
}
