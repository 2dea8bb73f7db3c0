package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.BirthdaySetTimeActivity;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.Lunar;

import java.util.Calendar;

/**
 * Year, month and day wheels of the birthday screen, in solar or lunar mode. The month is a 0-based
 * index; in a lunar year with a leap month L the list holds 13 months and index L is the leap
 * month (闰L). Lunar days run 1..30; solar days follow the month (a hidden year allows 29 Feb).
 * Each change the user makes goes to BirthdaySetTimeActivity.RefreshDescription.
 */
public class DatePicker extends LinearLayout {

	private static final int START_YEAR = 1901;
	private static final int END_YEAR = 2049;

	private final NumberPicker yearPicker;
	private final NumberPicker monthPicker;
	private final NumberPicker dayPicker;
	private final String[] lunarMonths;
	private final String[] lunarDays;
	private boolean isLunar = false;
	private BirthdaySetTimeActivity.RefreshDescription refreshDescription;

	public DatePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		lunarMonths = getResources().getStringArray(R.array.lunar_month);
		lunarDays = getResources().getStringArray(R.array.lunar_day);
		yearPicker = new NumberPicker(context);
		yearPicker.setMinValue(START_YEAR);
		yearPicker.setMaxValue(END_YEAR);
		yearPicker.setFormatter(new NumberPicker.Formatter() {
			@Override
			public String format(int value) {
				return value + "年";
			}
		});
		monthPicker = new NumberPicker(context);
		dayPicker = new NumberPicker(context);
		dayPicker.setMinValue(1);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				updateRanges();
				if (refreshDescription != null) {
					refreshDescription.resetText(getDateYear(), getDateMonth(), getDateDay());
				}
			}
		};
		for (NumberPicker picker : new NumberPicker[]{yearPicker, monthPicker, dayPicker}) {
			picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			picker.setOnValueChangedListener(listener);
			addView(picker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		Calendar today = Calendar.getInstance();
		updateDate(today, false, false);
	}

	public void setInterface(BirthdaySetTimeActivity.RefreshDescription refreshDescription) {
		this.refreshDescription = refreshDescription;
	}

	public int getDateYear() {
		return yearPicker.getValue();
	}

	public int getDateMonth() {
		return monthPicker.getValue();
	}

	public int getDateDay() {
		return dayPicker.getValue();
	}

	/**
	 * Shows the calendar's YEAR, MONTH (month index) and DAY_OF_MONTH as a lunar or solar date, and
	 * hides the year wheel when ignoreYear is set.
	 */
	public void updateDate(Calendar calendar, boolean isLunar, boolean ignoreYear) {
		this.isLunar = isLunar;
		yearPicker.setVisibility(ignoreYear ? View.GONE : View.VISIBLE);
		yearPicker.setValue(calendar.get(Calendar.YEAR));
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		updateRanges();
		monthPicker.setValue(Math.min(month, monthPicker.getMaxValue()));
		updateRanges();
		dayPicker.setValue(Math.min(day, dayPicker.getMaxValue()));
	}

	public void updateYearVisibility(boolean visible, boolean isLunar) {
		this.isLunar = isLunar;
		yearPicker.setVisibility(visible ? View.VISIBLE : View.GONE);
		updateRanges();
	}

	/** Puts the (hidden) year back to this solar year. */
	public void setDateToSolarInit() {
		yearPicker.setValue(Calendar.getInstance().get(Calendar.YEAR));
		updateRanges();
	}

	/** Puts the (hidden) year back to this lunar year. */
	public void setDateToLunarInit() {
		Calendar today = Calendar.getInstance();
		yearPicker.setValue(ChineseCalendar.sCalendarSolarToLundar(today.get(Calendar.YEAR),
				today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH)).year);
		updateRanges();
	}

	/** Rebuilds the month and day lists for the mode, year and month now shown. */
	private void updateRanges() {
		int year = yearPicker.getValue();
		String[] months;
		String[] days;
		if (isLunar) {
			int leap = Lunar.leapMonth(year);
			months = new String[leap > 0 ? 13 : 12];
			for (int i = 0; i < months.length; i++) {
				if (leap > 0 && i == leap) {
					months[i] = "闰" + lunarMonths[leap - 1];
				} else {
					months[i] = lunarMonths[leap > 0 && i > leap ? i - 1 : i];
				}
			}
			setLabels(monthPicker, 0, months);
			setLabels(dayPicker, 1, lunarDays);
		} else {
			months = new String[12];
			for (int i = 0; i < 12; i++) {
				months[i] = (i + 1) + "月";
			}
			setLabels(monthPicker, 0, months);
			Calendar cal = Calendar.getInstance();
			cal.clear();
			// With the year hidden, February keeps its 29th.
			cal.set(yearPicker.getVisibility() == View.VISIBLE ? year : 2000, monthPicker.getValue(), 1);
			days = new String[cal.getActualMaximum(Calendar.DAY_OF_MONTH)];
			for (int i = 0; i < days.length; i++) {
				days[i] = (i + 1) + "日";
			}
			setLabels(dayPicker, 1, days);
		}
	}

	private static void setLabels(NumberPicker picker, int min, String[] labels) {
		int value = picker.getValue();
		picker.setDisplayedValues(null);
		picker.setMinValue(min);
		picker.setMaxValue(min + labels.length - 1);
		picker.setDisplayedValues(labels);
		picker.setValue(Math.max(min, Math.min(value, min + labels.length - 1)));
	}
}
