package com.evdenex.btphone.ui;

import android.app.Activity;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdenex.btphone.R;
import com.evdenex.stub.DualChipBootloader;
import com.evdenex.stub.PhoneBox;
import com.evdenex.stub.SingleChipBootloader;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import static com.evdenex.btphone.BoxTestHelper.connect;
import static com.evdenex.btphone.BoxTestHelper.startBox;
import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The two firmware update screens driving the box stand-in's boot loaders (the updaters sleep in real time). */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
	private PhoneBox box;

	@After
	public void tearDown() {
		if (box != null) box.stop();
	}

	/** Presses the start button and runs the main looper until the log tells how the update ended. */
	private static String runUpdate(Activity screen) throws Exception {
		screen.findViewById(R.id.btn_fw_run).performClick();
		TextView log = screen.findViewById(R.id.textView1);
		String ok = screen.getString(R.string.str_upgrade_success), fail = screen.getString(R.string.str_upgrade_fail);
		long end = System.currentTimeMillis() + 30000;
		String text = "";
		while (!text.contains(ok) && !text.contains(fail) && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			text = log.getText().toString();
			Thread.sleep(10);
		}
		return text;
	}

	/** Does act, beside the update's run, once cond holds (what the box or a person does meanwhile). */
	private static void when(Callable<Boolean> cond, Runnable act) {
		Thread t = new Thread(() -> {
			try {
				while (!cond.call()) Thread.sleep(2);
				act.run();
			} catch (Exception ignored) {
			}
		});
		t.setDaemon(true);
		t.start();
	}

	private static byte[] asset(String name) throws Exception {
		try (InputStream in = org.robolectric.RuntimeEnvironment.getApplication().getAssets().open(name)) {
			return in.readAllBytes();
		}
	}

	@Test
	public void dualChipUpdateOverSpp() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		box.setFirmwareVersion(3, 5);
		DualChipBootloader.install(box);
		EvdenexSmartPhone phone = connect(box, 2);
		Activity screen = Robolectric.setupActivity(UpdateFwActivity.class);
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_success)));
		assertTrue(log, log.contains(screen.getResources().getStringArray(R.array.upgrade_message)[21]));
		waitFor(() -> phone.readFirmwareVersion() == 0x030A);
	}

	@Test
	public void slowFlashIsWaitedFor() throws Exception {
		box = startBox("00:BA:55:56:38:96");
		DualChipBootloader.install(box).flashTakes(100);
		connect(box, 1);
		Activity screen = Robolectric.setupActivity(UpdateFwActivity.class);
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_success)));
	}

	@Test
	public void boxLostInItsBootLoaderFailsTheUpdate() throws Exception {
		box = startBox("00:BA:55:56:38:97");
		DualChipBootloader.install(box);
		connect(box, 1);
		Activity screen = Robolectric.setupActivity(UpdateFwActivity.class);
		when(() -> !box.isLinked(), box::stop); // power lost once the updater let go to reconnect
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getResources().getStringArray(R.array.upgrade_message)[23]));
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_fail)));
	}

	@Test
	public void badFlashCrcFailsTheUpdate() throws Exception {
		box = startBox("00:BA:55:56:38:95");
		DualChipBootloader.install(box).breakFlashCell(0x4000 + 3000);
		connect(box, 1); // over BLE the updater skips SPP's extra 5 s
		Activity screen = Robolectric.setupActivity(UpdateFwActivity.class);
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_fail)));
		assertTrue(log, log.contains(screen.getResources().getStringArray(R.array.upgrade_message)[13]));
	}

	@Test
	public void singleChipUpdateOverBle() throws Exception {
		box = startBox("00:18:30:EB:99:52");
		SingleChipBootloader.install(box, asset("NMUpdateImgB.bin"));
		EvdenexSmartPhone phone = connect(box, 1);
		Activity screen = Robolectric.setupActivity(UpdateFwActivitySingleChip.class);
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_success)));
		waitFor(() -> phone.readFirmwareVersion() == (11 << 8 | 20));
	}

	@Test
	public void lostLinkWhileWritingImageBEndsTheUpdate() throws Exception {
		box = startBox("00:18:30:EB:99:53");
		SingleChipBootloader.install(box, asset("NMUpdateImgA.bin")); // A runs: B is written first
		connect(box, 1);
		Activity screen = Robolectric.setupActivity(UpdateFwActivitySingleChip.class);
		ProgressBar progress = screen.findViewById(R.id.pb_progress);
		when(() -> progress.getProgress() > 0, box::dropLink);
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_fail)));
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getName().endsWith("SingleChip$ThreadFirmwareUpdate")));
	}

	@Test
	public void singleChipBoxWithoutOadFailsTheUpdate() throws Exception {
		box = startBox("00:18:30:EB:99:54"); // no OAD boot loader: its service is missing
		connect(box, 1);
		Activity screen = Robolectric.setupActivity(UpdateFwActivitySingleChip.class);
		String log = runUpdate(screen);
		assertTrue(log, log.contains(screen.getString(R.string.str_upgrade_fail)));
	}
}
