/*
 * Keeps the holiday_task table filled with the next dated occurrence of each holiday and turns its
 * rows into HolidayTask objects ready for display. normalizeHolidayTasks walks holiday codes 1 to
 * 79. For each holiday that has no row, or whose newest row is dated before today at 10:00,
 * addHolidayTaskByHoliday works out the next solar and lunar date from the holiday's type and
 * inserts a new row. Read methods query through DBOpenHelper, and convertCursorToHolidayTask adds
 * a relative-day label, colours, icons and text size from the current clock. Most database methods
 * catch every Throwable and return null or -1 instead of throwing.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.Lunar;
import com.dalbemex.danke.reminder.util.SolarTermsUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class HolidayTaskService {

	private Context mContext;
	private HolidayService holidayService;
	/**
	 * 24 * 3600 * 1000 = 86,400,000, which fits in an int. It turns a midnight-to-midnight
	 * difference in milliseconds into a day count.
	 */
	private long MILLIS_OF_ONE_DAY = 24 * 3600 * 1000;
	
	public HolidayTaskService(Context context){
		mContext = context;
		holidayService = new HolidayService(mContext);
	}
	
	/**
	 * The order of these columns must match the cursor indices 0 to 10 read in
	 * convertCursorToHolidayTask, so change both together.
	 */
	private static final String[] COLUMNS = new String[] { "_id", "holiday_code", "solar_year",
        "solar_month", "solar_day", "timestamp", "lunar_year", "lunar_month",
        "lunar_day", "lunar_is_leap", "is_show_in_main" };
	
	/**
	 * Copies one row into a HolidayTask, then picks the display style by comparing the calendar
	 * date of the stored timestamp with today and with tomorrow in the local time zone. A date
	 * that is neither today nor tomorrow gets a day count.
	 */
	public HolidayTask convertCursorToHolidayTask(Cursor cursor) {
    	HolidayTask ht = new HolidayTask();
    	ht.id = cursor.getInt(0);
    	ht.holidayCode = cursor.getInt(1);
    	ht.solarYear = cursor.getInt(2);
    	ht.solarMonth = cursor.getInt(3);
    	ht.solarDay = cursor.getInt(4);
    	ht.solarTimeStamp = cursor.getLong(5);
    	ht.lunarYear = cursor.getInt(6);
    	ht.lunarMonth = cursor.getInt(7);
    	ht.lunarDay = cursor.getInt(8);
    	ht.lunarIsLeap = cursor.getInt(9) == 1;
    	ht.isShowInMain = cursor.getInt(10) == 1;
    	
    	Calendar now = Calendar.getInstance();
		int iSYear = now.get(Calendar.YEAR);
		int iSMonth = now.get(Calendar.MONTH) + 1;
		int iSDay = now.get(Calendar.DAY_OF_MONTH);
		
		// Tomorrow is cloned so that now stays unchanged for the later midnight reset.
		// Calendar.add handles month and year rollover, so Dec 31 gives Jan 1 of the next year.
		Calendar tomorrow = (Calendar) now.clone();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		
		Calendar htCal = Calendar.getInstance();
		htCal.setTimeInMillis(ht.solarTimeStamp);
		
		int iHYear = htCal.get(Calendar.YEAR);
		int iHMonth = htCal.get(Calendar.MONTH) + 1;
		int iHDay = htCal.get(Calendar.DAY_OF_MONTH);
		String afterDayName = mContext.getString(R.string.day_today);
		int type_icon = R.drawable.holiday_blue_bg;
		int leftTypeId;
		int textColorId = mContext.getResources().getColor(R.color.day_today);
		int rightDayTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.holiday_task_right_day_size_big);
		if(iSYear == iHYear && iSMonth == iHMonth && iSDay == iHDay) {
			type_icon = R.drawable.holiday_blue_bg;
			leftTypeId = R.drawable.feature_icon_holiday;
			textColorId = mContext.getResources().getColor(R.color.day_today);
			afterDayName = mContext.getString(R.string.day_today);
		} else if(tomorrow.get(Calendar.YEAR) == iHYear && tomorrow.get(Calendar.MONTH) + 1 == iHMonth && tomorrow.get(Calendar.DAY_OF_MONTH) == iHDay) {
			type_icon = R.drawable.holiday_green_bg;
			leftTypeId = R.drawable.feature_icon_holiday_green;
			textColorId = mContext.getResources().getColor(R.color.day_tomorrow);
			afterDayName = mContext.getString(R.string.day_tomorrow);
		} else {
			rightDayTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.holiday_task_right_day_size_common);
			leftTypeId = R.drawable.icon_list_fiesta_sixty;
			textColorId = mContext.getResources().getColor(R.color.day_after);
			
			// Both calendars are set to midnight so the difference counts calendar days, whatever
			// the hour of the stored timestamp or the current time.
			now.set(Calendar.HOUR_OF_DAY, 0);
			now.set(Calendar.MINUTE, 0);
			now.set(Calendar.SECOND, 0);
			now.set(Calendar.MILLISECOND, 0);
			
			htCal.set(Calendar.HOUR_OF_DAY, 0);
			htCal.set(Calendar.MINUTE, 0);
			htCal.set(Calendar.SECOND, 0);
			htCal.set(Calendar.MILLISECOND, 0);
			
			// Rounding absorbs a 23- or 25-hour day at a daylight-saving change. Example: today is
			// the 10th at 20:00 and the holiday is on the 15th at 10:00. Both become midnight, 5 ×
			// 86,400,000 / 86,400,000 = 5, so the label is "5". Without rounding, a 23-hour day
			// would give 4.958.
			long diff = Math.round((htCal.getTimeInMillis() - now.getTimeInMillis()) / (double) MILLIS_OF_ONE_DAY);
			afterDayName = diff + "";
			type_icon = R.drawable.holiday_white_bg;
		}
		ht.typeIconId = type_icon;
		// The holiday definition is looked up by code only to build the date text shown with the
		// task.
		Holiday h = holidayService.getHolidayByCode(ht.holidayCode);
		String date_text = TaskUtil.getHolidayTaskDateStr(ht, h, mContext);
		ht.afterDayName = afterDayName;
		ht.currentDay = date_text;
		ht.textColorId = textColorId;
		ht.leftTypeId = leftTypeId;
		ht.rightDayTextSize = rightDayTextSize;
    	return ht;
    }
	
	/**
	 * Sets isShowInMain to true on every row dated today or later. updateHolidayTask writes back
	 * only that flag, so the other fields filled in during conversion are not stored.
	 */
	public void setHolidayTaskIsShowInMainInit() {
		Cursor currentCursor = fetchCursorBeforeNow();
		try {
			while(currentCursor.moveToNext()) {
				HolidayTask ht = convertCursorToHolidayTask(currentCursor);
				ht.isShowInMain = true;
				updateHolidayTask(ht);
			}
		} finally {
			DBUtil.close(currentCursor);
		}
	}
	
	private List<HolidayTask> convertCursorToHolidayTasks(Cursor cursor){
		List<HolidayTask> hts = new ArrayList<HolidayTask>();
		while(cursor.moveToNext()){
			HolidayTask ht = convertCursorToHolidayTask(cursor);
			hts.add(ht);
		}
		return hts;
	}

	/**
	 * Returns the rows from today onward, ordered by solar date. The cursor is closed in finally
	 * even if conversion throws.
	 */
	public List<HolidayTask> returnAllHolidayTask(){
		Cursor currentCursor = fetchCursorBeforeNow();
		try {
			return convertCursorToHolidayTasks(currentCursor);
		} finally {
			DBUtil.close(currentCursor);
		}
	}
	
	/**
	 * Returns null when no row matches or the query throws.
	 */
	public HolidayTask getHolidayTaskById(int id) {
		HolidayTask ht = null;
		String where = "_id = ?";
    	String orderBy = "timestamp";
    	Cursor cursor = null;
    	try{
    		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    		cursor = db.query("holiday_task", COLUMNS, where, new String[] { String.valueOf(id) }, null, null, orderBy);
    		if(cursor != null && cursor.moveToNext()) {
    			ht = convertCursorToHolidayTask(cursor);
    		}
    	}catch(Throwable e){
    		e.printStackTrace();
    	}finally{
    		DBUtil.close(cursor);
    	}
    	return ht;
	}
	
	/**
	 * Inserts every column except _id. It returns the SQLite row id, or -1 when the insert fails
	 * or throws.
	 */
	private long addHolidayTask(HolidayTask ht) {
		long eid = -1;
		try{
			SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("holiday_code", ht.holidayCode);
			cv.put("solar_year", ht.solarYear);
			cv.put("solar_month", ht.solarMonth);
			cv.put("solar_day", ht.solarDay);
			cv.put("timestamp", ht.solarTimeStamp);
			cv.put("lunar_year", ht.lunarYear);
			cv.put("lunar_month", ht.lunarMonth);
			cv.put("lunar_day", ht.lunarDay);
			cv.put("lunar_is_leap", ht.lunarIsLeap ? 1 : 0);
			cv.put("is_show_in_main", ht.isShowInMain ? 1 : 0);
			eid = db.insert("holiday_task", null, cv);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return eid;
	}

	/**
	 * Sorting by timestamp desc returns the latest occurrence for the code. Old rows are never
	 * deleted, so normalizeHolidayTasks depends on this order to judge whether a holiday needs a
	 * new row.
	 */
	public HolidayTask getHolidayTaskByHolidayCode(int code) {
		HolidayTask ht = null;
		String where = "holiday_code = ?";
    	String orderBy = "timestamp desc";
    	Cursor cursor = null;
    	try{
    		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    		cursor = db.query("holiday_task", COLUMNS, where, new String[] { String.valueOf(code) }, null, null, orderBy);
    		if(cursor != null && cursor.moveToNext()) {
    			ht = convertCursorToHolidayTask(cursor);
    		}
    	}catch(Throwable e){
    		e.printStackTrace();
    	}finally{
    		DBUtil.close(cursor);
    	}
    	return ht;
	}
	
	/**
	 * The cutoff is 10:00 thirty days ahead, the same hour used for stored timestamps, so a
	 * holiday exactly 30 days out is included. There is no lower bound, so past rows come back
	 * too. Returns null if the query throws.
	 */
	public List<HolidayTask> getHolidayTasksInMonth() {   // tasks dated up to 30 days from now
		List<HolidayTask> hts = null;
		String where = "timestamp <= ?";
    	String orderBy = "timestamp";
    	Cursor cursor = null;
    	try{
    		Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 10);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
    		c.add(Calendar.DAY_OF_YEAR, 30);

    		SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    		cursor = db.query("holiday_task", COLUMNS, where, new String[] { String.valueOf(c.getTimeInMillis()) }, null, null, orderBy);
    		if(cursor != null) {
    			hts = convertCursorToHolidayTasks(cursor);
    		}
    	}catch(Throwable e){
    		e.printStackTrace();
    	}finally{
    		DBUtil.close(cursor);
    	}
    	return hts;
	}
	
	/**
	 * Rebuilds solarTimeStamp at 10:00 local time on the stored solar date (solarMonth is 1-based,
	 * hence the -1), then derives the lunar fields from that same calendar.
	 */
	private void initHolidayTaskLunarParamBySolar(HolidayTask ht){
		Lunar lunar = new Lunar();
		Calendar c = Calendar.getInstance();
		c.set(ht.solarYear, ht.solarMonth - 1, ht.solarDay);
		c.set(Calendar.HOUR_OF_DAY, 10);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		ht.solarTimeStamp = c.getTimeInMillis();
		lunar.initLunar(c);
		ht.lunarYear = lunar.getYear();
		ht.lunarMonth = lunar.getMonth();
		ht.lunarDay = lunar.getDay();
		ht.lunarIsLeap = lunar.isLeap();
	}
	
	/**
	 * Picks the occurrence on or after today. The comparison uses a strict >, so a holiday falling
	 * today stays in the current year. Example: a fixed solar holiday on month 1, day 1, checked
	 * on Mar 5, gives 3 > 1, so next year is used. Returns null if the insert fails.
	 */
	private HolidayTask addHolidayTaskByHoliday(Holiday h,Calendar now,Lunar lNow){
		int iSYear = now.get(Calendar.YEAR);
		int iSMonth = now.get(Calendar.MONTH) + 1;
		int iSDay = now.get(Calendar.DAY_OF_MONTH);
		int iLYear = lNow.getYear();
		int iLMonth = lNow.getMonth();
		int iLDay = lNow.getDay();
		HolidayTask ht = new HolidayTask();
		ht.holidayCode = h.code;
		// For lunar holidays the past-or-future check uses today's lunar date. The date is then
		// converted back to solar. The leap flag is forced to false, so the non-leap month is
		// always chosen.
		if(h.type == 1){
			// lunar date holiday
			if(iLMonth > h.month || (iLMonth == h.month && iLDay > h.date)){
				ht.lunarYear = iLYear + 1;
			}else{
				ht.lunarYear = iLYear;
			}
			ht.lunarMonth = h.month;
			ht.lunarDay = h.date;
			ht.lunarIsLeap = false;
			Lunar lunar = new Lunar();
			lunar.initLunar(ht.lunarYear, ht.lunarMonth, ht.lunarDay, false);
			Calendar c = lunar.getSolarDate();
			ht.solarYear = c.get(Calendar.YEAR);
			ht.solarMonth = c.get(Calendar.MONTH) + 1;
			ht.solarDay = c.get(Calendar.DAY_OF_MONTH);
			c.set(Calendar.HOUR_OF_DAY, 10);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			ht.solarTimeStamp = c.getTimeInMillis();
		}else if(h.type == 4){
			// solar term
			int termIndex, termMonth;
			// Two terms fall in each month. Code 56 maps to index 22 and code 57 to index 23, both
			// in month 1. Code 58 maps to index 0 in month 2, and code 79 maps to index 21 in
			// month 2 + 21/2 = 12.
			if(h.code == 56 || h.code == 57){
                termIndex = h.code - 56 + 22; // codes 56-57: January terms
                termMonth = 1;
            }else{
				termIndex = h.code - 58;  // codes 58-79: terms from February on
				termMonth = 2 + termIndex / 2;
            }
            // The term day is computed for this year first. If it has passed, it is recomputed for
            // next year, because a term's day can shift between years.
            int termDay = SolarTermsUtil.getSolarTermNum(iSYear, termIndex);
			if(iSMonth > termMonth || (iSMonth == termMonth && iSDay > termDay)){
				ht.solarYear = iSYear + 1;
				termDay = SolarTermsUtil.getSolarTermNum(iSYear + 1, termIndex);
			}else{
				ht.solarYear = iSYear;
			}
			ht.solarMonth = termMonth;
			ht.solarDay = termDay;
			initHolidayTaskLunarParamBySolar(ht);
		}else if(h.type == 2 || h.type == 5){
			// fixed solar date holiday
			if(iSMonth > h.month || (iSMonth == h.month && iSDay > h.date)){
				ht.solarYear = iSYear + 1;
			}else{
				ht.solarYear = iSYear;
			}
			ht.solarMonth = h.month;
			ht.solarDay = h.date;
			initHolidayTaskLunarParamBySolar(ht);
		}else{
			// Other types get this year's date from ChineseCalendar. If it has passed, the date is
			// fetched again for next year, because the month and day can change.
			Calendar cal = ChineseCalendar.getPeriodHolidayByCode(h.code, iSYear);
			int hMonth = cal.get(Calendar.MONTH) + 1;
			int hDay = cal.get(Calendar.DAY_OF_MONTH);
			if(iSMonth > hMonth || (iSMonth == hMonth && iSDay > hDay)){
				ht.solarYear = iSYear + 1;
				cal = ChineseCalendar.getPeriodHolidayByCode(h.code, iSYear + 1);
				hMonth = cal.get(Calendar.MONTH) + 1;
				hDay = cal.get(Calendar.DAY_OF_MONTH);
			}else{
				ht.solarYear = iSYear;
			}
			ht.solarMonth = hMonth;
			ht.solarDay = hDay;
			initHolidayTaskLunarParamBySolar(ht);
		}
		// Every newly generated task starts out visible in the main view.
		ht.isShowInMain=true;
		long id = addHolidayTask(ht);
		// A row id above 0 means the insert worked. Otherwise null is returned and the caller does
		// not see the task.
		if(id > 0){
			ht.id = (int)id;
		}else{
			ht = null;
		}
		return ht;
	}

	/**
	 * Despite its name, this returns rows whose timestamp is at or after today's midnight, sorted
	 * by solar date. The caller must close the cursor. Returns null if the query throws.
	 */
	public Cursor fetchCursorBeforeNow(){
		String where = "timestamp >= ?";
    	String orderBy = "solar_year,solar_month,solar_day";
    	Cursor cursor = null;
    	try{
			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
			cursor = db.query("holiday_task", COLUMNS, where, new String[] { String.valueOf(c.getTimeInMillis()) }, null, null, orderBy);
		}catch(Throwable e){
			e.printStackTrace();
		}
		return cursor;
	}
	
	/**
	 * now is moved to 10:00, the same hour as stored timestamps, so a holiday dated today is equal
	 * to it rather than less and is not regenerated. Codes with no holiday definition are skipped.
	 */
	public void normalizeHolidayTasks() {
		Calendar now = Calendar.getInstance();
		Lunar lunar = new Lunar();
		lunar.initLunar(now);
		now.set(Calendar.HOUR_OF_DAY, 10);
		now.set(Calendar.MINUTE, 0);
		now.set(Calendar.SECOND, 0);
		now.set(Calendar.MILLISECOND, 0);
		HolidayService hs = new HolidayService(mContext);
		for(int i = 1;i <= 79; i++){
			HolidayTask ht = getHolidayTaskByHolidayCode(i);
			Holiday h = hs.getHolidayByCode(i);
			if(h != null && (ht == null || ht.solarTimeStamp < now.getTimeInMillis())){//过期的或没有的都新增
				addHolidayTaskByHoliday(h,now,lunar);
			}
		}
	}
	
	/**
	 * Only is_show_in_main is written. Changes to any other field of ht are not saved.
	 */
	public void updateHolidayTask(HolidayTask ht){
		try{
			String where = "_id = ?";
			SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("is_show_in_main", ht.isShowInMain ? 1 : 0);
			db.update("holiday_task", cv, where, new String[] { String.valueOf(ht.id) });
		}catch(Throwable e){
			e.printStackTrace();
		}
	}

}
