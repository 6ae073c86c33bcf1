package com.evdenex.btphone.records;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.btphone.ui.MainScreen;
import com.evdenex.btphone.ui.RecordListActivity;
import com.evdenex.stub.BoxSettings;
import com.evdenex.stub.PhoneBox;

import net.evdenex.app.telphone.core.BluetoothRecord;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Test rule: the box stand-in linked to the phone object, the service running, the screens opened. */
public final class Box extends ExternalResource {
	PhoneBox box;
	BoxSettings settings;
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Override
	protected void before() throws Exception {
		box = BoxTestHelper.startBox("00:BA:55:56:38:94");
		BoxTestHelper.connect(box, 2);
		settings = box.settings;
		MainScreen.bindService(); // as NewMainActivity has it, screens bind to the running service
	}

	/** Adds a recording made at 10:00 local time on the given day. */
	void record(int type, int year, int month, int day, int length, String number) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, 10, 0);
		BluetoothRecord r = new BluetoothRecord();
		r.setRecordTime(c.getTime());
		settings.recordings.add(new BoxSettings.Recording(type, 2, r.getCallTimeInterval(), length, number));
	}

	/** Opens a screen; {@link #close} destroys it, so it stops observing the phone object. */
	<T extends ActivityController<?>> T open(T screen) {
		screens.add(screen);
		screen.setup();
		return screen;
	}

	void closeScreens() {
		for (ActivityController<?> screen : screens) screen.pause().stop().destroy();
		screens.clear();
		ShadowDialog.reset();
	}

	@Override
	protected void after() {
		closeScreens();
		box.stop();
	}

	/** RecordListActivity as the search form opens it with no filter. */
	RecordListActivity list() {
		Calendar open = Calendar.getInstance();
		open.setTimeInMillis(0);
		open.set(2012, Calendar.JANUARY, 1, 0, 0, 0);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), RecordListActivity.class)
				.putExtra("startTime", open.getTimeInMillis()).putExtra("endTime", open.getTimeInMillis())
				.putExtra("recordNum", "");
		return open(Robolectric.buildActivity(RecordListActivity.class, i)).get();
	}

	/** A row of the record list as the adapter draws it now. */
	static View row(RecordListActivity a, int position) {
		ListView rows = a.findViewById(R.id.record_list);
		return rows.getAdapter().getView(position, null, rows);
	}

	static int rows(RecordListActivity a) {
		return ((ListView) a.findViewById(R.id.record_list)).getAdapter().getCount();
	}
}
