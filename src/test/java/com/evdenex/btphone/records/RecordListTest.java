package com.evdenex.btphone.records;

import android.content.DialogInterface;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.btphone.ui.RecordListActivity;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** J34-J36, J11: a recording plays on the box, the password is asked for, recordings are deleted, a number called back. */
@RunWith(RobolectricTestRunner.class)
public class RecordListTest {
	@Rule
	public final Box box = new Box();

	private static String played(RecordListActivity a) {
		return ((TextView) Box.row(a, 0).findViewById(R.id.playing_time)).getText().toString();
	}

	private static int icon(RecordListActivity a) {
		ImageView play = Box.row(a, 0).findViewById(R.id.record_play);
		return shadowOf(play.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void playsPausesSeeksAndStops() throws Exception {
		box.record(1, 2020, 3, 1, 6, "13800000001");
		RecordListActivity a = box.list();
		BoxTestHelper.waitFor(() -> Box.rows(a) == 1);
		BoxTestHelper.nextTap();
		Box.row(a, 0).findViewById(R.id.layout_record_list).performClick();
		BoxTestHelper.waitFor(() -> played(a).equals("00:01"));
		assertEquals(R.drawable.btn_timer_pause, icon(a));

		BoxTestHelper.nextTap();
		Box.row(a, 0).findViewById(R.id.record_play).performClick();
		BoxTestHelper.waitFor(() -> icon(a) == R.drawable.btn_timer_start);
		String at = played(a);
		Thread.sleep(1500);
		BoxTestHelper.waitFor(() -> true);
		assertEquals("paused", at, played(a));

		BoxTestHelper.nextTap();
		SeekBar bar = Box.row(a, 0).findViewById(R.id.play_bar);
		bar.setProgress(50);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar); // 3 s - 1
		BoxTestHelper.waitFor(() -> played(a).equals("00:03"));
		BoxTestHelper.waitFor(() -> played(a).equals("00:06"));
		assertEquals("stopped at the end", R.drawable.btn_timer_start, icon(a));
	}

	private void password(String pwd) {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		((TextInputLayout) d.findViewById(R.id.layoutPwd)).getEditText().setText(pwd);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void protectedBoxAsksRefusesTheWrongPasswordTakesTheRight() throws Exception {
		box.record(1, 2020, 3, 1, 4, "13800000001");
		EvdenexSmartPhone.getInstance().setUserPass((byte) 1);
		RecordListActivity a = box.list();
		BoxTestHelper.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		password("123456");
		BoxTestHelper.waitFor(() -> a.getString(R.string.password_err).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, Box.rows(a));
		box.closeScreens();

		RecordListActivity b = box.list();
		BoxTestHelper.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		password(box.settings.password);
		BoxTestHelper.waitFor(() -> Box.rows(b) == 1);
		box.closeScreens();

		RecordListActivity c = box.list(); // the accepted password is kept
		BoxTestHelper.waitFor(() -> Box.rows(c) == 1);
		assertEquals(null, ShadowDialog.getLatestDialog());
	}

	@Test
	public void selectedRecordingsAreDeleted() throws Exception {
		for (int day = 1; day <= 3; day++) box.record(1, 2020, 3, day, 4, "1380000000" + day);
		EvdenexSmartPhone.getInstance().setUserPass((byte) 2); // delete needs the password
		RecordListActivity a = box.list();
		BoxTestHelper.waitFor(() -> Box.rows(a) == 3);
		Box.row(a, 0).findViewById(R.id.layout_record_list).performLongClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.frame_record).getVisibility());
		Box.row(a, 0).findViewById(R.id.cbChecked).performClick();
		Box.row(a, 2).findViewById(R.id.cbChecked).performClick();
		a.findViewById(R.id.delete_record).performClick();
		BoxTestHelper.waitFor(() -> ShadowDialog.getLatestDialog() != null);
		password(box.settings.password);
		BoxTestHelper.waitFor(() -> Box.rows(a) == 1);
		assertEquals(1, box.settings.recordings.size());
		assertEquals("13800000002", ((TextView) Box.row(a, 0).findViewById(R.id.record_num)).getText().toString());
	}

	/** A row checked, then select all, then unchecked again is kept; a failed deletion still redraws the rows deleted before it. */
	@Test
	public void selectAllKeepsTheUncheckedRowAndAFailedDeletionRedraws() throws Exception {
		for (int day = 1; day <= 3; day++) box.record(1, 2020, 3, day, 4, "1380000000" + day);
		RecordListActivity a = box.list();
		BoxTestHelper.waitFor(() -> Box.rows(a) == 3);
		box.settings.recordings.remove(0); // day 1 is gone from the box meanwhile
		Box.row(a, 0).findViewById(R.id.layout_record_list).performLongClick();
		Box.row(a, 0).findViewById(R.id.cbChecked).performClick();
		a.findViewById(R.id.selectAll).performClick();
		Box.row(a, 0).findViewById(R.id.cbChecked).performClick();
		a.findViewById(R.id.delete_record).performClick(); // day 2 deleted, day 1 refused
		assertEquals(1, box.settings.recordings.size()); // day 3 kept
		assertEquals(2, ((ListView) a.findViewById(R.id.record_list)).getCount());
	}

	@Test
	public void callsTheRecordingsNumberBack() throws Exception {
		box.record(1, 2020, 3, 1, 6, "13800000001");
		BoxTestHelper.authenticate(EvdenexSmartPhone.getInstance());
		RecordListActivity a = box.list();
		BoxTestHelper.waitFor(() -> Box.rows(a) == 1);
		BoxTestHelper.nextTap();
		Box.row(a, 0).findViewById(R.id.call_back).performClick();
		box.box.callerHangsUp();
		BoxTestHelper.waitFor(() -> !box.box.getCallLog().isEmpty());
		assertEquals("13800000001", box.box.getCallLog().get(0).number);
	}
}
