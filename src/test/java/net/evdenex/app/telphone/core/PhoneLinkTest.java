package net.evdenex.app.telphone.core;

import com.evdenex.stub.PhoneBox;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.evdenex.btphone.BoxTestHelper.connect;
import static com.evdenex.btphone.BoxTestHelper.startBox;
import static org.junit.Assert.assertEquals;

/** The phone object linked to the box stand-in over SPP and over BLE. */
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
		assertEquals(true, phone.setFunctionKeyStore((byte) 3, "7003"));
		assertEquals("7003", phone.readFunctionKeyStore((byte) 3));
		assertEquals("", phone.readFunctionKeyStore((byte) 4));
	}

	@Test
	public void firmwareVersionOverBle() throws Exception {
		box = startBox("00:18:30:EB:99:52");
		box.setFirmwareVersion(3, 12);
		EvdenexSmartPhone phone = connect(box, TelphoneDevice.TEL_DEV_TYPE_BLE);
		assertEquals(0x030C, phone.readFirmwareVersion());
		assertEquals("BTPH-9952", phone.readBluetoothName());
	}
}
