package com.dalbemex.danke.reminder.util;

import java.io.InputStream;
import java.net.HttpURLConnection;

public class Tools {

	public static void close(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	public static void close(InputStream in) {
		FileUtil.close(in);
	}
}
