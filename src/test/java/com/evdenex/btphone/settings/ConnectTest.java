package com.evdenex.btphone.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.view.ViewGroup;
import android.widget.ListView;

import com.evdenex.btphone.R;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.ui.DeviceScanActivity;
import com.evdenex.btphone.ui.MainScreen;
import com.evdenex.btphone.ui.NewMainActivity;
import com.evdenex.stub.PhoneBox;
import com.zbar.lib.CaptureActivity;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import static com.evdenex.btphone.BoxTestHelper.startBox;
import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** J1, J2, J4: the settings tab's connect button with the box stand-in; J5: the service's own reconnect. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {
	static final String ADDR = "00:BA:55:56:38:94";
	PhoneBox box;

	@After
	public void tearDown() throws Exception {
		// the tab checks the link every 100 ms for 6 s and drops a link it never saw: let it see it first
		Thread.sleep(200);
		if (box != null) box.stop();
	}

	/** The main screen with its service bound, as the app starts it. */
	static NewMainActivity main() {
		MainScreen.bindService();
		return Robolectric.buildActivity(NewMainActivity.class).setup().get();
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("newminetel", Context.MODE_PRIVATE);
	}

	/** Picks the box in the scan screen the tab opened (type 1 BLE, 2 SPP) and hands the result back. */
	static void pickFromScan(NewMainActivity main, int type) throws Exception {
		ShadowActivity shadow = shadowOf(main);
		waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
		Intent scan = shadow.getNextStartedActivityForResult().intent;
		DeviceScanActivity act = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
		if (type == 2) act.findViewById(R.id.btn_scan_spp).performClick();
		ListView list = act.findViewById(R.id.list_device);
		waitFor(() -> list.getCount() > 0);
		list.layout(0, 0, 480, 800);
		assertNotNull(list.getAdapter().getView(0, null, list).findViewById(R.id.device_rssi).getBackground());
		list.performItemClick(null, 0, 0);
		Intent result = shadowOf(act).getResultIntent();
		assertEquals(ADDR, result.getStringExtra(DeviceScanActivity.EXTRA_DEVICE_ADDRESS));
		shadow.receiveResult(scan, shadowOf(act).getResultCode(), result);
	}

	@Test
	public void pickOverBleThenDisconnectAndReconnectSavedBox() throws Exception {
		box = startBox(ADDR);
		NewMainActivity main = main();
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		Button button = main.findViewById(R.id.toolbar_connect);
		button.performClick();
		pickFromScan(main, 1);
		// the user presses again once the button offers to disconnect, or to connect
		waitFor(() -> prefs().getBoolean("HaveDefConn", false) && button.getText().equals(main.getString(R.string.act_Btn_DisConnect)));
		Thread.sleep(200);
		button.performClick();
		waitFor(() -> !box.isLinked() && button.getText().equals(main.getString(R.string.act_Btn_Connect)));
		Field auto = BtPhoneServices.class.getDeclaredField("autoConnect");
		auto.setAccessible(true);
		assertFalse(auto.getBoolean(NewMainActivity.myService));

		button.performClick();
		waitFor(phone::isConnected);
		assertEquals(1, phone.getCurrentDevice().getType());
		assertNull(shadowOf(main).peekNextStartedActivityForResult());
	}

	@Test
	public void pickOverSpp() throws Exception {
		box = startBox(ADDR);
		NewMainActivity main = main();
		main.findViewById(R.id.toolbar_connect).performClick();
		pickFromScan(main, 2);
		waitFor(() -> EvdenexSmartPhone.getInstance().isConnected());
		assertEquals(2, EvdenexSmartPhone.getInstance().getCurrentDevice().getType());
	}

	/** The scan screen back in front in SPP mode lists the box once for one report. */
	@Test
	public void sppScanResumedListsTheBoxOnce() throws Exception {
		box = startBox(ADDR);
		ActivityController<DeviceScanActivity> scan = Robolectric.buildActivity(DeviceScanActivity.class).setup();
		scan.get().findViewById(R.id.btn_scan_spp).performClick();
		scan.pause().resume();
		ListView list = scan.get().findViewById(R.id.list_device);
		waitFor(() -> list.getCount() > 0);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getCount());
	}

	/** J5: with a saved box and no link, the service finds the box and links it by itself. */
	@Test
	public void serviceReconnectsSavedBox() throws Exception {
		box = startBox(ADDR);
		prefs().edit().putString("LastLinkDevAddress", ADDR).putInt("LastLinkDevType", 2).putBoolean("HaveDefConn", true).commit();
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		phone.Initialize(RuntimeEnvironment.getApplication(), 2);
		MainScreen.bindService();
		waitFor(phone::isConnected);
		assertEquals(ADDR, phone.getCurrentDevice().getAddr());
	}

	/** J3: the tab's six-second wait for a box that never answers ends after the user has left the main screen. */
	@Test
	public void connectWaitEndsQuietlyAfterTheScreenIsLeft() throws Exception {
		box = startBox(ADDR);
		MainScreen.bindService();
		ActivityController<NewMainActivity> screen = Robolectric.buildActivity(NewMainActivity.class).setup();
		NewMainActivity main = screen.get();
		main.sendBroadcast(new Intent("com.evdenex.communication.RECEIVER").putExtra("MsgType", 9)
				.putExtra("SQ_Address", "00:BA:55:56:38:95").putExtra("SQ_Type", 2));
		Button button = main.findViewById(R.id.toolbar_connect);
		waitFor(() -> button.getText().equals(main.getString(R.string.connecting)));
		screen.pause().stop().destroy();
		Thread.sleep(6500);
		MainScreen.idle(0);
		assertFalse(EvdenexSmartPhone.getInstance().isConnected());
	}

	/** J3 and J6: a QR text with the box's address connects it (one without is refused); then the saved box is cleared. */
	@Test
	public void qrScanConnectsThenSavedBoxIsCleared() throws Exception {
		box = startBox(ADDR);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
		NewMainActivity main = main();
		main.findViewById(R.id.toolbar_connect).performClick();
		Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
		DeviceScanActivity act = Robolectric.buildActivity(DeviceScanActivity.class, scan).setup().get();
		act.findViewById(R.id.toolbar_QrScan).performClick();
		assertTrue(act.isFinishing());
		Intent capture = shadowOf(act).getNextStartedActivity();
		CaptureActivity qr = Robolectric.buildActivity(CaptureActivity.class, capture).setup().get();
		ViewGroup root = (ViewGroup) ((ViewGroup) qr.findViewById(android.R.id.content)).getChildAt(0);
		EditText text = (EditText) root.getChildAt(0);
		text.setText("BTPH box");
		root.getChildAt(1).performClick();
		assertNotNull(text.getError());
		text.setText("BTPH:" + ADDR.toLowerCase() + ";SPP");
		root.getChildAt(1).performClick();
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		waitFor(() -> phone.isConnected() && ADDR.equals(prefs().getString("LastLinkDevAddress", "")));
		assertEquals(2, phone.getCurrentDevice().getType());

		((ListView) main.findViewById(R.id.list_setting)).performItemClick(null, 1, 1);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> !prefs().getBoolean("HaveDefConn", true));
		assertEquals("", prefs().getString("LastLinkDevAddress", null));
	}
}
