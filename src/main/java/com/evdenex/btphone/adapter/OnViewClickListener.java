/*
 * Callback for a tap on a view inside a row, given that row's position.
 */
package com.evdenex.btphone.adapter;

import android.view.View;

public interface OnViewClickListener {
	void onViewClick(View view, int position);
}
