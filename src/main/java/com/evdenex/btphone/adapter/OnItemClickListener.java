/*
 * Callbacks for a row tap and a row long press, each given the row's position.
 */
package com.evdenex.btphone.adapter;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
    void onItemLongClick(View view, int position);
}
