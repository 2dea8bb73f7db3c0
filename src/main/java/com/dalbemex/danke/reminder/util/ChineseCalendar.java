/*
 * Solar and lunar calendar helpers. Conversions in both directions are delegated to Lunar, and
 * lunar month and day text comes from string-array resources that are reloaded into static fields
 * on each call. Solar term names are looked up by the index SolarTermsUtil returns. Weekday-based
 * holidays are encoded as strings giving a month, a week number and a weekday, and they are
 * matched or located with java.util.Calendar.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChineseCalendar {
    /**
     * Plain result holder with the year, month and day as Lunar reports them; isLeap marks a leap
     * lunar month.
     */
    public static class LunarCal {
        public int year;
        public int month;
        public int day;
        public boolean isLeap;
    }

    private static String[] lunarMonth;
    private static String[] lunarDate;
    /**
     * 24 names in order, indexed directly by getTerm.
     */
    private static final String[] SolarTerm = new String[]{"LiChun", "YuShui", "JingZhe", "ChunFen", "QingMing", "GuYu",
            "LiXia", "XiaoMan", "MangZhong", "XiaZhi", "XiaoShu", "DaShu", "LiQiu", "ChuShu", "BaiLu", "QiuFen", "HanLu",
            "ShuangJiang", "LiDong", "XiaoXue", "DaXue", "DongZhi", "XiaoHan", "DaHan"};
    // 按星期计算的节日: 月份(2位) + 第几周(1位) + 星期几(1位) + 名称
    static private final String[] wFtv = new String[]{"0521 MuQinJie", "0631 FuQinJie"};
    /**
     * Parallel to wFtv by position; the static block maps each code to its entry for
     * getPeriodHolidayByCode.
     */
    static private final int[] wFtvCode = new int[]{55, 54};
    static private final Map<Integer, String> wFtvMap = new HashMap<Integer, String>();

    static {
        for (int i = 0; i < wFtvCode.length; i++) {
            wFtvMap.put(wFtvCode[i], wFtv[i]);
        }
    }

    /**
     * @param iSmonth 月份  1-12
     */
    static int iGetSYearmonthDays(int iSYear, int iSmonth) {
        // Months outside 1-12 match no case and return 0; February's length depends on
        // bIsSolarLeapYear.
        int iDays = 0;
        switch (iSmonth) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                iDays = 31;
                break;
            case 4:
            case 6:
            case 9:
            case 11:
                iDays = 30;
                break;
            case 2:
                if (bIsSolarLeapYear(iSYear)) {
                    iDays = 29;
                } else {
                    iDays = 28;
                }
                break;
        }
        return iDays;
    }

    /**
     * @param iSYear 阳历年份
     */
    static boolean bIsSolarLeapYear(int iSYear) {
        // Gregorian rule: 2024 and 2000 are leap years, 1900 is not.
        return (iSYear % 4 == 0 && (iSYear % 100 != 0)) || (iSYear % 400 == 0);
    }

    /**
     * Solar到Lunar
     *
     * @param iSYear  Solar年份
     * @param iSmonth Solar月份
     * @param iDay    Solar日期
     */
    public static LunarCal sCalendarSolarToLundar(int iSYear, int iSmonth, int iDay) {
        // A month of 0 is read as January. Calendar months are 0-based, hence the later set with
        // iSmonth - 1, which leaves the time of day at the current moment.
        if (iSmonth == 0) iSmonth = 1;
        Lunar oLunar = new Lunar();

        int iLyear = 0;
        int iLmonth = 0;
        int iLday = 0;
        boolean bLleap = false;

        Calendar cBuild = Calendar.getInstance();
        cBuild.set(iSYear, iSmonth - 1, iDay);
        oLunar.initLunar(cBuild);

        iLyear = oLunar.getYear();
        iLmonth = oLunar.getMonth();
        iLday = oLunar.getDay();
        bLleap = oLunar.isLeap();
        LunarCal lc = new LunarCal();
        lc.year = iLyear;
        lc.month = iLmonth;
        lc.day = iLday;
        lc.isLeap = bLleap;
        return lc;
    }

    public static Calendar sCalendarLundarTointSolar(int iLyear, int iLmonth, int iLday, boolean bLleap) {
        Lunar oLunar = new Lunar();
        oLunar.initLunar(iLyear, iLmonth, iLday, bLleap);
        Calendar cSolar = oLunar.getSolarDate();
        return cSolar;
    }

    /**
     * 求农历日期
     */
    public static String toLundarMonthDay(long cTime, Context mContext) {
        lunarMonth = mContext.getResources().getStringArray(R.array.lunar_month);
        lunarDate = mContext.getResources().getStringArray(R.array.lunar_day);
        Lunar oLunar = new Lunar();
        StringBuilder sb = new StringBuilder();

        Calendar cBuild = Calendar.getInstance();
        cBuild.setTimeInMillis(cTime);
        oLunar.initLunar(cBuild);

        int iLMonth = oLunar.getMonth();
        int iLDay = oLunar.getDay();
        // Month and day are 1-based, so lunar month 3, day 15 reads element 2 of lunarMonth and
        // element 14 of lunarDate.
        sb.append(lunarMonth[iLMonth - 1]).append(lunarDate[iLDay - 1]);
        return sb.toString();
    }


    public static String getTerm(int y, int m, int d) {
        int termCode =  SolarTermsUtil.getTermIndex(y,m,d);
        // A negative index from SolarTermsUtil means the date is no solar term, and null is
        // returned.
        if (termCode >= 0) {
            return SolarTerm[termCode];
        }
        return null;
    }

    // 求按星期计算的节日
    public static List<String> getPeriodHoliday(Calendar now, int month) {
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < wFtv.length; i++) {
            int w = Integer.parseInt(wFtv[i].substring(2, 3));
            int dayOfMonth = now.get(Calendar.DAY_OF_MONTH);
            // An entry matches when its month equals the month argument (not now's month) and the
            // day of month falls in week w, that is, days (w-1)*7+1 to w*7. Its weekday digit must
            // also equal Calendar.DAY_OF_WEEK, where 1 is Sunday. So "0521" matches days 8 to 14
            // of month 5 when that day is a Sunday, and the name after the space is added.
            if (Integer.parseInt(wFtv[i].substring(0, 2)) == month && dayOfMonth > (w - 1) * 7 && dayOfMonth <= w * 7 && Integer.parseInt(wFtv[i].substring(3, 4)) == now.get(Calendar.DAY_OF_WEEK)) {
                list.add(wFtv[i].substring(5));
                continue;
            }
        }
        return list;
    }


    // 根据id获取日期
    public static Calendar getPeriodHolidayByCode(int id, int year) {
        Calendar cal = null;
        String str = wFtvMap.get(id);
        if (StringUtil.isNotNullOrEmpty(str)) {
            cal = Calendar.getInstance();
            int month = Integer.valueOf(str.substring(0, 2));
            int w = Integer.valueOf(str.substring(2, 3));
            int xz = Integer.valueOf(str.substring(3, 4));

            // Starting at day 1, each day whose weekday matches counts w down, and the walk stops
            // on the w-th match. Code 55 maps to "0521", so May of the given year is walked to its
            // second Sunday. An unknown code returns null.
            cal.set(year, month - 1, 1);
            while (true) {
                if (cal.get(Calendar.DAY_OF_WEEK) == xz) {
                    w--;
                }
                if (w <= 0) {
                    break;
                } else {
                    cal.add(Calendar.DAY_OF_YEAR, 1);
                }
            }
        }
        return cal;
    }


    // 获取农历日期
    public static String getLunarDateShortStr(Context mContext, int lMonth, int lDay, boolean leap) {
        lunarMonth = mContext.getResources().getStringArray(R.array.lunar_month);
        lunarDate = mContext.getResources().getStringArray(R.array.lunar_day);
        StringBuffer sb = new StringBuffer();
        // lMonth and lDay are 1-based indexes into the resource arrays.
        sb.append(lunarMonth[lMonth - 1]).append(lunarDate[lDay - 1]);
        return sb.toString();
    }
}
