package com.evdenex.btphone;

import android.widget.TextView;

import com.evdenex.stub.PhoneBox;

import net.evdenex.app.telphone.core.EvdenexSmartPhone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.evdenex.btphone.BoxTestHelper.startBox;
import static com.evdenex.btphone.BoxTestHelper.waitFor;
import static org.junit.Assert.assertFalse;

/** The SDK console with the box at its SPP address: commands, a call, the box's call log, the handshake. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private PhoneBox box;
	private MainActivity console;

	@After
	public void tearDown() {
		if (box != null) box.stop();
	}

	private void click(int id) {
		console.findViewById(id).performClick();
	}

	private void waitForLog(String text) throws Exception {
		TextView log = console.findViewById(R.id.textView1);
		waitFor(() -> log.getText().toString().contains(text));
	}

	@Test
	public void consoleDrivesTheBox() throws Exception {
		box = startBox("00:BA:55:56:38:94");
		console = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(R.id.id_btnConnect);
		waitFor(EvdenexSmartPhone.getInstance()::isConnected);

		click(R.id.id_btnSetFuncKeys);
		click(R.id.id_btnGetFunckeys);
		waitForLog("读取功能键 12 设置的号码为:7012");

		box.ringIn("13800138000", true);
		waitForLog("显示号码 FSK 13800138000");
		box.liftHandset();
		waitForLog("摘机了");
		box.replaceHandset();
		waitForLog("挂机了");
		click(R.id.id_btnGetCallLogCount);
		waitForLog("读取通话记录总数为:1");
		click(R.id.id_btnGetCallLogItem);
		waitForLog("类型:呼入 序号:1");
		click(R.id.id_btnDelLogByIndex);
		click(R.id.id_btnGetCallLogCount);
		waitForLog("读取通话记录总数为:0");

		// the box refuses the handshake made with the console's OEM code
		assertFalse(EvdenexSmartPhone.getInstance().ismAuthenti());
		assertFalse(((TextView) console.findViewById(R.id.textView1)).getText().toString().contains("鉴权通过"));
	}
}
