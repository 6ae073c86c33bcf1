package com.evdenex.btphone;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.evdenex.btphone.utils.Util;
import com.evdenex.stub.PhoneBox;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;
import net.evdenex.app.telphone.core.TelphoneDevice;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: starts the box stand-in, links the phone object to it, waits for things that
 * happen on other threads, and puts the phone object in its authenticated state (tests only: the box
 * refuses every handshake).
 */
public class BoxTestHelper {
	/** Gives the app a fresh phone object, switches Bluetooth on and powers a box on at address. */
	public static PhoneBox startBox(String address) throws Exception {
		Field instance = EvdenexSmartPhone.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		EvdenexSmartPhone.mPhoneState.flush();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
				Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		return new PhoneBox(address).start();
	}

	/** Initializes the phone object for type (1 BLE, 2 SPP) and links it to the box. */
	public static EvdenexSmartPhone connect(PhoneBox box, int type) throws Exception {
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		phone.Initialize(RuntimeEnvironment.getApplication(), type);
		TelphoneDevice dev = new TelphoneDevice();
		dev.setAddr(box.getAddress());
		dev.setType(type);
		assertTrue(phone.connect(dev));
		waitFor(phone::isConnected);
		return phone;
	}

	/** Runs the main looper (its clock too) and waits, up to 10 s, until condition holds. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.call()) return;
			Thread.sleep(10);
		}
		assertTrue("timed out", condition.call());
	}

	/** Puts the phone object in the state the box's acceptance of the handshake would give. */
	public static void authenticate(EvdenexSmartPhone phone) throws Exception {
		Field f = EvdenexSmartPhone.class.getDeclaredField("mAuthenti");
		f.setAccessible(true);
		f.setBoolean(phone, true);
		EvdenexSmartPhone.mPhoneState.setAuthentic(true);
	}

	/** Lets the next tap through Util.isFastDoubleClick, whose last tap stays across the tests of one run. */
	public static void nextTap() throws Exception {
		Field f = Util.class.getDeclaredField("lastClickTime");
		f.setAccessible(true);
		f.setLong(null, 0);
	}
}
