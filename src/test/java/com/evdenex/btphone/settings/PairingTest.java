package com.evdenex.btphone.settings;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** J7: a pairing request from a box named BTPH/BTHP is answered with PIN 1234; other devices are left alone. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest {
	@Test
	public void boxIsPairedWithPin1234() {
		BluetoothDevice box = device("00:11:22:33:44:55", "BTPH-01");
		BluetoothDevice other = device("00:11:22:33:44:66", "Headset");
		request(box);
		request(other);
		assertArrayEquals("1234".getBytes(), shadowOf(box).getPin());
		assertNull(shadowOf(other).getPin());
	}

	private static BluetoothDevice device(String address, String name) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
		shadowOf(d).setName(name);
		return d;
	}

	private static void request(BluetoothDevice d) {
		Intent i = new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST);
		i.putExtra(BluetoothDevice.EXTRA_DEVICE, d);
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
