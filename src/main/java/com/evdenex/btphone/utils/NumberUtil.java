package com.evdenex.btphone.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NumberUtil {

	private static final String	REGEX_MOBILEPHONE	= "[0-9]{0,4}?0?1[34578]\\d{9}$";		// 手机
	private static final String	REGEX_FIXEDPHONE	= "^[0-9]{0,4}?(010|02\\d|0[3-9]\\d{2})\\d{6,8}$";	// 固话
	private static final String	REGEX_SERVERPHONE	= "^[0-9]{0,4}?(400|800)[0-9]{7}";		// 客服

	private static final String	REGEX_ZIPCODE		= "^[0-9]{0,4}?(010|02\\d|0[3-9]\\d{2})\\d{6,8}$";	// 区号

	private static Pattern			PATTERN_FIXEDPHONE	= Pattern.compile(REGEX_FIXEDPHONE);
	private static Pattern			PATTERN_MOBILEPHONE	= Pattern.compile(REGEX_MOBILEPHONE);
	private static Pattern			PATTERN_ZIPCODE		= Pattern.compile(REGEX_ZIPCODE);
	private static Pattern			PATTERN_SERVERPHONE	= Pattern.compile(REGEX_SERVERPHONE);

	public static boolean isCellPhone(String str) {
		return PATTERN_MOBILEPHONE.matcher(str).matches();
	}

	private static String getCellPhone(String str) {
		final String RegRuler = "1[34578]\\d{9}$";
		Pattern patern = Pattern.compile(RegRuler);
		Matcher matcher = patern.matcher(str);
		if (matcher.find()) return matcher.group(0);
		return null;
	}

	private static boolean isFixedPhone(String str) {
		return PATTERN_FIXEDPHONE.matcher(str).matches();
	}

	public static boolean isServerPhone(String str) {
		return PATTERN_SERVERPHONE.matcher(str).matches();
	}

	public static String getServerPhone(String str) {
		final String RegRuler = "(400|800)[0-9]{7}";
		Pattern patern = Pattern.compile(RegRuler);
		Matcher matcher = patern.matcher(str);
		if (matcher.find()) return matcher.group();
		return null;
	}

	private static String getZipFromHomephone(String str) {
		Matcher matcher = PATTERN_ZIPCODE.matcher(str);
		if (matcher.find()) return matcher.group(1);
		return null;
	}

	private enum PhoneType {
		CELLPHONE, FIXEDPHONE, SERVERPHONE, INVALIDPHONE
	};

	public static class NmPhoneNumber {
		private PhoneType	type;
		private String		code, number;

		NmPhoneNumber(PhoneType type, String code, String number) {
			this.type = type;
			this.code = code;
			this.number = number;
		}

		public PhoneType getType() {
			return type;
		}

		public String getCode() {
			return code;
		}

		public String getNumber() {
			return number;
		}

		@Override
		public String toString() {
			return String.format("[number:%s, type:%s, code:%s]", number, type.name(), code);
		}
	};

	public static NmPhoneNumber checkNumber(String number) {
		if (number == null || number.length() <= 0) return null;
		NmPhoneNumber phone = null;
		if (isCellPhone(number)) {
			String cellNumber = getCellPhone(number);
			if (cellNumber != null) {
				phone = new NmPhoneNumber(PhoneType.CELLPHONE, cellNumber.substring(0, 7), cellNumber);
			}
		}
		else if (isFixedPhone(number)) {
			String zipCode = getZipFromHomephone(number);
			int index = zipCode == null ? 0 : number.indexOf(zipCode);
			String wholeNb = number.substring(index);
			phone = new NmPhoneNumber(PhoneType.FIXEDPHONE, zipCode, wholeNb);
		}
		else if (isServerPhone(number)) {
			String wholeNb = getServerPhone(number);
			if (wholeNb != null) {
				phone = new NmPhoneNumber(PhoneType.SERVERPHONE, null, wholeNb);
			}
		}
		else {
			// 非法号码
			phone = new NmPhoneNumber(PhoneType.INVALIDPHONE, null, number);
		}
		
		if(phone != null) System.out.println(phone.toString());
		return phone;
	}

	/*
	 * 提取客服、固话或手机号码；都找不到时去掉关键字及其之前的部分
	 */
	public static String trimCrossedNumber(String str, String keyword) {
		if (str == null || str.isEmpty()) return str;
		if (keyword == null) keyword = "";

		String withoutCommas = str.replaceAll(",", "");
		
		String REGEXP_V2 = "400\\d{7}|800\\d{7}";
		Pattern pat = Pattern.compile(REGEXP_V2);
		Matcher matcher = pat.matcher(withoutCommas);
		if (matcher.find()) {
			return matcher.group(0);
		}
		
		REGEXP_V2 = "010[123456789]\\d{7}|02[0123456789][123456789]\\d{7}|0[3456789]\\d{2}[123456789]\\d{6,7}";
		pat = Pattern.compile(REGEXP_V2);
		matcher = pat.matcher(withoutCommas);
		if (matcher.find()) {
			return matcher.group(0);
		}

		String REGEXP_V3 = "1[34578]\\d{9}";
		pat = Pattern.compile(REGEXP_V3);
		matcher = pat.matcher(withoutCommas);
		if (matcher.find()) {
			return matcher.group(0);
		}

		if (!keyword.isEmpty() && withoutCommas.contains(keyword)) {
			return withoutCommas.substring(withoutCommas.indexOf(keyword) + keyword.length());
		}
		else {
			return withoutCommas;
		}

	}

}
