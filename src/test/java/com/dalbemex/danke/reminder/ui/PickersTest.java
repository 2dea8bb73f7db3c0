package com.dalbemex.danke.reminder.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.BirthdaySetTimeActivity;
import com.dalbemex.danke.reminder.activity.CustomPreActivity;
import com.dalbemex.danke.reminder.activity.CustomRepeatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {
	private Activity screen;

	@Before
	public void setUp() {
		Host.reset();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	private <T extends View> T show(T picker) {
		screen.setContentView(picker, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		Host.settle(50);
		return picker;
	}

	/** The user taps the wheel's arrow: up to the next value or down to the one before. */
	private static void turn(NumberPicker wheel, boolean up) {
		String arrow = up ? "increment" : "decrement";
		wheel.findViewById(Resources.getSystem().getIdentifier(arrow, "id", "android")).performClick();
	}

	@Test
	public void timeWheelsWrapAroundAndReportTheTime() {
		NormalTimePicker picker = show(new NormalTimePicker(screen));
		final List<String> reported = new ArrayList<>();
		picker.setCurrentHour(23);
		picker.setCurrentMinute(59);
		picker.setOnTimeChangedListener(new NormalTimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(NormalTimePicker timePicker, int hour, int minute) {
				reported.add(hour + ":" + minute);
			}
		});
		NumberPicker hour = (NumberPicker) picker.findViewById(R.id.hour);
		NumberPicker minute = (NumberPicker) picker.findViewById(R.id.minute);
		assertEquals(0, hour.getMinValue());
		assertEquals(23, hour.getMaxValue());
		assertEquals(59, minute.getMaxValue());

		turn(minute, true);
		assertEquals(0, (int) picker.getCurrentMinute());
		turn(hour, true);
		assertEquals(0, (int) picker.getCurrentHour());
		turn(hour, false);
		assertEquals(23, (int) picker.getCurrentHour());
		assertEquals("[23:0, 0:0, 23:0]", reported.toString());
	}

	private static NumberPicker wheel(ViewGroup picker, int index) {
		return (NumberPicker) picker.getChildAt(index);
	}

	@Test
	public void repeatAndAdvanceWheelsKeepTheirRangesAndWrap() {
		final List<String> reported = new ArrayList<>();
		RepeatDataPicker repeat = show(new RepeatDataPicker(screen, null));
		repeat.setUserInterface(new CustomRepeatActivity.UpdateUserData() {
			public void updateUnit(int index) {
				reported.add("unit " + index);
			}

			public void updateCount(int index) {
				reported.add("every " + index);
			}

			public void updateText() {
			}
		});
		repeat.setCountValue(99);
		repeat.setUniteValue(4);
		turn(wheel(repeat, 0), true);
		turn(wheel(repeat, 1), true);
		turn(wheel(repeat, 1), false);
		assertEquals("[every 1, unit 1, unit 4]", reported.toString());

		reported.clear();
		PreDataPicker advance = show(new PreDataPicker(screen, null));
		advance.setUserInterface(new CustomPreActivity.UpdateUserPreData() {
			public void updateUnit(int value) {
				reported.add("unit " + value);
			}

			public void updateCount(int value) {
				reported.add("ahead " + value);
			}

			public void updateText() {
			}
		});
		advance.setCountValue(0);
		advance.setUnitValue(6);
		turn(wheel(advance, 0), false);
		turn(wheel(advance, 1), true);
		assertEquals("[ahead 99, unit 1]", reported.toString());
	}

	@Test
	public void birthdayDateWheelsFollowMonthLengthAndLeapMonth() {
		final List<String> reported = new ArrayList<>();
		DatePicker date = show(new DatePicker(screen, null));
		date.setInterface(new BirthdaySetTimeActivity.RefreshDescription() {
			public void resetText(int year, int month, int day) {
				reported.add(year + "-" + month + "-" + day);
			}
		});
		Calendar jan31 = Calendar.getInstance();
		jan31.set(2023, Calendar.JANUARY, 31);
		date.updateDate(jan31, false, false);
		turn(wheel(date, 1), true);
		assertEquals("[2023-1-28]", reported.toString());
		// with the year left out, February keeps its 29th
		date.updateDate(jan31, false, true);
		turn(wheel(date, 1), true);
		assertEquals(29, date.getDateDay());

		// lunar 2023 has a leap second month: 13 months, the third is 闰二月
		date.updateDate(jan31, true, false);
		NumberPicker months = wheel(date, 1);
		assertEquals(12, months.getMaxValue());
		assertEquals("闰二月", months.getDisplayedValues()[2]);
		assertEquals(30, wheel(date, 2).getMaxValue());
	}
}
