/*
 * Feeds a list of contacts to a list view, one row per contact, showing the name, the number and a
 * round photo. A letter header appears on any row where the first-letter spelling of the name
 * differs from the row above, so the list is expected to be sorted by that letter.
 * getPositionForSection scans the same list to find the first row for a given letter.
 */
package com.evdenex.btphone.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evdenex.btphone.R;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.utils.Util;
import com.evdenex.btphone.view.ImageCircleView;

import java.util.List;

public class ContactsAdapter extends BaseAdapter {

	private List<ContactsInfo> mList;
	private LayoutInflater mInflater;

	public ContactsAdapter(Context context, List<ContactsInfo> list) {
		mList = list;
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Replaces only the list reference, so the view redraws only after notifyDataSetChanged is
	 * called.
	 */
	public void assignment(List<ContactsInfo> list) {
		mList = list;
	}

	@Override
	public int getCount() {
		// A null list reports zero rows.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public ContactsInfo getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Returns the first position whose name starts with the given letter, or -1.
	 */
	public int getPositionForSection(int section) {
		// Linear scan that compares the upper-cased first character of each name's first-letter
		// spelling with section as a char code; for example, section 'Z' (90) matches the first
		// name whose spelling starts with z.
		for (int i = 0; i < getCount(); i++) {
			String str = mList.get(i).getConName();
			String firstLetter = Util.converterToFirstSpell(str).toUpperCase().charAt(0)+ "";
			char mFirstChar = firstLetter.charAt(0);
			if (mFirstChar == section) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.adapter_contact, parent, false);
			holder = new ViewHolder();
			holder.conName = (TextView) convertView.findViewById(R.id.contact_name);
			holder.conPhoneNum = (TextView) convertView.findViewById(R.id.contact_phoneNum);
			holder.conItemTitle=(TextView) convertView.findViewById(R.id.contact_item_title);
			holder.conPhoto=(ImageCircleView) convertView.findViewById(R.id.contact_item_icon);
			convertView.setTag(holder);
		} else {
			// Recycled rows reuse their holder, so every view below is set again on each bind to
			// overwrite the previous contact's data.
			holder = (ViewHolder) convertView.getTag();
		}

		final String conName = mList.get(position).getConName();
		final String conPhoneNum = mList.get(position).getConPhoneNum();
		final String conPhotoId = mList.get(position).getConPhotoId();
		
			
		// Only the first character of the name is converted, so the name must be non-empty or
		// substring throws.
		final String currentLetter = Util.converterToFirstSpell(mList.get(position).getConName().substring(0,1));
		// The header shows on row 0 and wherever the letter changes from the previous row; for
		// example, letters A, A, B give headers on rows 0 and 2 only.
		if(position == 0) {
			holder.conItemTitle.setVisibility(View.VISIBLE);
			holder.conItemTitle.setText(currentLetter);
		} else {
			final String previewLetter = Util.converterToFirstSpell(mList.get(position - 1).getConName().substring(0,1));
			if(currentLetter.equals(previewLetter)) {
				holder.conItemTitle.setVisibility(View.GONE);
			} else {
				holder.conItemTitle.setVisibility(View.VISIBLE);
				holder.conItemTitle.setText(currentLetter);
			}
		}
		// The default icon is used both when there is no photo id and when the stored bitmap is
		// null.
		if(conPhotoId == null){
			holder.conPhoto.setImageResource(R.drawable.ic_contactd);
		}else{
			Bitmap pic=mList.get(position).getConPhotoImage();
			
			if(pic != null){
				holder.conPhoto.setImageBitmap(pic);
			}else{
				holder.conPhoto.setImageResource(R.drawable.ic_contactd);
			}
		}
		
		holder.conName.setText(conName);
		holder.conPhoneNum.setText(conPhoneNum);

		return convertView;
	}

	private class ViewHolder {
		public TextView conName;
		public TextView conPhoneNum;
		public TextView conItemTitle;
		public ImageCircleView conPhoto;
	}
}
