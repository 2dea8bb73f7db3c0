package com.dalbemex.danke.reminder.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.common.db.HolidayTaskService;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The calendar rules under birthdays and holidays: lunar dates both ways, leap months, solar terms, next dates. */
@RunWith(RobolectricTestRunner.class)
public class LunarTest {

	private static String solar(Calendar c) {
		return String.format("%04d-%02d-%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	private static String lunar(int year, int month, int day) {
		ChineseCalendar.LunarCal l = ChineseCalendar.sCalendarSolarToLundar(year, month, day);
		return l.year + "/" + (l.isLeap ? "闰" : "") + l.month + "/" + l.day;
	}

	private static String toSolar(int year, int month, int day, boolean leap) {
		return solar(ChineseCalendar.sCalendarLundarTointSolar(year, month, day, leap));
	}

	private static Calendar day(int year, int month, int day, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month - 1, day, hour, 0);
		return c;
	}

	private static Lunar lunarOf(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		Lunar l = new Lunar();
		l.initLunar(c);
		return l;
	}

	@Test
	public void lunarDatesConvertBothWaysWithLeapMonths() {
		// new year's days across the range the app shows
		assertEquals("1900/1/1", lunar(1900, 1, 31));
		assertEquals("2000/1/1", lunar(2000, 2, 5));
		assertEquals("2023/1/1", lunar(2023, 1, 22));
		assertEquals("2026/1/1", lunar(2026, 2, 17));
		assertEquals("2100/1/1", lunar(2100, 2, 9));
		assertEquals("2026-09-25", toSolar(2026, 8, 15, false)); // 中秋
		// leap months: the month before and the leap month of the same number
		assertEquals(4, Lunar.leapMonth(2020));
		assertEquals(0, Lunar.leapMonth(2026));
		assertEquals(11, Lunar.leapMonth(2033));
		assertEquals("2020/4/1", lunar(2020, 4, 23));
		assertEquals("2020/闰4/1", lunar(2020, 5, 23));
		assertEquals("2020/5/1", lunar(2020, 6, 21));
		assertEquals("2020-05-23", toSolar(2020, 4, 1, true));
		assertEquals("2020-04-23", toSolar(2020, 4, 1, false));
		assertEquals("2023/闰2/1", lunar(2023, 3, 22));
		assertEquals("2033/闰11/1", lunar(2033, 12, 22));
		assertEquals("2033-12-22", toSolar(2033, 11, 1, true));
		// the leap flag means nothing for a month that is not the year's leap month
		assertEquals("2026-03-19", toSolar(2026, 2, 1, true));
		// 除夕: 腊月三十 in a year whose 腊月 has 29 days is its last day, the eve of the new year
		assertEquals("2026-02-16", toSolar(2025, 12, 30, false));
		assertEquals("2025-01-28", toSolar(2024, 12, 29, false));
		// each day (every fifth) from 1901 to 2099 goes to its lunar date and back to itself
		Calendar c = day(1901, 1, 1, 0);
		while (c.get(Calendar.YEAR) < 2100) {
			ChineseCalendar.LunarCal l = ChineseCalendar.sCalendarSolarToLundar(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1,
					c.get(Calendar.DAY_OF_MONTH));
			assertEquals(solar(c), toSolar(l.year, l.month, l.day, l.isLeap));
			c.add(Calendar.DAY_OF_MONTH, 5);
		}
	}

	@Test
	public void solarTermsFallOnTheirChinaDates() {
		assertEquals(4, SolarTermsUtil.getSolarTermNum(2024, 0)); // 立春 2024-02-04
		assertEquals(20, SolarTermsUtil.getSolarTermNum(2024, 3)); // 春分 2024-03-20
		assertEquals(5, SolarTermsUtil.getSolarTermNum(2023, 4)); // 清明 2023-04-05
		assertEquals(21, SolarTermsUtil.getSolarTermNum(2022, 9)); // 夏至 2022-06-21
		assertEquals(22, SolarTermsUtil.getSolarTermNum(2017, 21)); // 冬至 2017-12-22 00:28 China time (21st in UTC)
		assertEquals(21, SolarTermsUtil.getSolarTermNum(2025, 21)); // 冬至 2025-12-21 23:03
		assertEquals(5, SolarTermsUtil.getSolarTermNum(2026, 22)); // 小寒 2026-01-05
		assertEquals(20, SolarTermsUtil.getSolarTermNum(2021, 23)); // 大寒 2021-01-20
		assertEquals("QingMing", ChineseCalendar.getTerm(2023, 4, 5));
		assertEquals("DongZhi", ChineseCalendar.getTerm(2017, 12, 22));
		assertEquals(null, ChineseCalendar.getTerm(2017, 12, 21));
	}

	@Test
	public void nextBirthdayInSolarAndLunarYears() {
		long now = System.currentTimeMillis();
		// solar: a date three days ahead is this time round, one three days back is next year
		for (int offset : new int[] {3, -3}) {
			Calendar d = Calendar.getInstance();
			d.add(Calendar.DAY_OF_MONTH, offset);
			if (d.get(Calendar.MONTH) == Calendar.FEBRUARY && d.get(Calendar.DAY_OF_MONTH) == 29) {
				d.add(Calendar.DAY_OF_MONTH, offset > 0 ? 1 : -1);
			}
			Calendar next = Calendar.getInstance();
			next.setTimeInMillis(TaskUtil.getBirthdayNextSolarStartTime(d.get(Calendar.MONTH), d.get(Calendar.DAY_OF_MONTH), 9, 30));
			assertEquals(solar(d).substring(5), solar(next).substring(5));
			assertEquals(d.get(Calendar.YEAR) + (offset < 0 ? 1 : 0), next.get(Calendar.YEAR));
			assertEquals(9, next.get(Calendar.HOUR_OF_DAY));
		}
		// lunar: 八月十五 of a 1990 birth, and 闰四月初十 of a 2020 birth (a plain 四月初十 in years without that leap)
		int[][] births = {{1990, 8, 15, 0}, {2020, 4, 10, 1}};
		for (int[] b : births) {
			long next = TaskUtil.getBirthdayNextLunarStartTime(b[0], b[1], b[2], 9, 30, b[3] == 1);
			Lunar l = lunarOf(next);
			assertEquals(b[1] + "/" + b[2], l.getMonth() + "/" + l.getDay());
			assertTrue(next > now);
			Lunar before = new Lunar();
			before.initLunar(l.getYear() - 1, b[1], b[2], b[3] == 1);
			assertTrue("the one before has passed", before.getSolar(day(2000, 1, 1, 9)).getTimeInMillis() <= now);
		}
		// a yearly lunar task whose day has passed moves to the same lunar day of the next lunar year
		Task task = new Task();
		task.categoryId = 4;
		task.repeat = new Repeat(RepeatEnum.ONCEPERYEAR);
		task.isLunar = true;
		task.lunarYear = 2023;
		task.lunarMonth = 2;
		task.lunarDay = 10;
		task.lunarIsLeap = true;
		task.startTime = day(2023, 3, 31, 10).getTimeInMillis(); // 2023 闰二月初十
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(TaskUtil.getTaskNextStartTime(task, now));
		assertEquals("2024-03-19", solar(next)); // 2024 has no leap 二月: 二月初十
		assertEquals(10, next.get(Calendar.HOUR_OF_DAY));
	}

	@Test
	public void holidayDatesAreTheNextOnesFromToday() {
		Host.reset();
		Context app = RuntimeEnvironment.getApplication();
		HolidayTaskService service = new HolidayTaskService(app);
		service.normalizeHolidayTasks();
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		long from = today.getTimeInMillis();
		today.add(Calendar.YEAR, 1);
		long until = today.getTimeInMillis() + 86400000L;
		for (int code : new int[] {1, 20, 26, 30, 54, 55, 56, 79}) {
			HolidayTask ht = service.getHolidayTaskByHolidayCode(code);
			assertTrue(code + " from today", ht.solarTimeStamp >= from && ht.solarTimeStamp < until);
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(ht.solarTimeStamp);
			assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
			assertEquals(ht.solarMonth, c.get(Calendar.MONTH) + 1);
			Lunar l = lunarOf(ht.solarTimeStamp);
			int m = c.get(Calendar.MONTH) + 1, d = c.get(Calendar.DAY_OF_MONTH);
			switch (code) {
			case 1: assertEquals("1/1", m + "/" + d); break;
			case 20: assertEquals("1/1", l.getMonth() + "/" + l.getDay()); assertFalse(l.isLeap()); break;
			case 26: assertEquals("8/15", l.getMonth() + "/" + l.getDay()); break;
			case 30: // the eve: the next day is the lunar new year
				c.add(Calendar.DAY_OF_MONTH, 1);
				assertEquals("1/1", lunarOf(c.getTimeInMillis()).getMonth() + "/" + lunarOf(c.getTimeInMillis()).getDay());
				break;
			case 54: assertTrue(m == 6 && d >= 15 && d <= 21 && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY); break; // 父亲节
			case 55: assertTrue(m == 5 && d >= 8 && d <= 14 && c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY); break; // 母亲节
			case 56: assertEquals("XiaoHan", ChineseCalendar.getTerm(c.get(Calendar.YEAR), m, d)); break;
			case 79: assertEquals("DongZhi", ChineseCalendar.getTerm(c.get(Calendar.YEAR), m, d)); break;
			}
		}
	}
}
