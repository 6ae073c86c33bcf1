/*
 * Shows settings rows backed by a SparseArray of AboutItem, each with a title, an optional
 * summary, and either an arrow or a toggle. Toggle states are read from the private newminetel
 * SharedPreferences under the item's key. A click writes the new state back there and passes it to
 * the matching setter on the EvdenexSmartPhone singleton. An item's key must match both a
 * preference name and a case label in the click listener for its toggle to show and apply its
 * state.
 */
package com.evdenex.btphone.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evdenex.btphone.R;
import com.evdenex.btphone.entity.AboutItem;
import com.evdenex.btphone.view.SwitchButton;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class CustomListAdapter extends BaseAdapter {
	private SparseArray<AboutItem> mList;

	private LayoutInflater mInflater;
	private Context mContext;
	private EvdenexSmartPhone mPhone;
	private SharedPreferences mShare;
	public CustomListAdapter(Context context, SparseArray<AboutItem> list) {
		mList = list;
		mContext = context;
		mInflater = LayoutInflater.from(context);
		// The field starts null, so this always fetches the singleton when the adapter is built.
		if(mPhone == null) {
			mPhone = EvdenexSmartPhone.getInstance();
		}
		mShare = mContext.getSharedPreferences("newminetel",
				Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.valueAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Positions index the SparseArray in key order, and the id returned is the key stored at
		// that index, not the position.
		return mList.keyAt(position);
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView =mInflater.inflate(R.layout.adapter_record_setting, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.record_icon);
			holder.title = (TextView) convertView.findViewById(R.id.record_title);
			holder.summary = (TextView) convertView.findViewById(R.id.record_summary);
			holder.frame = (LinearLayout)convertView.findViewById(R.id.record_widget_frame);
			holder.imgAct=(ImageView) convertView.findViewById(R.id.record_imgact);
			holder.swc=(ToggleButton) convertView.findViewById(R.id.record_mTogBtn);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The icon is hidden on every row, including recycled ones.
		holder.icon.setVisibility(View.GONE);
		final String title = mList.valueAt(position).title;
		final String summary = mList.valueAt(position).summary;
		final int widget = mList.valueAt(position).widget;
		
		// The title is centered vertically only when there is no summary. Passing 0 removes the
		// rule, so a recycled row that was centered goes back to its default placement when a
		// summary appears.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.title.getLayoutParams();
		if (summary == null || summary.isEmpty()) {
			params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
			holder.summary.setVisibility(View.GONE);
		} else {
			params.addRule(RelativeLayout.CENTER_VERTICAL,  0);
			holder.summary.setVisibility(View.VISIBLE);
		}
		holder.title.setLayoutParams(params);
		
		holder.title.setText(title);
		holder.summary.setText(summary);
		
		// Any widget value other than 1 gets the arrow, not only 0.
		if (widget != 1) {//type =0  展示右边箭头 不展示widget
			holder.frame.setVisibility(View.GONE);
			holder.imgAct.setVisibility(View.VISIBLE);
		} else {//type =1  展示右边开关 不展示箭头
			holder.frame.setVisibility(View.VISIBLE);
			holder.imgAct.setVisibility(View.GONE);
			// The tag holds the position so the shared listener can look up the item in mList when
			// clicked.
			holder.swc.setOnClickListener(actOnSwitchClick);
			holder.swc.setTag(position);
			
			// Each known key reads a boolean that defaults to false. A toggle whose key matches
			// none of these keeps whatever checked state its recycled view had.
			if(mList.valueAt(position).key.equals("outLine")) {
				holder.swc.setChecked(mShare.getBoolean("outLine", false));
			}
			if(mList.valueAt(position).key.equals("comecallRining")) {
				holder.swc.setChecked(mShare.getBoolean("comecallRining", false));
			}
			if(mList.valueAt(position).key.equals("bluetoothPriority")) {
				holder.swc.setChecked(mShare.getBoolean("bluetoothPriority", false));
			}
			if(mList.valueAt(position).key.equals("bluetoothCallRing")) {
				holder.swc.setChecked(mShare.getBoolean("bluetoothCallRing", false));
			}
			if(mList.valueAt(position).key.equals("recodingMode")) {
				holder.swc.setChecked(mShare.getBoolean("recodingMode", false));
			}
			if(mList.valueAt(position).key.equals("busyToneDetection")) {
				holder.swc.setChecked(mShare.getBoolean("busyToneDetection", false));
			}
			if(mList.valueAt(position).key.equals("delete")) {
				holder.swc.setChecked(mShare.getBoolean("delete", false));
			}
		}
		
		return convertView;
	}

	private class ViewHolder {
		ImageView icon;
		TextView title;
		TextView summary;
		LinearLayout frame;
		ImageView imgAct;
		ToggleButton swc;
	}
	
	private class swOnClick implements SwitchButton.OnClickListener {

		@Override
		public void onClick(SwitchButton mTogBtn) {
			Log.i("Adapter", "click");
			int position = (Integer) mTogBtn.getTag();
			AboutItem item = mList.valueAt(position);
		}
		
	}
	/**
	 * A ToggleButton flips its state before onClick runs, so isChecked is already the new value;
	 * it is saved first, then sent to the phone.
	 */
	private View.OnClickListener actOnSwitchClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag();
			AboutItem item = mList.valueAt(position);
			ToggleButton mTogBtn = (ToggleButton) v;
			// A key with no matching case is ignored, and nothing is saved for it.
			switch (item.key) {
			case "outLine":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setFieldNum(mTogBtn.isChecked());
				break;
			case "comecallRining":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setCallRining(mTogBtn.isChecked());
				break;
			case "bluetoothPriority":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setBlueyouxian(mTogBtn.isChecked());
				break;
			case "bluetoothCallRing":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setBlueCallRining(mTogBtn.isChecked());
				break;
			case "recodingMode":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setAudoRecord(mTogBtn.isChecked());
				break;
			case "delete":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setRecordDel(mTogBtn.isChecked());
				break;
			case "busyToneDetection":
				doChangeSave(item.key, mTogBtn.isChecked());
				mPhone.setBusyToneDetection(mTogBtn.isChecked());
				break;

			default:
				break;
			}
		}
	};
	/**
	 * apply makes the value visible to later getBoolean calls at once and writes it to disk in the
	 * background.
	 */
	private void doChangeSave(String key, boolean status) {
		Log.i("Adapter", key+status);
		SharedPreferences.Editor editor = mShare.edit();
		editor.putBoolean(key, status);
		editor.apply();
	}
}
