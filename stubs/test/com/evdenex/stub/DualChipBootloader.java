// Stand-in (part of the phone box stand-in): the dual-chip box's MCU boot loader. See the class comment.
package com.evdenex.stub;

import com.evdenex.app.telphone.firmware.CRC;

import java.util.Arrays;

/**
 * Stands for the dual-chip box's MCU boot loader (the other side of FirmwareUpdaterDualChip), entered
 * through the box's command 0x70. It keeps a 2 KiB RAM and a flash from 0x4000, answers the
 * transferData frames from them, and on the restart command runs the image in its flash: the firmware
 * version the box then reports is the one found in that image. A flash write or flash CRC may take
 * a while (flashTakes), as on the MCU: a state poll in that time answers busy.
 */
public class DualChipBootloader implements BoxFeature {
	private static final int FLASH_START = 0x4000;
	private static final byte[] MARKER = {-2, -3, -5, -9, -17, -33, -65, 127};

	private final byte[] ram = new byte[2 * 1024];
	private final byte[] flash = new byte[FLASH_START + 1024 * 1024];
	private int flashTop = FLASH_START;
	private int state = 0x80;
	private int crc;
	private int badCell = -1;
	private int busyMs, busyState;
	private long busyUntil;

	/** Lets the box answer command 0x70 by going into this boot loader. */
	public static DualChipBootloader install(PhoneBox box) {
		final DualChipBootloader loader = new DualChipBootloader();
		box.enterBootloaderOn0x70(loader);
		return loader;
	}

	/** Each flash write and flash CRC takes ms from now on. */
	public void flashTakes(int ms) {
		busyMs = ms;
	}

	/** A flash cell that stores the inverse of what is written to it (a worn cell). */
	public void breakFlashCell(int address) {
		badCell = address;
	}

	@Override
	public byte[] handle(PhoneBox box, int cmd, byte[] p) {
		switch (cmd) {
			case 0x00: // 通信测试: 原样应答
				return p;
			case 0xC6: { // RAM 地址 (2) + 长度 (1) + 数据
				int addr = ((p[0] & 0xFF) << 8) | (p[1] & 0xFF);
				int len = p[2] & 0xFF;
				if (addr + len > ram.length || 3 + len > p.length) return new byte[]{1};
				System.arraycopy(p, 3, ram, addr, len);
				return new byte[]{0};
			}
			case 0x65: { // RAM -> Flash: 地址 (3) + 长度 (3)
				int addr = u24(p, 0), len = u24(p, 3);
				if (addr < FLASH_START || len > ram.length || addr + len > flash.length) return new byte[]{1};
				System.arraycopy(ram, 0, flash, addr, len);
				if (badCell >= addr && badCell < addr + len) flash[badCell] = (byte) ~flash[badCell];
				flashTop = Math.max(flashTop, addr + len);
				state = 0x80; // 写入完成, 校验不在进行
				busy(0x00); // 写入进行中: 0x80 清
				return new byte[]{0};
			}
			case 0x16: // 状态
				return new byte[]{(byte) (System.currentTimeMillis() < busyUntil ? busyState : state)};
			case 0xB6: { // Flash CRC: 地址 (3) + 长度 (3)
				int addr = u24(p, 0), len = u24(p, 3);
				if (addr < FLASH_START || addr + len > flash.length) return new byte[]{1};
				crc = CRC.CheckLoopCRCinBuffer(Arrays.copyOfRange(flash, addr, addr + len), len);
				busy(state | 0x10); // 校验进行中: 0x10 置
				return new byte[]{0};
			}
			case 0x71: // CRC 结果, 低字节在前
				return new byte[]{0, (byte) crc, (byte) (crc >> 8)};
			case 0x1C:
				return new byte[]{0};
			case 0x41: // 重新启动, 运行 Flash 中的固件
				box.setBootloader(null);
				int version = imageVersion(Arrays.copyOfRange(flash, FLASH_START, flashTop));
				if (version > 0) box.setFirmwareVersion(version >> 8, version & 0xFF);
				return new byte[]{0};
			default:
				return null;
		}
	}

	private void busy(int stateMeanwhile) {
		busyState = stateMeanwhile;
		busyUntil = System.currentTimeMillis() + busyMs;
	}

	private static int u24(byte[] p, int i) {
		return ((p[i] & 0xFF) << 16) | ((p[i + 1] & 0xFF) << 8) | (p[i + 2] & 0xFF);
	}

	/** Decodes the image as the MCU does and reads the version after the marker: major << 8 | minor, or 0. */
	static int imageVersion(byte[] image) {
		byte[] d = new byte[image.length];
		for (int i = 0; i < d.length; i++) {
			int t = ~(image[i] & 0xFF) << 3;
			d[i] = (byte) ((t | (t & 0x700) >> 8) + (((0x4100 + i) & 0xFF00) >> 8));
		}
		for (int i = 1; i + MARKER.length + 2 <= d.length; i++) {
			if (Arrays.equals(MARKER, Arrays.copyOfRange(d, i, i + MARKER.length)))
				return ((d[i + 8] & 0xFF) << 8) | (d[i + 9] & 0xFF);
		}
		return 0;
	}
}
