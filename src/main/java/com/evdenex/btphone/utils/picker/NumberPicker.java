package com.evdenex.btphone.utils.picker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 数字选择器：系统 NumberPicker 加上两位数格式和以本类为参数的值变化监听。
 * setValue 不会通知监听器。
 */
public class NumberPicker extends android.widget.NumberPicker {

	/** 两位数显示，例如 5 显示为 "05" */
	public static final Formatter TWO_DIGIT_FORMATTER = new Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};

	public interface OnValueChangeListener {
		void onValueChange(NumberPicker picker, int oldVal, int newVal);
	}

	public NumberPicker(Context context) {
		super(context);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(listener == null ? null : new android.widget.NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(android.widget.NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NumberPicker.this, oldVal, newVal);
			}
		});
	}
}
