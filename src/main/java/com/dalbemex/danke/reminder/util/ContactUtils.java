package com.dalbemex.danke.reminder.util;

import java.util.regex.Pattern;

public class ContactUtils {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
	// digits with optional leading +, and the dashes and spaces address books put in numbers
	private static final Pattern PHONE = Pattern.compile("^\\+?[0-9][0-9 -]{2,}[0-9]$");

	/**
	 * Index letter of a contact sort key: its first letter (the pinyin initial of a Chinese
	 * character) upper-cased when it is A-Z, else "#".
	 */
	public static String getAlpha(String sortKey) {
		if (sortKey == null || sortKey.trim().length() == 0) {
			return "#";
		}
		char c = Character.toUpperCase(ChineseCharToEn.getFirstLetter(sortKey.trim().charAt(0)));
		if (c >= 'A' && c <= 'Z') {
			return String.valueOf(c);
		}
		return "#";
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email.trim()).matches();
	}

	/**
	 * A phone number of at least 4 digits; "+", spaces and dashes are allowed as written in
	 * address books.
	 */
	public static boolean isPhoneNumber(String phone) {
		return phone != null && PHONE.matcher(phone.trim()).matches();
	}
}
