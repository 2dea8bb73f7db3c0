package com.dalbemex.danke.reminder.task;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

/**
 * Rows of BirthdayDialog: how many days ahead important days are shown (R.array.important_day_time,
 * 3, 7, 15 and 30 days).
 */
public class BirthdayTimeAdapter extends SingleChoiceAdapter {

	public BirthdayTimeAdapter(Context context, int currentSelected) {
		super(context, context.getResources().getStringArray(R.array.important_day_time),
				R.layout.task_repeat_item, R.id.text, currentSelected);
	}
}
