package com.evdenex.btphone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evdenex.btphone.ui.MainScreen;
import com.evdenex.stub.PhoneBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, run inside Robolectric by the README's start command (not one of the tests):
 * grants what SplashActivity asks for, starts it, lets its one-second delay pass, follows the
 * intent it starts to the next screen, prints what that screen shows and saves a PNG of it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		// The phone box stand-in, powered on at the SDK console's SPP address before the app starts
		PhoneBox box = BoxTestHelper.startBox("00:BA:55:56:38:94");
		System.out.println("Phone box stand-in on at " + box.getAddress());
		Class<? extends Activity> splash = activityClass("com.evdenex.btphone.ui.SplashActivity");
		if (splash == null) {
			System.out.println("SplashActivity is not built yet: it starts NewMainActivity, which is missing.");
			return;
		}
		Activity activity = Robolectric.buildActivity(splash).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		Intent next = shadowOf(activity).getNextStartedActivity();
		if (next == null) {
			System.out.println(splash.getSimpleName() + " started nothing; it shows:");
			show(activity, splash.getSimpleName());
			return;
		}
		Class<? extends Activity> nextClass = activityClass(next.getComponent().getClassName());
		System.out.println(splash.getSimpleName() + " started " + next.getComponent().getShortClassName());
		// Android's part: the services the screen binds and starts
		MainScreen.bindService();
		Activity shown = Robolectric.buildActivity(nextClass, next).setup().get();
		MainScreen.runStartedServices();
		MainScreen.idle(500);
		show(shown, nextClass.getSimpleName());
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(String name) {
		try {
			return (Class<? extends Activity>) Class.forName(name);
		} catch (ClassNotFoundException e) {
			return null;
		}
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		printTexts(root);
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File png = new File("target/" + name + ".png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved " + png.getPath());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) System.out.println("  " + text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) printTexts(group.getChildAt(i));
		}
	}
}
