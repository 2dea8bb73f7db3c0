/*
 * Looks up the getup settings row stored for a task in the getUpTask table, using the shared
 * DBOpenHelper database. The result is a GetupObj holding the row id, task id, cycle text, cycle
 * type and sleep time type.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.model.GetupObj;
import com.dalbemex.danke.reminder.util.DBUtil;

public class GetUpService {
	private Context mContext;
	private final String[] GETUP_COLUM = { "_id", "getup_task_id", "getup_recycle", "getup_recycle_type",
			"getup_sleep_time" };

	public GetUpService(Context context) {
		mContext = context;
	}

	public GetupObj selectByTaskId(long mTaskId) {
		// Ids of zero or below return null without touching the database.
		if (mTaskId <= 0) {
			return null;
		}
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
		Cursor cursor = null;
		GetupObj obj = null;
		try {
			cursor = db.query("getUpTask", GETUP_COLUM, "getup_task_id =? ",
					new String[] { new StringBuilder(String.valueOf(mTaskId)).toString() }, null, null, null);
			// Only the first matching row is converted, because the loop breaks after it. With no
			// match, or if the query throws, obj stays null.
			while (cursor.moveToNext()) {
				obj = new GetupObj();
				int INDEX_GETUP_ID = cursor.getColumnIndex("_id");
				int INDEX_GETUP_TASKID = cursor.getColumnIndex("getup_task_id");
				int INDEX_GETUP_RECYCLE = cursor.getColumnIndex("getup_recycle");
				int INDEX_GETUP_RECYCLE_TYPE = cursor.getColumnIndex("getup_recycle_type");
				int INDEX_GETUP_SLEEP_TIME = cursor.getColumnIndex("getup_sleep_time");
				obj.getupId = cursor.getLong(INDEX_GETUP_ID);
				obj.taskId = cursor.getLong(INDEX_GETUP_TASKID);
				obj.cycle = cursor.getString(INDEX_GETUP_RECYCLE);
				obj.cycle_type = cursor.getInt(INDEX_GETUP_RECYCLE_TYPE);
				obj.sleeptimeType = cursor.getInt(INDEX_GETUP_SLEEP_TIME);
				break;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return obj;
	}
}
