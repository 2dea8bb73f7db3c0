/*
 * Turns recognised time keywords into fields of an XFDate, and then turns that XFDate into an
 * epoch-millisecond reminder time. changeToTimeByString branches on xf.type and reads numbers from
 * the spoken text around the keyword, using StringNumToInt, cutOutString, getAfterNumber and
 * weekGetDay. It records in repeatTitle the text it consumed, so returnContent holds the content
 * without it. Calls share state on the instance and on the XFDate passed in: a PM flag set by a
 * "p" keyword shifts a later "h" keyword by 12 hours, and "min_a" builds on an hour an earlier
 * call already wrote. returnTime then fills unset fields from the current time, moves a passed
 * repeating time forward, and sets isTimeOut for a passed one-off time.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.util.Log;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.XFDate;
import com.dalbemex.danke.reminder.model.XFEntity;

import java.util.Calendar;

/**
 * <p>
 * Description:根据语音识别的关键字创建时间，分别处理简易时间和精确时间
 */
public class XFAnalyzeUtils {
	/**
	 * 去除时间描述后的内容
	 */
	private String returnContent;
	/**
	 * 用来记录去除的标题字符
	 */
	private String repeatTitle;
	/**
	 * 1、记录当前是否已过期
	 */
	public boolean isTimeOut = false;
	/**
	 * 2、判断设置时间中没有年份
	 */
	public boolean isNotHasYear = true;
	/**
	 * 3、判断是上午
	 */
	public boolean isOnlyHasDayAM = false;
	/**
	 * 4、判断是下午
	 */
	public boolean isOnlyHasDayPM = false;

	/**
	 * 重设时间
	 */
	public void clearDate() {
		// Restores the four public flags to their initial values; the XFDate, repeatTitle and
		// returnContent are not touched here.
		isTimeOut = false;
		isNotHasYear = true;
		isOnlyHasDayAM = false;
		isOnlyHasDayPM = false;
	}

	/**
	 * 提醒时间分割判断，判断和日期重复描述
	 * 
	 * @param mContext
	 * @param content
	 * @param xf
	 * @param date
	 *            精确:日，时，分，秒，是否明天，是否周 简易:**年，**，**，，
	 */
	public void changeToTimeByString(Context mContext, String content,
			XFEntity xf, XFDate date) {

		Log.e("XFAnalyze", content + "--xf");

		// repeatTitle starts as the keyword itself, so the final replace strips just the keyword
		// unless a branch below swaps in the exact text it parsed.
		repeatTitle = xf.name;
		// now is read once per call, so every field filled below refers to the same instant.
		Calendar now = Calendar.getInstance();
		/** 类型 */
		String type = xf.type;
		/** 时间单位标准 */
		int norms = xf.norms;
		/** 是否加时间 */
		boolean plus = xf.plus;

		// The y, m and t types shift today's year, 1-based month or day by norms, forwards when
		// plus is set and backwards otherwise; no carry is done here, so day 30 plus 5 is stored
		// as 35 and left to the lenient Calendar in returnTime.
		if (type.equals("y")) {
			int year = returnDateNum(plus, now.get(Calendar.YEAR), norms);
			date.year = year;
		}
		if (type.equals("m")) {
			int month = returnDateNum(plus, now.get(Calendar.MONTH) + 1, norms);
			date.month = month;
		}
		if (type.equals("t")) {
			int day = returnDateNum(plus, now.get(Calendar.DAY_OF_MONTH), norms);
			date.day = day;
		}

		String weekName = mContext.getString(R.string.xf_week_name);
		// 1周，2周，3周
		if (type.equals("w")
				&& (content.indexOf(weekName) + 1 >= 0 && content
						.indexOf(weekName) + 2 >= 0)) {
			// nowNum numbers the weekday 0 for Sunday to 6 for Saturday, since
			// Calendar.DAY_OF_WEEK starts at 1 for Sunday; nowMonth holds today's day of the
			// month.
			int nowNum = now.get(Calendar.DAY_OF_WEEK) - 1;
			int nowMonth = now.get(Calendar.DAY_OF_MONTH);
			try {
				// The single character right after the week word is taken as the weekday, added to
				// repeatTitle so it is removed with the keyword, and mapped with isUnit 0; an
				// unmapped character gives an empty string, and weekGetDay then leaves date as it
				// is.
				String weekNum = content.substring(
						content.indexOf(weekName) + 1,
						content.indexOf(weekName) + 2);
				repeatTitle = repeatTitle + weekNum;
				String speek = StringNumToInt(mContext, weekNum, 0);
				weekGetDay(speek, plus, nowMonth, nowNum, norms, now, date);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		// 1、上午
		if (type.equals("a")) {
			// The AM and PM flags stay set on the instance until clearDate; returnTime uses them
			// to push a passed AM/PM-only time with no date to the next day.
			isOnlyHasDayAM = true;
		}
		// 2、下午
		if (type.equals("p")) {
			// A later h keyword on this instance adds 12 to its hour once this is set, so p has to
			// be handled before h.
			isOnlyHasDayPM = true;
		}
		// 3、**年
		if (type.equals("a_y")) {
			// Four characters before the keyword are parsed as they stand; if that fails, two
			// characters get the first two digits of the current year put in front. A result of 0
			// means nothing parsed.
			int year = cutOutString(mContext, content, xf.name, 4, 2, true);
			if (year != 0) {
				isNotHasYear = false;
			}
			date.year = year;
		}
		// 4、**月
		if (type.equals("a_m")) {
			// Months and days try two characters before the keyword and fall back to one, so "12"
			// gives 12 while "x5" fails as two and then gives 5.
			int month = cutOutString(mContext, content, xf.name, 2, 1, false);
			date.month = month;
		}
		// 5、**日
		if (type.equals("a_t")) {
			int day = cutOutString(mContext, content, xf.name, 2, 1, false);
			date.day = day;
		}

		// 6、***天后 这一天
		if (type.equals("d_a")) {
			// The spoken count is added to today's day, and a result past the month's length wraps
			// once into the next month: with today the 30th of a 31-day month and a count of 3,
			// day 33 becomes day 2 of the current 1-based month plus 1.
			int getNumber = getAfterNumber(content, mContext, xf);
			date.year = now.get(Calendar.YEAR);
			date.day = now.get(Calendar.DAY_OF_MONTH) + getNumber;
			if (date.day > now.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				date.day = date.day - now.getActualMaximum(Calendar.DAY_OF_MONTH);
				date.month = now.get(Calendar.MONTH) + 1 + 1;
			} else {
				date.month = now.get(Calendar.MONTH) + 1;
			}
			// Relative offsets take hour 10 and the current minute and clear all four repeat
			// flags, so returnTime treats the result as one-off.
			date.hour = 10;
			date.minute = now.get(Calendar.MINUTE);
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 7、***年后 这一天
		if (type.equals("y_a")) {
			int getNumber = getAfterNumber(content, mContext, xf);
			// Only the year moves; day and month stay today's.
			date.year = now.get(Calendar.YEAR) + (getNumber);
			date.day = now.get(Calendar.DAY_OF_MONTH);
			date.month = now.get(Calendar.MONTH) + 1;
			date.hour = 10;
			date.minute = now.get(Calendar.MINUTE);
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 8、***个月后 这一天
		if (type.equals("m_a")) {
			int getNumber = getAfterNumber(content, mContext, xf);
			date.day = now.get(Calendar.DAY_OF_MONTH);
			date.month = now.get(Calendar.MONTH) + 1 + getNumber;
			// norms serves as the number of months in a year here: with month 11, a count of 3 and
			// norms 12, month 14 becomes month 2 of next year.
			if (date.month > norms) {
				date.year = now.get(Calendar.YEAR) + 1;
				date.month = date.month - norms;
			} else
				date.year = now.get(Calendar.YEAR);
			date.hour = 10;
			date.minute = now.get(Calendar.MINUTE);
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 9、***周后 这一天
		if (type.equals("w_a")) {
			int getNumber = getAfterNumber(content, mContext, xf);
			date.year = now.get(Calendar.YEAR);
			// Each counted unit is norms days, so a count of 2 with norms 7 adds 14 days, wrapping
			// into the next month as in d_a.
			date.day = now.get(Calendar.DAY_OF_MONTH) + getNumber * norms;
			if (date.day > now.getActualMaximum(Calendar.DAY_OF_MONTH)) {
				date.day = date.day - now.getActualMaximum(Calendar.DAY_OF_MONTH);
				date.month = now.get(Calendar.MONTH) + 1 + 1;
			} else {
				date.month = now.get(Calendar.MONTH) + 1;
			}
			date.hour = 10;
			date.minute = now.get(Calendar.MINUTE);
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 10、***个小时后 这一分钟
		if (type.equals("h_a")
				&& content.contains(mContext.getString(R.string.xf_hour_word))) {
			// This runs only when content also contains the hour word. With hour 22, a count of 5
			// and norms 24, hour 27 becomes 3 on the next day.
			int getNumber = getAfterNumber(content, mContext, xf);
			date.year = now.get(Calendar.YEAR);
			date.month = now.get(Calendar.MONTH) + 1;
			date.hour = now.get(Calendar.HOUR_OF_DAY) + getNumber;
			if (date.hour > norms) {
				date.day = now.get(Calendar.DAY_OF_MONTH) + 1;
				date.hour = date.hour - norms;
			} else {
				date.day = now.get(Calendar.DAY_OF_MONTH);
			}
			date.minute = now.get(Calendar.MINUTE);
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 11、***分钟后 这一分钟
		if (type.equals("min_a")) {
			int getNumber = getAfterNumber(content, mContext, xf);
			date.year = now.get(Calendar.YEAR);
			date.month = now.get(Calendar.MONTH) + 1;
			date.minute = now.get(Calendar.MINUTE) + getNumber;
			int currentHour;
			// An hour an earlier call already wrote into date is kept as the base, otherwise the
			// current hour is used; 0 counts as unset.
			if (date.hour == 0) {
				currentHour = now.get(Calendar.HOUR_OF_DAY);
			} else {
				currentHour = date.hour;
			}
			// With minute 50, a count of 15 and norms 60, minute 65 becomes minute 5 of the next
			// hour.
			if (date.minute > norms) {
				date.hour = currentHour + 1;
				date.minute = date.minute - norms;
			} else {
				date.hour = currentHour;
			}
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 12、***秒后 这一秒
		if (type.equals("s_a")) {
			int getNumber = getAfterNumber(content, mContext, xf);
			date.year = now.get(Calendar.YEAR);
			date.month = now.get(Calendar.MONTH) + 1;
			date.hour = now.get(Calendar.HOUR_OF_DAY);
			date.minute = now.get(Calendar.MINUTE);
			// With second 50, a count of 20 and norms 60, second 70 becomes second 10 of the next
			// minute; day is not set here, so returnTime fills it in.
			date.second = now.get(Calendar.SECOND) + getNumber;
			if (date.second > norms) {
				date.minute = now.get(Calendar.MINUTE) + 1;
				date.second = date.second - norms;
			} else {
				date.minute = now.get(Calendar.MINUTE);
			}
			date.isEveryDay = false;
			date.isEveryMonth = false;
			date.isEveryWeek = false;
			date.isEveryYear = false;
		}

		// 13、简易相对时间，如3点，6点
		if (type.equals("h")) {
			// The hour sits just before the dot character: decade and unit are the indexes two and
			// one before it, both negative when the dot is missing.
			String dot = mContext.getString(R.string.xf_dot);
			int decade = content.indexOf(dot) - 2;
			int unit = content.indexOf(dot) - 1;
			int amHour = 0;
			boolean isNumOne = false;
			// 下午则加12小时
			if (isOnlyHasDayPM) {
				amHour = 12;
			}
			if (decade >= 0 && unit >= 0) { // 两位数
				try {
					// The two characters are mapped separately, the first with isUnit 1 and the
					// second with isUnit 0. So the R.string.xf_num_ten character followed by the
					// one for two gives "1" and "2", joined as 12, and the reverse gives 20. When
					// only one maps, that one alone is the hour.
					String hourDecade = content.substring(decade, unit);
					String hourUnit = content.substring(unit,
							content.indexOf(dot));
					String hourDecadenNum = StringNumToInt(mContext,
							hourDecade, 1);
					String hourUnitNum = StringNumToInt(mContext, hourUnit, 0);

					if (StringUtil.isNotNullOrEmpty(hourDecadenNum)
							&& StringUtil.isNotNullOrEmpty(hourUnitNum)) {
						date.hour = Integer.parseInt(hourDecadenNum
								+ hourUnitNum) + amHour;
						repeatTitle = hourDecade + hourUnit + dot;
					} else {
						if (StringUtil.isNotNullOrEmpty(hourDecadenNum)) {
							date.hour = Integer.parseInt(hourDecadenNum)
									+ amHour;
							repeatTitle = hourDecade + dot;
						} else if (StringUtil.isNotNullOrEmpty(hourUnitNum)) {
							date.hour = Integer.parseInt(hourUnitNum) + amHour;
							repeatTitle = hourUnit + dot;
						}
					}
				} catch (NumberFormatException e1) {
					isNumOne = true;
					e1.printStackTrace();
				}
			}
			// A single character is mapped with isUnit 2, where the R.string.xf_num_ten character
			// gives 10; a character no resource matches gives an empty string, parseInt throws and
			// the hour is left as it was.
			if ((decade < 0 && unit >= 0) || isNumOne) {// 一位数
				try {
					String hourUnit = content.substring(unit,
							content.indexOf(dot));
					//如2点、5点
					String hourUnitNum = StringNumToInt(mContext, hourUnit, 2);
					date.hour = (Integer.parseInt(hourUnitNum) + amHour);
					repeatTitle = hourUnit + dot;
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
		}

		// 14、f 分钟，：45
		if (type.equals("f")) {
			// A minute keyword carries its value in norms, which is copied directly.
			date.minute = norms;
		}
		// 15、年
		if (type.equals("e_y")) {
			// Repeating keywords mark their period and default the hour to 10; returnTime moves
			// the time one period forward when it has already passed.
			date.isEveryYear = true;
			date.year = now.get(Calendar.YEAR);
			date.hour = 10;
		}
		// 16、月
		if (type.equals("e_m")) {
			date.isEveryMonth = true;
			date.month = now.get(Calendar.MONTH) + 1;
			date.hour = 10;
		}
		// 17、日
		if (type.equals("e_d")) {
			date.isEveryDay = true;
			date.day = now.get(Calendar.DAY_OF_MONTH);
			date.hour = 10;
		}
		// 18、周
		if (type.equals("e_w")) {
			date.isEveryWeek = true;
			// The weekday character must follow one of two week words that does not start the
			// content, since index 0 is rejected. It is mapped with isUnit 1 and passed to
			// weekGetDay. Any exception, such as the word being last so substring runs past the
			// end, sets the day to today.
			int weekIndex = content
					.indexOf(mContext.getString(R.string.xf_week_zhou));
			int weekIndex2 = content.indexOf(mContext
					.getString(R.string.xf_week_qi));
			int nowNum = now.get(Calendar.DAY_OF_WEEK) - 1;
			int nowMonth = now.get(Calendar.DAY_OF_MONTH);
			String weekNum = "";
			String week_num = "";
			if (weekIndex > 0) {
				try {
					week_num = content.substring(weekIndex + 1, weekIndex + 2);
					weekNum = StringNumToInt(mContext, week_num, 1);
					weekGetDay(weekNum, plus, nowMonth, nowNum, norms, now,
							date);
				} catch (Exception e1) {
					weekNum = now.get(Calendar.DAY_OF_MONTH) + "";
					date.day = Integer.parseInt(weekNum);
					e1.printStackTrace();
				}
			} else if (weekIndex2 > 0) {
				try {
					week_num = content.substring(weekIndex2 + 1, weekIndex2 + 2);
					weekNum = StringNumToInt(mContext, week_num, 1);
					weekGetDay(weekNum, plus, nowMonth, nowNum, norms, now,
							date);
				} catch (Exception e1) {
					weekNum = now.get(Calendar.DAY_OF_MONTH) + "";
					date.day = Integer.parseInt(weekNum);
					e1.printStackTrace();
				}
			} else {// 只有周没有数字，默认今天
				weekNum = now.get(Calendar.DAY_OF_MONTH) + "";
				date.day = Integer.parseInt(weekNum);
			}

			// An unmapped weekday character leaves weekNum empty and weekGetDay without effect, so
			// the day falls back to today here.
			if (StringUtil.isNullOrEmpty(weekNum)) {
				date.day = Integer.parseInt(now.get(Calendar.DAY_OF_MONTH)
						+ "");
			}
			date.hour = 10;
			// The removed text is the keyword plus the raw weekday character, even when that
			// character did not map.
			repeatTitle = xf.name + week_num;
		}

		// 19、简易绝对时间，如5:30 此时间为几点就为几点，几分就为几分
		if (type.equals("d")) {
			boolean isNumOne = false;
			// Hour digits sit before the colon: two characters are parsed first, and one is parsed
			// if that fails or only one precedes the colon, so "5:30" gives 5, "15:30" gives 15
			// and "a5:30" gives 5.
			int decadeHour = content.indexOf(":") - 2;
			int unitHour = content.indexOf(":") - 1;
			if (decadeHour >= 0 && unitHour >= 0) { // 两位数
				try {
					String hourUnit = content.substring(decadeHour,
							content.indexOf(":"));
					date.hour = Integer.parseInt(hourUnit);
				} catch (NumberFormatException e1) {
					isNumOne = true;
					e1.printStackTrace();
				}
			}
			if ((unitHour >= 0 && decadeHour < 0) || isNumOne) {// 一位数
				try {
					String hourUnit = content.substring(unitHour,
							content.indexOf(":"));
					date.hour = Integer.parseInt(hourUnit);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			// 20,分钟判断
			int decadeMinute = content.indexOf(":") + 3;
			int unitMinute = content.indexOf(":") + 1;
			String minuteUnit = "";
			if (decadeMinute <= content.length() && unitMinute <= content.length()) {// 两位数
				minuteUnit = content.substring(unitMinute, decadeMinute);
				try {
					date.minute = Integer.parseInt(minuteUnit);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			if (decadeMinute > content.length()
					&& unitMinute <= content.length()) {// 一位数
				minuteUnit = content.substring(content.indexOf(":") + 1,
						content.length());
				try {
					date.minute = Integer.parseInt(minuteUnit);
				} catch (NumberFormatException e1) {
					e1.printStackTrace();
				}
			}
			// The removed text is rebuilt from the parsed numbers, so "5:30" is removed as
			// written, but leading zeros are not reproduced.
			repeatTitle = date.hour + ":" + date.minute;
		}
		// String.replace removes every occurrence of the consumed text, not only the first.
		returnContent = content.replace(repeatTitle, "");
	}

	/**
	 * ***(间隔事件)后，这些替代语义数字
	 * 
	 * @param content
	 * @param mContext
	 * @param xf
	 * @return
	 */
	private int getAfterNumber(String content, Context mContext, XFEntity xf) {
		// repeatTitle is reset so it collects only the number characters that map, then the
		// keyword. The count is read from everything before the first occurrence of the keyword's
		// first character; if content lacks that character, substring throws
		// StringIndexOutOfBoundsException to the caller.
		repeatTitle = "";
		String name = xf.name.substring(0, 1);
		String repName = content.substring(0, content.indexOf(name));

		String getNumber = "";
		String getString = "";
		String st = "";
		// A single character is mapped through StringNumToInt or taken as is when it is a digit,
		// so "3" gives 3 and repeatTitle becomes "3" plus the keyword.
		if (repName.length() == 1) {
			String s = StringNumToInt(mContext, repName, 0);
			// A count the recogniser wrote as a digit reads as itself.
			if (Character.isDigit(repName.charAt(0))) {
				s = repName;
			}
			if (StringUtil.isNotNullOrEmpty(s)) {
				repeatTitle = repName;
			}
			getNumber = s;
		} else {
			for (int j = 0; j < repName.length(); j++) {
				st = repName.substring(j, j + 1);
				// The resource R.string.xf_num_ten character reads as "1" when it comes first and as "0"
				// elsewhere, so digits join by position. That character followed by one mapping to
				// "5" gives "15"; "2" followed by that character gives "20".
				if (st.equals(mContext.getString(R.string.xf_num_ten)) && j == 0) {
					getString = StringNumToInt(mContext, st, 1);
				} else {
					getString = StringNumToInt(mContext, st, 0);
				}
				if (Character.isDigit(st.charAt(0))) {
					getString = st;
				}
				if (StringUtil.isNotNullOrEmpty(getString)) {
					repeatTitle = repeatTitle + st;
				}
				getNumber = getNumber + getString;
			}
		}
		// The keyword goes last, after whichever number characters matched.
		repeatTitle = repeatTitle + xf.name;
		// Unmatched characters add nothing; if none match, getNumber is empty and parseInt throws
		// NumberFormatException. Digits match as themselves.
		return Integer.parseInt(getNumber);
	}

	/**
	 * 分离出（周日-周六）
	 * 
	 * @param weekNum
	 * @param plus
	 * @param nowMonth
	 * @param nowNum
	 * @param norms
	 * @param now
	 * @param date
	 */
	private void weekGetDay(String weekNum, boolean plus, int nowMonth,
			int nowNum, int norms, Calendar now, XFDate date) {
		// With plus, the day is today's day of the month plus the gap from today's weekday to the
		// target plus norms: on Wednesday the 10th (nowNum 3), target 5 and norms 7 give 10 + (5 -
		// 3 + 7) = 19, the Friday of the following week. Month is written only when the day wraps
		// once into the next month.
		int dayNum;
		if (StringUtil.isNotNullOrEmpty(weekNum)) {
			if (plus) {
				dayNum = nowMonth
						+ (Integer.parseInt(weekNum) - nowNum + norms);
			} else {
				dayNum = nowNum - Integer.parseInt(weekNum) + norms - nowMonth;
			}
			int currentMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH);
			if (dayNum > currentMonth) {
				date.day = dayNum - currentMonth;
				date.month = now.get(Calendar.MONTH) + 1 + 1;
			} else {
				date.day = dayNum;
			}
		}
	}

	/**
	 * 返回时间实际时间
	 * 
	 * @param date
	 * @param mContext
	 *            让其判读只有“天”s时，如果是同一天则最小时间加一小时
	 * @param content
	 * @return
	 */
	public long returnTime(XFDate date, Context mContext, String content) {
		// isTimeOut is cleared on each call, so it reflects only the time computed by this call.
		isTimeOut = false;
		long returnTime = 0;
		Calendar now = Calendar.getInstance();
		Calendar returnCal = Calendar.getInstance();

		// 判断是否年月日都为空
		boolean isNotHasDetailDate = isAddDay(date);
		// With nothing set (seconds are not checked), 0 is returned and returnContent becomes the
		// whole content, replacing what changeToTimeByString stored.
		if (isAllDateEmpty(date)) {
			returnContent = content;
			return returnTime;
		}
		// 设日期
		// 年
		boolean isToday = false;
		int year = 0;
		int month = 0;
		// Each field falls back to the current value when it is 0, so 0 always counts as unset.
		if (date.year != 0) {
			returnCal.set(Calendar.YEAR, date.year);
			year = date.year;
		} else {
			returnCal.set(Calendar.YEAR, now.get(Calendar.YEAR));
			// year takes the current year here when no year was given, so a missing day is still
			// limited to the days of the target month.
			year = now.get(Calendar.YEAR);
		}
		// 月
		if (date.month != 0) {
			returnCal.set(Calendar.MONTH, date.month - 1);
			month = date.month;
		} else {
			returnCal.set(Calendar.MONTH, now.get(Calendar.MONTH));
			month = now.get(Calendar.MONTH) + 1;
		}
		// 天
		if (date.day != 0) {
			// isToday compares only the day number, so the same day number in another month also
			// counts.
			if (date.day == now.get(Calendar.DAY_OF_MONTH)) {
				isToday = true;
			}
			returnCal.set(Calendar.DAY_OF_MONTH, date.day);
		} else {
			if (year == 0 || month == 0) {
				returnCal.set(Calendar.DAY_OF_MONTH,
						now.get(Calendar.DAY_OF_MONTH));
			} else {
				// A missing day keeps today's day number unless the value returned for that year
				// and month is smaller, in which case that value is used. A month past 12 returns 0
				// and keeps today's day number.
				int day = ChineseCalendar.iGetSYearmonthDays(year, month);
				if (day != 0 && day < now.get(Calendar.DAY_OF_MONTH)) {
					returnCal.set(Calendar.DAY_OF_MONTH, day);
				} else {
					returnCal.set(Calendar.DAY_OF_MONTH,
							now.get(Calendar.DAY_OF_MONTH));
				}
			}

		}
		// 设时间
		// 时
		if (date.hour != 0) {
			returnCal.set(Calendar.HOUR_OF_DAY, date.hour);
		} else {
			// 假如只有天，则根据今天，明天来判断
			int hour = isTodayAndInHour(mContext, isToday);

			// Without an hour, today takes the next hour and any other day takes the configured
			// default. Values above 24 wrap, so 26 becomes 2 on the following day, and 24 itself
			// becomes midnight of the next day in the lenient Calendar.
			if (hour > 24) {
				returnCal.set(Calendar.HOUR_OF_DAY, hour - 24);
				returnCal.set(Calendar.DAY_OF_MONTH,
						returnCal.get(Calendar.DAY_OF_MONTH) + 1);
			} else {
				returnCal.set(Calendar.HOUR_OF_DAY, hour);
			}
		}

		// 分
		if (date.minute != 0) {
			returnCal.set(Calendar.MINUTE, date.minute);
		} else {
			returnCal.set(Calendar.MINUTE, 0);
		}
		// 秒
		if (date.second != 0) {
			returnCal.set(Calendar.SECOND, date.second);
		} else {
			returnCal.set(Calendar.SECOND, 0);
		}

		// 如果只有 上午，下午
		if ((isOnlyHasDayAM || isOnlyHasDayPM) && isNotHasDetailDate) {
			// 时间已过则顺延一天
			if (returnCal.getTimeInMillis() < now.getTimeInMillis()) {
				// An AM/PM-only time with no date that has passed moves to the same clock time
				// tomorrow; the lenient Calendar carries a day past the month's end into the next
				// month.
				returnCal.set(Calendar.DAY_OF_MONTH,
						returnCal.get(Calendar.DAY_OF_MONTH) + 1);
			}
			returnTime = returnCal.getTimeInMillis();
		} else {
			// Otherwise a passed time moves one period forward for the first repeat flag set,
			// checked in the order day, month, week, year; a passed one-off time sets isTimeOut
			// and 0 is returned.
			if (returnCal.getTimeInMillis() < Calendar.getInstance()
					.getTimeInMillis()) {
				if (date.isEveryDay) {
					returnCal.set(Calendar.DAY_OF_MONTH,
							returnCal.get(Calendar.DAY_OF_MONTH) + 1);
					returnTime = returnCal.getTimeInMillis();
				} else if (date.isEveryMonth) {
					returnCal.set(Calendar.MONTH,
							returnCal.get(Calendar.MONTH) + 1);
					returnTime = returnCal.getTimeInMillis();
				} else if (date.isEveryWeek) {
					returnCal.set(Calendar.DAY_OF_MONTH,
							returnCal.get(Calendar.DAY_OF_MONTH) + 7);
					returnTime = returnCal.getTimeInMillis();
				} else if (date.isEveryYear) {
					returnCal.set(Calendar.YEAR,
							returnCal.get(Calendar.YEAR) + 1);
					returnTime = returnCal.getTimeInMillis();
				} else {
					isTimeOut = true;
				}
			} else {
				returnTime = returnCal.getTimeInMillis();
			}
		}
		return returnTime;
	}

	/**
	 * 判定他们是否都为空
	 * 
	 * @param date
	 * @return
	 */
	private boolean isAllDateEmpty(XFDate date) {
		boolean isEmpty = false;
		if (date.year == 0 && date.month == 0 && date.day == 0 && date.hour == 0
				&& date.minute == 0) {
			isEmpty = true;
		}
		return isEmpty;
	}

	/**
	 * 判断年月日是否为零
	 * 
	 * @param date
	 * @return
	 */
	private boolean isAddDay(XFDate date) {
		boolean isEmpty = false;
		// True when no calendar date was given, whatever the time; returnTime needs this before an
		// AM/PM-only time may roll to tomorrow.
		if (date.year == 0 && date.month == 0 && date.day == 0) {
			isEmpty = true;
		}
		return isEmpty;
	}

	/**
	 * 最终处理结果
	 * 
	 * @return
	 */
	public String returnContent() {
		// Null until changeToTimeByString or returnTime has run on this instance.
		return returnContent;
	}

	// 中文数字转数字字符串
	private String StringNumToInt(Context context, String num, int isUnit) {
		// Returns "" when num matches no resource. isUnit only affects the resource R.string.xf_num_ten
		// character: 1 gives "1", 0 gives "0", anything else "10".
		String isNumber = "";
		// Matching uses whole-string equality, so input equal to no resource returns an empty
		// string; three different resources map to "8".
		if (num.equals(context.getString(R.string.xf_num_one))) {
			isNumber = "1";
		} else if (num.equals(context.getString(R.string.xf_num_two))
				|| num.equals(context.getString(R.string.xf_num_two_liang))) {
			isNumber = "2";
		} else if (num.equals(context.getString(R.string.xf_num_three))) {
			isNumber = "3";
		} else if (num.equals(context.getString(R.string.xf_num_four))) {
			isNumber = "4";
		} else if (num.equals(context.getString(R.string.xf_num_five))) {
			isNumber = "5";
		} else if (num.equals(context.getString(R.string.xf_num_six))) {
			isNumber = "6";
		} else if (num.equals(context.getString(R.string.xf_num_seven))) {
			isNumber = "7";
		} else if (num.equals(context.getString(R.string.xf_num_eight))) {
			isNumber = "8";
		} else if (num.equals(context.getString(R.string.xf_num_nine))) {
			isNumber = "9";
		} else if (num.equals(context.getString(R.string.xf_num_eight_capital))) {
			isNumber = "8";
		}else if (num.equals(context.getString(R.string.xf_num_eight_homophone))) {
			isNumber = "8";
		} else if (num.equals(context.getString(R.string.xf_num_ten))) {
			if (isUnit == 1) {
				isNumber = "1";
			} else if (isUnit == 0) {
				isNumber = "0";
			} else {
				isNumber = "10";
			}
		}
		return isNumber;
	}


	/**
	 * 判断日期是否为今天，从而可以根据现有时间取后一小时/否则取默认上午时间
	 * 
	 * @param context
	 * @param isToday
	 * @return
	 */
	private int isTodayAndInHour(Context context, boolean isToday) {
		// Today gets the current hour plus one, for example 15 when called at 14:40, and this
		// reaches 24 in the last hour of the day; any other day gets R.integer.xf_default_hour.
		int default_morning = context.getResources().getInteger(
				R.integer.xf_default_hour);
		if (isToday) {
			int currentHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY) + 1;
			default_morning = currentHour;
		}
		return default_morning;
	}

	/**
	 * 返回当前数字是否需要加数字(***后的时间是+,***前是-)
	 * 
	 * @param plus
	 * @param currentNum
	 * @param norms
	 * @return
	 */
	private int returnDateNum(boolean plus, int currentNum, int norms) {
		int dayNum;
		// With currentNum 5 and norms 2, plus gives 7 and minus gives 3.
		if (plus) {
			dayNum = currentNum + norms;
		} else {
			dayNum = currentNum - norms;
		}
		return dayNum;
	}

	/**
	 * 剪切字符串，分为两位数跟一位数，或四位数
	 * 
	 * @param content
	 * @param keywords
	 * @param decade
	 * @param unit
	 * @return
	 */
	private int cutOutString(Context context, String content, String keywords,
			int decade, int unit, boolean isYear) {
		// Offsets count back from the keyword's first occurrence; a missing keyword makes both
		// offsets negative, and 0 is returned.
		int decadePosition = content.indexOf(keywords) - decade;
		int unitPosition = content.indexOf(keywords) - unit;
		int position = content.indexOf(keywords);
		boolean isNumOne= false ;
		if (decadePosition >= 0 && unitPosition >= 0) { // 两位数
			try {
				String monthString = content.substring(decadePosition,
						position);
				// repeatTitle is set before parsing, so a failed attempt still leaves its text
				// there until the fallback overwrites it.
				repeatTitle = monthString + keywords;
				// A substring equal to a numeral resource is converted with isUnit 0; anything
				// else is parsed as it stands, so Arabic digits pass straight through.
				if (StringUtil.isNotNullOrEmpty(StringNumToInt(context,
						monthString, 2))) {
					monthString = StringNumToInt(context, monthString, 0);
				}
				return Integer.parseInt(monthString);
			} catch (NumberFormatException e1) {
				isNumOne= true ;
				e1.printStackTrace();
			}
		}
		if (isOne(decadePosition, unitPosition) || isNumOne) {// 一位数
			try {
				String monthString = content.substring(unitPosition, position);
				repeatTitle = monthString + keywords;
				if (StringUtil.isNotNullOrEmpty(StringNumToInt(context,
						monthString, 2))) {
					monthString = StringNumToInt(context, monthString, 0);
				}
				// 处理年情况
				String first = Calendar.getInstance().get(Calendar.YEAR) + "";
				first = first.substring(0, 2);
				// Only years get the first two digits of the current year put in front, so a
				// two-character year such as "24" becomes that prefix followed by 24.
				if (isYear) {
					return Integer.parseInt(first + monthString);
				} else {
					return Integer.parseInt(monthString);
				}

			} catch (NumberFormatException e1) {
				e1.printStackTrace();
			}
		}
		return 0;
	}

	private boolean isOne(int decadePosition, int unitPosition) {
		// True when only the unit offset falls inside content, so just one character fits before
		// the keyword.
		return decadePosition < 0 && unitPosition >= 0;
	}
}
