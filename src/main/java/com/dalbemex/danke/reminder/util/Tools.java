package com.dalbemex.danke.reminder.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class Tools {

	public static void close(HttpURLConnection conn) {
		if (conn != null) {
			conn.disconnect();
		}
	}

	public static void close(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
