// Stand-in (part of the phone box stand-in): the single-chip box's BLE OAD boot loader. See the class comment.
package com.evdenex.stub;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.Arrays;
import java.util.UUID;

/**
 * Stands for the single-chip BLE box's over-the-air boot loader (TI OAD, the other side of
 * FirmwareUpdaterSingleChip), entered through the box's command 0x70. It offers the OAD service
 * (identify, block) and the device information service 180a, answers the identify writes with the
 * header of the image it runs, takes the image blocks and, when all have come, runs the new image:
 * the firmware version the box then reports is the one in that image.
 */
public class SingleChipBootloader implements BoxFeature {
	public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
	public static final UUID OAD_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
	public static final UUID OAD_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
	private static final UUID DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
	private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	private static final byte[] MARKER = "0123456789ABCDEFVER:".getBytes();

	private final PhoneBox box;
	private byte[] image;
	private byte[] newImage;
	private boolean[] received;
	private int blocksLeft;

	/** Sets the box up with this boot loader and the image it runs now. */
	public static SingleChipBootloader install(PhoneBox box, byte[] runningImage) {
		final SingleChipBootloader loader = new SingleChipBootloader(box, runningImage);
		// 180a comes before the OAD service, in handle order as on the chip
		box.addGattService(service(DEVICE_INFO, UUID.fromString("00002a23-0000-1000-8000-00805f9b34fb"),
				UUID.fromString("00002a24-0000-1000-8000-00805f9b34fb"),
				UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb")));
		box.addGattService(service(OAD_SERVICE, OAD_IDENTIFY, OAD_BLOCK));
		box.setGattWriteListener(new PhoneBox.GattWriteListener() {
			@Override
			public void onWrite(PhoneBox b, BluetoothGattCharacteristic characteristic, byte[] value) {
				loader.onWrite(characteristic.getUuid(), value);
			}
		});
		box.enterBootloaderOn0x70(loader);
		return loader;
	}

	private SingleChipBootloader(PhoneBox box, byte[] runningImage) {
		this.box = box;
		run(runningImage);
	}

	private static BluetoothGattService service(UUID uuid, UUID... characteristics) {
		BluetoothGattService s = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		for (UUID c : characteristics) {
			BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(c,
					BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
					BluetoothGattCharacteristic.PERMISSION_WRITE);
			ch.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
			s.addCharacteristic(ch);
		}
		return s;
	}

	/** In the boot loader the box's own commands go unanswered. */
	@Override
	public byte[] handle(PhoneBox box, int cmd, byte[] params) {
		return null;
	}

	private synchronized void onWrite(UUID characteristic, byte[] value) {
		if (OAD_IDENTIFY.equals(characteristic)) {
			if (value.length >= 8) { // 新镜像的头: 版本、长度 (4 字节字), uid
				int words = ((value[3] & 0xFF) << 8) | (value[2] & 0xFF);
				newImage = new byte[words * 4];
				blocksLeft = (newImage.length + 19) / 20; // 最后一块可以不满 20 字节
				received = new boolean[blocksLeft];
			} else { // 询问: 应答正在运行的镜像的头
				box.notifyCharacteristic(OAD_IDENTIFY, Arrays.copyOfRange(image, 4, 12));
			}
		} else if (OAD_BLOCK.equals(characteristic) && newImage != null && value.length == 22) {
			int index = ((value[1] & 0xFF) << 8) | (value[0] & 0xFF);
			if (index >= received.length || received[index]) return;
			System.arraycopy(value, 2, newImage, index * 20, Math.min(20, newImage.length - index * 20));
			received[index] = true;
			if (--blocksLeft == 0) {
				run(newImage);
				newImage = null;
				box.setBootloader(null);
			}
		}
	}

	/** Runs an image: its header answers the identify, its version is the box's firmware version. */
	private void run(byte[] img) {
		image = img;
		for (int i = 1; i + MARKER.length + 2 <= img.length; i++) {
			if (Arrays.equals(MARKER, Arrays.copyOfRange(img, i, i + MARKER.length))) {
				int v = ((img[i + 20] & 0xFF) << 8) | (img[i + 21] & 0xFF);
				box.setFirmwareVersion(v / 100, v % 100);
				return;
			}
		}
	}
}
