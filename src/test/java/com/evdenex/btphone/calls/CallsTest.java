package com.evdenex.btphone.calls;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.entity.CallLog;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.ui.CallActivity;
import com.evdenex.btphone.ui.ComeCallActivity;
import com.evdenex.btphone.ui.DialActivity;
import com.evdenex.btphone.ui.MainScreen;
import com.evdenex.stub.PhoneBox;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static org.robolectric.Shadows.shadowOf;

/** The call jobs (J8, J13-J18) through the screens and BtPhoneServices, with the box stand-in linked over SPP. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallsTest.CityGeocoder.class)
public class CallsTest {
	/** One city for every position (Robolectric's own geocoder answers per instance only). */
	@Implements(Geocoder.class)
	public static class CityGeocoder {
		static String city;

		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			Address a = new Address(Locale.CHINA);
			a.setLocality(city);
			return Collections.singletonList(a);
		}
	}

	private static final String BEIJING_MOBILE = "13800138000";
	private Application app;
	private PhoneBox box;
	private EvdenexSmartPhone phone;
	private BtPhoneServices service;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		MainScreen.grantPermissions();
		box = BoxTestHelper.startBox("00:BA:55:56:38:94");
		phone = BoxTestHelper.connect(box, 2);
		BtPhoneServices.currentCity = null;
		service = MainScreen.bindService();
	}

	@After
	public void tearDown() {
		// The service goes as the app's would, so the calls still under way reach no test after this one.
		service.onDestroy();
		box.stop();
	}

	/** J8 and the Baidu city: a Beijing mobile typed in Shanghai gets its 0, is refused unauthenticated, then reaches the box. */
	@Test
	public void dialPadDialsThroughTheService() throws Exception {
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(31.23);
		here.setLongitude(121.47);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		CityGeocoder.city = "上海市";
		idle(5100);
		assertEquals("上海市", BtPhoneServices.currentCity);

		CallActivity pad = Robolectric.buildActivity(CallActivity.class).setup().get();
		idle(200);
		type(pad, BEIJING_MOBILE);
		pad.findViewById(R.id.btn_call).performClick();
		assertEquals(app.getString(R.string.authentic_not_passed), ShadowToast.getTextOfLatestToast());

		BoxTestHelper.authenticate(phone);
		type(pad, BEIJING_MOBILE);
		pad.findViewById(R.id.btn_call).performClick();
		waitFor(() -> box.getState().getLineOffhook());
		assertEquals("0" + BEIJING_MOBILE, phone.readCurrentCallInfo().getCallNumber());
	}

	/** J8 keys and suggestions: pref dtmftone 1 is silent, 0 plays the key's DTMF sound, 2 vibrates 100 ms; suggestions rank
	 * number prefix, T9 of the name's initials, then number containing the text; no match offers add-contact. */
	@Test
	public void dialPadKeysAndSuggestions() throws Exception {
		ArrayList<ContactsInfo> contacts = new ArrayList<>();
		for (String[] c : new String[][]{{"王五", "1970000333"}, {"张三", "13900001111"}, {"李四", "97000002222"}}) {
			ContactsInfo info = new ContactsInfo();
			info.setConName(c[0]);
			info.setConPhoneNum(c[1]);
			contacts.add(info);
		}
		((MyApplication) app).setmContactsInfo(contacts);
		CallActivity pad = Robolectric.buildActivity(CallActivity.class).setup().get();
		idle(200);
		Field f = CallActivity.class.getDeclaredField("spool");
		f.setAccessible(true);
		SoundPool pool = (SoundPool) f.get(pad);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		pref("dtmftone", "1");
		type(pad, "9");
		assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.dtmf9) || shadowOf(vibrator).isVibrating());
		pref("dtmftone", "0");
		type(pad, "7");
		assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.dtmf7));
		ListView list = pad.findViewById(R.id.call_contacts);
		String order = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) order += ((ContactsInfo) list.getAdapter().getItem(i)).getConName();
		assertEquals("李四张三王五", order);
		pref("dtmftone", "2");
		type(pad, "8");
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		assertEquals(View.GONE, list.getVisibility());
		assertEquals(View.VISIBLE, pad.findViewById(R.id.layout_contact).getVisibility());
	}

	/** The dial pipeline's prefixes: +86 dropped, 0 only for another city's mobile, outside-line prefix above 4 digits. */
	@Test
	public void dialPipelinePrefixes() throws Exception {
		BoxTestHelper.authenticate(phone);
		pref("OutNumber", "9");
		BtPhoneServices.currentCity = "北京市";
		assertEquals("9,," + BEIJING_MOBILE, dialed("+86" + BEIJING_MOBILE));
		BtPhoneServices.currentCity = "上海市";
		assertEquals("9,,0" + BEIJING_MOBILE, dialed(BEIJING_MOBILE));
		assertEquals("9,,13816001234", dialed("13816001234"));
		assertEquals("110", dialed("110"));
		phone.disconnect();
		service.dialNumber("", BEIJING_MOBILE, "", -1);
		assertEquals(app.getString(R.string.device_not_connected), ShadowToast.getTextOfLatestToast());
	}

	/** J8 with no service: a pad closed at once; once the service is gone, call and a suggestion keep the number. */
	@Test
	public void dialPadWithoutItsService() throws Exception {
		Robolectric.buildActivity(CallActivity.class).setup().destroy();
		ContactsInfo zhang = new ContactsInfo();
		zhang.setConName("张三");
		zhang.setConPhoneNum(BEIJING_MOBILE);
		zhang.setConId(1L);
		((MyApplication) app).setmContactsInfo(new ArrayList<>(Collections.singletonList(zhang)));
		CallActivity pad = Robolectric.buildActivity(CallActivity.class).setup().get();
		idle(200);
		serviceGone();
		type(pad, "138");
		pad.findViewById(R.id.btn_call).performClick();
		((ListView) pad.findViewById(R.id.call_contacts)).performItemClick(null, 0, 0);
		assertEquals("138", text(pad, R.id.edit_dial));
	}

	/** J13: a keypad digit pressed once the in-call screen's service is gone still reaches the line. */
	@Test
	public void inCallKeypadWithoutItsService() throws Exception {
		BoxTestHelper.authenticate(phone);
		service.dialNumber("", BEIJING_MOBILE, "", -1);
		DialActivity call = Robolectric.buildActivity(DialActivity.class, started(DialActivity.class)).setup().get();
		serviceGone();
		call.findViewById(R.id.dial_keyboard).performClick();
		call.findViewById(R.id.num5).performClick();
		waitFor(() -> (BEIJING_MOBILE + "5").equals(phone.readCurrentCallInfo().getCallNumber()));
	}

	/** J13: the in-call screen counts, mutes, blacklists the number, sends keypad digits and hangs up. */
	@Test
	public void inCallScreen() throws Exception {
		BoxTestHelper.authenticate(phone);
		service.dialNumber("", BEIJING_MOBILE, "", -1);
		Intent in = started(DialActivity.class);
		DialActivity call = Robolectric.buildActivity(DialActivity.class, in).setup().get();
		Thread.sleep(1000);
		idle(1000);
		String[] shown = text(call, R.id.dial_time).split(":");
		long elapsed = (System.currentTimeMillis() - in.getLongExtra("dialStartTime", 0)) / 1000;
		assertTrue(Math.abs(Integer.parseInt(shown[0]) * 60 + Integer.parseInt(shown[1]) - elapsed) <= 1);

		ImageButton mute = call.findViewById(R.id.dial_mute);
		mute.performClick();
		assertTrue(box.getState().getMuteState());
		assertEquals(R.drawable.ic_mic_on, shadowOf(mute.getDrawable()).getCreatedFromResId());

		call.findViewById(R.id.dial_addblack).performClick();
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertTrue(new DataBaseDao(app).numIsBlackNum(BEIJING_MOBILE));

		call.findViewById(R.id.dial_keyboard).performClick();
		call.findViewById(R.id.num5).performClick();
		waitFor(() -> (BEIJING_MOBILE + "5").equals(phone.readCurrentCallInfo().getCallNumber()));
		call.findViewById(R.id.dial_hungup).performClick();
		assertTrue(call.isFinishing());
		waitFor(() -> !box.getState().getLineOffhook());
	}

	/** J14: a call with caller id rings and opens the incoming screen; answer and reject reach the box. */
	@Test
	public void incomingCallAnsweredAndRejected() throws Exception {
		BoxTestHelper.authenticate(phone);
		box.ringIn(BEIJING_MOBILE, true);
		ActivityController<ComeCallActivity> ring = Robolectric.buildActivity(ComeCallActivity.class, started(ComeCallActivity.class)).setup();
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		assertEquals(BEIJING_MOBILE, text(ring.get(), R.id.comecall_number));
		ring.get().findViewById(R.id.comecall_offhook).performClick();
		idle(10);
		assertTrue(ring.get().isFinishing());
		ring.pause().stop().destroy();
		assertTrue(box.getState().getLineOffhook() && !box.getState().getRinging());
		phone.forceHangup();

		box.ringIn("13912345678", true);
		ring = Robolectric.buildActivity(ComeCallActivity.class, started(ComeCallActivity.class)).setup();
		ring.get().findViewById(R.id.comecall_refuse).performClick();
		assertFalse(box.getState().getRinging());
		assertEquals(3, box.getCallLog().get(0).type);
	}

	/** J14: the incoming screen closed once its service is gone gives back the wake lock and the screen lock. */
	@Test
	public void incomingScreenClosedWithoutItsService() throws Exception {
		ActivityController<ComeCallActivity> ring = Robolectric.buildActivity(ComeCallActivity.class,
				new Intent(app, ComeCallActivity.class).putExtra("dialNumber", BEIJING_MOBILE)).setup();
		serviceGone();
		ring.pause().stop().destroy();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertTrue(shadowOf(((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).newKeyguardLock("t")).isEnabled());
	}

	/** J15: a blacklisted caller is cut off by a line flash, with no screen. */
	@Test
	public void blacklistedCallerIsRejected() throws Exception {
		BoxTestHelper.authenticate(phone);
		new DataBaseDao(app).addBlackNum(BEIJING_MOBILE, "");
		box.ringIn(BEIJING_MOBILE, true);
		waitFor(() -> !box.getState().getRinging());
		idle(100);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/** J16: the caller hanging up closes the incoming screen, notifies the missed call and syncs the box's newest log entry. */
	@Test
	public void missedCallNotifiedAndSynced() throws Exception {
		BoxTestHelper.authenticate(phone);
		box.ringIn(BEIJING_MOBILE, true);
		ComeCallActivity ring = Robolectric.buildActivity(ComeCallActivity.class, started(ComeCallActivity.class)).setup().get();
		box.callerHangsUp();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(3) != null);
		assertTrue(ring.isFinishing());
		Notification n = shadowOf(nm).getNotification(3);
		assertEquals(app.getString(R.string.missed_call), n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(BEIJING_MOBILE, n.extras.getString(Notification.EXTRA_TEXT));
		CallLog log = new DataBaseDao(app).getPhoneCallLogs().get(0);
		assertEquals(BEIJING_MOBILE, log.getLogNumber());
		assertEquals(3, log.getLogType());
	}

	/** J17: the box's page raises the insistent alert with raw phone; its confirm button silences it. */
	@Test
	public void pageRaisesTheAlert() throws Exception {
		box.page();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.phone, n.sound.toString());
		assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.phone_calling), shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(10);
		assertNull(shadowOf(nm).getNotification(1));
	}

	/** J18: the watch answers, hangs up and dials through the service, which announces the call to it. */
	@Test
	public void watchBridge() throws Exception {
		BoxTestHelper.authenticate(phone);
		box.ringIn(BEIJING_MOBILE, true);
		waitFor(() -> announced("incall", BEIJING_MOBILE));
		watch("1", null);
		waitFor(() -> box.getState().getLineOffhook() && announced("offhook", ""));
		watch("2", null);
		waitFor(() -> !box.getState().getLineOffhook() && announced("hangup", ""));

		watch("3", "13912345678");
		waitFor(() -> announced("dial", "13912345678"));
		assertEquals("13912345678", phone.readCurrentCallInfo().getCallNumber());
	}

	/** J18: the watch's hang-up rejects a call that is still ringing. */
	@Test
	public void watchRejectsARingingCall() throws Exception {
		BoxTestHelper.authenticate(phone);
		box.ringIn(BEIJING_MOBILE, true);
		waitFor(() -> announced("incall", BEIJING_MOBILE));
		watch("2", null);
		waitFor(() -> !box.getState().getRinging());
	}

	/** The system telling the screen bound last that BtPhoneServices is gone. */
	private void serviceGone() {
		List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
		bound.get(bound.size() - 1).onServiceDisconnected(new ComponentName(app, BtPhoneServices.class));
	}

	private boolean announced(String what, String number) {
		// A copy: the service's threads go on adding broadcasts (a slot not yet filled reads null)
		for (Intent i : shadowOf(app).getBroadcastIntents().toArray(new Intent[0])) {
			if (i != null && ("cc.smartman.watch." + what).equals(i.getAction()) && number.equals(i.getStringExtra("number"))) return true;
		}
		return false;
	}

	private void watch(String type, String value) {
		app.sendBroadcast(new Intent("net.evdenex.btphone.watch.opt").putExtra("type", type).putExtra("value", value));
		idle(10);
	}

	private String dialed(String typed) throws Exception {
		service.dialNumber("", typed, "", -1);
		waitFor(() -> box.getState().getLineOffhook());
		String number = phone.readCurrentCallInfo().getCallNumber();
		phone.forceHangup();
		waitFor(() -> !box.getState().getLineOffhook());
		return number;
	}

	private void pref(String key, String value) {
		app.getSharedPreferences("newminetel", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private static void type(CallActivity pad, String digits) {
		int[] keys = {R.id.dial_num0, R.id.dial_num1, R.id.dial_num2, R.id.dial_num3, R.id.dial_num4, R.id.dial_num5,
				R.id.dial_num6, R.id.dial_num7, R.id.dial_num8, R.id.dial_num9};
		for (char c : digits.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
	}

	/** The app's next start of activity c. */
	private Intent started(Class<?> c) throws Exception {
		Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && c.getName().equals(next[0].getComponent().getClassName()));
		return next[0];
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
