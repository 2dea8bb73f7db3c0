package com.dalbemex.danke.reminder.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.ui.NormalNumberPicker;

/**
 * Hour wheel of AlarmDatePickerActivity (and base of TimeMinutePicker). The range comes from the
 * screen and wraps around; each value the user turns to goes to the TimeChangedCallback.
 * setValue does not call it.
 */
public class TimeHourPicker extends NumberPicker {

	private AlarmDatePickerActivity.TimeChangedCallback callback;

	public TimeHourPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFormatter(NormalNumberPicker.TWO_DIGITS);
		setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (callback != null) {
					callback.getValue(newVal);
				}
			}
		});
	}

	public void setUserInterface(AlarmDatePickerActivity.TimeChangedCallback callback) {
		this.callback = callback;
	}
}
