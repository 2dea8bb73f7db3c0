package com.dalbemex.danke.reminder.timepicker;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Minute wheel of AlarmDatePickerActivity: the same wheel and callback as TimeHourPicker, with the
 * range the screen sets (0..59).
 */
public class TimeMinutePicker extends TimeHourPicker {

	public TimeMinutePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
