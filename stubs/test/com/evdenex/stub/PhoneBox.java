// Stand-in for the phone box (the device), played through Robolectric's Bluetooth shadows. See the class comment.
package com.evdenex.stub;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.content.Intent;

import com.evdenex.app.telphone.firmware.CRC;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import net.evdenex.app.telphone.core.TelphoneState;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands for the phone box, the device that joins a landline to the phone over Bluetooth. It joins
 * the app through Robolectric's Bluetooth shadows as the radio would: it answers classic discovery
 * (ACTION_FOUND, a classic device named BTPH-...) and the LE scan, accepts the RFCOMM socket (reads
 * what the app writes, answers through the socket's streams, sends ACL_CONNECTED/ACL_DISCONNECTED)
 * and a GATT link (service FFE0, characteristic FFE1, notifications back, 20 bytes each).
 * It speaks the frames described in EvdenexSmartPhone's header and answers from its own state.
 * Shadows allow one RFCOMM socket at a time, so the box takes whichever socket the app connects, and
 * then clears it from the shadow so that the app's next connect gets a socket of its own, as on a real stack.
 * A person or the line acts on the box through ringIn, liftHandset, replaceHandset, callerHangsUp,
 * dialOnHandset and page. It refuses every authentication handshake.
 */
public class PhoneBox {
	public static final UUID SERVICE_UUID = UUID.fromString("0000FFE0-0000-1000-8000-00805F9B34FB");
	public static final UUID CHARACTERISTIC_UUID = UUID.fromString("0000FFE1-0000-1000-8000-00805F9B34FB");
	public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/** Sees GATT writes on characteristics other than FFE1 (FFE1 carries the box's frames). */
	public interface GattWriteListener {
		void onWrite(PhoneBox box, BluetoothGattCharacteristic characteristic, byte[] value);
	}

	/** One call the box carried; type as TelphoneCallLog (1 in, 2 out, 3 missed), times in seconds since 2012. */
	public static class Call {
		public int type;
		public long start;
		public long answered;
		public int length;
		public String number;

		Call(int type, long start, String number) {
			this.type = type;
			this.start = start;
			this.number = number;
		}
	}

	private final String address;
	private final Context context;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private Thread radio;
	private volatile boolean running;

	// links
	private BluetoothSocket sppSocket;
	private InputStream sppIn;
	private OutputStream sppOut;
	private volatile BluetoothGatt pendingGatt;
	private long pendingSince;
	private BluetoothGatt gatt;
	private BluetoothGattCallback appCallback;
	private final List<BluetoothGattService> services = new CopyOnWriteArrayList<>();
	private volatile GattWriteListener gattWriteListener;
	private long lastFound;
	private final Map<BluetoothAdapter.LeScanCallback, Long> scanners = new HashMap<>();

	// data
	private byte[] rx = new byte[0];
	private final ConcurrentLinkedQueue<Object[]> outbox = new ConcurrentLinkedQueue<>();
	private final List<BoxFeature> features = new CopyOnWriteArrayList<>();
	/** Settings, user password, recordings and tunes (the box's commands 0x40-0x6F). */
	public final BoxSettings settings = new BoxSettings();
	private volatile BoxFeature bootloader;

	// the box's own state
	private final TelphoneState state = new TelphoneState();
	private final List<Call> callLog = new ArrayList<>();
	private Call current;
	private String dialBuffer = "";
	private long clockOffsetSeconds;
	private int firmwareMajor = 6, firmwareMinor = 53;
	private final byte[] mac;
	private byte[] mac2 = new byte[0];
	private final byte[] mcuId;
	private byte bluetoothNum = 1;
	private String bluetoothName;
	private String hotline = "";
	private final String[] functionKeys = new String[12];
	private byte flashDelay = 60;
	private boolean busyTone = true;

	public PhoneBox(String address) {
		this.address = address.toUpperCase();
		context = RuntimeEnvironment.getApplication();
		adapter = BluetoothAdapter.getDefaultAdapter();
		device = adapter.getRemoteDevice(this.address);
		mac = macBytes(this.address);
		mcuId = new byte[12];
		for (int i = 0; i < 12; i++) mcuId[i] = (byte) (mac[i % 6] ^ (0x5A + i));
		bluetoothName = "BTPH-" + this.address.substring(this.address.length() - 5).replace(":", "");
		Arrays.fill(functionKeys, "");
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(CHARACTERISTIC_UUID,
				BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
						| BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
		c.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID,
				BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(c);
		services.add(service);
		features.add(settings);
	}

	/** Powers the box on: it can be found and linked from now on. */
	public PhoneBox start() {
		ShadowBluetoothDevice shadow = shadowOf(device);
		shadow.setName(bluetoothName);
		shadow.setType(BluetoothDevice.DEVICE_TYPE_CLASSIC);
		shadow.setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(BluetoothGatt newGatt) {
				pendingSince = System.currentTimeMillis();
				pendingGatt = newGatt;
			}
		});
		running = true;
		radio = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						step();
						Thread.sleep(5);
					} catch (InterruptedException e) {
						return;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}, "phone-box " + address);
		radio.setDaemon(true);
		radio.start();
		return this;
	}

	/** Powers the box off: drops any link and stops answering. */
	public void stop() {
		dropLink();
		running = false;
		try {
			radio.join(2000);
		} catch (InterruptedException ignored) {
		}
		shadowOf(device).setGattConnectionInterceptor(null);
	}

	public String getAddress() {
		return address;
	}

	public boolean isLinked() {
		return sppSocket != null || gatt != null;
	}

	// ------------------------------------------------------------------ extension points

	public void addFeature(BoxFeature feature) {
		features.add(feature);
	}

	/** While set, every frame received goes to it instead of the box's own dispatcher; null ends that. */
	public void setBootloader(BoxFeature loader) {
		bootloader = loader;
	}

	/** The box's command 0x70 (enter firmware update) switches it into loader. */
	public void enterBootloaderOn0x70(final BoxFeature loader) {
		addFeature(new BoxFeature() {
			@Override
			public byte[] handle(PhoneBox b, int cmd, byte[] params) {
				if (cmd != 0x70) return null;
				b.setBootloader(loader);
				return new byte[]{0};
			}
		});
	}

	/** Sends a frame to the phone on the box's own account. */
	public void sendEvent(int cmd, byte... params) {
		outbox.add(new Object[]{CHARACTERISTIC_UUID, frame(cmd, params)});
	}

	/** The box's state flags; change them and call sendState() to report them. */
	public TelphoneState getState() {
		return state;
	}

	public synchronized void sendState() {
		sendEvent(0xE0, stateBits());
	}

	/** Adds a GATT service the phone finds when it next links over BLE. */
	public void addGattService(BluetoothGattService service) {
		services.add(service);
	}

	public void setGattWriteListener(GattWriteListener listener) {
		gattWriteListener = listener;
	}

	/** Notifies the linked phone of a characteristic's new value (over GATT). */
	public void notifyCharacteristic(UUID uuid, byte[] value) {
		outbox.add(new Object[]{uuid, value.clone(), Boolean.TRUE});
	}

	public synchronized void setFirmwareVersion(int major, int minor) {
		firmwareMajor = major;
		firmwareMinor = minor;
	}

	/** The box's call log, newest first. */
	public synchronized List<Call> getCallLog() {
		return new ArrayList<>(callLog);
	}

	/** The box's clock, in seconds since 2012-01-01 local time. */
	public synchronized long now() {
		return secondsSince2012(System.currentTimeMillis()) + clockOffsetSeconds;
	}

	// ------------------------------------------------------------------ what a person or the line does

	/** A call rings in on the line with its caller id (FSK or DTMF). */
	public synchronized void ringIn(String number, boolean fsk) {
		current = new Call(1, now(), number);
		state.setRinging(true);
		sendEvent(0xE1);
		sendEvent(0xE2, concat(new byte[]{(byte) (fsk ? 1 : 0)}, number.getBytes(StandardCharsets.UTF_8)));
		sendState();
	}

	public synchronized void liftHandset() {
		state.setHandOffHook(true);
		seizeLine();
	}

	public synchronized void replaceHandset() {
		state.setHandOffHook(false);
		if (!state.getFreeOffhook()) endCall();
		else sendState();
	}

	/** Digits dialled on the handset's keys. */
	public synchronized void dialOnHandset(String digits) {
		if (!state.getLineOffhook()) return;
		dialBuffer += digits;
		if (current != null && current.type == 2) current.number += digits;
		state.setDialBuffUpdate(true);
		sendState();
	}

	/** The caller hangs up: before an answer the call is missed, else the busy tone releases the line (if detected). */
	public synchronized void callerHangsUp() {
		if (current == null) return;
		if (state.getRinging()) {
			state.setRinging(false);
			current.type = 3;
			addToLog(current);
			current = null;
			sendEvent(0xE5);
			sendState();
		} else if (busyTone) {
			endCall();
		}
	}

	/** The box pages the phone. */
	public void page() {
		sendEvent(0xE6);
	}

	/** The box drops its link (power loss, out of range). */
	public void dropLink() {
		synchronized (this) {
			if (gatt != null) {
				BluetoothGatt g = gatt;
				gatt = null;
				shadowOf(g).setWriteCharacteristicResult(BluetoothStatusCodes.ERROR_UNKNOWN);  // writes on a dead link fail
				appCallback.onConnectionStateChange(g, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
			}
			if (sppSocket != null) sppDown();
		}
		linkDown();
	}

	// ------------------------------------------------------------------ line logic

	private void seizeLine() {
		if (state.getRinging()) {
			state.setRinging(false);
			current.answered = now();
			state.setLineOffhook(true);
			sendEvent(0xE3);
		} else if (!state.getLineOffhook()) {
			current = new Call(2, now(), "");
			current.answered = current.start;
			state.setLineOffhook(true);
			dialBuffer = "";
			sendEvent(0xE3);
		}
		sendState();
	}

	private void endCall() {
		if (current != null) {
			if (state.getRinging()) {
				current.type = 3;
			} else {
				current.length = (int) (now() - current.answered);
			}
			addToLog(current);
		}
		current = null;
		state.setRinging(false);
		state.setLineOffhook(false);
		state.setFreeOffhook(false);
		state.setMuteState(false);
		state.setDialBuffUpdate(false);
		dialBuffer = "";
		sendEvent(0xE4);
		sendState();
	}

	private void addToLog(Call call) {
		callLog.add(0, call);
		while (callLog.size() > 100) callLog.remove(callLog.size() - 1);
	}

	// ------------------------------------------------------------------ commands from the phone

	private byte[] handle(int cmd, byte[] p) {
		switch (cmd) {
			case 0x01: return concat(new byte[]{0}, stateBits());
			case 0x02: return new byte[]{1};  // 鉴权: refused, always
			case 0x10:
				state.setFreeOffhook(true);
				seizeLine();
				return ok();
			case 0x11:
				state.setFreeOffhook(false);
				if (current != null && !state.getRinging() && !state.getHandOffHook()) endCall();
				else sendState();
				return ok();
			case 0x12:
				if (current != null) endCall();
				else {
					state.setFreeOffhook(false);
					sendState();
				}
				return ok();
			case 0x13:
				if (p.length < 1) return fail();
				// 振铃时闪断即拒接; 通话中闪断 600 毫秒以上, 交换机拆线
				if (state.getRinging() || (current != null && (p[0] & 0xFF) >= 60)) endCall();
				return ok();
			case 0x14: {
				if (p.length < 1 || state.getRinging()) return fail();
				if (!state.getLineOffhook()) {
					if (p[0] == 0) return fail();
					state.setFreeOffhook(true);
					seizeLine();
				}
				if (current != null && current.type == 2) current.number += text(p, 1);
				return ok();
			}
			case 0x15:
				state.setDialBuffUpdate(false);
				return ok(dialBuffer.getBytes(StandardCharsets.UTF_8));
			case 0x16: {
				if (current == null) return fail();
				Call c = current;
				Call shown = new Call(c.type, c.start, c.number);
				shown.length = state.getRinging() ? 0 : (int) (now() - c.answered);
				return ok(entry(shown));
			}
			case 0x17:
				if (p.length < 1) return fail();
				state.setMuteState(p[0] != 0);
				sendState();
				return ok();
			case 0x18:
				if (p.length < 1) return fail();
				busyTone = p[0] != 0;
				return ok();
			case 0x19:
				if (p.length < 1) return fail();
				state.setRingDisable(p[0] == 0);
				sendState();
				return ok();
			case 0x1A:
				if (p.length < 4) return fail();
				clockOffsetSeconds = int32(p, 0) - secondsSince2012(System.currentTimeMillis());
				return ok();
			case 0x20: return ok((byte) Math.min(callLog.size(), 127));
			case 0x21: {
				int i = p.length > 0 ? p[0] & 0xFF : 0;
				if (i < 1 || i > callLog.size()) return fail();
				return ok(entry(callLog.get(i - 1)));
			}
			case 0x22: {
				int i = p.length > 0 ? p[0] & 0xFF : 0;
				if (i < 1 || i > callLog.size()) return fail();
				callLog.remove(i - 1);
				return ok();
			}
			case 0x23: {
				if (p.length < 4) return fail();
				long t = int32(p, 0);
				boolean removed = false;
				for (int i = callLog.size() - 1; i >= 0; i--) {
					if (callLog.get(i).start == t) {
						callLog.remove(i);
						removed = true;
					}
				}
				return removed ? ok() : fail();
			}
			case 0x30: return ok((byte) firmwareMajor, (byte) firmwareMinor);
			case 0x31: return ok(mac);
			case 0x32: return ok(mcuId);
			case 0x33: {
				int i = p.length > 0 ? p[0] : 0;
				if (i == 1) return ok(mac);
				if (i == 2) return ok(mac2);
				return fail();
			}
			case 0x34: return ok(bluetoothNum);
			case 0x35:
				if (p.length < 1) return fail();
				bluetoothNum = p[0];
				return ok();
			case 0x36: return ok(bluetoothName.getBytes(StandardCharsets.UTF_8));
			case 0x37:
				if (p.length < 2) return fail();
				bluetoothName = text(p, 1);
				shadowOf(device).setName(bluetoothName);
				return ok();
			case 0x38: return ok(hotline.getBytes(StandardCharsets.UTF_8));
			case 0x39:
				hotline = text(p, 0);
				return ok();
			case 0x3A: {
				int k = p.length > 0 ? p[0] : 0;
				if (k < 1 || k > 12) return fail();
				return ok(functionKeys[k - 1].getBytes(StandardCharsets.UTF_8));
			}
			case 0x3B: {
				int k = p.length > 0 ? p[0] : 0;
				if (k < 1 || k > 12) return fail();
				functionKeys[k - 1] = text(p, 1);
				return ok();
			}
			case 0x3C: return ok(flashDelay);
			case 0x3D:
				if (p.length < 1 || p[0] == 0) return fail();
				flashDelay = p[0];
				return ok();
			default:
				return null;
		}
	}

	private byte[] stateBits() {
		boolean[] f = {state.getHandOffHook(), state.getRinging(), state.getFreeOffhook(), state.getLineOffhook(),
				state.getMuteState(), state.getRingDisable(), state.getAuthentic(), state.getLineBreak(),
				state.getDialBuffUpdate(), state.isUnReadMessage(), state.isMemoryUse(), state.isRecordIsPause()};
		int bits = 0;
		for (int i = 0; i < f.length; i++) if (f[i]) bits |= 1 << i;
		return new byte[]{(byte) bits, (byte) (bits >> 8)};
	}

	private static byte[] entry(Call c) {
		byte[] n = c.number.getBytes(StandardCharsets.UTF_8);
		byte[] e = new byte[7 + n.length];
		e[0] = (byte) c.type;
		e[1] = (byte) c.start;
		e[2] = (byte) (c.start >> 8);
		e[3] = (byte) (c.start >> 16);
		e[4] = (byte) (c.start >> 24);
		e[5] = (byte) c.length;
		e[6] = (byte) (c.length >> 8);
		System.arraycopy(n, 0, e, 7, n.length);
		return e;
	}

	// ------------------------------------------------------------------ the radio

	private void step() throws Exception {
		long now = System.currentTimeMillis();
		// classic discovery: answer the inquiry now and then while it runs
		if (adapter.isDiscovering()) {
			if (now - lastFound > 3000) {
				lastFound = now;
				Intent found = new Intent(BluetoothDevice.ACTION_FOUND);
				found.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
				found.putExtra(BluetoothDevice.EXTRA_NAME, bluetoothName);
				found.putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
				context.sendBroadcast(found);
			}
		} else {
			lastFound = 0;
		}
		// LE scan: advertise to every scanner, once a second
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowAdapter.getLeScanCallbacks())) {
			Long last = scanners.get(cb);
			if (last == null || now - last > 1000) {
				scanners.put(cb, now);
				cb.onLeScan(device, -60, advertisement());
			}
		}
		scanners.keySet().retainAll(shadowAdapter.getLeScanCallbacks());

		sppStep();
		gattStep(now);
		processReceived();
		flushOutbox();
	}

	private void sppStep() throws Exception {
		Field f = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
		f.setAccessible(true);
		BluetoothSocket socket = (BluetoothSocket) f.get(null);
		if (sppSocket == null && socket != null && socket.isConnected() && gatt == null) {
			synchronized (this) {
				ShadowBluetoothSocket shadow = shadowOf(socket);
				sppSocket = socket;
				f.set(null, null);
				sppIn = shadow.getOutputStreamSink();
				sppOut = shadow.getInputStreamFeeder();
				rx = new byte[0];
				outbox.clear();
			}
			Intent acl = new Intent(BluetoothDevice.ACTION_ACL_CONNECTED);
			acl.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
			context.sendBroadcast(acl);
			return;
		}
		if (sppSocket == null) return;
		if (!sppSocket.isConnected()) {
			sppDown();
			linkDown();
			return;
		}
		int n = sppIn.available();
		if (n > 0) {
			byte[] data = new byte[n];
			int got = sppIn.read(data);
			if (got > 0) received(Arrays.copyOf(data, got));
		}
	}

	/** The RFCOMM link is gone: tell the phone, and let the next connect get a fresh socket. */
	private synchronized void sppDown() {
		if (sppSocket == null) return;
		try {
			sppOut.close();  // the phone's blocked read ends, as on a real socket
			sppSocket.close();
			Field f = ShadowBluetoothDevice.class.getDeclaredField("bluetoothSocket");
			f.setAccessible(true);
			if (f.get(null) == sppSocket) f.set(null, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		sppSocket = null;
		sppIn = null;
		sppOut = null;
		Intent acl = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		acl.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		context.sendBroadcast(acl);
	}

	private void gattStep(long now) {
		BluetoothGatt g = pendingGatt;
		if (g != null && now - pendingSince >= 20) {
			pendingGatt = null;
			if (sppSocket != null) return;
			ShadowBluetoothGatt shadow = shadowOf(g);
			for (BluetoothGattService s : services) {
				shadow.addDiscoverableService(s);
				for (BluetoothGattCharacteristic c : s.getCharacteristics())
					if ((c.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
						shadow.allowCharacteristicNotification(c);
			}
			synchronized (this) {
				appCallback = shadow.getGattCallback();
				shadow.setGattCallback(new Radio(appCallback));
				rx = new byte[0];
				outbox.clear();
				gatt = g;
			}
			g.connect();
			return;
		}
		BluetoothGatt linked = gatt;
		if (linked != null) {
			ShadowBluetoothGatt shadow = shadowOf(linked);
			if (shadow.isClosed() || !shadow.isConnected()) {
				synchronized (this) {
					if (gatt == linked) gatt = null;
				}
				linkDown();
			}
		}
	}

	private void linkDown() {
		synchronized (this) {
			rx = new byte[0];
			outbox.clear();
		}
		for (BoxFeature feature : features) feature.onLinkDown(this);
	}

	private void received(byte[] data) {
		synchronized (this) {
			byte[] buf = Arrays.copyOf(rx, rx.length + data.length);
			System.arraycopy(data, 0, buf, rx.length, data.length);
			rx = buf;
		}
	}

	private void processReceived() {
		while (true) {
			byte[] frame;
			synchronized (this) {
				int pos = 0;
				while (rx.length - pos >= 2 && ((rx[pos] & 0xFF) < 3 || (byte) ~rx[pos] != rx[pos + 1])) pos++;
				rx = Arrays.copyOfRange(rx, pos, rx.length);
				if (rx.length < 2) return;
				int n = rx[0] & 0xFF;
				if (rx.length < n + 2) return;
				frame = Arrays.copyOf(rx, n + 2);
				rx = Arrays.copyOfRange(rx, n + 2, rx.length);
			}
			int n = frame.length - 2;
			if (!CRC.recvCRC(frame, frame.length)) continue;
			int cmd = frame[2] & 0xFF;
			byte[] params = Arrays.copyOfRange(frame, 3, n);
			BoxFeature loader = bootloader;
			byte[] reply;
			if (loader != null) {
				reply = loader.handle(this, cmd, params);
				if (reply != null) outbox.add(new Object[]{CHARACTERISTIC_UUID, frame(cmd, reply)});
				continue;
			}
			synchronized (this) {
				reply = handle(cmd, params);
			}
			for (int i = 0; reply == null && i < features.size(); i++) {
				reply = features.get(i).handle(this, cmd, params);
			}
			if (reply == null) reply = new byte[]{(byte) 0xFF};  // unknown command
			outbox.add(new Object[]{CHARACTERISTIC_UUID, frame(cmd, reply)});
		}
	}

	private void flushOutbox() throws IOException {
		Object[] item;
		while ((item = outbox.poll()) != null) {
			UUID uuid = (UUID) item[0];
			byte[] data = (byte[]) item[1];
			BluetoothGatt g;
			BluetoothGattCallback cb;
			OutputStream out;
			synchronized (this) {
				g = gatt;
				cb = appCallback;
				out = sppOut;
			}
			if (g != null) {
				// one notification carries at most 20 bytes, unless it is a characteristic's own value
				int step = item.length > 2 ? data.length : 20;
				for (int i = 0; i < data.length; i += Math.max(step, 1)) {
					BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
							BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
					c.setValue(Arrays.copyOfRange(data, i, Math.min(data.length, i + Math.max(step, 1))));
					cb.onCharacteristicChanged(g, c);
				}
			} else if (out != null && item.length == 2) {
				try {
					out.write(data);
					out.flush();
				} catch (IOException e) {  // the phone's end of the socket is gone
					sppDown();
					linkDown();
				}
			}
		}
	}

	/** Sits between the phone's GATT and its callback, as the air does: sees what the phone writes. */
	private class Radio extends BluetoothGattCallback {
		private final BluetoothGattCallback app;

		Radio(BluetoothGattCallback app) {
			this.app = app;
		}

		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			// a GATT server lists its services in handle order; the shadow keeps them in a HashSet
			try {
				Field f = ShadowBluetoothGatt.class.getDeclaredField("services");
				f.setAccessible(true);
				@SuppressWarnings("unchecked")
				List<BluetoothGattService> found = (List<BluetoothGattService>) f.get(shadowOf(g));
				found.sort(Comparator.comparingInt(services::indexOf));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
			if (CHARACTERISTIC_UUID.equals(c.getUuid())) {
				received(value);
			} else {
				GattWriteListener listener = gattWriteListener;
				if (listener != null) listener.onWrite(PhoneBox.this, c, value);
			}
			app.onCharacteristicWrite(g, c, status);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			app.onCharacteristicRead(g, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
			app.onCharacteristicChanged(g, c);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorWrite(g, d, status);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
			app.onDescriptorRead(g, d, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
			app.onReadRemoteRssi(g, rssi, status);
		}

		@Override
		public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
			app.onMtuChanged(g, mtu, status);
		}
	}

	// ------------------------------------------------------------------ helpers

	/** Flags, the complete name and the 16-bit service FFE0, as an HM-10 style module advertises. */
	private byte[] advertisement() {
		byte[] name = bluetoothName.getBytes(StandardCharsets.UTF_8);
		byte[] ad = new byte[3 + 4 + 2 + name.length];
		ad[0] = 2;
		ad[1] = 0x01;
		ad[2] = 0x06;
		ad[3] = 3;
		ad[4] = 0x03;
		ad[5] = (byte) 0xE0;
		ad[6] = (byte) 0xFF;
		ad[7] = (byte) (name.length + 1);
		ad[8] = 0x09;
		System.arraycopy(name, 0, ad, 9, name.length);
		return ad;
	}

	/** A frame as the box and the phone write it: [n][~n][cmd][params][crc lo][crc hi]. */
	public static byte[] frame(int cmd, byte... params) {
		int n = 3 + params.length;
		byte[] frame = new byte[n + 2];
		frame[0] = (byte) n;
		frame[1] = (byte) ~n;
		frame[2] = (byte) cmd;
		System.arraycopy(params, 0, frame, 3, params.length);
		char crc = CRC.CheckCRC(Arrays.copyOfRange(frame, 2, n), n - 2);
		frame[n] = (byte) crc;
		frame[n + 1] = (byte) (crc >> 8);
		return frame;
	}

	private static byte[] ok(byte... data) {
		return concat(new byte[]{0}, data);
	}

	private static byte[] fail() {
		return new byte[]{1};
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	private static String text(byte[] p, int from) {
		return from >= p.length ? "" : new String(p, from, p.length - from, StandardCharsets.UTF_8);
	}

	private static long int32(byte[] p, int at) {
		return (p[at] & 0xFFL) | (p[at + 1] & 0xFFL) << 8 | (p[at + 2] & 0xFFL) << 16 | (p[at + 3] & 0xFFL) << 24;
	}

	private static byte[] macBytes(String address) {
		String[] parts = address.split(":");
		byte[] m = new byte[parts.length];
		for (int i = 0; i < parts.length; i++) m[i] = (byte) Integer.parseInt(parts[i], 16);
		return m;
	}

	static long secondsSince2012(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(0);
		cal.set(2012, 0, 1, 0, 0, 0);
		return (millis - cal.getTimeInMillis()) / 1000;
	}
}
