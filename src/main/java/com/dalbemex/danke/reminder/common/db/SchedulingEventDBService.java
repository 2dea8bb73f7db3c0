/*
 * Stores and queries scheduling events in the schedule_event SQLite table through the helper
 * returned by DBOpenHelper.getInstance. Each write (insert, update, deletes, accept) runs in its
 * own transaction that commits only if setTransactionSuccessful is reached. Any exception is
 * printed and the transaction rolls back, so callers never see the failure. Reads build SQL, run
 * rawQuery and map each row by column position into a SchedulingEvent, closing the cursor through
 * DBUtil. Failures inside a query's try block are printed and give an empty or partial list, zero
 * or null.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;

public class SchedulingEventDBService implements ISchedulingEvent {
	private DBOpenHelper helper;
	private Context mContext;

	public SchedulingEventDBService(Context context) {
		helper = DBOpenHelper.getInstance(context);
		mContext = context;
	}

	@Override
	public void addEvent(SchedulingEvent event) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues val = new ContentValues();

			// Blank or null userName, title and des are left out of the row, so those columns take
			// their table defaults. The ids, state, type and photo fields are always written, even
			// when zero or null.
			if (event.userName != null && !event.userName.equals("")) {
				val.put("_userName", event.userName);
			}

			if (event.title != null && !event.title.equals("")) {
				val.put("_title", event.title);
			}

			val.put("contact_id", event.contactId);
			val.put("friend_id", event.friendId);

			val.put("_state", event.state);

			val.put("_type", event.type);

			if (event.des != null && !event.des.equals("")) {
				val.put("des", event.des);
			}

			val.put("task_id", event.taskId);

			val.put("photo_uri", event.photoUri);

			val.put("photo_local", event.photoLocal);

			// insert reports a failed row by returning -1 instead of throwing, and the result is
			// not checked, so the transaction still commits.
			db.insert("schedule_event", null, val);
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// endTransaction without a prior setTransactionSuccessful rolls back, which is how an
			// exception above undoes the write.
			db.endTransaction();
		}
	}

	@Override
	public void delEventById(int id) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append("schedule_event");
			sql.append(" where ").append("_id");
			sql.append("=?");
			// Deletes at most the row whose _id matches; an id with no row changes nothing.
			db.execSQL(sql.toString(),
					new Object[] { new StringBuilder(String.valueOf(id)).toString() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void updateEvent(SchedulingEvent event) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues val = new ContentValues();

			// As in addEvent, blank userName, title and des are skipped. In an update this keeps
			// their stored values instead of clearing them.
			if (event.userName != null && !event.userName.equals("")) {
				val.put("_userName", event.userName);
			}

			if (event.title != null && !event.title.equals("")) {
				val.put("_title", event.title);
			}
			val.put("contact_id", event.contactId);
			val.put("friend_id", event.friendId);

			val.put("_state", event.state);

			val.put("_type", event.type);

			if (event.des != null && !event.des.equals("")) {
				val.put("des", event.des);
			}

			val.put("task_id", event.taskId);

			val.put("photo_uri", event.photoUri);

			val.put("photo_local", event.photoLocal);

			// Rows are matched by contact_id, not _id, so every row sharing the event's contactId
			// receives all these values, including state, type and task id. With no matching row
			// nothing changes.
			db.update("schedule_event", val, "contact_id"
					+ "=?", new String[] { "" + event.contactId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public ArrayList<SchedulingEvent> getAllUnreadEvent() {
		ArrayList<SchedulingEvent> list = new ArrayList<SchedulingEvent>();
		SQLiteDatabase db = helper.getReadableDatabase();

		// Unread: non-contact events still in default state, or contact events neither accepted nor ignored
		StringBuilder sql = new StringBuilder();
		// Enum values are concatenated into the SQL, so the query takes no bind arguments.
		// getUnreadCount repeats this exact condition, and the two must change together.
		sql.append("select * from " + "schedule_event").append(" where (" + "_state"
				+ " = " + SchedulingState.DEFAULT.getValue() + " and " + "_type" + " != "
				+ SchedulingType.CONTACT.getValue() + " ) or (" + "_type" + " = "
				+ SchedulingType.CONTACT.getValue() + " and " + "_state" + " != "
				+ SchedulingState.ACCEPT.getValue() + " and " + "_state" + " != "
				+ SchedulingState.IGONRE.getValue() + " ) ");

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					SchedulingEvent event = new SchedulingEvent();
					// Columns are read by position from select *, so the table's column order must
					// be: id, title, userName, friend_id, contact_id, type, state, des, task_id,
					// photo_uri, photo_local. Every row-reading method below repeats this mapping.
					event.id = cursor.getInt(0);
					event.title = cursor.getString(1);
					event.contactId = cursor.getInt(4);
					event.friendId = cursor.getInt(3);
					event.state = cursor.getInt(6);
					event.type = cursor.getInt(5);
					event.userName = cursor.getString(2);
					event.des = cursor.getString(7);
					event.taskId = cursor.getInt(8);
					event.photoUri = cursor.getString(9);
					event.photoLocal = cursor.getString(10);
					list.add(event);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed even when mapping throws; the list then holds only the rows
			// read before the failure.
			DBUtil.close(cursor);
		}
		return list;
	}

	public SchedulingEvent getContactTypeByContactId(Integer contactId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from " + "schedule_event");

		sql.append(" where ").append("contact_id");
		sql.append("=?");

		sql.append(" and ");

		sql.append("_type");
		sql.append("=");
		sql.append(SchedulingType.CONTACT.getValue());

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { contactId.toString() });
			// Only the first matching contact-type row is returned, and no match gives null. A
			// null contactId makes toString throw inside the try, which is caught and also yields
			// null.
			if (cursor != null && cursor.moveToNext()) {
				SchedulingEvent event = new SchedulingEvent();
				event.id = cursor.getInt(0);
				event.title = cursor.getString(1);
				event.contactId = cursor.getInt(4);
				event.friendId = cursor.getInt(3);
				event.state = cursor.getInt(6);
				event.type = cursor.getInt(5);
				event.userName = cursor.getString(2);
				event.des = cursor.getString(7);
				event.taskId = cursor.getInt(8);
				event.photoUri = cursor.getString(9);
				event.photoLocal = cursor.getString(10);
				return event;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return null;

	}

	@Override
	public SchedulingEvent getEventByFriendId(Integer friendId) {
		
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from " + "schedule_event");

		sql.append(" where ").append("friend_id");
		sql.append("=?");

		sql.append(" and ");

		// Only rows still in the DEFAULT state match, so once an event's state changes it is no
		// longer found here.
		sql.append("_state");
		sql.append("=");
		sql.append(SchedulingState.DEFAULT.getValue());

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { friendId.toString() });
			if (cursor != null && cursor.moveToNext()) {
				SchedulingEvent event = new SchedulingEvent();
				event.id = cursor.getInt(0);
				event.title = cursor.getString(1);
				event.contactId = cursor.getInt(4);
				event.friendId = cursor.getInt(3);
				event.state = cursor.getInt(6);
				event.type = cursor.getInt(5);
				event.userName = cursor.getString(2);
				event.des = cursor.getString(7);
				event.taskId = cursor.getInt(8);
				event.photoUri = cursor.getString(9);
				event.photoLocal = cursor.getString(10);
				return event;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return null;
	}

	@Override
	public ArrayList<SchedulingEvent> getEventByTaskIdWithType(int taskId, int type) {
		ArrayList<SchedulingEvent> list = new ArrayList<SchedulingEvent>();
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from " + "schedule_event");

		sql.append(" where ").append("task_id");
		sql.append("=?");

		sql.append(" and ");

		sql.append("_type");
		sql.append("=?");

		Cursor cursor = null;
		try {
			// Both values are bound as text; an unknown task or type yields an empty list.
			cursor = db.rawQuery(sql.toString(), new String[] { new StringBuilder(String.valueOf(taskId)).toString(),
					new StringBuilder(String.valueOf(type)).toString() });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					SchedulingEvent event = new SchedulingEvent();
					event.id = cursor.getInt(0);
					event.title = cursor.getString(1);
					event.contactId = cursor.getInt(4);
					event.friendId = cursor.getInt(3);
					event.state = cursor.getInt(6);
					event.type = cursor.getInt(5);
					event.userName = cursor.getString(2);
					event.des = cursor.getString(7);
					event.taskId = cursor.getInt(8);
					event.photoUri = cursor.getString(9);
					event.photoLocal = cursor.getString(10);
					list.add(event);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return list;
	}

	@Override
	public int getEventByTaskIdCount(int taskId) {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select count(*) from " + "schedule_event");
		sql.append(" where ").append("task_id");
		sql.append("=?");

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), new String[] { new StringBuilder(String.valueOf(taskId)).toString() });
			// count(*) always yields one row, so the zero default survives only if the query
			// fails.
			if (cursor != null && cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return count;
	}

	@Override
	public int getUnreadCount() {
		int count = 0;
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();

		// Same unread condition as getAllUnreadEvent, counted instead of listed, so the result
		// equals that list's size.
		sql.append("select count(*) from " + "schedule_event").append(" where (" + "_state"
				+ " = " + SchedulingState.DEFAULT.getValue() + " and " + "_type" + " != "
				+ SchedulingType.CONTACT.getValue() + " ) or (" + "_type" + " = "
				+ SchedulingType.CONTACT.getValue() + " and " + "_state" + " != "
				+ SchedulingState.ACCEPT.getValue() + " and " + "_state" + " != "
				+ SchedulingState.IGONRE.getValue() + " ) ");

		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql.toString(), null);
			if (cursor != null && cursor.moveToNext()) {
				count = cursor.getInt(0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return count;
	}

	public ArrayList<SchedulingEvent> getEventByType(int type) {
		ArrayList<SchedulingEvent> list = new ArrayList<SchedulingEvent>();
		SQLiteDatabase db = helper.getReadableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("select * from " + "schedule_event");

		sql.append(" where ").append("_type");
		sql.append("=?");

		Cursor cursor = null;
		try {
			// Returns every event of the given type regardless of state.
			cursor = db.rawQuery(sql.toString(), new String[] { new StringBuilder(String.valueOf(type)).toString() });
			if (cursor != null) {
				while (cursor.moveToNext()) {
					SchedulingEvent event = new SchedulingEvent();
					event.id = cursor.getInt(0);
					event.title = cursor.getString(1);
					event.contactId = cursor.getInt(4);
					event.friendId = cursor.getInt(3);
					event.state = cursor.getInt(6);
					event.type = cursor.getInt(5);
					event.userName = cursor.getString(2);
					event.des = cursor.getString(7);
					event.taskId = cursor.getInt(8);
					event.photoUri = cursor.getString(9);
					event.photoLocal = cursor.getString(10);
					list.add(event);
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return list;
	}

	@Override
	public boolean isExistsDeleteEvent(int taskId, int fid) {
		boolean flag = false;
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append("schedule_event");
			sql.append(" where ").append("friend_id");
			sql.append("=?");
			sql.append(" and ").append("task_id");
			sql.append("=?");

			// Deletes every row matching both ids; the bound values follow the placeholder order,
			// friend id first, then task id.
			db.execSQL(sql.toString(), new Object[] { fid, taskId });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
		return flag;
	}

	public void delEventByPhoneNumber(String phoneNumber) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			StringBuilder sql = new StringBuilder();
			sql.append("delete from ").append("schedule_event");
			sql.append(" where ").append("des");
			sql.append("=?");
			// Matches the des column against the number, so it removes only rows whose des holds
			// that exact text. String.valueOf turns a null argument into the text "null", which
			// matches only rows whose des is that text.
			db.execSQL(sql.toString(),
					new String[] { new StringBuilder(String.valueOf(phoneNumber)).toString() });
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void updateToAcceptByServerId(int serverId) {
		SQLiteDatabase db = helper.getWritableDatabase();
		try {
			db.beginTransaction();
			ContentValues values = new ContentValues();
			// Only _state changes, on every row whose contact_id equals serverId. For contact-type
			// events, ACCEPT removes them from the unread query and count.
			values.put("_state", SchedulingState.ACCEPT.getValue());
			db.update("schedule_event", values, "contact_id" + " = ?", new String[] {new StringBuilder(String.valueOf(serverId)).toString()});
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}
}
