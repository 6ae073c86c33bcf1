package net.evdenex.app.telphone.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Looper;

import com.evdenex.stub.PhoneBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static com.evdenex.btphone.BoxTestHelper.connect;
import static com.evdenex.btphone.BoxTestHelper.startBox;
import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The phone object linked to the box stand-in over SPP and BLE, and the framing rules. */
@RunWith(RobolectricTestRunner.class)
public class PhoneLinkTest {
	private PhoneBox box;

	@After
	public void tearDown() {
		if (box != null) box.stop();
	}

	@Test
	public void functionKeyOverSpp() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		EvdenexSmartPhone phone = connect(box, TelphoneDevice.TEL_DEV_TYPE_SPP);
		assertTrue(phone.setFunctionKeyStore((byte) 3, "7003"));
		assertEquals("7003", phone.readFunctionKeyStore((byte) 3));
		assertEquals("", phone.readFunctionKeyStore((byte) 4));
	}

	/** Frames longer than 20 bytes go out and come back in pieces. */
	@Test
	public void longNameOverBle() throws Exception {
		box = startBox("00:18:30:EB:99:52");
		EvdenexSmartPhone phone = connect(box, TelphoneDevice.TEL_DEV_TYPE_BLE);
		assertTrue(phone.setBluetoothName("BTPH-一楼前台-分机-0001", true));
		assertEquals("BTPH-一楼前台-分机-0001", phone.readBluetoothName());
	}

	/** A reply split over reads, behind an event in the same read; a corrupt reply is dropped. */
	@Test
	public void repliesAreReassembledAndCheckedByCrc() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		final EvdenexSmartPhone phone = connect(box, TelphoneDevice.TEL_DEV_TYPE_SPP);
		final boolean[] asked = new boolean[1];
		box.setBootloader((b, cmd, p) -> {  // the box goes silent; the test answers for it
			asked[0] |= cmd == 0x30;
			return cmd == 0x02 ? new byte[]{1} : null;
		});
		Future<Integer> version = Executors.newSingleThreadExecutor().submit(phone::readFirmwareVersion);
		waitFor(() -> asked[0]);
		byte[] state = PhoneBox.frame(0xE0, (byte) 0x08, (byte) 0);
		byte[] bad = PhoneBox.frame(0x30, (byte) 0, (byte) 9, (byte) 9);
		bad[bad.length - 1] ^= 0x55;
		byte[] reply = PhoneBox.frame(0x30, (byte) 0, (byte) 3, (byte) 12);
		byte[] first = new byte[state.length + bad.length + 4];
		System.arraycopy(state, 0, first, 0, state.length);
		System.arraycopy(bad, 0, first, state.length, bad.length);
		System.arraycopy(reply, 0, first, state.length + bad.length, 4);
		TelphoneDevice dev = phone.getCurrentDevice();
		phone.onReceivedData(dev, first);
		phone.onReceivedData(dev, java.util.Arrays.copyOfRange(reply, 4, reply.length));
		assertEquals(0x030C, (int) version.get());
		assertTrue(EvdenexSmartPhone.mPhoneState.getLineOffhook());
	}

	/** A connect to the box while a link to another device is still being made reaches the box. */
	@Test
	public void connectMovesOnFromALinkStillBeingMade() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		phone.Initialize(RuntimeEnvironment.getApplication(), TelphoneDevice.TEL_DEV_TYPE_SPP);
		TelphoneDevice other = new TelphoneDevice();
		other.setAddr("00:11:22:33:44:55");
		other.setType(TelphoneDevice.TEL_DEV_TYPE_SPP);
		assertTrue(phone.connect(other));
		waitFor(box::isLinked);  // the stand-in takes any socket: the first thread now reads on one
		connect(box, TelphoneDevice.TEL_DEV_TYPE_SPP);
		waitFor(() -> phone.readFirmwareVersion() == 0x0635);
	}

	/** A write the BLE stack refuses (no callback follows) leaves the next one free to go; the LE scan ends after 6 s though Bluetooth came on after set-up. */
	@Test
	public void refusedGattWriteAndLateBluetooth() throws Exception {
		box = startBox("00:18:30:EB:99:52");
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(false);
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		phone.Initialize(RuntimeEnvironment.getApplication(), TelphoneDevice.TEL_DEV_TYPE_BLE);
		shadowOf(adapter).setEnabled(true);
		assertTrue(phone.startDiscover());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

		connect(box, TelphoneDevice.TEL_DEV_TYPE_BLE);
		List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(box.getAddress())).getBluetoothGatts();
		BluetoothGatt gatt = gatts.get(gatts.size() - 1);
		BluetoothGattCharacteristic c = gatt.getService(PhoneBox.SERVICE_UUID).getCharacteristic(PhoneBox.CHARACTERISTIC_UUID);
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);
		assertFalse(phone.writeFirmwareData(c, new byte[]{0}));
		shadowOf(gatt).setWriteCharacteristicResult(BluetoothStatusCodes.SUCCESS);
		assertTrue(phone.writeFirmwareData(c, new byte[]{0}));
		assertEquals(0x0635, phone.readFirmwareVersion());
	}

	@Test
	public void readWhileNotConnectedReturnsAtOnce() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		EvdenexSmartPhone phone = EvdenexSmartPhone.getInstance();
		phone.Initialize(org.robolectric.RuntimeEnvironment.getApplication(), TelphoneDevice.TEL_DEV_TYPE_SPP);
		long start = System.currentTimeMillis();
		assertNull(phone.readPhoneState());
		assertEquals("", phone.readDialBuffer());
		assertEquals(0, phone.readFlashOffDelay());
		assertTrue(System.currentTimeMillis() - start < 200);
	}
}
