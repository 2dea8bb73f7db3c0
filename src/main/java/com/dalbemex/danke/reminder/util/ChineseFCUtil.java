package com.dalbemex.danke.reminder.util;

public class ChineseFCUtil {

	/**
	 * Sort key of a name: the pinyin initial of each Chinese character, other characters kept.
	 */
	public static String cn2py(String str) {
		return ChineseCharToEn.getAllFirstLetter(str);
	}
}
