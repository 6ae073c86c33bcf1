package com.evdenex.btphone.records;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.btphone.fragment.SearchRecordFragment;
import com.evdenex.btphone.ui.RecordListActivity;
import com.evdenex.btphone.utils.picker.DatePicker;
import com.evdenex.btphone.utils.picker.MinutePicker;

import net.evdenex.app.telphone.core.BluetoothRecord;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J33: the search form's checks, and a search by time range and type paged on to the end. */
@RunWith(RobolectricTestRunner.class)
public class SearchRecordTest {
	@Rule
	public final Box box = new Box();

	private FragmentActivity host;
	private View form;

	private void openForm() {
		host = Robolectric.setupActivity(FragmentActivity.class);
		host.getSupportFragmentManager().beginTransaction()
				.add(android.R.id.content, new SearchRecordFragment()).commitNow();
		form = host.findViewById(android.R.id.content);
	}

	private void check(int id) {
		((CheckBox) form.findViewById(id)).setChecked(true);
	}

	private Intent search() throws Exception {
		BoxTestHelper.nextTap();
		ShadowToast.reset();
		form.findViewById(R.id.record_search).performClick();
		return shadowOf(host).getNextStartedActivity();
	}

	private void refused(int message) throws Exception {
		assertNull(search());
		assertEquals(host.getString(message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void checksTimeOrderLengthsAndNumber() throws Exception {
		openForm();
		check(R.id.checkbox_start);
		assertNotNull(search()); // start now, end open (2012)
		check(R.id.checkbox_end);
		Calendar before = Calendar.getInstance();
		before.add(Calendar.DAY_OF_MONTH, -1);
		((DatePicker) form.findViewById(R.id.picker_date_end)).setCalendar(before);
		refused(R.string.time_error);
		((CheckBox) form.findViewById(R.id.checkbox_start)).setChecked(false);
		((CheckBox) form.findViewById(R.id.checkbox_end)).setChecked(false);
		check(R.id.checkbox_minlen);
		((MinutePicker) form.findViewById(R.id.len_min)).setSecond(1, 30);
		refused(R.string.min_time_error);
		check(R.id.checkbox_maxlen);
		((MinutePicker) form.findViewById(R.id.len_max)).setSecond(2, 0);
		((EditText) form.findViewById(R.id.recordNum)).setText("12a");
		refused(R.string.number_error);
		((EditText) form.findViewById(R.id.recordNum)).setText("12#*");
		Intent i = search();
		assertEquals(90, i.getLongExtra("recordMin", -1));
		assertEquals(120, i.getLongExtra("recordMax", -1));
		assertEquals("12#*", i.getStringExtra("recordNum"));
	}

	@Test
	public void findsTheMatchesAndPagesToTheEnd() throws Exception {
		for (int day = 1; day <= 7; day++) box.record(1, 2020, 3, day, 20, "1380000000" + day); // 线路已接
		box.record(6, 2020, 3, 8, 20, "13900000000"); // 蓝牙已接
		box.record(2, 2020, 3, 9, 20, "13900000001"); // 线路已拨
		box.record(1, 2019, 3, 1, 20, "13900000002"); // before the range
		openForm();
		Calendar from = Calendar.getInstance();
		from.set(2020, Calendar.JANUARY, 1);
		check(R.id.checkbox_start);
		((DatePicker) form.findViewById(R.id.picker_date_start)).setCalendar(from);
		check(R.id.checkbox_end);
		check(R.id.cb_comecall);
		check(R.id.cb_line);
		RecordListActivity list = box.open(Robolectric.buildActivity(RecordListActivity.class, search())).get();
		ListView rows = list.findViewById(R.id.record_list);
		BoxTestHelper.waitFor(() -> rows.getAdapter().getCount() == 5);
		shadowOf(rows).getOnScrollListener().onScrollStateChanged(rows, 0); // next page
		BoxTestHelper.waitFor(() -> rows.getAdapter().getCount() == 7);
		for (int p = 0; p < 7; p++) {
			BluetoothRecord r = (BluetoothRecord) rows.getAdapter().getItem(p);
			assertEquals("1380000000" + (7 - p), r.getRecordNum());
		}
	}
}
