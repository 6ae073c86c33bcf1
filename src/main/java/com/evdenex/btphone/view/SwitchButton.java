package com.evdenex.btphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

/**
 * 设置列表行右边的开关（adapter_record_setting 的 record_mTogBtn）。
 * 列表代码把它当作 ToggleButton 使用。
 */
public class SwitchButton extends ToggleButton {

	public interface OnClickListener {
		void onClick(SwitchButton mTogBtn);
	}

	public SwitchButton(Context context) {
		super(context);
	}

	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
