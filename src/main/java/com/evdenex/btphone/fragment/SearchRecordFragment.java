package com.evdenex.btphone.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.evdenex.btphone.R;
import com.evdenex.btphone.ui.RecordListActivity;
import com.evdenex.btphone.utils.Util;
import com.evdenex.btphone.utils.picker.DatePicker;
import com.evdenex.btphone.utils.picker.MinutePicker;
import com.evdenex.btphone.utils.picker.TimePicker;

import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

public class SearchRecordFragment extends Fragment implements View.OnClickListener {

	/**选择开始时间的CheckBox*/
	private CheckBox cbStartTime;
	/**选择结束时间的CheckBox*/
	private CheckBox cbEndTime;
	/**用于选择时间的LinearLayout，点击“选择开始时间”或“选择结束时间”的CheckBox后显示*/
	private LinearLayout pickerStart;
	/**用于选择时间的LinearLayout*/
	private LinearLayout pickerEnd;
	/**用于选择时间的DatePicker*/
	private DatePicker dateStart;
	/**用于选择时间的DatePicker*/
	private DatePicker dateEnd;
	/**用于选择时间的TimePicker*/
	private TimePicker timeStart;
	/**用于选择时间的TimePicker*/
	private TimePicker timeEnd;
	/**记录搜索类型的CheckBox_接来电*/
	private CheckBox cbComecall;
	/**记录搜索类型的CheckBox_去电*/
	private CheckBox cbDial;
	/**记录搜索类型的CheckBox_未接来电*/
	private CheckBox cbMissed;
	/**记录搜索类型的CheckBox_短信*/
	private CheckBox cbMessage;
	/**记录搜索类型的CheckBox_手机线路*/
	private CheckBox cbLine;
	/**记录搜索类型的CheckBox_蓝牙*/
	private CheckBox cbBlueTooth;
	/**记录搜索类型的CheckBox_有录音*/
	private CheckBox cbRecord;
	/**记录搜索时间的CheckBox_最小时长*/
	private CheckBox cbMinlen;
	/**记录搜索时间的CheckBox_最大时长*/
	private CheckBox cbMaxlen;
	private MinutePicker minLen;
	private MinutePicker maxLen;
	/**搜索电话记录按钮*/
	private AppCompatButton record_search;
	private EditText recordNum;
	/**当用户选择记录类型后记录所选保存的变量_接来电*/
	private int comeCallFlag = 0;
	/**当用户选择记录类型后记录所选保存的变量_去电*/
	private int dialFlag = 0;
	/**当用户选择记录类型后记录所选保存的变量_未接来电*/
	private int missedFlag = 0;
	/**当用户选择记录类型后记录所选保存的变量_短信*/
	private int messageFlag = 0;
	/**当用户选择记录类型后记录所选保存的变量_手机线路*/
	private int lineFlag = 0;
	/**当用户选择记录类型后记录所选保存的变量_蓝牙*/
	private int bluetoothFlag = 0;
	/**当用户选择记录类型后记录所选保存的变量_有录音*/
	private int recordFlag = 0;

	private Calendar mCalendarStart;
	private Calendar mCalendarEnd;
	private long timeS = 0;
	private long timeE = 0;
	private long type  = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_record_search, container, false);
		mCalendarStart  = Calendar.getInstance();
		mCalendarEnd 	= Calendar.getInstance();

		initView(rootView);
		initListener();
		
		return rootView;
	}


	private void initView(View rootView) {
		cbStartTime = (CheckBox)rootView.findViewById(R.id.checkbox_start);
		cbEndTime = (CheckBox)rootView.findViewById(R.id.checkbox_end);
		pickerStart = (LinearLayout)rootView.findViewById(R.id.picker_start);
		pickerEnd = (LinearLayout)rootView.findViewById(R.id.picker_end);
		cbComecall = (CheckBox)rootView.findViewById(R.id.cb_comecall);
		cbDial = (CheckBox)rootView.findViewById(R.id.cb_dial);
		cbMissed = (CheckBox)rootView.findViewById(R.id.cb_missed);
		cbMessage = (CheckBox)rootView.findViewById(R.id.cb_message);
		cbLine = (CheckBox)rootView.findViewById(R.id.cb_line);
		cbBlueTooth = (CheckBox)rootView.findViewById(R.id.cb_bluetooth);
		cbRecord = (CheckBox)rootView.findViewById(R.id.cb_record);
		cbMinlen = (CheckBox)rootView.findViewById(R.id.checkbox_minlen);
		cbMaxlen = (CheckBox)rootView.findViewById(R.id.checkbox_maxlen);
		dateStart = (DatePicker)rootView.findViewById(R.id.picker_date_start);
		dateEnd = (DatePicker)rootView.findViewById(R.id.picker_date_end);
		timeStart = (TimePicker)rootView.findViewById(R.id.picker_time_start);
		timeEnd = (TimePicker)rootView.findViewById(R.id.picker_time_end);
		minLen = (MinutePicker)rootView.findViewById(R.id.len_min);
		maxLen = (MinutePicker)rootView.findViewById(R.id.len_max);
		recordNum = (EditText)rootView.findViewById(R.id.recordNum);
		record_search =(AppCompatButton) rootView.findViewById(R.id.record_search);
	}
	
	private void initListener(){
		record_search.setOnClickListener(this);
		
		cbStartTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					pickerStart.setVisibility(View.VISIBLE);
					dateStart.setCalendar(Calendar.getInstance());
					timeStart.setCalendar(Calendar.getInstance());
				}else{
					pickerStart.setVisibility(View.GONE);
					mCalendarStart.setTimeInMillis(0);
					mCalendarStart.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
				}
			}
		});
		
		cbEndTime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					pickerEnd.setVisibility(View.VISIBLE);
					dateEnd.setCalendar(Calendar.getInstance());
					timeEnd.setCalendar(Calendar.getInstance());
				}else{
					pickerEnd.setVisibility(View.GONE);
					mCalendarEnd.setTimeInMillis(0);
					mCalendarEnd.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
				}
			}
		});
		
		cbComecall.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					comeCallFlag = 1;
				}else{
					comeCallFlag = 0;
				}
			}
		});
		
		cbDial.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					dialFlag = 1;
				}else{
					dialFlag = 0;
				}
			}
		});
		
		cbMissed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					missedFlag = 1;
					cbMessage.setChecked(false);
				}else{
					missedFlag = 0;
				}
			}
		});
		
		cbMessage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					messageFlag = 1;
					cbMissed.setChecked(false);
				}else{
					messageFlag = 0;
				}
			}
		});
		
		cbLine.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					lineFlag = 1;
					cbBlueTooth.setChecked(false);
				}else{
					lineFlag = 0;
				}
			}
		});
		
		cbBlueTooth.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					bluetoothFlag = 1;
					cbLine.setChecked(false);
				}else{
					bluetoothFlag = 0;
				}
			}
		});
		
		cbRecord.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					recordFlag = 1;
				}else{
					recordFlag = 0;
				}
			}
		});
		
		cbMinlen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					minLen.setVisibility(View.VISIBLE);
				}else{
					minLen.setSecond(0, 0);
					minLen.setVisibility(View.GONE);
				}
			}
		});
		
		cbMaxlen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					maxLen.setVisibility(View.VISIBLE);
				}else{
					maxLen.setSecond(0, 0);
					maxLen.setVisibility(View.GONE);
				}
			}
		});
		
		
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.record_search){
			doSearch();
		}
	}
	
	private void doSearch(){
		
		if (Util.isFastDoubleClick())  {
			return;
		}
		
		if(cbStartTime.isChecked()){
			mCalendarStart.set(Calendar.YEAR, dateStart.getYear());
			mCalendarStart.set(Calendar.MONTH, dateStart.getMonth());
			mCalendarStart.set(Calendar.DAY_OF_MONTH, dateStart.getDay());
			mCalendarStart.set(Calendar.HOUR_OF_DAY, timeStart.getHourOfDay());
			mCalendarStart.set(Calendar.MINUTE, timeStart.getMinute());
			
		}else{
			mCalendarStart.setTimeInMillis(0);
			mCalendarStart.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
		}
		
		if(cbEndTime.isChecked()){
			mCalendarEnd.set(Calendar.YEAR, dateEnd.getYear());
			mCalendarEnd.set(Calendar.MONTH, dateEnd.getMonth());
			mCalendarEnd.set(Calendar.DAY_OF_MONTH, dateEnd.getDay() );
			mCalendarEnd.set(Calendar.HOUR_OF_DAY, timeEnd.getHourOfDay());
			mCalendarEnd.set(Calendar.MINUTE, timeEnd.getMinute());
		}else{
			mCalendarEnd.setTimeInMillis(0);
			mCalendarEnd.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
		}
		
		timeS = mCalendarStart.getTimeInMillis();
		timeE = mCalendarEnd.getTimeInMillis();
		
		// 未选结束时间时 timeE 为 2012-01-01, 即不限, 不与开始时间比较
		if(cbEndTime.isChecked() && timeS > timeE){
			Toast.makeText(getActivity(), R.string.time_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		type = (comeCallFlag|(dialFlag << 1)|(missedFlag << 2)|(messageFlag << 3)|(lineFlag << 4)|(bluetoothFlag << 5))|(recordFlag << 8);

		long minLength = minLen.getSecond();
		long maxLength = maxLen.getSecond();
		
		if(minLength > maxLength){
			Toast.makeText(getActivity(), R.string.min_time_error, Toast.LENGTH_SHORT).show();
			return;
		}

		String number = recordNum.getText().toString();
		String regexStr = "^(([0-9])|([#*]))*$";
		Pattern p = Pattern.compile(regexStr);
		Matcher m = p.matcher(number); // 获得匹配器对象
		if(m.matches()){
		}else{
			Toast.makeText(getActivity(), R.string.number_error, Toast.LENGTH_SHORT).show();
			return;
		}
		
		if(!EvdenexSmartPhone.mPhoneState.isMemoryUse()){
			
			Intent intent = new Intent(getActivity(), RecordListActivity.class);
			intent.putExtra("startTime", timeS);
			intent.putExtra("endTime", timeE);
			intent.putExtra("recordType", type);
			intent.putExtra("recordMin", minLength);
			intent.putExtra("recordMax", maxLength);
			intent.putExtra("recordNum", number);
			startActivity(intent);
		}else{
			Toast.makeText(getActivity(), R.string.phone_is_using, Toast.LENGTH_SHORT).show();
		}
	
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
}
