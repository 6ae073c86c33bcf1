// Stand-in (part of the phone box stand-in): the box's settings, password, recordings and tunes. See the class comment.
package com.evdenex.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for the phone box's settings, user password, recorded calls and tune list (the box's
 * side of EvdenexSmartPhone's commands 0x40-0x6F, events 0xF0-0xF2). It keeps all of it as
 * its own state, answers every command from that state and plays a recording by counting its
 * seconds on a timer. Every PhoneBox has one ({@link PhoneBox#settings}).
 */
public class BoxSettings implements BoxFeature {
	/** Matches sent per searchRecord / searchNext. */
	public static final int PAGE = 5;
	static final int EVT_RECORD = 0xF0, EVT_CODE = 0xF1, EVT_MUSIC = 0xF2;
	static final int PASSWORD_WRONG = 21, SEARCH_END = 22, BOX_BUSY = 23, DELETE_NEEDS_PASSWORD = 45,
			PLAY_PROGRESS = 50, SEARCH_NEEDS_PASSWORD = 65;
	private static final byte OK = 0, FAIL = 1;

	/** One recorded call: type 0..9 as BluetoothRecord, start in seconds since 2012-01-01 local. */
	public static class Recording {
		final int type, rings, length;
		final long start;
		final String number;

		public Recording(int type, int rings, long start, int length, String number) {
			this.type = type;
			this.rings = rings;
			this.start = start;
			this.length = length;
			this.number = number;
		}
	}

	private final byte[] block = new byte[22];
	private String outNum, areaCode;
	/** The password is keyed in on the box itself; the app only turns its use on and off. */
	public String password = "000000";
	private boolean unlocked;
	public final List<Recording> recordings = new CopyOnWriteArrayList<>();
	/** Tunes by number (position + 1); null marks a number whose tune was taken off the box. */
	public final List<String> tunes = new ArrayList<>(Arrays.asList("致爱丽丝", "卡农", "梦中的婚礼"));
	/** Tune being previewed (0x08), 0 when none. */
	public int preview;

	private List<Recording> matches;
	private int sent;

	private Recording playing;
	private int position;
	private boolean paused;
	private Timer timer;

	public BoxSettings() {
		restore();
	}

	private void restore() {
		Arrays.fill(block, (byte) 0);
		block[0] = (byte) 0xA0; // 来电振铃, 蓝牙振铃
		block[1] = 0x08; // 信箱功能
		block[10] = 4;
		block[11] = 6;
		block[12] = 3;
		block[14] = (byte) 300;
		block[15] = (byte) (300 >> 8);
		block[16] = 60;
		block[18] = 5;
		outNum = "";
		areaCode = "";
	}

	private void bit(int index, int bit, boolean on) {
		block[index] = (byte) (on ? block[index] | 1 << bit : block[index] & ~(1 << bit));
	}

	private static int le(byte[] p, int off, int n) {
		int v = 0;
		for (int i = n - 1; i >= 0; i--) v = v << 8 | (p[off + i] & 0xFF);
		return v;
	}

	private static byte[] ok(byte[] data) {
		byte[] r = new byte[data.length + 1];
		System.arraycopy(data, 0, r, 1, data.length);
		return r;
	}

	private static byte[] status(boolean ok) {
		return new byte[]{ok ? OK : FAIL};
	}

	static void code(PhoneBox box, int code, int a2, int a3) {
		box.sendEvent(EVT_CODE, (byte) code, (byte) a2, (byte) (a2 >> 8), (byte) a3, (byte) (a3 >> 8));
	}

	/** Whether the password guards this action: mode 1 guards search and delete, mode 2 delete only. */
	private boolean locked(boolean delete) {
		int mode = block[21];
		return !unlocked && (mode == 1 || mode == 2 && delete);
	}

	/** Search filter: time bounds (0 = open), type bits as SearchRecordFragment sets them, lengths, number. */
	static boolean matches(Recording r, long start, long end, int typeMask, int min, int max, String number) {
		if (r.start < start || end != 0 && r.start > end) return false;
		int kinds = typeMask & 0x0F; // bit0 已接, bit1 已拨, bit2 未接, bit3 留言
		if (kinds != 0) {
			int kind = r.type >= 1 && r.type <= 4 ? r.type - 1 : r.type >= 6 ? r.type - 6 : -1;
			if (kind < 0 || (kinds >> kind & 1) == 0) return false;
		}
		if ((typeMask & 0x10) != 0 && (r.type < 1 || r.type > 4)) return false; // 手机线路
		if ((typeMask & 0x20) != 0 && r.type < 6) return false; // 蓝牙
		if ((typeMask & 0x100) != 0 && r.length == 0) return false; // 有录音
		if ((min != 0 || max != 0) && (r.length < min || r.length > max)) return false;
		return number.isEmpty() || r.number.contains(number);
	}

	private void sendPage(PhoneBox box) {
		int stop = Math.min(sent + PAGE, matches.size());
		for (; sent < stop; sent++) {
			Recording r = matches.get(sent);
			byte[] num = r.number.getBytes(StandardCharsets.UTF_8);
			byte[] p = new byte[8 + num.length];
			p[0] = (byte) r.type;
			p[1] = (byte) r.rings;
			for (int i = 0; i < 4; i++) p[2 + i] = (byte) (r.start >> 8 * i);
			p[6] = (byte) r.length;
			p[7] = (byte) (r.length >> 8);
			System.arraycopy(num, 0, p, 8, num.length);
			box.sendEvent(EVT_RECORD, p);
		}
		if (sent == matches.size()) code(box, SEARCH_END, 0, 0);
	}

	private Recording find(long start) {
		for (Recording r : recordings) {
			if (r.start == start) return r;
		}
		return null;
	}

	private void setPaused(PhoneBox box, boolean pause) {
		if (paused != pause) {
			paused = pause;
			box.getState().setRecordIsPause(pause);
			box.sendState();
		}
	}

	private void stop(PhoneBox box) {
		if (timer != null) timer.cancel();
		timer = null;
		playing = null;
		setPaused(box, false);
	}

	/** One second of playback: the box reports the second it is in (1-based) and the length. */
	private void tick(PhoneBox box) {
		int second, length;
		synchronized (this) {
			if (playing == null || paused) return;
			position++;
			second = position + 1;
			length = playing.length;
			if (position >= length) {
				timer.cancel();
				timer = null;
				playing = null;
			}
		}
		code(box, PLAY_PROGRESS, second, length);
	}

	private byte[] music(PhoneBox box, int slot, byte[] p) {
		int cmd = p[0] & 0xFF, index = p[1] & 0xFF;
		switch (cmd) {
			case 0x00:
				block[slot] = 0;
				return status(true);
			case 0x01: {
				// The list follows the answer a moment later, as a box sending it over the air would, so the
				// ring screen the app opens on this answer is there to receive it.
				final List<String> names = new ArrayList<>(tunes);
				new Timer("box-tunes", true).schedule(new TimerTask() {
					@Override
					public void run() {
						for (int i = 0; i < names.size(); i++) {
							if (names.get(i) == null) continue;
							byte[] name = names.get(i).getBytes(StandardCharsets.UTF_8);
							byte[] e = new byte[2 + name.length];
							e[0] = (byte) (slot == 19 ? 1 : 0);
							e[1] = (byte) (i + 1);
							System.arraycopy(name, 0, e, 2, name.length);
							box.sendEvent(EVT_MUSIC, e);
						}
					}
				}, 300);
				return status(true);
			}
			case 0x08:
				if (index < 1 || index > tunes.size() || tunes.get(index - 1) == null) return status(false);
				preview = index;
				return status(true);
			case 0xEE:
				preview = 0;
				if (index == 0) return status(true);
				if (index > tunes.size() || tunes.get(index - 1) == null) return status(false);
				block[slot] = (byte) index;
				return status(true);
		}
		return null;
	}

	@Override
	public synchronized byte[] handle(PhoneBox box, int cmd, byte[] p) {
		switch (cmd) {
			case 0x40: return ok(block.clone());
			case 0x41: return ok(outNum.getBytes(StandardCharsets.UTF_8));
			case 0x42: return ok(areaCode.getBytes(StandardCharsets.UTF_8));
			case 0x43:
			case 0x44: {
				String text = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
				boolean on = p[0] != 0 && !text.isEmpty();
				if (cmd == 0x43) outNum = on ? text : "";
				else areaCode = on ? text : "";
				bit(3, cmd == 0x43 ? 6 : 7, on);
				return status(true);
			}
			case 0x45: bit(0, 2, p[0] != 0); return status(true);
			case 0x46: bit(0, 3, p[0] != 0); return status(true);
			case 0x47: bit(0, 4, p[0] != 0); return status(true);
			case 0x48: bit(0, 5, p[0] != 0); return status(true);
			case 0x49: bit(0, 6, p[0] != 0); return status(true);
			case 0x4A: bit(0, 7, p[0] != 0); return status(true);
			case 0x4B:
				if ((p[0] & 0xFF) > 3) return status(false);
				block[1] = (byte) (block[1] & ~0x03 | p[0]);
				return status(true);
			case 0x4C: bit(1, 2, p[0] != 0); return status(true);
			case 0x4D: bit(1, 3, p[0] != 0); return status(true);
			case 0x4E: bit(1, 4, p[0] != 0); return status(true);
			case 0x4F: bit(1, 5, p[0] != 0); return status(true);
			case 0x50: return set(10, p[0], 2, 8);
			case 0x51: return set(11, p[0], 2, 99);
			case 0x52: return set(12, p[0], 0, 99);
			case 0x53: return set(13, p[0], 0, 2);
			case 0x54:
			case 0x55: {
				int seconds = le(p, 0, 2);
				if (seconds < 30 || seconds > 5999) return status(false);
				int at = cmd == 0x54 ? 14 : 16;
				block[at] = p[0];
				block[at + 1] = p[1];
				return status(true);
			}
			case 0x56: return set(18, p[0], 0, 19);
			case 0x57: // 分 << 8 | 时, 0 关闭
				if ((p[0] & 0xFF) > 23 || (p[1] & 0xFF) > 59) return status(false);
				bit(0, 0, le(p, 0, 2) != 0);
				block[4] = p[0];
				block[5] = p[1];
				return status(true);
			case 0x58:
				if ((p[0] & 0xFF) > 23 || (p[1] & 0xFF) > 59 || (p[2] & 0xFF) > 23 || (p[3] & 0xFF) > 59)
					return status(false);
				bit(0, 1, le(p, 0, 4) != 0);
				block[6] = p[0];
				block[7] = p[1];
				block[8] = p[2];
				block[9] = p[3];
				return status(true);
			case 0x59:
				if (block[21] != 0 && !unlocked) return status(false);
				restore();
				return status(true);
			case 0x5A: {
				String given = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
				unlocked = given.equals(password);
				if (!unlocked) code(box, PASSWORD_WRONG, 0, 0);
				return status(unlocked);
			}
			case 0x5B:
				if ((p[0] & 0xFF) > 2 || p[0] == 0 && block[21] != 0 && !unlocked) return status(false);
				block[21] = p[0];
				return status(true);
			case 0x60: {
				if (box.getState().isMemoryUse()) {
					code(box, BOX_BUSY, 0, 0);
					return status(false);
				}
				if (locked(false)) {
					code(box, SEARCH_NEEDS_PASSWORD, 0, 0);
					return status(false);
				}
				String number = new String(p, 14, p.length - 14, StandardCharsets.UTF_8);
				matches = new ArrayList<>();
				for (Recording r : recordings) {
					if (matches(r, le(p, 0, 4), le(p, 4, 4), le(p, 8, 2), le(p, 10, 2), le(p, 12, 2), number))
						matches.add(r);
				}
				sent = 0;
				sendPage(box);
				return status(true);
			}
			case 0x61:
				if (matches == null) return status(false);
				sendPage(box);
				return status(true);
			case 0x62:
				matches = null;
				return status(true);
			case 0x63: {
				Recording r = find(le(p, 0, 4));
				int from = le(p, 4, 2);
				if (r == null || r.length == 0 || from >= r.length) return status(false);
				if (box.getState().isMemoryUse()) {
					code(box, BOX_BUSY, 0, 0);
					return status(false);
				}
				stop(box);
				playing = r;
				position = from;
				timer = new Timer("box-playback", true);
				timer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						tick(box);
					}
				}, 1000, 1000);
				return status(true);
			}
			case 0x64:
				if (playing == null) return status(false);
				position = Math.min(le(p, 0, 2), playing.length);
				return status(true);
			case 0x65:
				if (playing == null) return status(false);
				setPaused(box, !paused);
				return status(true);
			case 0x66:
				stop(box);
				return status(true);
			case 0x67: {
				if (locked(true)) {
					code(box, DELETE_NEEDS_PASSWORD, 0, 0);
					return status(false);
				}
				Recording r = find(le(p, 0, 4));
				if (r == playing) stop(box);
				return status(recordings.remove(r));
			}
			case 0x68: return music(box, 19, p);
			case 0x69: return music(box, 20, p);
		}
		return null;
	}

	private byte[] set(int index, byte value, int min, int max) {
		if ((value & 0xFF) < min || (value & 0xFF) > max) return status(false);
		block[index] = value;
		return status(true);
	}

	/** The box forgets a given password when the link drops. */
	@Override
	public synchronized void onLinkDown(PhoneBox box) {
		unlocked = false;
		matches = null;
		stop(box);
	}
}
