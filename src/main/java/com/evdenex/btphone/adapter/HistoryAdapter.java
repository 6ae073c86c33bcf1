/*
 * Binds a list of call log entries to a RecyclerView, newest first. Each row shows a type icon,
 * colours chosen by call type, a name line and a number line. Clicks and long clicks on any row go
 * to the adapter itself, which reads the row position from the view tag and passes it to the
 * registered listener. getItemViewType returns only the normal type, so rows are bound through
 * bindNormalItem. The group holder adds a date view that FriendlyDate fills.
 */
package com.evdenex.btphone.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.CheckNumAreaDao;
import com.evdenex.btphone.entity.CallLog;
import com.evdenex.btphone.utils.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener{

	private static final int NORMAL_ITEM = 0;
	private static final int GROUP_ITEM = 1;
	public static final int CALL_TYPE_MISSED = 3; //未接来电
	/**
	 * Indexed by log type: 1 for incoming, 2 for outgoing, 3 for missed, and 0 for any type
	 * clamped in bindNormalItem.
	 */
	private static final int[] CALL_TYPE_ICON = { R.drawable.ic_launcher, R.drawable.call_incoming, R.drawable.call_outgoing, R.drawable.call_missed};
	
	private OnItemClickListener mOnItemClickListener = null;
	private OnItemLongClickListener mOnItemLongClickListener = null;
	
	private ArrayList<CallLog> mCallLogs;
	
	private LayoutInflater mInflater;
	private Context mContext;
	private CheckNumAreaDao numAreaDao;
	
	@Override
	public void onClick(View v) {
		if (mOnItemClickListener != null) {
			// bindNormalItem sets the tag to the bound position, so it holds an Integer once the
			// row is bound.
			mOnItemClickListener.onItemClick(v, (int) v.getTag());
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (mOnItemLongClickListener != null) {
			mOnItemLongClickListener.onItemLongClick(v, (int) v.getTag());
		}
		// Returning true consumes the long press, so no normal click follows it.
		return true;
	}
	
	public interface OnItemClickListener {
		public void onItemClick(View view, int pos);
	}
	
	public interface OnItemLongClickListener {
		public void onItemLongClick(View view, int pos);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.mOnItemClickListener = listener;
	}
	
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		this.mOnItemLongClickListener = listener;
	}
	
	public void setLogs(ArrayList<CallLog> logs) {
		// A null argument becomes an empty list so getItemCount has something to count. Otherwise
		// the caller's own list is sorted in place.
		mCallLogs = (logs == null) ?  new ArrayList<CallLog>() : logs;
		Collections.sort(mCallLogs, new Comparator<CallLog>() {
			public int compare(CallLog s1, CallLog s2) {
				// Compares times as decimal strings in reverse order, which puts the newest first
				// when the values have the same number of digits; for example, 52 sorts before 41.
				return String.valueOf(s2.getLogTime()).compareTo(String.valueOf(s1.getLogTime()));
			}
		});
	}

	public HistoryAdapter(Context context) {
		mContext = context;
		mInflater = LayoutInflater.from(mContext);
		numAreaDao=new CheckNumAreaDao(mContext);
	}
	public String FriendlyDate(Date sometime) {
		  // A positive flag means the date is that many days before today. Zero or a negative
		  // value counts as today.
		  int flag = daysOfTwo(new Date(),sometime);
		  if (flag <= 0){// 当天
			  return mContext.getString(R.string.history_today);
		    } else if(flag == 1){// 昨天
		      return mContext.getString(R.string.history_yesterday);
		    }else{// 更早
		    	return mContext.getString(R.string.history_older);
		    }
		    
		  }
	
	/**
	 * Subtracts day-of-year numbers without looking at the year; for example, day 40 minus day 38
	 * gives 2.
	 */
	public static int daysOfTwo(Date fDate,Date oDate) {
	  Calendar aCalendar = Calendar.getInstance();
	  aCalendar.setTime(fDate);
	  int day1 = aCalendar.get(Calendar.DAY_OF_YEAR);
	  aCalendar.setTime(oDate);
	  int day2 = aCalendar.get(Calendar.DAY_OF_YEAR);
	  return day1 - day2;
	  }

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = mInflater.inflate(R.layout.adapter_history, parent, false);
		view.setOnClickListener(this);
		view.setOnLongClickListener(this);
		if (viewType == NORMAL_ITEM) {
			view = mInflater.inflate(R.layout.adapter_history, parent, false);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			return new NormalItemHolder(view);
		} else {
			view = mInflater.inflate(R.layout.adapter_history_group, parent, false);
			view.setOnClickListener(this);
			view.setOnLongClickListener(this);
			return new GroupItemHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		final CallLog log = mCallLogs.get(position);
		if (log == null) {
			return;
		}
		bindNormalItem(log, holder, position);
	}
	
	private void bindNormalItem(CallLog log, RecyclerView.ViewHolder holder, int pos) {
		NormalItemHolder normalHolder = (NormalItemHolder) holder;
		int logType = log.getLogType();
		// Types above 3 fall back to index 0 so the icon lookup stays within the array.
		if (logType > 3) {
			logType = 0;
		}
		if (logType == CALL_TYPE_MISSED) {
			normalHolder.name.setTextColor(0xFFFF0000);
			normalHolder.number.setTextColor(0xFFFF0000);
		} else {
			normalHolder.name.setTextColor(0xFF000000);
			normalHolder.number.setTextColor(0xFF555555);
		}
		normalHolder.callType.setBackgroundResource(CALL_TYPE_ICON[logType]);
		
		String number = log.getLogNumber();
		String name = log.getLogName();
		String numberArea = log.getNumberArea();
		// Only the part after the first ",," is shown; for example, 123,,456 shows 456.
		if(number.contains(",,")){
			number = number.substring(number.indexOf(",,")+2);
		}
		// With no name, two fixed numbers get a built-in label. Any other number moves to the name
		// line, and the area text takes the number line.
		if (TextUtils.isEmpty(name)) {
			if(number.equals("10086")) {
				name="中国移动";
			} else if (number.equals("10010")) {
				name="中国联通";
			} else {
				name = number;
				number = numberArea;
			}
		} 
		normalHolder.name.setText(name);
		normalHolder.number.setText(number);
		normalHolder.time.setText(Util.getConversationDateString(log.getLogTime(),mContext));
		// The tag is set on every bind so click handlers get this row's current position.
		holder.itemView.setTag(pos);
	}
	
	private void bindGroupItem(CallLog log, RecyclerView.ViewHolder holder, int pos) {
		GroupItemHolder groupHolder = (GroupItemHolder) holder;
		NormalItemHolder normalHolder = (NormalItemHolder) holder;
		bindNormalItem(log, normalHolder, pos);
		groupHolder.callDate.setText(FriendlyDate(new Date(log.getLogTime())));
	}
	@Override
	public int getItemCount() {
		return mCallLogs.size();
	}
	
	public class NormalItemHolder extends RecyclerView.ViewHolder {
		private ImageView callType;
		private TextView name;
		private TextView number;
		private TextView time;
		public NormalItemHolder(View view) {
			super(view);
			callType = (ImageView) view.findViewById(R.id.icv_calllog_item_callType);
			name = (TextView) view.findViewById(R.id.tv_calllog_item_name);
			number = (TextView) view.findViewById(R.id.tv_calllog_item_number);
			time = (TextView) view.findViewById(R.id.tv_calllog_item_date);
		}
	}
	
	private class GroupItemHolder extends NormalItemHolder {
		private TextView callDate;
		public GroupItemHolder(View view) {
			super(view);
			callDate = (TextView) view.findViewById(R.id.tv_calllog_date);
		}
	}
	
	/**
	 * Removes the entry from the backing list and then notifies, so only that row animates out.
	 */
	public void remove(int position) {
		mCallLogs.remove(position);
		notifyItemRemoved(position);
	}

	@Override
	public int getItemViewType(int position) {
		return NORMAL_ITEM;
	}
	
}
