package com.evdenex.btphone.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.ListView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.stub.PhoneBox;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static com.evdenex.btphone.ui.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The main screen with the box stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenBoxTest {
	private static final String ADDRESS = "00:BA:55:56:38:94";
	private PhoneBox box;

	@After
	public void stopBox() {
		if (box != null) box.stop();
	}

	@Test
	public void findsTheSavedBoxAndSavesItWithItsFirmwareOnConnecting() throws Exception {
		grantPermissions();
		box = BoxTestHelper.startBox(ADDRESS);
		final SharedPreferences share = app().getSharedPreferences("newminetel", Context.MODE_PRIVATE);
		share.edit().putString("LastLinkDevAddress", ADDRESS).apply();
		NewMainActivity main = start();
		NewMainActivity.DevIsDiscover = false;
		EvdenexSmartPhone.getInstance().startDiscover();
		waitFor(() -> NewMainActivity.DevIsDiscover);

		box.setFirmwareVersion(3, 2);
		BoxTestHelper.connect(box, 2);
		waitFor(() -> "3.02".equals(share.getString("FirmwareVersion", "")));
		assertEquals(ADDRESS, share.getString("LastLinkDevAddress", ""));
		assertEquals(2, share.getInt("LastLinkDevType", -1));
		assertTrue(share.getBoolean("HaveDefConn", false));
		final Button connect = main.findViewById(R.id.toolbar_connect);
		waitFor(() -> main.getString(R.string.act_Btn_DisConnect).equals(connect.getText().toString()));
	}

	@Test
	public void syncBringsTheBoxsCallLogIntoTheList() throws Exception {
		RecyclerView list = syncedMissedCall();
		assertEquals("13800138000 北京", MainScreenTest.row(list, 0));
	}

	/** The main screen's call log after a sync from a box that carried one missed call. */
	private RecyclerView syncedMissedCall() throws Exception {
		grantPermissions();
		box = BoxTestHelper.startBox(ADDRESS);
		box.ringIn("13800138000", true);
		box.callerHangsUp();
		NewMainActivity main = start();
		BoxTestHelper.connect(box, 2);
		final RecyclerView list = main.findViewById(R.id.list_history);
		assertEquals(0, list.getAdapter().getItemCount());

		main.findViewById(R.id.toolbar_tongbu).performClick();
		waitFor(() -> list.getAdapter().getItemCount() == 1);
		return list;
	}

	@Test
	public void tappingAnEntryDialsThroughTheAuthenticationCheck() throws Exception {
		grantPermissions();
		box = BoxTestHelper.startBox(ADDRESS);
		phoneLog(new Object[]{7L, "李四", "13912345678", System.currentTimeMillis(), 30L, 1L, null});
		NewMainActivity main = start();
		BoxTestHelper.connect(box, 2);
		RecyclerView list = main.findViewById(R.id.list_history);

		bind(list, 0).itemView.performClick();
		idle(0);
		assertEquals(main.getString(R.string.authentic_not_passed), ShadowToast.getTextOfLatestToast());
		assertFalse(box.getState().getLineOffhook());
	}

	/** J21: deleting a box entry from its long-press menu takes it out of the list and off the box. */
	@Test
	public void deletingABoxEntryDeletesItOnTheBoxToo() throws Exception {
		final RecyclerView list = syncedMissedCall();
		bind(list, 0).itemView.performLongClick();
		ListView menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		String delete = list.getResources().getStringArray(R.array.history_dial)[3];
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (delete.equals(menu.getAdapter().getItem(i))) menu.performItemClick(null, i, i);
		}
		waitFor(() -> box.getCallLog().isEmpty());
		assertEquals(0, list.getAdapter().getItemCount());
	}

	/** J9: tapping a contact dials its number on the box (behind the authentication check). */
	@Test
	public void tappingAContactDialsIt() throws Exception {
		grantPermissions();
		contacts(new String[]{"张三", "138-0013 8000"});
		box = BoxTestHelper.startBox(ADDRESS);
		NewMainActivity main = start();
		BoxTestHelper.authenticate(BoxTestHelper.connect(box, 2));
		final ListView list = main.findViewById(R.id.list_contacts);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);

		list.performItemClick(null, 0, 0);
		waitFor(() -> box.getState().getLineOffhook());
		assertEquals("13800138000", EvdenexSmartPhone.getInstance().readCurrentCallInfo().getCallNumber());
	}
}
