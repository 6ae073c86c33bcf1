package com.evdenex.btphone.utils;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;

/** Util 的规则: 拼音、T9 数字、通话记录时间文字 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@Test
	public void pinyinOfNamesAndMixedText() {
		assertEquals("zhangsan", Util.getPinYin("张三"));
		assertEquals("zs", Util.getPinYinHeadChar("张三"));
		assertEquals("LX", Util.converterToFirstSpell("李x"));
		assertEquals("tom", Util.getPinYin("tom"));
		assertEquals("", Util.getPinYin(null));
		assertEquals("", Util.getPinYinHeadChar(null));
	}

	@Test
	public void t9DigitsOfPinyin() {
		assertEquals("94264726", Util.getMatchNumFormPinyin("zhangsan"));
		assertEquals("97", Util.getMatchNumFormPinyin("ZS"));
		assertEquals("", Util.getMatchNumFormPinyin(null));
	}

	@Test
	public void dateTextForTodayYesterdayThisYearAndOlder() {
		Context ctx = RuntimeEnvironment.getApplication();
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 5);
		assertEquals("今天 00:05", Util.getConversationDateString(c.getTimeInMillis(), ctx));
		c.add(Calendar.DAY_OF_YEAR, -1);
		assertEquals("昨天 00:05", Util.getConversationDateString(c.getTimeInMillis(), ctx));
		Calendar old = Calendar.getInstance();
		old.set(2019, Calendar.MARCH, 4, 9, 30);
		assertEquals("2019-03-04", Util.getConversationDateString(old.getTimeInMillis(), ctx));
		Calendar thisYear = Calendar.getInstance();
		thisYear.add(Calendar.DAY_OF_YEAR, -3);
		String expected = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(thisYear.getTime());
		if (thisYear.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)) {
			assertEquals(expected, Util.getConversationDateString(thisYear.getTimeInMillis(), ctx));
		}
	}
}
