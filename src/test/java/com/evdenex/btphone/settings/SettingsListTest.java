package com.evdenex.btphone.settings;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.ui.BlackNumActivity;
import com.evdenex.btphone.ui.NewMainActivity;
import com.evdenex.btphone.ui.ShortcutActivity;
import com.evdenex.stub.PhoneBox;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


import static com.evdenex.btphone.BoxTestHelper.connect;
import static com.evdenex.btphone.BoxTestHelper.startBox;
import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static com.evdenex.btphone.settings.ConnectTest.ADDR;
import static com.evdenex.btphone.settings.ConnectTest.main;
import static com.evdenex.btphone.settings.ConnectTest.prefs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The settings list's rows and the screens they open (J22, J23, J26-J30), and pairing (J7). */
@RunWith(RobolectricTestRunner.class)
public class SettingsListTest {
	PhoneBox box;

	@After
	public void tearDown() {
		if (box != null) box.stop();
	}

	static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	/** Types text in the dialog's field and presses its positive button. */
	static void enter(int layout, String text) {
		((TextInputLayout) dialog().findViewById(layout)).getEditText().setText(text);
		ok();
	}

	/** Presses the positive button of the latest dialog (its message goes through the main looper). */
	static void ok() {
		((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	/** J7: a pairing request from the box the app links (named BTPH/BTHP) is answered with PIN 1234, other devices' are not, unnamed ones' included. */
	@Test
	public void boxIsPairedWithPin1234() throws Exception {
		box = startBox(ADDR);
		connect(box, 2);
		BluetoothDevice linked = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDR);
		BluetoothDevice other = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
		BluetoothDevice unnamed = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77");
		shadowOf(other).setName("Headset");
		for (BluetoothDevice d : new BluetoothDevice[]{linked, other, unnamed})
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals("1234".getBytes(), shadowOf(linked).getPin());
		assertNull(shadowOf(other).getPin());
	}

	@Test
	public void blacklistAddWithChecksAndRemove() {
		Robolectric.setupService(BtPhoneServices.class);
		BlackNumActivity act = Robolectric.setupActivity(BlackNumActivity.class);
		ListView list = act.findViewById(R.id.list_black);
		shadowOf(act).clickMenuItem(R.id.menu_add);
		enter(R.id.layoutNumber, "");
		assertNotNull(((TextInputLayout) dialog().findViewById(R.id.layoutNumber)).getError());
		((TextInputLayout) dialog().findViewById(R.id.layoutName)).getEditText().setText("推销");
		enter(R.id.layoutNumber, "4006001234");
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(act).clickMenuItem(R.id.menu_add);
		enter(R.id.layoutNumber, "4006001234");
		assertTrue(ShadowToast.showedToast(act.getString(R.string.act_blacknum_exists)));
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		ok();
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void appSettingsRows() throws Exception {
		box = startBox(ADDR);
		NewMainActivity main = main();
		EvdenexSmartPhone phone = connect(box, 2);
		ListView list = main.findViewById(R.id.list_setting);
		// 外线前缀: empty refused while none is stored, then only 0-9 # *; once stored, empty clears it
		list.performItemClick(null, 0, 0);
		enter(R.id.layoutMessage, "");
		enter(R.id.layoutMessage, "9-");
		assertTrue(dialog().isShowing());
		enter(R.id.layoutMessage, "9#");
		assertFalse(dialog().isShowing());
		assertEquals("9#", prefs().getString("OutNumber", null));
		list.performItemClick(null, 0, 0);
		enter(R.id.layoutMessage, "");
		assertEquals("", prefs().getString("OutNumber", null));
		// 按键音
		list.performItemClick(null, 2, 2);
		ListView choices = ((AlertDialog) dialog()).getListView();
		choices.performItemClick(choices.getAdapter().getView(2, null, choices), 2, 2);
		ok();
		assertEquals("2", prefs().getString("dtmftone", null));
		// 手机通话记录 switch
		list.getAdapter().getView(5, null, list).findViewById(R.id.mTogBtn).performClick();
		assertFalse(prefs().getBoolean("showMobileCalllog", true));
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.evdenex.btphone.ACTION_NEWCALLLOG".equals(i.getAction())));
		// 删除通话记录, here and on the box
		box.ringIn("13800138000", true);
		box.callerHangsUp();
		DataBaseDao db = new DataBaseDao(main);
		db.addCallLog("", "13800138000", 1000L, 0, 3, "Phone", "");
		waitFor(() -> box.getCallLog().size() == 1);
		list.performItemClick(null, 6, 7);
		ok();
		waitFor(() -> db.getPhoneCallLogs().isEmpty() && box.getCallLog().isEmpty());
		// 闪断时间 through the option picker
		list.performItemClick(null, 7, 8);
		NumberPicker wheel = (NumberPicker) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(60 - 5, wheel.getValue());
		wheel.setValue(30 - 5);
		((android.app.AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(30, phone.readFlashOffDelay());
		assertEquals("300 " + main.getString(R.string.str_ms),
				((TextView) list.getAdapter().getView(7, null, list).findViewById(R.id.summary)).getText().toString());
	}

	private static String number(View row) {
		return ((TextView) row.findViewById(R.id.shortcut_number)).getText().toString();
	}

	/** J30: a key tapped before the box's numbers are read opens its editor; a key written shows its number at once and is read back. */
	@Test
	public void functionKeyWrittenIsReadBack() throws Exception {
		box = startBox(ADDR);
		connect(box, 2);
		ShortcutActivity act;
		synchronized (box) {	// the box busy: it answers no read yet
			act = Robolectric.setupActivity(ShortcutActivity.class);
			((ListView) act.findViewById(R.id.list_shortcut)).performItemClick(null, 0, 0);
			assertTrue(dialog().isShowing());
		}
		ListView list = act.findViewById(R.id.list_shortcut);
		android.widget.ListAdapter placeholders = list.getAdapter();
		waitFor(() -> list.getAdapter() != placeholders);
		list.performItemClick(null, 2, 0);
		enter(R.id.layoutShort, "7003");
		waitFor(() -> list.getChildCount() > 2 && "7003".equals(number(list.getChildAt(2))));
		act = Robolectric.setupActivity(ShortcutActivity.class);
		ListView again = act.findViewById(R.id.list_shortcut);
		waitFor(() -> "7003".equals(number(again.getAdapter().getView(2, null, again))));
	}
}
