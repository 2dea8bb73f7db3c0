/*
 * Reads and writes holiday rows in the holiday_pro table. addHoliday writes through a database
 * handle the caller supplies; every other method opens the shared DBOpenHelper database itself.
 * Every read goes through convertToHoliday, which depends on COLUMNS staying in the same order as
 * its own reads. updateHoliday is the only method that writes welcome_image, startTime and
 * endTime. getHolidayByNow selects by those start and end times, so a holiday's time range has to
 * be stored through updateHoliday before it can match.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class HolidayService {
	private Context mContext;
	private String[] COLUMNS = new String[] { "_id", "code", "title", "type", "month", "date", "server_title", "server_img_path",
			"server_content", "welcome_image", "startTime", "endTime", "version", "isPopup" };

	public HolidayService(Context context) {
		mContext = context;
	}

	/**
	 * Writes code, title, type, date fields, server texts, version and isPopup as 1 or 0. The
	 * welcome image and the time range are left for updateHoliday.
	 */
	public void addHoliday(SQLiteDatabase db, Holiday bean) {
		ContentValues cv = new ContentValues();
		cv.put("code", bean.code);
		cv.put("title", bean.title);
		cv.put("type", bean.type);
		cv.put("month", bean.month);
		cv.put("date", bean.date);
		cv.put("server_title", bean.serverTitle);
		cv.put("server_img_path", bean.imagePath);
		cv.put("server_content", bean.content);
		cv.put("version", bean.version);
		cv.put("isPopup", bean.isPopup ? 1 : 0);
		db.insert("holiday_pro", null, cv);

	}

	// Reads a row in the order of COLUMNS
	private Holiday convertToHoliday(Cursor cursor) {
		// Positions are hard-coded, so inserting a name into COLUMNS requires the same shift here.
		// For example, index 10 must stay startTime.
		int index = 0;
		int id = cursor.getInt(index++);
		int code = cursor.getInt(index++);
		String title = cursor.getString(index++);
		int type = cursor.getInt(index++);
		int smonth = cursor.getInt(index++);
		int sdate = cursor.getInt(index++);
		String serverTitle = cursor.getString(index++);
		String imagePath = cursor.getString(index++);
		String content = cursor.getString(index++);
		String welcomeImage = cursor.getString(index++);
		String startTimeStr = cursor.getString(index++);
		String endTimeStr = cursor.getString(index++);
		int version = cursor.getInt(index++);
		int isPopupValue = cursor.getInt(index++);

		Holiday bean = new Holiday();
		bean.id = id;
		bean.code = code;
		bean.title = title;
		bean.type = type;
		bean.month = smonth;
		bean.date = sdate;
		bean.serverTitle = serverTitle;
		bean.imagePath = imagePath;
		bean.content = content;
		bean.version = version;
		bean.welcomeImagePath = welcomeImage;
		// Times are stored as text holding milliseconds. Empty or null text leaves the field
		// unset, and non-numeric text throws, which the calling method catches.
		if (StringUtil.isNotNullOrEmpty(startTimeStr)) {
			bean.startTime = Long.valueOf(startTimeStr);
		}
		if (StringUtil.isNotNullOrEmpty(endTimeStr)) {
			bean.endTime = Long.valueOf(endTimeStr);
		}
		// Only the value 1 sets isPopup; any other value leaves the field as constructed.
		if (isPopupValue == 1) {
			bean.isPopup = true;
		}
		return bean;
	}

	private List<Holiday> convertToBean(Cursor cursor) {
		List<Holiday> list = new ArrayList<Holiday>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Holiday bean = convertToHoliday(cursor);
				list.add(bean);
			}
		}
		return list;
	}

	public Holiday getHolidayByCode(int holidayCode) {
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append("code").append("=?");

		Cursor cursor = null;
		try {
			cursor = db.query("holiday_pro", COLUMNS, sb.toString(), new String[] { String.valueOf(holidayCode) }, null,
					null, null);
			List<Holiday> hs = convertToBean(cursor);
			// If several rows share the code, the first one returned wins. No match, or a failed
			// query, gives null.
			if (hs != null && hs.size() > 0) {
				return hs.get(0);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return null;
	}

	public Holiday getHolidayByNow() {
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
		StringBuilder sb = new StringBuilder();
		// Both bounds are inclusive. For example, with the current time at 1000, a row with
		// startTime 500 and endTime 2000 matches, and so does one with startTime 1000. Only the
		// first matching row is returned.
		sb.append("startTime").append("<= ? and ");
		sb.append("endTime").append(">= ?");
		Cursor cursor = null;
		try {
			String now = String.valueOf(System.currentTimeMillis());
			cursor = db.query("holiday_pro", COLUMNS, sb.toString(), new String[] { now, now }, null, null, null);
			if (cursor.moveToNext()) {
				return convertToHoliday(cursor);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return null;
	}

	public List<Holiday> getHolidayList() {
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
		List<Holiday> list = null;
		Cursor cursor = null;
		try {
			// Returns null, not an empty list, if the query throws.
			cursor = db.query("holiday_pro", COLUMNS, null, null, null, null, null);
			list = convertToBean(cursor);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return list;
	}

	public void updateHoliday(Holiday bean) {
		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("month", bean.month);
		cv.put("date", bean.date);
		cv.put("server_title", bean.serverTitle);
		cv.put("server_img_path", bean.imagePath);
		cv.put("server_content", bean.content);
		cv.put("welcome_image", bean.welcomeImagePath);
		cv.put("startTime", bean.startTime);
		cv.put("endTime", bean.endTime);
		cv.put("version", bean.version);
		// Rows are matched by _id. The code, title, type and isPopup columns stay as they were
		// inserted.
		db.update("holiday_pro", cv, "_id=?", new String[] { String.valueOf(bean.id) });
	}
}
