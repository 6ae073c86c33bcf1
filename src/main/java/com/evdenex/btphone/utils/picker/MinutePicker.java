package com.evdenex.btphone.utils.picker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.evdenex.btphone.R;

public class MinutePicker extends FrameLayout{
	private Context mContext;
	private NumberPicker mMinPicker, mSecPicker;
	private int Minute, Second;
	
	public MinutePicker(Context context){
		this(context, null);
	}

	public MinutePicker(Context aContext, AttributeSet aAttrs){
		super(aContext, aAttrs);
		mContext = aContext;

		LayoutInflater inflater =
				(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.minute_picker, this, true);
		
		mMinPicker = (NumberPicker)findViewById(R.id.time_min);
		mSecPicker = (NumberPicker)findViewById(R.id.time_sec);
		
		mMinPicker.setMinValue(0);
		mMinPicker.setMaxValue(99);
		mMinPicker.setValue(Minute);
		mMinPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		
		mSecPicker.setMinValue(0);
		mSecPicker.setMaxValue(59);
		mSecPicker.setValue(Second);
		mSecPicker.setFormatter(NumberPicker.TWO_DIGIT_FORMATTER);
		
		mMinPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Minute = newVal;
				updateDate();
			}
		});
		
		mSecPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				Second = newVal;
				updateDate();
			}
		});
		updateDate();
	}
	private void updateDate() {
		System.out.println("Minute: " + Minute + " Second: " + Second);
		mMinPicker.setValue(Minute);
		mSecPicker.setValue(Second);
	}
	
	public int getSecond() {
		return Minute * 60 + Second;
	}
	
	public void setSecond(int mins, int secs) {
		Minute = mins;
		Second = secs;
		updateDate();
	}
}
