/*
 * Static helpers for the "remindContacts" table, whose rows link a contact's name, phone and
 * message content to a reminder task through the taskid column. replaceContact clears a task's
 * rows and inserts the given list, while queryContactByTaskId reads them back as RemindContact
 * objects. Each call gets its database from DBOpenHelper.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.model.RemindContact;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class RemindContactService {

	private static final String[] TASK_COLUMNS = new String[] { "_id",
			"name", "phone", "content",
		"taskid" };
	
	
	/**
	 * An empty list leaves the stored rows untouched, because the delete runs only when the list
	 * has entries; rows are deleted for mTaskId, but each new row takes its taskid from the
	 * contact's remind_task_id.
	 */
	public static void replaceContact(List<RemindContact> contract, Context mContext, long mTaskId){
		if(contract.size()>0){
			SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
			deleteByTaskId(db, mTaskId);
			ContentValues cv = new ContentValues();
			for (RemindContact remindContact : contract) {
				cv.put("name", remindContact.remind_contact_name);
				cv.put("phone", remindContact.remind_contact_phone);
				cv.put("content", remindContact.remind_contact_content);
				cv.put("taskid", Long.valueOf(remindContact.remind_task_id));
				db.insert("remindContacts", null, cv);
				// The single ContentValues is reused across the loop and is cleared before the
				// next contact's values go in.
				cv.clear();
			}
		}
	}
	
	public static void deleteByTaskId(Context mContext, long taskId) {
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
		deleteByTaskId(db, taskId);
	}
	
	private static void deleteByTaskId(SQLiteDatabase db, long taskId) {
		// The id is bound as a string argument, e.g. 42 becomes "42".
		db.delete("remindContacts", "taskid =? ",
				new String[] { taskId + "" });
	}
	
	/**
	 * Returns an empty list when no row matches or when the query throws, after printing the
	 * error; remind_send_count starts at 0 for every contact read.
	 */
	public static List<RemindContact> queryContactByTaskId(long taskId, Context mContext){
		List<RemindContact> contacts = new ArrayList<RemindContact>();
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
		Cursor cursor = null;
		try {
			cursor = db.query("remindContacts", TASK_COLUMNS,
					"taskid =? ", new String[] { taskId + "" }, null, null, null);
			int INDEX_REMIND_ID, INDEX_REMIND_NAME, INDEX_REMIND_PHONE, INDEX_REMIND_CONTENT;
			while(cursor.moveToNext()){
				RemindContact contact = new RemindContact();
				// Indexes are looked up by column name, so reordering TASK_COLUMNS does not change
				// what is read.
				INDEX_REMIND_ID = cursor.getColumnIndex("_id");
				INDEX_REMIND_NAME = cursor.getColumnIndex("name");
				INDEX_REMIND_PHONE = cursor.getColumnIndex("phone");
				INDEX_REMIND_CONTENT = cursor.getColumnIndex("content");
				contact.remind_contact_id = cursor.getInt(INDEX_REMIND_ID);
				contact.remind_contact_name = cursor.getString(INDEX_REMIND_NAME);
				contact.remind_contact_phone = cursor.getString(INDEX_REMIND_PHONE);
				contact.remind_contact_content = cursor.getString(INDEX_REMIND_CONTENT);
				contact.remind_send_count = 0L;
				contacts.add(contact);
			}
		} catch (Throwable ex) {
			ex.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		
		return contacts;
	}
	
}
