package net.evdenex.app.telphone.core;

import com.evdenex.stub.BoxSettings;
import com.evdenex.stub.PhoneBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.evdenex.btphone.BoxTestHelper.connect;
import static com.evdenex.btphone.BoxTestHelper.startBox;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Settings, password, recordings and tunes, through the phone object with the box stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
public class BoxSettingsTest {
	private EvdenexSmartPhone phone;
	private PhoneBox box;
	private BoxSettings settings;
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@Before
	public void setUp() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		settings = box.settings;
		phone = connect(box, TelphoneDevice.TEL_DEV_TYPE_SPP);
		phone.addObserver(new Observer());
	}

	@After
	public void tearDown() {
		box.stop();
	}

	private String next() throws InterruptedException {
		String event = events.poll(3, TimeUnit.SECONDS);
		return event == null ? "timeout" : event;
	}

	/** Events up to and including the next code (records before it, in arrival order). */
	private List<String> untilCode() throws InterruptedException {
		List<String> got = new ArrayList<>();
		String event;
		do {
			got.add(event = next());
		} while (!event.startsWith("code") && !event.equals("timeout"));
		return got;
	}

	private static long ms(long interval) {
		BluetoothRecord time = new BluetoothRecord();
		time.setCallTimeInterval(interval);
		return time.getRecordTime().getTime();
	}

	@Test
	public void settingChangedShowsInTheBlockAndRestoreUndoesIt() {
		assertTrue(phone.setMikeVolue(true));
		assertTrue(phone.setRecordTime(600));
		assertTrue(phone.setOutNum("9", true));
		byte[] block = phone.readPhoneSetting();
		assertEquals(22, block.length);
		assertEquals(0x04, block[0] & 0x04);
		assertEquals(600, (block[14] & 0xFF) | (block[15] & 0xFF) << 8);
		assertEquals(0x40, block[3] & 0x40);
		assertEquals("9", phone.readOutNum());

		assertTrue(phone.setRestore());
		block = phone.readPhoneSetting();
		assertEquals(0, block[0] & 0x04);
		assertEquals(0, block[3] & 0x40);
	}

	@Test
	public void alarmAndQuietTimesArePackedMinuteHighHourLow() {
		assertTrue(phone.setPhoneAlarm(30 << 8 | 7));
		assertTrue(phone.setFreeTime(22, 30 << 8 | 6));
		byte[] block = phone.readPhoneSetting();
		assertEquals(0x03, block[0] & 0x03);
		assertArrayEquals(new byte[]{7, 30, 22, 0, 6, 30}, Arrays.copyOfRange(block, 4, 10));

		assertTrue(phone.setPhoneAlarm(0));
		assertTrue(phone.setFreeTime(0, 0));
		assertEquals(0, phone.readPhoneSetting()[0] & 0x03);
		assertFalse(phone.setPhoneAlarm(60 << 8 | 7));
	}

	@Test
	public void searchSendsAPageAtATimeAndEndsWith22() throws Exception {
		for (int i = 1; i <= 7; i++) settings.recordings.add(new BoxSettings.Recording(1, 2, 1000 * i, 30, "+86138" + i));
		phone.searchRecord(ms(0), ms(0), 0, 0, 0, "");
		List<String> page = new ArrayList<>();
		for (int i = 0; i < BoxSettings.PAGE; i++) page.add(next());
		assertEquals("record +861381 1000 30 1 2", page.get(0));
		assertNull(events.poll(300, TimeUnit.MILLISECONDS));
		phone.searchNext();
		assertEquals(Arrays.asList("record +861386 6000 30 1 2", "record +861387 7000 30 1 2", "code 22 0 0"), untilCode());

		box.getState().setMemoryUse(true); // 盒子忙: 搜索答 23, 列表关闭
		phone.searchRecord(ms(0), ms(0), 0, 0, 0, "");
		assertEquals("code 23 0 0", next());
	}

	@Test
	public void filtersKeepTimeTypeLengthAndNumberBounds() throws Exception {
		settings.recordings.add(new BoxSettings.Recording(1, 0, 1000, 30, "1380001")); // 线路已接
		settings.recordings.add(new BoxSettings.Recording(7, 0, 2000, 0, "1380002")); // 蓝牙已拨
		settings.recordings.add(new BoxSettings.Recording(3, 4, 3000, 0, "5550003")); // 线路未接
		settings.recordings.add(new BoxSettings.Recording(9, 2, 4000, 100, "5550004")); // 蓝牙留言
		assertEquals("1234", search(0, 0, 0, 0, 0, ""));
		assertEquals("23", search(1500, 3500, 0, 0, 0, ""));
		assertEquals("1", search(0, 1000, 0, 0, 0, ""));
		assertEquals("12", search(0, 0, 0x03, 0, 0, ""));
		assertEquals("3", search(0, 0, 0x04, 0, 0, ""));
		assertEquals("13", search(0, 0, 0x10, 0, 0, ""));
		assertEquals("4", search(0, 0, 0x28, 0, 0, ""));
		assertEquals("14", search(0, 0, 0x100, 0, 0, ""));
		assertEquals("123", search(0, 0, 0, 0, 30, ""));
		assertEquals("4", search(0, 0, 0, 31, 200, ""));
		assertEquals("34", search(0, 0, 0, 0, 0, "555"));
	}

	private String search(long start, long end, long type, long min, long max, String number) throws Exception {
		phone.searchRecord(ms(start), ms(end), type, min, max, number);
		StringBuilder found = new StringBuilder();
		for (String event : untilCode()) {
			if (event.startsWith("record")) found.append(event.split(" ")[1].charAt(6));
		}
		return found.toString();
	}

	@Test
	public void playbackReportsEachSecondAndPauses() throws Exception {
		settings.recordings.add(new BoxSettings.Recording(6, 1, 5000, 3, "1390000"));
		phone.playRecordByTime(5000, 0);
		assertEquals("code 50 2 3", next());
		phone.pauseRecord();
		assertEquals("pause true", next());
		assertNull(events.poll(1500, TimeUnit.MILLISECONDS));
		phone.pauseRecord();
		assertEquals("pause false", next());
		assertEquals("code 50 3 3", next());
		assertEquals("code 50 4 3", next());
	}

	@Test
	public void passwordGuardsSearchAndDelete() throws Exception {
		settings.password = "123456";
		settings.recordings.add(new BoxSettings.Recording(2, 0, 1000, 10, "1380001"));
		assertTrue(phone.setUserPass((byte) 1));
		phone.searchRecord(ms(0), ms(0), 0, 0, 0, "");
		assertEquals("code 65 0 0", next());
		assertFalse(phone.delRecordByTime(1000));
		assertEquals("code 45 0 0", next());
		assertFalse(phone.inputPassword(0, "111111"));
		assertEquals("code 21 0 0", next());

		assertTrue(phone.inputPassword(0, "123456"));
		phone.searchRecord(ms(0), ms(0), 0, 0, 0, "");
		assertEquals(Arrays.asList("record 1380001 1000 10 2 0", "code 22 0 0"), untilCode());
		assertTrue(phone.delRecordByTime(1000));
		assertEquals(1, phone.readPhoneSetting()[21]);
	}

	@Test
	public void tuneListArrivesAndTheChoiceIsConfirmed() throws Exception {
		assertTrue(phone.setMusicAlarm((byte) 1, (byte) 0));
		assertEquals("tune 1 致爱丽丝 true", next());
		assertEquals("tune 2 卡农 true", next());
		assertEquals("tune 3 梦中的婚礼 true", next());
		assertTrue(phone.setMusicAlarm((byte) 0x08, (byte) 2));
		assertTrue(phone.setMusicAlarm((byte) 0xEE, (byte) 2));
		assertTrue(phone.setMusicRing((byte) 0xEE, (byte) 3));
		assertTrue(phone.setMusicAlarm((byte) 0xEE, (byte) 0));
		byte[] block = phone.readPhoneSetting();
		assertEquals(2, block[19]);
		assertEquals(3, block[20]);
		assertTrue(phone.setMusicAlarm((byte) 0, (byte) 0));
		assertEquals(0, phone.readPhoneSetting()[19]);
	}

	private class Observer implements EvdenexTelphone {
		@Override public void onSearchError(int code, int a2, int a3) { events.add("code " + code + " " + a2 + " " + a3); }
		@Override public void onRecordReceive(BluetoothRecord r) {
			events.add("record " + r.getRecordNum() + " " + r.getCallTimeInterval() + " " + r.getRecordLong() + " " + r.getType() + " " + r.getRingSum());
		}
		@Override public void onMusicAlarm(short index, String name, boolean isAlarm) { events.add("tune " + index + " " + name + " " + isAlarm); }
		@Override public void onStateChange(TelphoneState state) { events.add("pause " + state.isRecordIsPause()); }
		@Override public void onDiscover(TelphoneDevice device) { }
		@Override public void onConnected(TelphoneDevice device) { }
		@Override public void onDisConnected(TelphoneDevice device) { }
		@Override public void onOffhook() { }
		@Override public void onIncomingCall() { }
		@Override public void onPhoneCall() { }
		@Override public void onHangup() { }
		@Override public void onRemoteHangup() { }
		@Override public void onAuthenticated() { }
		@Override public void onShowCallerId(boolean isDisplay, String phoneNum) { }
	}
}
