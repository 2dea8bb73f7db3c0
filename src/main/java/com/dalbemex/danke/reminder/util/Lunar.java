package com.dalbemex.danke.reminder.util;

import java.util.Calendar;

/**
 * Chinese lunar calendar for the lunar years 1899-2100 (solar dates 1899-02-10 to 2101-01-28, so a
 * month view of January 1900 is covered).
 * Initialise from a solar date (initLunar(Calendar)) or from a lunar date (initLunar(year, month,
 * day, leap)), then read the lunar fields or the solar date. Months are 1-12 (正月 = 1), days
 * 1-30; a leap month carries the number of the month it follows, with isLeap() true.
 */
public class Lunar {
	/**
	 * One entry per lunar year from 1899. Bits 15..4: months 1..12, set for 30 days, clear for 29;
	 * bits 3..0: the leap month (0 = none); bit 16: the leap month has 30 days.
	 */
	private static final int[] LUNAR_INFO = {
		0x0ab50, // 1899
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2, // 1900
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x0ada2, 0x095b0, 0x14977, // 1910
		0x04970, 0x0a4b0, 0x0b4b5, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970, // 1920
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950, // 1930
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557, // 1940
		0x06ca0, 0x0b550, 0x15355, 0x04da0, 0x0a5b0, 0x14573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0, // 1950
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0, // 1960
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6, // 1970
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x0af46, 0x0ab60, 0x09570, // 1980
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096d5, 0x092e0, // 1990
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5, // 2000
		0x0a950, 0x0b4a0, 0x0baa4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x052b0, 0x0a930, // 2010
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4e0, 0x0d260, 0x0ea65, 0x0d530, // 2020
		0x05aa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45, // 2030
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0, // 2040
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06aa0, 0x1a6c4, 0x0aae0, // 2050
		0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4, // 2060
		0x052d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0, // 2070
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160, // 2080
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a4d0, 0x0d150, 0x0f252, // 2090
		0x0d520 // 2100
	};
	private static final int FIRST_YEAR = 1899;
	// 1899-02-10, the first day of lunar year 1899
	private static final int BASE_DAY = dayNumber(1899, 2, 10);

	private int year;
	private int month;
	private int day;
	private boolean leap;

	/**
	 * The leap month of the lunar year (1-12), or 0 when the year has none.
	 */
	public static int leapMonth(int year) {
		return LUNAR_INFO[year - FIRST_YEAR] & 0xf;
	}

	private static int leapDays(int year) {
		if (leapMonth(year) == 0) {
			return 0;
		}
		return (LUNAR_INFO[year - FIRST_YEAR] & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int year, int month) {
		return (LUNAR_INFO[year - FIRST_YEAR] & (0x10000 >> month)) != 0 ? 30 : 29;
	}

	private static int yearDays(int year) {
		int sum = 12 * 29;
		for (int bit = 0x8000; bit > 0x8; bit >>= 1) {
			if ((LUNAR_INFO[year - FIRST_YEAR] & bit) != 0) {
				sum++;
			}
		}
		return sum + leapDays(year);
	}

	/**
	 * Sets the lunar date of the calendar's solar day (its time of day is ignored).
	 */
	public void initLunar(Calendar solar) {
		int offset = dayNumber(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH) + 1,
				solar.get(Calendar.DAY_OF_MONTH)) - BASE_DAY;
		int y = FIRST_YEAR;
		while (offset >= yearDays(y)) {
			offset -= yearDays(y);
			y++;
		}
		int leapM = leapMonth(y);
		boolean isLeap = false;
		int m = 1;
		while (true) {
			int days = monthDays(y, m);
			if (offset < days) {
				break;
			}
			offset -= days;
			if (m == leapM) {
				days = leapDays(y);
				if (offset < days) {
					isLeap = true;
					break;
				}
				offset -= days;
			}
			m++;
		}
		year = y;
		month = m;
		day = offset + 1;
		leap = isLeap;
	}

	/**
	 * Sets a lunar date. leap selects the leap month only when month is that year's leap month;
	 * otherwise the ordinary month is meant.
	 */
	public void initLunar(int year, int month, int day, boolean leap) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.leap = leap && leapMonth(year) == month;
	}

	public Integer getYear() {
		return year;
	}

	public int getMonth() {
		return month;
	}

	public int getDay() {
		return day;
	}

	public boolean isLeap() {
		return leap;
	}

	/**
	 * The solar day of the lunar date, at 00:00 (day 30 of a 29-day month gives its last day).
	 */
	public Calendar getSolarDate() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		setSolarDay(cal);
		return cal;
	}

	/**
	 * The solar day of the lunar date at the time of day of the given calendar (which is not
	 * changed).
	 */
	public Calendar getSolar(Calendar timeOfDay) {
		Calendar cal = (Calendar) timeOfDay.clone();
		setSolarDay(cal);
		return cal;
	}

	private void setSolarDay(Calendar cal) {
		int offset = 0;
		for (int y = FIRST_YEAR; y < year; y++) {
			offset += yearDays(y);
		}
		for (int m = 1; m < month; m++) {
			offset += monthDays(year, m);
		}
		int leapM = leapMonth(year);
		if (leapM > 0 && leapM < month) {
			offset += leapDays(year);
		}
		if (leap) {
			offset += monthDays(year, month);
		}
		// day 30 of a 29-day month is its last day (除夕 is 腊月三十 or 廿九)
		offset += Math.min(day, leap ? leapDays(year) : monthDays(year, month)) - 1;
		// civil date of a day number (Fliegel & Van Flandern)
		int l = BASE_DAY + offset + 68569;
		int n = 4 * l / 146097;
		l = l - (146097 * n + 3) / 4;
		int i = 4000 * (l + 1) / 1461001;
		l = l - 1461 * i / 4 + 31;
		int j = 80 * l / 2447;
		int d = l - 2447 * j / 80;
		l = j / 11;
		int m = j + 2 - 12 * l;
		int y = 100 * (n - 49) + i + l;
		cal.set(y, m - 1, d);
	}

	/**
	 * Julian day number of a Gregorian date (month 1-12).
	 */
	static int dayNumber(int year, int month, int day) {
		int a = (14 - month) / 12;
		int y = year + 4800 - a;
		int m = month + 12 * a - 3;
		return day + (153 * m + 2) / 5 + 365 * y + y / 4 - y / 100 + y / 400 - 32045;
	}
}
