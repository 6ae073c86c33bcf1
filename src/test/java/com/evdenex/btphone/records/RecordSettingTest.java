package com.evdenex.btphone.records;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.btphone.ui.ChooseRingActivity;
import com.evdenex.btphone.ui.RecordSettingActivity;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J31 (the box's settings screen) and J32 (choosing the box's tune). */
@RunWith(RobolectricTestRunner.class)
public class RecordSettingTest {
	@Rule
	public final Box box = new Box();

	private static View row(RecordSettingActivity a, int position) {
		ListView list = a.findViewById(R.id.list_record_set);
		return list.getAdapter().getView(position, null, list);
	}

	private static String summary(RecordSettingActivity a, int position) {
		return ((TextView) row(a, position).findViewById(R.id.record_summary)).getText().toString();
	}

	private static AlertDialog open(RecordSettingActivity a, int position) {
		ListView list = a.findViewById(R.id.list_record_set);
		list.performItemClick(row(a, position), position, position);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void rowsShowTheBoxAndChangesReachIt() throws Exception {
		RecordSettingActivity a = Robolectric.setupActivity(RecordSettingActivity.class);
		assertEquals("60", summary(a, 8));
		assertEquals("300", summary(a, 18));
		assertFalse(((ToggleButton) row(a, 6).findViewById(R.id.record_mTogBtn)).isChecked());

		AlertDialog d = open(a, 8);
		TextInputLayout field = d.findViewById(R.id.layoutTimeout);
		field.getEditText().setText("355");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue("not a multiple of 10: stays open", d.isShowing());
		field.getEditText().setText("350");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertFalse(d.isShowing());
		row(a, 6).findViewById(R.id.record_mTogBtn).performClick();
		a.finish();

		RecordSettingActivity b = Robolectric.setupActivity(RecordSettingActivity.class);
		assertEquals("350", summary(b, 8));
		assertTrue(((ToggleButton) row(b, 6).findViewById(R.id.record_mTogBtn)).isChecked());
	}

	/** The box lists the tunes it holds (tune 1 was taken off it); the one picked is set and checked on the next visit. */
	@Test
	public void aTuneIsChosen() throws Exception {
		box.settings.tunes.set(0, null);
		RecordSettingActivity a = Robolectric.setupActivity(RecordSettingActivity.class);
		AlertDialog d = open(a, 22);
		d.getListView().performItemClick(null, 1, 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = shadowOf(a).getNextStartedActivity();
		ActivityController<ChooseRingActivity> c = Robolectric.buildActivity(ChooseRingActivity.class, next).setup();
		ListView tunes = c.get().findViewById(R.id.chooseRing);
		BoxTestHelper.waitFor(() -> tunes.getAdapter().getCount() == 2);
		tunes.performItemClick(null, 0, 0);
		assertEquals(2, box.settings.preview);
		c.destroy();
		assertEquals(2, EvdenexSmartPhone.getInstance().readPhoneSetting()[19]);
		d = open(a, 22);
		d.getListView().performItemClick(null, 1, 1);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		next = shadowOf(a).getNextStartedActivity();
		ListView again = Robolectric.buildActivity(ChooseRingActivity.class, next).setup().get().findViewById(R.id.chooseRing);
		BoxTestHelper.waitFor(() -> again.getAdapter().getCount() == 2);
		assertEquals(0, again.getCheckedItemPosition());
	}
}
