package com.dalbemex.danke.reminder.util;

import java.io.UnsupportedEncodingException;

/**
 * Pinyin initials of Chinese text, found from each character's GB2312 area/position code: the
 * level-1 characters (areas 16-55) are ordered by pinyin, so each initial covers one code range.
 */
public class ChineseCharToEn {
	// first code of each initial's range, and the end of the level-1 characters
	private static final int[] SEC_POS = {1601, 1637, 1833, 2078, 2274, 2302, 2433, 2594, 2787, 3106, 3212,
			3472, 3635, 3722, 3730, 3858, 4027, 4086, 4390, 4558, 4684, 4925, 5249, 5590};
	private static final char[] FIRST_LETTER = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'j', 'k', 'l', 'm',
			'n', 'o', 'p', 'q', 'r', 's', 't', 'w', 'x', 'y', 'z'};

	/**
	 * The text with every level-1 Chinese character replaced by its pinyin initial (lower case);
	 * other characters stay as they are. For example "张三abc" gives "zsabc".
	 */
	public static String getAllFirstLetter(String str) {
		if (str == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			sb.append(getFirstLetter(str.charAt(i)));
		}
		return sb.toString();
	}

	/**
	 * The pinyin initial of a level-1 GB2312 character, or the character itself.
	 */
	public static char getFirstLetter(char c) {
		if (c < 0x80) {
			return c;
		}
		byte[] bytes;
		try {
			bytes = String.valueOf(c).getBytes("GB2312");
		} catch (UnsupportedEncodingException e) {
			return c;
		}
		if (bytes.length < 2) {
			return c;
		}
		int code = ((bytes[0] & 0xff) - 160) * 100 + ((bytes[1] & 0xff) - 160);
		for (int i = 0; i < FIRST_LETTER.length; i++) {
			if (code >= SEC_POS[i] && code < SEC_POS[i + 1]) {
				return FIRST_LETTER[i];
			}
		}
		return c;
	}

	/**
	 * True for the ASCII letters a-z and A-Z.
	 */
	public static boolean isLetter(char c) {
		return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
	}
}
