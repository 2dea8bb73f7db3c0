/*
 * Computes schedule times and display text for reminder tasks, and arms or cancels the device
 * alarms behind the airplane-mode window and the upgrade check. The grouping and next-start
 * methods read a Task's status, category, start time and Repeat rule, and step a Calendar forward
 * by the repeat unit until it passes a reference time. getTaskNextStartTime and
 * getTaskNextStartTimeByDown both delegate to getTaskNextStartTimeEx, which may lower the
 * remaining repeat count stored in the task's Repeat. The formatting methods convert a solar
 * timestamp to a lunar date with Lunar and look up month and day names from string arrays.
 */
package com.dalbemex.danke.reminder.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds only static helpers and is never instantiated by its own code; every method takes the
 * Context or Task it needs as an argument.
 */
public class TaskUtil {
    
    /**
     * Lunar month names from R.array.lunar_month, indexed by lunar month minus one; reassigned on
     * every formatting call, so it holds the array from the last Context passed in.
     */
    private static String[] lunarMonth;
    /**
     * Lunar day names from R.array.lunar_date, indexed by lunar day minus one; reloaded together
     * with lunarMonth on every formatting call.
     */
    private static String[] lunarDate;
    
	/**
	 * Picks the list group for a task; done tasks go to DONE, and deleted tasks keep their stored
	 * group, or TODAY when none is stored. For the rest, start times are bucketed against midnight
	 * tomorrow and midnight the day after. A start earlier than now, even earlier today, is
	 * OVERDUE. Example: now is 15:00, start is today at 09:00, which is below now, so the result
	 * is OVERDUE. A start of tomorrow at 08:00 is TOMORROW.
	 */
	public static final GroupMode getTaskGroupMode(Task task, long now) {
	    if (task.status != null && task.status == TaskStatus.DONE.getValue()) {
	        return GroupMode.DONE;
	    } else if (task.status != null && task.status == TaskStatus.DELETED.getValue()) {
	        // Deleted tasks are not re-bucketed by time, so they return without reading startTime.
	        return task.group != null ? task.group : GroupMode.TODAY;
	    } else {
	        GroupMode mode = task.group != null ? task.group : GroupMode.TODAY;
	        //类别6保持原有的分组.
	        if (task.categoryId == 6) {
	            return mode;
	        } else {
    	        // A pending task with no start time cannot be placed by date and falls into TODAY.
    	        if (task.startTime == null) {
    	            return GroupMode.TODAY;
    	        } else {
    	            long stime = task.startTime;
    	            // Truncates now to local midnight so the two boundaries below fall on whole
    	            // days whatever the time of day.
    	            Calendar today = Calendar.getInstance();
    	            today.setTimeInMillis(now);
                    today.set(Calendar.HOUR_OF_DAY, 0);
                    today.set(Calendar.MINUTE, 0);
                    today.set(Calendar.SECOND, 0);
                    today.set(Calendar.MILLISECOND, 0);
    	            
    	            Calendar tomorrow = Calendar.getInstance();
                    tomorrow.setTimeInMillis(today.getTimeInMillis());
                    // Adding DAY_OF_YEAR rather than 24 hours keeps the boundary on midnight
                    // across a daylight-saving change.
                    tomorrow.add(Calendar.DAY_OF_YEAR, 1);
                    
                    Calendar later = Calendar.getInstance();
                    later.setTimeInMillis(today.getTimeInMillis());
                    later.add(Calendar.DAY_OF_YEAR, 2);
                    
                    long timestamp1 = tomorrow.getTimeInMillis();
                    long timestamp2 = later.getTimeInMillis();
                    
                    // The tests run from the latest boundary down, so each start time matches
                    // exactly one bucket.
                    if (stime >= timestamp2) {
                        mode = GroupMode.LATER;
                    } else if (stime >= timestamp1) {
                        mode = GroupMode.TOMORROW;
                    } else if (stime >= now) {
                        mode = GroupMode.TODAY;
                    } else {
                        mode = GroupMode.OVERDUE;
                    }
    	        }
	        }
	        return mode;
	    }
	}
	
	/**
	 * Returns the next solar occurrence of a month, day, hour and minute, counted from the current
	 * year. iMonth is a zero-based Calendar month because it goes straight into Calendar.set.
	 * Because the loop uses strict greater-than, a target equal to now is returned as is. With the
	 * default lenient Calendar, February 29 in a non-leap year rolls to March 1, and later years
	 * keep that date.
	 */
	public final static long getBirthdayNextSolarStartTime(int iMonth, int iDay, int iHour, int iMin) {
	    Calendar now = Calendar.getInstance();
	    int year = now.get(Calendar.YEAR);
	    Calendar cal = Calendar.getInstance();
	    cal.set(year, iMonth, iDay);
        cal.set(Calendar.HOUR_OF_DAY, iHour);
        cal.set(Calendar.MINUTE, iMin);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND,  0);
        
        // Adds one year at a time until the date is no longer in the past, so a date earlier this
        // year moves to next year.
        while (now.getTimeInMillis() > cal.getTimeInMillis()) {
            cal.add(Calendar.YEAR, 1);
        }
        
        return cal.getTimeInMillis();
	}
	
	/**
	 * Returns the next solar timestamp of a lunar month and day at the given hour and minute. The
	 * search starts at iYear, or at today's lunar year when iYear is null. Unlike the solar
	 * version, a timestamp equal to now is skipped, because the loop keeps going while the value
	 * is less than or equal to now.
	 */
	public final static long getBirthdayNextLunarStartTime(Integer iYear, int iMonth, int iDay, int iHour, int iMin, boolean isLeap) {
	    Calendar now = Calendar.getInstance();
	    if (iYear == null) {
	        // Midnight today is converted to a lunar date only to learn the current lunar year.
	        Calendar t = Calendar.getInstance();
	        t.set(Calendar.HOUR_OF_DAY, 0);
	        t.set(Calendar.MINUTE, 0);
	        t.set(Calendar.SECOND, 0);
	        t.set(Calendar.MILLISECOND, 0);
	        Lunar lunar = new Lunar();
	        lunar.initLunar(t);
	        iYear = lunar.getYear();
	    }
        Lunar lunar = new Lunar();
        lunar.initLunar(iYear, iMonth, iDay, isLeap);
        // cc carries today's date with the wanted hour and minute; getSolar receives it for every
        // converted year.
        Calendar cc = Calendar.getInstance();
        cc.set(Calendar.HOUR_OF_DAY, iHour);
        cc.set(Calendar.MINUTE, iMin);
        cc.set(Calendar.SECOND, 0);
        cc.set(Calendar.MILLISECOND, 0);
        long timestamp = lunar.getSolar(cc).getTimeInMillis();
        // Each pass moves one lunar year forward and converts again, since a lunar date falls on a
        // different solar day each year.
        while (timestamp <= now.getTimeInMillis()) {
            lunar.initLunar(++iYear, iMonth, iDay, isLeap);
            timestamp = lunar.getSolar(cc).getTimeInMillis();
        }
        return timestamp;
	}
	
	/**
	 * Next start used by the get-up flow. task.repeat must be non-null, and for ONCE tasks
	 * startTime must be non-null, because it is unboxed. A past one-time start is moved forward
	 * exactly 24 hours, and only once. Example: a start two days ago still ends up in the past,
	 * one day ago.
	 */
	public static final Long getTaskNextStartTimeExForGetUp(Task task) {
        Calendar now = Calendar.getInstance();
	    Long nstime;
	    if (task.repeat.getType() == RepeatEnum.ONCE) {
	        if (task.startTime < now.getTimeInMillis()) {
	            nstime = task.startTime + (1000 * 60 * 60 * 24);
	        } else {
	            nstime = task.startTime;
	        }
	    } else {
	        nstime = getTaskNextStartTimeEx(task);
	    }
	    return nstime;
	}
	
	/**
	 * Uses force true, which advances to the first occurrence not before the current clock and
	 * never changes the stored repeat count.
	 */
	public static final Long getTaskNextStartTimeEx(Task task) {
	    return getTaskNextStartTimeEx(task, true);
	}
	
	/**
	 * Advances startTime by the repeat rule and returns the first occurrence at or after a
	 * reference time. With force, the reference is the current clock. Without it, the reference is
	 * startTime plus 1 ms, so exactly one occurrence past the start is produced. It returns the
	 * unchanged startTime when there is no repeat, for ONCE, when the repeat has ended, or for
	 * category 6 when not forced. Without force and with a count end, the occurrences stepped over
	 * are subtracted from task.repeat's end key.
	 */
	public static final Long getTaskNextStartTimeEx(Task task, boolean force) {
        if (task.startTime == null) {
            return task.startTime;
        }
        long stime = task.startTime;
        if (!force && task.categoryId == 6) {
            return stime;
        }
        if (task.repeat == null) {
            return stime;
        }
        long now = Calendar.getInstance().getTimeInMillis();
        if (!force) {
            // Setting the reference one millisecond past the start forces every loop below to step
            // at least once.
            now = stime + 1;
        }
        if (task.repeat.getType() == RepeatEnum.ONCE) {
             return task.startTime;
        } else {
            Calendar next = Calendar.getInstance();
            next.setTimeInMillis(task.startTime);
            // rate is the repeat interval in the rule's unit, e.g. every 2 days or every 3 months.
            int rate = task.repeat.getRate();
            int occurTime = 0;
            if (task.repeat.getType() == RepeatEnum.ONCEPERDAY) {
                // Example: daily rate 2, start Jan 1 09:00, forced at Jan 4 10:00. The value goes
                // to Jan 3 and then Jan 5 09:00, so occurTime is 2.
                while (next.getTimeInMillis() < now) {
                    next.add(Calendar.DAY_OF_YEAR, rate);
                    occurTime++;
                }
                stime = next.getTimeInMillis();
            } else if (task.repeat.getType() == RepeatEnum.ONCEPERWEEK) {
                if (task.repeat.getIsCustom()) {
                    int repeatKey = task.repeat.getRepeatKey();
                    // 没有选中任何一天
                    if ((repeatKey & 0xfe) == 0) {
                        return task.startTime;
                    }
                    // Walks day by day from the start date and stops on the first enabled weekday
                    // that is not before the reference time. The first matching day may be the
                    // start day itself.
                    do {
                        int dow = next.get(Calendar.DAY_OF_WEEK);
                        if (task.repeat.getDayOfWeekIsEnable(dow) && next.getTimeInMillis() >= now) {
                            break;
                        }
                        // After Sunday the walk jumps 1 + 7·(rate − 1) days. Example: rate 2 jumps
                        // 8 days, landing on the Monday of the week after next, which skips the
                        // weeks in between.
                        if (dow == Calendar.SUNDAY) {
                            next.add(Calendar.DAY_OF_YEAR, (1 + 7 * (rate - 1)));
                        } else {
                            next.add(Calendar.DAY_OF_YEAR, 1);
                        }
                        dow = next.get(Calendar.DAY_OF_WEEK);
                        // Only landings on enabled weekdays count as occurrences, so occurTime
                        // counts the selected days passed over, not calendar days.
                        if (!task.repeat.getDayOfWeekIsEnable(dow)) {
                            continue;
                        }
                        occurTime++;
                    } while (true);
                } else {
                    // Without a custom day set, the task repeats on the start's weekday every 7
                    // days; rate is not applied in this branch.
                    while (next.getTimeInMillis() < now) {
                        next.add(Calendar.DAY_OF_YEAR, 7);
                        occurTime++;
                    }
                }
                stime = next.getTimeInMillis();
            } else if (task.repeat.getType() == RepeatEnum.ONCEPERMONTH) {
                if (task.isLunar && task.lunarMonth != null && task.lunarDay != null && task.lunarIsLeap != null) {
                    // When no positive lunar year is stored, stepping starts from 2011; lunarYear
                    // of zero or less is treated the same as missing.
                    int year = 2011;
                    if (task.lunarYear != null && task.lunarYear > 0) {
                        year = task.lunarYear;
                    }
                    int iMonth = task.lunarMonth;
                    int iDay = task.lunarDay;
                    boolean iIsLeap = task.lunarIsLeap;
                    Calendar cc = Calendar.getInstance();
                    cc.setTimeInMillis(task.startTime);
                    while (cc.getTimeInMillis() < now) {
                        Lunar temp = new Lunar();
                        // Adds rate to the lunar month and carries into the year. Example: month
                        // 11, rate 2 gives 13, which becomes month 1 of the next year. The leap
                        // flag is kept for every month.
                        iMonth = iMonth + rate;
                        occurTime++;
                        while (iMonth > 12) {
                            iMonth = iMonth - 12;
                            year++;
                        }
                        temp.initLunar(year, iMonth, iDay, iIsLeap);
                        // next still holds the original start, so getSolar gets the same base
                        // Calendar for each converted month.
                        cc = temp.getSolar(next);
                    }
                    stime = cc.getTimeInMillis();
                } else {
                    int key = task.repeat.getRepeatKey();
                    // Key 0 repeats on the same day of the month. Any other key repeats on the
                    // start's week-of-month and weekday, e.g. the third Tuesday.
                    if (key == 0) {
                        while (next.getTimeInMillis() < now) {
                            next.add(Calendar.MONTH, rate);
                            occurTime++;
                        }
                    } else {
                        int wOfm = next.get(Calendar.WEEK_OF_MONTH);
                        int dOfw = next.get(Calendar.DAY_OF_WEEK);
                        while (next.getTimeInMillis() < now) {
                            next.add(Calendar.MONTH, rate);
                            // Both fields are set again after each month step because adding a
                            // month keeps the day number, not the week position.
                            next.set(Calendar.WEEK_OF_MONTH, wOfm);
                            next.set(Calendar.DAY_OF_WEEK, dOfw);
                            occurTime++;
                        }
                    }
                    stime = next.getTimeInMillis();
                }
            } else if (task.repeat.getType() == RepeatEnum.ONCEPERYEAR) {
                if (task.isLunar && task.lunarMonth != null && task.lunarDay != null && task.lunarIsLeap != null) {
                    int year = 2011;
                    if (task.lunarYear != null && task.lunarYear > 0) {
                        year = task.lunarYear;
                    }
                    int month = task.lunarMonth;
                    int day = task.lunarDay;
                    boolean isLeap = task.lunarIsLeap;
                    Calendar cc = Calendar.getInstance();
                    cc.setTimeInMillis(task.startTime);
                    while (cc.getTimeInMillis() < now) {
                        Lunar temp = new Lunar();
                        // Yearly lunar repeats add rate to the lunar year and convert month and
                        // day again each time.
                        year = year + rate;
                        temp.initLunar(year, month, day, isLeap);
                        cc = temp.getSolar(next);
                        occurTime++;
                    }
                    stime = cc.getTimeInMillis();
                } else {
                    while (next.getTimeInMillis() < now) {
                        next.add(Calendar.YEAR, rate);
                        occurTime++;
                    }
                    stime = next.getTimeInMillis();
                }
            }
            
            // The end key is reduced only when force is false and the end type is Times. Example:
            // end key 5 with 2 occurrences stepped leaves 3. If it drops to 0, the original
            // startTime comes back as a sign the series has finished. With force on, a Times end
            // goes to the else branch and is not checked.
            if (!force && task.repeat.getEndType() == EndType.Times) {
                if (task.repeat.getEndKey() > 0) {
                    long lastTime = task.repeat.getEndKey() - occurTime;
                    if (lastTime < 0) {
                        lastTime = 0;
                    }
                    task.repeat.setEndKey(lastTime);
                }
                if (task.repeat.getEndKey() <= 0) {
                    return task.startTime;
                }
            } else {
                if (task.repeat.getEndType() == EndType.DateTime) {
                    // For a date end, an occurrence past the end key is rejected and the unchanged
                    // startTime is returned.
                    if (stime > task.repeat.getEndKey()) {
                        return task.startTime;
                    }
                }
            }
            
            return stime;
        }
	}
	
	/**
	 * Returns startTime unchanged for null starts, category 6, or starts still in the future
	 * relative to now. Otherwise it advances by one occurrence with force false, which can lower
	 * the remaining repeat count stored on the task.
	 */
	public static final Long getTaskNextStartTime(Task task, long now) {
	    Long nstime;
        if (task.startTime == null) {
            nstime = task.startTime;
        } else {
            nstime = task.startTime;
            if (task.categoryId == 6) {
                
            } else if (now < nstime) {
                nstime = task.startTime;
            } else {
                nstime = getTaskNextStartTimeEx(task, false);
            }
        }
	    return nstime;
	}
	
	/**
	 * Same as getTaskNextStartTime except that the past case uses force true. It jumps to the
	 * first occurrence not before the current clock and leaves the repeat count untouched.
	 */
	public static final Long getTaskNextStartTimeByDown(Task task, long now) {
        Long nstime;
        if (task.startTime == null) {
            nstime = task.startTime;
        } else {
            nstime = task.startTime;
            if (task.categoryId == 6) {
                
            } else if (now < nstime) {
                nstime = task.startTime;
            } else {
                nstime = getTaskNextStartTimeEx(task, true);
            }
        }
        return nstime;
    }
	
	/**
	 * Returns a short date label. Lunar tasks with a start time get the lunar month and day from
	 * ChineseCalendar. Every other task gets MM-dd of its start time, or today's MM-dd when
	 * startTime is null, including lunar tasks without a start.
	 */
	public static final String getTaskDateStr(Task task, Context mContext) {
		String dateStr = "";
		if(task.isLunar && task.startTime != null){
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(task.startTime);
			Lunar lunar = new Lunar();
			int sYear = cal.get(Calendar.YEAR);
			int sMonth = cal.get(Calendar.MONTH);
			int sDay = cal.get(Calendar.DAY_OF_MONTH);
			Calendar temp = Calendar.getInstance();
			// Only year, month and day are copied into a fresh Calendar before lunar conversion.
			temp.set(sYear, sMonth, sDay);
			lunar.initLunar(temp);
			dateStr = ChineseCalendar.getLunarDateShortStr(mContext,
					lunar.getMonth(), lunar.getDay(), lunar.isLeap());
		}else{
			Calendar cal = Calendar.getInstance();
			if (task.startTime != null) {
				cal.setTimeInMillis(task.startTime);
			}
			dateStr = StringUtil.formatDate(cal.getTime(), "MM-dd");
		}
		return dateStr;
	}
	
	/**
	 * Holidays of type 1 are labelled from the holiday task's stored lunar fields. Any other type
	 * uses solarTimeStamp formatted as MM-dd.
	 */
	public static String getHolidayTaskDateStr(HolidayTask ht, Holiday h, Context mContext){
        String dateStr = "";
        if(h.type == 1){
            Lunar lunar = new Lunar();
            lunar.initLunar(ht.lunarYear, ht.lunarMonth, ht.lunarDay, ht.lunarIsLeap);
            dateStr = ChineseCalendar.getLunarDateShortStr(mContext,
                    lunar.getMonth(), lunar.getDay(), lunar.isLeap());
        }else{
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(ht.solarTimeStamp);
            dateStr = StringUtil.formatDate(cal.getTime(), "MM-dd");
        }
        return dateStr;
    }
	
	/**
	 * Formats a timestamp as full solar date, lunar month and day, then hour and minute. Example
	 * pattern: 2024年02月10日 <lunar month><lunar day> 08:05. A leap lunar month gets the "闰" prefix.
	 */
	public static String getTaskTimeStr(long stime, Context context) {
		lunarMonth = context.getResources().getStringArray(R.array.lunar_month);
		lunarDate = context.getResources().getStringArray(R.array.lunar_date);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime);
		Lunar lunar = new Lunar();
		int sYear = cal.get(Calendar.YEAR);
		int sMonth = cal.get(Calendar.MONTH);
		int sDay = cal.get(Calendar.DAY_OF_MONTH);
		Calendar temp = Calendar.getInstance();
		temp.set(sYear, sMonth, sDay);
		lunar.initLunar(temp);
		String lMonth = "";
		if (lunar.isLeap()) {
			lMonth = "闰";
		}
		// Lunar months and days are 1-based, so one is subtracted to index the arrays; a value
		// outside the arrays' range would throw.
		lMonth = lMonth + lunarMonth[lunar.getMonth() - 1];
		String lDay = lunarDate[lunar.getDay() - 1];
		return String.format("%1$tY年%1$tm月%1$td日 %2$s%3$s %1$tH:%1$tM",
				cal.getTime(), lMonth, lDay);
	}
	
	/**
	 * Same lunar conversion as getTaskTimeStr, with a dash-separated solar date such as 2024-02-10
	 * before the lunar text and time.
	 */
	public static String getTaskTimeStrLine(long stime, Context context) {
		lunarMonth = context.getResources().getStringArray(R.array.lunar_month);
		lunarDate = context.getResources().getStringArray(R.array.lunar_date);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime);
		Lunar lunar = new Lunar();
		int sYear = cal.get(Calendar.YEAR);
		int sMonth = cal.get(Calendar.MONTH);
		int sDay = cal.get(Calendar.DAY_OF_MONTH);
		Calendar temp = Calendar.getInstance();
		temp.set(sYear, sMonth, sDay);
		lunar.initLunar(temp);
		String lMonth = "";
		if (lunar.isLeap()) {
			lMonth = "闰";
		}
		lMonth = lMonth + lunarMonth[lunar.getMonth() - 1];
		String lDay = lunarDate[lunar.getDay() - 1];
		return String.format("%1$tY-%1$tm-%1$td %2$s%3$s %1$tH:%1$tM",
				cal.getTime(), lMonth, lDay);
	}
	
	/**
	 * The format string uses only argument 1, so the result is just the hour and minute, e.g.
	 * 08:05; the lunar names passed are not printed.
	 */
	public static String getTaskTimeStrHour(long stime, Context context) {
		lunarMonth = context.getResources().getStringArray(R.array.lunar_month);
		lunarDate = context.getResources().getStringArray(R.array.lunar_date);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime);
		Lunar lunar = new Lunar();
		int sYear = cal.get(Calendar.YEAR);
		int sMonth = cal.get(Calendar.MONTH);
		int sDay = cal.get(Calendar.DAY_OF_MONTH);
		Calendar temp = Calendar.getInstance();
		temp.set(sYear, sMonth, sDay);
		lunar.initLunar(temp);
		String lMonth = "";
		if (lunar.isLeap()) {
			lMonth = "闰";
		}
		lMonth = lMonth + lunarMonth[lunar.getMonth() - 1];
		String lDay = lunarDate[lunar.getDay() - 1];
		return String.format("%1$tH:%1$tM",
				cal.getTime(), lMonth, lDay);
	}
	
	/**
	 * Only the solar date reaches the output, e.g. 2024-02-10, although the lunar names are also
	 * computed and passed.
	 */
	public static String getWidgetTaskTimeStr(long stime, Context context) {
		lunarMonth = context.getResources().getStringArray(R.array.lunar_month);
		lunarDate = context.getResources().getStringArray(R.array.lunar_date);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime);
		Lunar lunar = new Lunar();
		int sYear = cal.get(Calendar.YEAR);
		int sMonth = cal.get(Calendar.MONTH);
		int sDay = cal.get(Calendar.DAY_OF_MONTH);
		Calendar temp = Calendar.getInstance();
		temp.set(sYear, sMonth, sDay);
		lunar.initLunar(temp);
		String lMonth = "";
		if (lunar.isLeap()) {
			lMonth = "闰";
		}
		lMonth = lMonth + lunarMonth[lunar.getMonth() - 1];
		String lDay = lunarDate[lunar.getDay() - 1];
		return String.format("%1$tY-%1$tm-%1$td",
				cal.getTime(), lMonth, lDay);
	}
	
	/**
	 * Output is a leading space followed by the lunar month and day names; the solar date is
	 * passed but not printed.
	 */
	public static String getWidgetTaskLunarTimeStr(long stime, Context context) {
		lunarMonth = context.getResources().getStringArray(R.array.lunar_month);
		lunarDate = context.getResources().getStringArray(R.array.lunar_date);

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(stime);
		Lunar lunar = new Lunar();
		int sYear = cal.get(Calendar.YEAR);
		int sMonth = cal.get(Calendar.MONTH);
		int sDay = cal.get(Calendar.DAY_OF_MONTH);
		Calendar temp = Calendar.getInstance();
		temp.set(sYear, sMonth, sDay);
		lunar.initLunar(temp);
		String lMonth = "";
		if (lunar.isLeap()) {
			lMonth = "闰";
		}
		lMonth = lMonth + lunarMonth[lunar.getMonth() - 1];
		String lDay = lunarDate[lunar.getDay() - 1];
		return String.format(" %2$s%3$s",
				cal.getTime(), lMonth, lDay);
	}

    /**
     * Builds the start part of a repeat summary. The repeat type's value modulo 4 picks the unit
     * branch, and count is the repeat rate. Each branch appends a rate phrase and then
     * cal_metre_start_end, filled with start text, pre and occurTime formatted as a date. Keys or
     * units that no branch handles add nothing, giving an empty string.
     */
    public static String getSummaryStart(Context mContext,
            Repeat repeat, String pre, long startTime, long occurTime) {
        Resources res = mContext.getResources();
        // Lines up with R.array.ir_weeks, which is read from Monday first, so index i maps to the
        // matching Calendar weekday; that array must have at most seven entries.
        int[] cal_weeks = new int[] {Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY};
        int unit = repeat.getType().getValue() % 4;
        int count = repeat.getRate();
        StringBuilder startStr = new StringBuilder();
        StringBuilder selectWeeks = new StringBuilder();
        String selectWeeksStr = null;
        String dayStr = res.getString(R.string.day);
        String weekStr = res.getString(R.string.week);
        
        switch(unit){
            case 0:
                if(count == 1){
                    startStr.append(res.getString(R.string.cal_metre_every_day)).append(res.getString(R.string.cal_metre_start_end, 
                            getDateYearMonthStr(startTime, res) + " " + getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                } else {
                    startStr.append(res.getString(R.string.cal_metre_every_some_day, count)).append(res.getString(R.string.cal_metre_start_end, 
                            getDateYearMonthStr(startTime, res) + " " + getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                }
                break;
            case 1:
                if(count == 1){
                    startStr.append(res.getString(R.string.cal_metre_every_work_day)).append(res.getString(R.string.cal_metre_start_end, 
                            getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                } else {
                    startStr.append(res.getString(R.string.cal_metre_every_some_work_day, count)).append(res.getString(R.string.cal_metre_start_end, 
                            getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                }
                break;
            case 2:
                //每周
                String[] weeks = res.getStringArray(R.array.ir_weeks);
                for (int i = 0; i < weeks.length; i++) {
                    if (repeat.getDayOfWeekIsEnable(cal_weeks[i])) {
                        // Each enabled weekday is appended with the week word and a "、" separator.
                        selectWeeks.append(weekStr).append(weeks[i]).append("、");
                    }
                }
                
                if (selectWeeks.length() > 0) {
                    // Removes the trailing separator; when no weekday is enabled selectWeeksStr
                    // stays null, and the generic branches below append nothing.
                    selectWeeksStr = selectWeeks.substring(0, selectWeeks.length() - 1);
                }
                
                if (count == 1) {
                    // Three specific key values use their own string resources and skip the list
                    // of selected days.
                    if (repeat.getRepeatKey() == 124) {
                        startStr.append(res.getString(R.string.cal_metre_every_week_dow_end)).append(res.getString(R.string.cal_metre_start_end, 
                                getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else if (repeat.getRepeatKey() == 130) {
                        startStr.append(res.getString(R.string.cal_metre_every_week_dow_workday)).append(res.getString(R.string.cal_metre_start_end, 
                                getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else if (repeat.getRepeatKey() == 254) {
                        startStr.append(res.getString(R.string.cal_metre_every_week_dow_everyday)).append(res.getString(R.string.cal_metre_start_end, 
                                getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else {
                        if (selectWeeksStr != null) {
                            startStr.append(res.getString(R.string.cal_metre_every_week_select_day_less_one)).append(res.getString(R.string.cal_metre_start_end, 
                                    selectWeeksStr + getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                        }
                    }
                } else {
                    if (repeat.getRepeatKey() == 124) {
                        startStr.append(res.getString(R.string.cal_metre_every_some_week_dow_end, count)).append(res.getString(R.string.cal_metre_start_end, 
                                getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else if (repeat.getRepeatKey() == 130) {
                        startStr.append(res.getString(R.string.cal_metre_every_some_week_dow_workday, count)).append(res.getString(R.string.cal_metre_start_end, 
                                getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else if (repeat.getRepeatKey() == 254) {
                        // For a rate above 1 this key stacks the every-some-weeks text with the
                        // every-day text before the start and end part.
                        startStr.append(res.getString(R.string.cal_metre_every_some_week_select_day, count)).append(res.getString(R.string.cal_metre_every_week_dow_everyday))
                                .append(res.getString(R.string.cal_metre_start_end, 
                                getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else {
                        if (selectWeeksStr != null) {
                            startStr.append(res.getString(R.string.cal_metre_every_some_week_select_day, count)).append(res.getString(R.string.cal_metre_start_end, 
                                    selectWeeksStr + getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                        }
                    }
                }
                break;
            case 3:
                // Monthly summaries follow the two keys stepped in getTaskNextStartTimeEx: key 0
                // names the day of the month and key 1 names the week of the month and weekday.
                if (repeat.getRepeatKey() == 0) {
                    if (count == 1) {
                        startStr.append(res.getString(R.string.cal_metre_every_month)).append(getDayStr(startTime, res)).append(dayStr)
                            .append(res.getString(R.string.cal_metre_start_end, getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    } else {
                        startStr.append(res.getString(R.string.cal_metre_every_some_month, count)).append(getDayStr(startTime, res))
                                .append(dayStr).append(res.getString(R.string.cal_metre_start_end, getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    }
                } else if (repeat.getRepeatKey() == 1) {
                    if (count == 1) {
                        startStr
                                .append(res.getString(R.string.cal_metre_every_month))
                                .append(getServalWeekOfMonth(startTime, res))
                                .append(weekStr)
                                .append(
                                        res.getString(
                                                R.string.cal_metre_start_end,
                                                getWeekStr(startTime, res)
                                                        + " " + getTimeStr(startTime, res),
                                                pre,
                                                getDateStr(occurTime, res)));
                    } else {
                        startStr.append(res.getString(R.string.cal_metre_every_some_month, count))
                                .append(getServalWeekOfMonth(startTime, res)).append(weekStr)
                                .append(res.getString(R.string.cal_metre_start_end, getWeekStr(startTime, res) + " " + getTimeStr(startTime, res), pre, getDateStr(occurTime, res)));
                    }
                }
                break;
            default:
                break;
        }
        
        return startStr.toString();
    }

    /**
     * Describes how the repeat ends: forever, by a date formatted from the end key, or after the
     * end key's count. Any other end type yields an empty string.
     */
    public static String getSummaryEnd(Context mContext, Repeat repeat, long startTime) {
        StringBuilder endStr = new StringBuilder();
        if (repeat.getEndType() == EndType.Never) {
            endStr.append(mContext.getResources().getString(R.string.cal_metre_end_forever));
        } else if (repeat.getEndType() == EndType.DateTime) {
            endStr.append(mContext.getResources().getString(R.string.cal_metre_end_by_day, getDateStr(repeat.getEndKey(), mContext.getResources())));
        } else if (repeat.getEndType() == EndType.Times) {
            endStr.append(mContext.getResources().getString(R.string.cal_metre_end_by_times, repeat.getEndKey()));
        }
        return endStr.toString();
    }

    /**
     * Each helper below formats with a pattern read from resources, so the output follows the
     * app's localized formats.
     */
    private static String getDateStr(long time, Resources res) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat formater = new SimpleDateFormat(res.getString(R.string.cal_metre_dateformat));
        return formater.format(calendar.getTime());
    }

    private static String getDateYearMonthStr(long time, Resources res) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat formater = new SimpleDateFormat(res.getString(R.string.lclendar_year_month));
        return formater.format(calendar.getTime());
    }
    
    private static String getTimeStr(long time, Resources res) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat formater = new SimpleDateFormat(res.getString(R.string.cal_metre_timeformat));
        return formater.format(calendar.getTime());
    }

    private static String getDayStr(long time, Resources res) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat formater = new SimpleDateFormat(res.getString(R.string.cal_metre_day_format));
        return formater.format(calendar.getTime());
    }

    private static String getWeekStr(long time, Resources res) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        SimpleDateFormat formater = new SimpleDateFormat(res.getString(R.string.cal_metre_week_format));
        // Drops the first character of the formatted weekday text.
        return formater.format(calendar.getTime()).substring(1);
    }

    /**
     * Fills cal_metre_per_some_week with the start's WEEK_OF_MONTH, where the first week can be
     * partial.
     */
    private static String getServalWeekOfMonth(long time, Resources res) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        int week = calendar.get(Calendar.WEEK_OF_MONTH);
        return res.getString(R.string.cal_metre_per_some_week, week);
    }
    
    /**
     * Returns the alert time: the start minus the lead time in preUnit, where 1 to 6 mean minutes,
     * hours, days, weeks, months and years. Example: start 10:00, unit 2, count 1 gives 09:00. A
     * missing or zero lead, or an unknown unit, gives the start itself, and a null start gives
     * null.
     */
    public static Long getTaskDueTime(Task task) {
        Long time;
        if (task.startTime == null) {
            time = null;
        } else if (task.preCount == null || task.preUnit == null || task.preCount == 0) {
            time = task.startTime;
        } else {
            Calendar cc = Calendar.getInstance();
            cc.setTimeInMillis(task.startTime);
            switch (task.preUnit) {
                case 1:
                    cc.add(Calendar.MINUTE, -task.preCount);
                    break;
                case 2:
                    cc.add(Calendar.HOUR_OF_DAY, -task.preCount);
                    break;
                case 3:
                    cc.add(Calendar.DAY_OF_MONTH, -task.preCount);
                    break;
                case 4:
                    cc.add(Calendar.WEEK_OF_MONTH, -task.preCount);
                    break;
                case 5:
                    cc.add(Calendar.MONTH, -task.preCount);
                    break;
                case 6:
                    cc.add(Calendar.YEAR, -task.preCount);
                    break;
            }
            time = cc.getTimeInMillis();
        }
        return time;
    }

    /**
     * Sets two daily repeating RTC alarms that broadcast the airplane turn-on and turn-off actions
     * at the stored start and end times. RTC alarms do not wake a sleeping device. Request codes 1
     * and 2 must match unRegisterAirPlaneMode so its cancel finds these same PendingIntents.
     */
    public static void registerAirPlaneMode(Context mContext) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(Setting.getAirplaneStartTime(mContext));
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(Setting.getAirplaneEndTime(mContext));
        Intent intentStart = new Intent("com.dalbemex.danke.reminder.TURN_ON_AIRPLANE_MODEL");
        PendingIntent startSender = PendingIntent.getBroadcast(mContext,
                1, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent endStart = new Intent("com.dalbemex.danke.reminder.TURN_OFF_AIRPLANE_MODEL");
        PendingIntent endSender = PendingIntent.getBroadcast(mContext,
                2, endStart, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager mAlarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        
        // 每天重复一次
        long perTime = 86400000L;
        
        // A time already past moves the first trigger one day ahead, so the alarm does not fire at
        // once for a time already gone.
        if (startCalendar.getTime().before(now.getTime())) {
            mAlarmManager.setRepeating(AlarmManager.RTC,
                    startCalendar.getTimeInMillis() + perTime, perTime, startSender);
        } else {
            mAlarmManager.setRepeating(AlarmManager.RTC,
                    startCalendar.getTimeInMillis(), perTime, startSender);
        }
        
        if (endCalendar.getTime().before(now.getTime())) {
            mAlarmManager.setRepeating(AlarmManager.RTC,
                    endCalendar.getTimeInMillis() + perTime, perTime, endSender);
        } else {
            mAlarmManager.setRepeating(AlarmManager.RTC,
                    endCalendar.getTimeInMillis(), perTime, endSender);
        }
    }

    /**
     * Rebuilds PendingIntents with the same actions and request codes as registerAirPlaneMode,
     * which is how AlarmManager.cancel matches the alarms set there.
     */
    public static void unRegisterAirPlaneMode(Context mContext) {
        Intent intentStart = new Intent("com.dalbemex.danke.reminder.TURN_ON_AIRPLANE_MODEL");
        PendingIntent startSender = PendingIntent.getBroadcast(mContext,
                1, intentStart, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent endStart = new Intent("com.dalbemex.danke.reminder.TURN_OFF_AIRPLANE_MODEL");
        PendingIntent endSender = PendingIntent.getBroadcast(mContext,
                2, endStart, PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager mAlarmManager = (AlarmManager) mContext
                .getSystemService(Context.ALARM_SERVICE);
        mAlarmManager.cancel(startSender);
        mAlarmManager.cancel(endSender);
    }

    /**
     * Turns airplane mode on when now is inside the stored window, then announces the stored
     * state. When start is before end, the window is the span between them. Otherwise the window
     * wraps, and it is on when now is after start or before end.
     */
    public static void refreshAirPlane(Context mContext) {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTimeInMillis(Setting.getAirplaneStartTime(mContext));
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTimeInMillis(Setting.getAirplaneEndTime(mContext));
        if (startCalendar.before(endCalendar)) {
            if (startCalendar.before(now) && now.before(endCalendar)) {
                android.provider.Settings.System.putInt(mContext.getContentResolver(),
                        android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
            } else {
                android.provider.Settings.System.putInt(mContext.getContentResolver(),
                        android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
            }
        } else {
            if (now.after(startCalendar) || now.before(endCalendar)) {
                android.provider.Settings.System.putInt(mContext.getContentResolver(),
                        android.provider.Settings.Global.AIRPLANE_MODE_ON, 1);
            } else {
                android.provider.Settings.System.putInt(mContext.getContentResolver(),
                        android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
            }
        }

        Intent mIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        // The broadcast state is read back from settings rather than taken from the branch, with 0
        // as the default when no value is readable.
        mIntent.putExtra("state", android.provider.Settings.System.getInt(mContext.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0) == 1);
        mContext.sendBroadcast(mIntent);
    }
    
    /**
     * Turns airplane mode off in settings and broadcasts the change with state false.
     */
    public static void airPlaneTurnOff(Context mContext){
        android.provider.Settings.System.putInt(mContext.getContentResolver(),
                android.provider.Settings.Global.AIRPLANE_MODE_ON, 0);
        Intent mIntent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        mIntent.putExtra("state", false);
        mContext.sendBroadcast(mIntent);
    }
    
    /**
     * Schedules or cancels the repeating upgrade-check broadcast. The first trigger is today at
     * the hour from R.integer.upgrade_morning, or tomorrow if that hour has passed. Cancelling
     * needs the same action and request code as registering, and FLAG_UPDATE_CURRENT reuses the
     * existing PendingIntent.
     */
    public static void registerUpgradeAlarm(Context mContext, boolean autoUpgrade) {
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent intentFirst = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE");
        PendingIntent pendingIntentFirst = PendingIntent.getBroadcast(mContext,
                10485760, intentFirst,
                PendingIntent.FLAG_UPDATE_CURRENT);
        
        if (autoUpgrade) {
            Calendar now = Calendar.getInstance();
            now.setTimeInMillis(System.currentTimeMillis());

            Calendar upgrade_morning = Calendar.getInstance();
            upgrade_morning.set(Calendar.HOUR_OF_DAY, mContext.getResources().getInteger(R.integer.upgrade_morning));
            upgrade_morning.set(Calendar.MINUTE, 0);
            upgrade_morning.set(Calendar.SECOND, 0);

            // 每15天检查一次
            if (upgrade_morning.before(now)) {
                // The interval math is int arithmetic; 15 days is 1,296,000,000 ms, which still
                // fits in an int, while a larger count of days could overflow.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, upgrade_morning.getTimeInMillis() + 24 * 60 * 60 * 1000,
                        15 * 24 * 60 * 60 * 1000, pendingIntentFirst);
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, upgrade_morning.getTimeInMillis(),
                        15 * 24 * 60 * 60 * 1000, pendingIntentFirst);
            }
        } else {
            alarmManager.cancel(pendingIntentFirst);
        }
    }
}
