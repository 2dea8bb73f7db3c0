package com.dalbemex.danke.reminder.task;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

/**
 * Rows of HolidayDialog: how many days ahead holidays are shown (R.array.holiday_time, 3, 7, 15
 * and 30 days).
 */
public class HolidayAdapter extends SingleChoiceAdapter {

	public HolidayAdapter(Context context, int currentSelected) {
		super(context, context.getResources().getStringArray(R.array.holiday_time),
				R.layout.task_repeat_item, R.id.text, currentSelected);
	}
}
