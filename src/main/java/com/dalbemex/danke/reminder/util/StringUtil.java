/*
 * Small string helpers: emptiness tests that treat null as empty, and date formatting with a
 * SimpleDateFormat pattern.
 */
package com.dalbemex.danke.reminder.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {
	
	public static boolean isNullOrEmpty(String obj) {
		return obj == null ||"".equals(obj);
	}

	public static boolean isNotNullOrEmpty(String obj) {
		return !isNullOrEmpty(obj);
	}
	
	public static String formatDate(Date date, String style){
		String result = null;
		if(date == null){
			return result;
		}
		// A null date has already returned null; each call builds a new formatter from the
		// pattern.
		SimpleDateFormat formatter = new SimpleDateFormat(style); 
		result = formatter.format(date);
		return result;
	}
	

}
