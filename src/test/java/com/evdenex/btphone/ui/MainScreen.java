package com.evdenex.btphone.ui;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.support.v7.widget.RecyclerView;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.services.BtPhoneServices;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper playing Android's part around the main screen: the permissions Splash asks for, the phone's own
 * contacts and call log (providers answered with fixed rows), and the services NewMainActivity starts and binds.
 */
public final class MainScreen {
	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void grantPermissions() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	/** The phone's contacts, each row {name, number}. */
	public static void contacts(String[]... rows) {
		Object[][] results = new Object[rows.length][];
		for (int i = 0; i < rows.length; i++) {
			results[i] = new Object[]{(long) i + 1, rows[i][0], rows[i][1], rows[i][0], (long) i + 1, null};
		}
		provide(Phone.CONTENT_URI, results, Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.SORT_KEY_PRIMARY,
				Phone.CONTACT_ID, Phone.PHOTO_ID);
	}

	/** The phone's call log, each row {_id, name, number, date, duration, type, label}. */
	public static void phoneLog(Object[]... rows) {
		provide(CallLog.Calls.CONTENT_URI, rows, CallLog.Calls._ID, CallLog.Calls.CACHED_NAME, CallLog.Calls.NUMBER,
				CallLog.Calls.DATE, CallLog.Calls.DURATION, CallLog.Calls.TYPE, CallLog.Calls.CACHED_NUMBER_LABEL);
	}

	private static void provide(android.net.Uri uri, Object[][] rows, String... columns) {
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Arrays.asList(columns));
		cursor.setResults(rows);
		shadowOf(app().getContentResolver()).setCursor(uri, cursor);
	}

	/** Creates BtPhoneServices, as bindService(BIND_AUTO_CREATE) would, and hands its binder to the binders. */
	public static BtPhoneServices bindService() {
		BtPhoneServices service = Robolectric.setupService(BtPhoneServices.class);
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), BtPhoneServices.class),
				service.onBind(new Intent()));
		return service;
	}

	/** Creates the services an activity asked for with startService; BtPhoneServices is only bound, and bindService() created it. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			if (intent.getComponent().getClassName().equals(BtPhoneServices.class.getName())) continue;
			Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildService(cls, intent).create();
		}
	}

	/** The main screen as Splash starts it (no tap yet), its services running and their first answers in. */
	public static NewMainActivity start() throws Exception {
		BoxTestHelper.nextTap();
		bindService();
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class).setup().get();
		runStartedServices();
		idle(300);
		return main;
	}

	/** Binds row position of a RecyclerView list, as its layout would. */
	public static RecyclerView.ViewHolder bind(RecyclerView list, int position) {
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		return holder;
	}

	/** Lets the main looper and the app's own threads (contacts query, sync) run for a while. */
	public static void idle(long millis) throws InterruptedException {
		for (long t = 0; t < millis; t += 20) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
