package com.evdenex.btphone.utils.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evdenex.btphone.R;

import java.util.Calendar;

/**
 * 日期选择器（年、月、日），初始为今天。getMonth 返回 0-11，可直接用于 Calendar.MONTH。
 */
public class DatePicker extends FrameLayout {
	private NumberPicker mYearPicker, mMonthPicker, mDayPicker;
	private Calendar mCalendar = Calendar.getInstance();

	public DatePicker(Context context) {
		this(context, null);
	}

	public DatePicker(Context aContext, AttributeSet aAttrs) {
		super(aContext, aAttrs);
		LayoutInflater.from(aContext).inflate(R.layout.date_picker, this, true);

		mYearPicker = (NumberPicker) findViewById(R.id.date_year);
		mMonthPicker = (NumberPicker) findViewById(R.id.date_month);
		mDayPicker = (NumberPicker) findViewById(R.id.date_day);

		// 设备记录从2012年开始
		mYearPicker.setMinValue(2012);
		mYearPicker.setMaxValue(2099);
		mMonthPicker.setMinValue(1);
		mMonthPicker.setMaxValue(12);
		mMonthPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		mDayPicker.setMinValue(1);
		mDayPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);

		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateDays();
			}
		};
		mYearPicker.setOnValueChangedListener(listener);
		mMonthPicker.setOnValueChangedListener(listener);

		setCalendar(Calendar.getInstance());
	}

	/** 按所选年月设定日的最大值（大月31、小月30、二月28或29） */
	private void updateDays() {
		mCalendar.clear();
		mCalendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
		mDayPicker.setMaxValue(mCalendar.getActualMaximum(Calendar.DAY_OF_MONTH));
	}

	public void setCalendar(Calendar calendar) {
		mYearPicker.setValue(calendar.get(Calendar.YEAR));
		mMonthPicker.setValue(calendar.get(Calendar.MONTH) + 1);
		updateDays();
		mDayPicker.setValue(calendar.get(Calendar.DAY_OF_MONTH));
	}

	public int getYear() {
		return mYearPicker.getValue();
	}

	public int getMonth() {
		return mMonthPicker.getValue() - 1;
	}

	public int getDay() {
		return mDayPicker.getValue();
	}
}
