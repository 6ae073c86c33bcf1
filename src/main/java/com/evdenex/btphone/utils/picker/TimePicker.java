package com.evdenex.btphone.utils.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evdenex.btphone.R;

import java.util.Calendar;

/**
 * 时间选择器（24小时制：时 0-23，分 0-59），初始为当前时间。
 */
public class TimePicker extends FrameLayout {
	private NumberPicker mHourPicker, mMinutePicker;

	public TimePicker(Context context) {
		this(context, null);
	}

	public TimePicker(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		LayoutInflater.from(aContext).inflate(R.layout.time_picker, this, true);

		mHourPicker = (NumberPicker) findViewById(R.id.time_hour);
		mMinutePicker = (NumberPicker) findViewById(R.id.time_minute);

		mHourPicker.setMinValue(0);
		mHourPicker.setMaxValue(23);
		mHourPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

		mMinutePicker.setMinValue(0);
		mMinutePicker.setMaxValue(59);
		mMinutePicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

		setCalendar(Calendar.getInstance());
	}

	public void setCalendar(Calendar calendar) {
		mHourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
		mMinutePicker.setValue(calendar.get(Calendar.MINUTE));
	}

	public int getHour() {
		return mHourPicker.getValue();
	}

	public int getHourOfDay() {
		return mHourPicker.getValue();
	}

	public int getMinute() {
		return mMinutePicker.getValue();
	}
}
