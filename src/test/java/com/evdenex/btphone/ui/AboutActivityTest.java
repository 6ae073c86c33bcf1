package com.evdenex.btphone.ui;

import android.app.Service;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.btphone.services.BtPhoneServices;
import com.evdenex.btphone.services.UpdateService;
import com.evdenex.stub.PhoneBox;
import com.evdenex.stub.VendorServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private VendorServer server;

	@After
	public void stopServer() {
		if (server != null) server.stop();
	}

	private AboutActivity open() {
		BtPhoneServices service = Robolectric.buildService(BtPhoneServices.class).create().get();
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName(RuntimeEnvironment.getApplication(), BtPhoneServices.class), service.onBind(null));
		return Robolectric.buildActivity(AboutActivity.class).setup().get();
	}

	private static void click(AboutActivity about, int row) {
		ListView list = about.findViewById(R.id.list_about);
		list.performItemClick(null, row, row);
	}

	private static android.support.v7.app.AlertDialog dialog() {
		return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		byte[] apk = new byte[5000];
		for (int i = 0; i < apk.length; i++) apk[i] = (byte) i;
		File served = tmp.newFile("SmartPhone.apk");
		Files.write(served.toPath(), apk);
		server = new VendorServer("1.0.1", served);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AboutActivity about = open();
		click(about, 1);
		waitFor(() -> dialog() != null);
		android.support.v7.app.AlertDialog offer = dialog();
		android.widget.TextView title = offer.findViewById(android.support.v7.appcompat.R.id.alertTitle);
		assertTrue(title.getText().toString().endsWith("(1.0.1)"));
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] start = new Intent[1];
		waitFor(() -> (start[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
				&& start[0].getComponent().getClassName().equals(UpdateService.class.getName()));
		Robolectric.buildService(UpdateService.class, start[0]).create().startCommand(0, 1);
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals("com.evdenex.btphone.fileprovider", install.getData().getAuthority());
		assertEquals("/download/SmartPhone.apk", install.getData().getPath());
		assertArrayEquals(apk, Files.readAllBytes(
				new File(Environment.getExternalStorageDirectory(), "Download/SmartPhone.apk").toPath()));

		// again from a server that sends no length; the service asks for no restart by the system
		server.chunked = true;
		assertEquals(Service.START_NOT_STICKY, Robolectric.buildService(UpdateService.class, start[0]).create().get().onStartCommand(start[0], 0, 2));
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		assertEquals(apk.length, new File(Environment.getExternalStorageDirectory(), "Download/SmartPhone.apk").length());
	}

	@Test
	public void checkSaysWhenTheVersionIsTheSameOrTheNetworkFailed() throws Exception {
		server = new VendorServer("1.0.0", tmp.newFile());
		AboutActivity about = open();
		click(about, 1);
		waitFor(() -> about.getString(R.string.str_equalssoftware).equals(ShadowToast.getTextOfLatestToast()));
		server.stop();
		server = null;
		click(about, 1);
		waitFor(() -> about.getString(R.string.str_network_fail).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void feedbackSendsTheAppListAndThanks() throws Exception {
		PackageInfo notes = new PackageInfo();
		notes.packageName = "com.example.notes";
		notes.versionName = "2.1";
		notes.applicationInfo = new ApplicationInfo();
		notes.applicationInfo.packageName = notes.packageName;
		notes.applicationInfo.nonLocalizedLabel = "便签";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(notes);
		server = new VendorServer("1.0.0", tmp.newFile());
		AboutActivity about = open();
		click(about, 4);
		waitFor(() -> dialog() != null);
		android.widget.TextView title = dialog().findViewById(android.support.v7.appcompat.R.id.alertTitle);
		assertEquals(about.getString(R.string.feedback_title), title.getText().toString());
		assertEquals(1, server.feedback().size());
		assertTrue(server.feedback().get(0).contains("便签 com.example.notes 2.1<br>"));
		assertTrue(server.feedback().get(0).contains("&sv=1.0.0&"));
	}

	@Test
	public void firmwareRowOpensTheUpdateScreenForTheBoxChip() throws Exception {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("newminetel", 0);
		AboutActivity about = open();
		// the bundled dual-chip image is 3.10: another version goes straight to the update screen
		prefs.edit().putString("FirmwareVersion", "3.5").commit();
		click(about, 2);
		assertEquals(UpdateFwActivity.class.getName(), shadowOf(about).getNextStartedActivity().getComponent().getClassName());
		// the single-chip box image is 11.20: the same version asks first
		prefs.edit().putString("FirmwareVersion", "11.20").commit();
		click(about, 2);
		assertNull(shadowOf(about).getNextStartedActivity());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(UpdateFwActivitySingleChip.class.getName(),
				shadowOf(about).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	@Config(qualifiers = "de")
	public void sameFirmwareVersionAsksFirstWhereDecimalsTakeAComma() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("newminetel", 0).edit()
				.putString("FirmwareVersion", "11.20").commit();
		AboutActivity about = open();
		click(about, 2);
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void hotlineRowDialsTheHotlineThroughTheBox() throws Exception {
		PhoneBox box = BoxTestHelper.startBox("00:BA:55:56:38:94");
		try {
			BoxTestHelper.authenticate(BoxTestHelper.connect(box, 2));
			click(open(), 3);
			box.callerHangsUp();
			waitFor(() -> !box.getCallLog().isEmpty());
			assertEquals("4000000000", box.getCallLog().get(0).number);
		} finally {
			box.stop();
		}
	}

	@Test
	public void versionIsNewerByMajorThenMinorThenPatch() {
		assertTrue(BtPhoneServices.HaveNewVer("1.0.0", "1.0.1"));
		assertTrue(BtPhoneServices.HaveNewVer("1.2.9", "1.3.0"));
		assertTrue(BtPhoneServices.HaveNewVer("1.9.9", "2.0.0"));
		assertFalse(BtPhoneServices.HaveNewVer("1.2.3", "1.2.3"));
		assertFalse(BtPhoneServices.HaveNewVer("1.2.3", "1.1.9"));
		assertFalse(BtPhoneServices.HaveNewVer("2.0.0", "1.9.9"));
	}
}
