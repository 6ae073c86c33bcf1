package com.evdenex.btphone.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 录音记录列表。上拉加载下一页由 RecordListActivity 自己的 OnScrollListener 完成。
 */
public class PullUpListView extends ListView {

	public PullUpListView(Context context) {
		super(context);
	}

	public PullUpListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
