package com.evdenex.btphone.ui;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.evdenex.btphone.BoxTestHelper;
import com.evdenex.btphone.R;
import com.evdenex.btphone.dao.DataBaseDao;
import com.evdenex.btphone.entity.ContactsInfo;
import com.evdenex.btphone.fragment.CallLogFragment;
import com.evdenex.btphone.fragment.NewContactFragment;
import com.evdenex.btphone.fragment.NewSettingsFragment;
import com.evdenex.btphone.fragment.SearchRecordFragment;
import com.evdenex.btphone.services.BtPhoneServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static com.evdenex.btphone.ui.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	@Test
	public void splashHandsOverToTheMainScreenAndItsFourTabs() throws Exception {
		grantPermissions();
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(NewMainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		BtPhoneServices service = bindService();
		NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, next).setup().get();
		idle(100);
		assertSame(service, NewMainActivity.myService);
		List<Fragment> tabs = main.getSupportFragmentManager().getFragments();
		assertEquals(Arrays.asList(CallLogFragment.class, NewContactFragment.class, NewSettingsFragment.class,
				SearchRecordFragment.class), Arrays.asList(tabs.stream().map(Object::getClass).toArray()));
		((TabLayout) main.findViewById(R.id.main_tabs)).getTabAt(1).select();
		idle(0);
		assertTrue(tabs.get(0).isHidden() && !tabs.get(1).isHidden());
	}

	@Test
	public void callLogMergesThePhonesEntriesWithTheBoxs() throws Exception {
		grantPermissions();
		long now = System.currentTimeMillis();
		phoneLog(new Object[]{7L, "李四", "13912345678", now - 60000L, 30L, 1L, null});
		NewMainActivity main = start();
		RecyclerView list = main.findViewById(R.id.list_history);
		assertEquals(1, list.getAdapter().getItemCount());

		// a box entry lands in calls.db and the service announces it
		new DataBaseDao(main).addCallLog("", "13800138000", now, 0, 3, "Phone", null);
		main.sendBroadcast(new Intent("com.evdenex.btphone.ACTION_NEWCALLLOG").putExtra("MsgType", 1));
		idle(0);
		assertEquals(2, list.getAdapter().getItemCount());
		assertEquals("13800138000 北京", row(list, 0));
		assertEquals("李四 13912345678", row(list, 1));

		main.findViewById(R.id.btnMissed).performClick();
		assertEquals(1, list.getAdapter().getItemCount());
		assertEquals("13800138000 北京", row(list, 0));
	}

	/** A long stored call log whose newest entry has no area yet: its area is saved back while the list reads on past the first cursor window. */
	@Test
	public void callLogReadsStoredEntriesPastOneCursorWindow() throws Exception {
		grantPermissions();
		NewMainActivity main = start();
		SQLiteDatabase db = main.openOrCreateDatabase("calls.db", 0, null);
		db.execSQL("with recursive n(i) as (select 1 union all select i + 1 from n where i < 20000) insert into calllog"
				+ "(logName,logNumber,logTime,logDuration,logType,logRes,numArea) select '张三','13800138000',i,0,3,'Phone','北京' from n");
		db.close();
		new DataBaseDao(main).addCallLog("", "13912345678", 30000, 0, 3, "Phone", null); // the newest, with no area yet
		main.sendBroadcast(new Intent("com.evdenex.btphone.ACTION_NEWCALLLOG").putExtra("MsgType", 1));
		idle(0);
		assertEquals(20001, ((RecyclerView) main.findViewById(R.id.list_history)).getAdapter().getItemCount());
	}

	static String row(RecyclerView list, int position) {
		View item = bind(list, position).itemView;
		return ((TextView) item.findViewById(R.id.tv_calllog_item_name)).getText() + " "
				+ ((TextView) item.findViewById(R.id.tv_calllog_item_number)).getText();
	}

	@Test
	public void contactSearchFindsAContactByPinyinInitials() throws Exception {
		grantPermissions();
		contacts(new String[]{"李四", "139-1234 5678"}, new String[]{"王五", "02155551234"}, new String[]{"张三", "13800138000"});
		NewMainActivity main = start();
		ListView list = main.findViewById(R.id.list_contacts);
		BoxTestHelper.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		((EditText) main.findViewById(R.id.frame_edit_search)).setText("zs");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("张三", ((ContactsInfo) list.getAdapter().getItem(0)).getConName());
	}
}
