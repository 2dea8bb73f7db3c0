package com.dalbemex.danke.reminder.util;

import android.database.Cursor;

public class DBUtil {

	/**
	 * Closes a cursor after a query. A null or already closed cursor is left alone.
	 */
	public static void close(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}
}
