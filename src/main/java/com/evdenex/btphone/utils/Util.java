package com.evdenex.btphone.utils;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.evdenex.btphone.MyApplication;
import com.evdenex.btphone.R;
import com.evdenex.btphone.entity.ContactsInfo;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 公共工具: 拼音、T9 数字、通话记录时间、防连击、按号码找联系人、联系人头像
 */
public class Util {
	private static final HanyuPinyinOutputFormat FORMAT = new HanyuPinyinOutputFormat();
	static {
		FORMAT.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		FORMAT.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		FORMAT.setVCharType(HanyuPinyinVCharType.WITH_V);
	}
	// 拨号键盘上字母对应的数字 a..z
	private static final String T9 = "22233344455566677778889999";
	private static long lastClickTime;

	/** 单个字符的拼音, 非汉字返回 null */
	private static String pinyinOf(char c) {
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, FORMAT);
			return all == null || all.length == 0 ? null : all[0];
		} catch (Exception e) {
			return null;
		}
	}

	/** 全拼, 如 "张三" 得到 "zhangsan"; 非汉字原样保留 */
	public static String getPinYin(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String py = pinyinOf(c);
			sb.append(py == null ? String.valueOf(c) : py);
		}
		return sb.toString();
	}

	/** 拼音首字母, 如 "张三" 得到 "zs" */
	public static String getPinYinHeadChar(String text) {
		if (text == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : text.toCharArray()) {
			String py = pinyinOf(c);
			sb.append(py == null ? c : py.charAt(0));
		}
		return sb.toString();
	}

	/** 首字母(大写), 用于联系人分组和侧边栏 */
	public static String converterToFirstSpell(String text) {
		return getPinYinHeadChar(text).toUpperCase(Locale.ROOT);
	}

	/** 拼音转拨号键盘数字: abc→2 … wxyz→9, 其它字符不变 */
	public static String getMatchNumFormPinyin(String pinyin) {
		if (pinyin == null) return "";
		StringBuilder sb = new StringBuilder();
		for (char c : pinyin.toLowerCase(Locale.ROOT).toCharArray()) {
			sb.append(c >= 'a' && c <= 'z' ? T9.charAt(c - 'a') : c);
		}
		return sb.toString();
	}

	/** 通话记录时间: 今天 "今天 HH:mm", 昨天 "昨天 HH:mm", 今年 "MM-dd HH:mm", 更早 "yyyy-MM-dd" */
	public static String getConversationDateString(long millis, Context context) {
		Calendar now = Calendar.getInstance();
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(millis);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		String time = new SimpleDateFormat("HH:mm", Locale.getDefault()).format(new Date(millis));
		if (sameDay(now, then)) {
			return context.getString(R.string.history_today) + " " + time;
		} else if (sameDay(yesterday, then)) {
			return context.getString(R.string.history_yesterday) + " " + time;
		} else if (now.get(Calendar.YEAR) == then.get(Calendar.YEAR)) {
			return new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date(millis));
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(millis));
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** 防止连续点击: 距上次调用不到 800 毫秒返回 true */
	public static synchronized boolean isFastDoubleClick() {
		long time = System.currentTimeMillis();
		long interval = time - lastClickTime;
		if (interval >= 0 && interval < 800) {
			return true;
		}
		lastClickTime = time;
		return false;
	}

	/** 按号码在通讯录中找联系人, 去掉空格、"-"、+86/0086 后比较; 找不到返回 null */
	public static ContactsInfo getContactsbyNum(String number) {
		if (number == null || number.isEmpty() || MyApplication.getInstance() == null) return null;
		ArrayList<ContactsInfo> list = MyApplication.getInstance().getmContactsInfo();
		if (list == null) return null;
		String wanted = simple(number);
		for (ContactsInfo info : new ArrayList<>(list)) {
			if (info.simpleNumber != null && simple(info.simpleNumber).equals(wanted)) {
				return info;
			}
		}
		return null;
	}

	private static String simple(String number) {
		String n = number.replaceAll("\\-|\\s", "");
		if (n.startsWith("+86")) n = n.substring(3);
		else if (n.startsWith("0086")) n = n.substring(4);
		return n;
	}

	public static boolean copyFileFromAssets(Context context, String assetName, String destPath) {
		return FileUtil.copyFileFromAssets(context, assetName, destPath);
	}

	/** 联系人大头像, 没有时返回 null */
	public static Bitmap getHighPhoto(Context context, String photoId, long contactId) {
		if (contactId <= 0) return null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
			InputStream in = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, true);
			if (in == null) return null;
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static int dip2px(Context context, float dp) {
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
