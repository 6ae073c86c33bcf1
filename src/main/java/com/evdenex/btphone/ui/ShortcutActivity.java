/*
 * Lets the user view and edit the phone numbers stored on the device's function keys. The row
 * count and title prefix depend on the saved firmware version. getlist first shows titles only,
 * then a worker thread reads each key through readFunctionKeyStore and swaps in a new adapter on
 * the main thread. Tapping a row opens an edit dialog that writes the number with
 * setFunctionKeyStore and updates the row only when the write succeeds.
 */
package com.evdenex.btphone.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.btphone.R;

import java.util.ArrayList;
import java.util.List;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class ShortcutActivity extends BaseActivity {

	private LayoutInflater mInflater;
	
	/**
	 * Replaced as a whole by setAdapter once the keys are read, so code that needs the current
	 * rows goes through the list's adapter.
	 */
	private List<FuncKeys> keylist;

	private ShortCutAdapter adapter;

	private ListView mList;

	private TextInputLayout edtShortNum;

	/**
	 * Created on the main thread, so runnables posted from the worker thread touch the views
	 * there.
	 */
	private Handler mhandler = new Handler();
	
	private SharedPreferences mShare;

	private EvdenexSmartPhone mPhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shortcut);

		ActionBar actionbar = getSupportActionBar();
		if (actionbar != null) {
			actionbar.setDisplayHomeAsUpEnabled(true);
			actionbar.setHomeButtonEnabled(true);
		}

		mInflater = LayoutInflater.from(this);
		
		if(mPhone == null){
			mPhone = EvdenexSmartPhone.getInstance();
		}

		mShare = getSharedPreferences("newminetel", Context.MODE_PRIVATE);

		mList = (ListView) findViewById(R.id.list_shortcut);

		mList.setOnItemClickListener(setNumber);

		// Placeholder rows have titles only. setAdapter replaces them with the numbers read from
		// the device once they are all read.
		keylist = getlist();

		adapter = new ShortCutAdapter(this, keylist);

		mList.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		setAdapter();
		
	}
	
	//选择焦点按键
	private AdapterView.OnItemClickListener setNumber = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				final int position, long id) {
			// Taken from the ListView's current adapter, so the edit goes to the row object that
			// is shown even after setAdapter has swapped lists.
			final FuncKeys shortcut = (FuncKeys) mList.getAdapter().getItem(position);
			AlertDialog.Builder builder = new AlertDialog.Builder(ShortcutActivity.this);
			builder.setTitle(R.string.str_update_shortcut);
			View view1 = mInflater.inflate(R.layout.edt_shortcut_number, null);
			edtShortNum = (TextInputLayout) view1.findViewById(R.id.layoutShort);
			edtShortNum.setVisibility(View.VISIBLE);
			String number = shortcut.getNumber();
			if(number != null && !number.equals("")){
				edtShortNum.getEditText().setText(number);
			}
			builder.setView(view1);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.str_confirm, null);
			builder.setNegativeButton(R.string.str_cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
				}
			});
			final AlertDialog dialog = builder.create();
			dialog.show();
			
			// Own click handler so the dialog stays open if the input throws
			Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
			positiveButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					try{
						String  phNumberStr = edtShortNum.getEditText().getText().toString();
						// Keys are numbered from 1 on the device, so row 0 is written as key 1,
						// which matches the 1..size indexes used when reading.
						if(mPhone.setFunctionKeyStore((byte) (position +1), phNumberStr)){
							shortcut.setNumber(phNumberStr);
							adapter.notifyDataSetChanged();
						}else{
							Log.e("Kim","通讯失败");
						}
						dialog.dismiss();
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
			});
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return false;
	}

	/**
	 * 焦点按键信息
	 */
	private class FuncKeys {

		/**
		 * Null until read from the device, so placeholder rows show only a title.
		 */
		String number;
		
		String title;

		public void setNumber(String number) {
			this.number = number;
		}

		public String getNumber() {
			return this.number;
		}
		
		public void setTitle(String title) {
			this.title = title;
		}

		public String getTitle() {
			return this.title;
		}

		@Override
		public String toString() {
			return "ShortcutKey [title=" + title + ", number=" + number + "]";
		}
	}

	/**
	 * Reads every key on a worker thread, then installs a new adapter over a new list on the main
	 * thread.
	 */
	private void setAdapter() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final List<FuncKeys> list = getFunckeys();

				mhandler.post(new Runnable() {

					@Override
					public void run() {
						keylist = list;
						adapter = new ShortCutAdapter(ShortcutActivity.this, list);
						mList.setAdapter(adapter);
						adapter.notifyDataSetChanged();
					}
				});
			}
		}).start();
	}

	/**
	 * 获取定义的焦点按键信息
	 * 
	 * @return: 按键信息
	 */
	private List<FuncKeys> getlist() {
		List<FuncKeys> list = new ArrayList<>();
		
		String title = "";
		// Firmware starting with "20" gives 3 keys and "6" gives 9 keys, both with bare titles
		// such as "1". Any other version gives 12 keys titled "M1" to "M12". "20" is tested first,
		// so a version such as "2.1" falls to the default.
		int size = 12;
		if(mShare.getString("FirmwareVersion", "").startsWith("20")){
			size = 3;
		}else if(mShare.getString("FirmwareVersion", "").startsWith("6")){
			size = 9;
		}else{
			title = "M";
		}
		
		for (int i = 1; i <= size; i++) {
			FuncKeys shortcut = new FuncKeys();
			shortcut.setTitle(title+i);
			list.add(shortcut);
		}
		return list;
	}

	/**
	 * 获取已接收的焦点按键信息
	 * @return: 已接收的焦点按键信息
	 */
	private List<FuncKeys> getFunckeys() {
		List<FuncKeys> list = new ArrayList<>();
		String title = "";
		int size = 12;
		// Unlike getlist, the "20" case also uses the "M" prefix, so its placeholder titles "1" to
		// "3" become "M1" to "M3" once the keys are read.
		if(mShare.getString("FirmwareVersion", "").startsWith("20")){
			title="M";
			size = 3;
		}else if(mShare.getString("FirmwareVersion", "").startsWith("6")){
			size = 9;
		}else{
			title = "M";
		}
		for (int i = 1; i <= size; i++) {
			// One device read per key, made on the worker thread from setAdapter, and the list is
			// returned only after all of them finish.
			String str =mPhone.readFunctionKeyStore((byte) i);
			FuncKeys shortcut = new FuncKeys();
			shortcut.setTitle(title+i);
			shortcut.setNumber(str);
			list.add(shortcut);
		}
		return list;
	}

	public class ShortCutAdapter extends BaseAdapter {

		private List<FuncKeys> list;
		private Context mContext;

		public ShortCutAdapter(Context mContext, List<FuncKeys> list) {
			super();
			this.list = list;
			this.mContext = mContext;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are not used, since rows are found by position.
			return 0;
		}

		/**
		 * 设置List列表每个View
		 * @return: view 
		 */
		@Override
		@SuppressWarnings("ConstantConditions")
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder = null;
			// Reuses the recycled row's ViewHolder so only the texts are set again, and not the
			// views looked up again.
			if (convertView == null) {

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.adapter_shortcut, parent, false);
				holder = new ViewHolder();
				holder.mTitle = (TextView) convertView.findViewById(R.id.shortcut_no);
				holder.mNumber = (TextView) convertView.findViewById(R.id.shortcut_number);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			FuncKeys shortcut = list.get(position);
			String title = shortcut.getTitle();
			String number = shortcut.getNumber();

			holder.mTitle.setText(title);
			holder.mNumber.setText(number);
			return convertView;
		}

		private class ViewHolder {
			public TextView mTitle;
			public TextView mNumber;
		}
	}

}
