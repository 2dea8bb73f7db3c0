package com.dalbemex.danke.reminder.task;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

/**
 * Rows of AutoSleepDialog: off, 5, 15 and 30 minutes (rows 0..3). The dialog maps the clicked
 * row's auto_sleep_text back to a SleepWhileType by these texts.
 */
public class AutoSleepAdapter extends SingleChoiceAdapter {

	public AutoSleepAdapter(Context context, int currentSelected) {
		super(context, new String[]{context.getString(R.string.sleepwhiletype_dorefurbish),
				context.getString(R.string.sleep_five), context.getString(R.string.sleep_fifteen),
				context.getString(R.string.sleep_thirty)}, R.layout.auto_sleep_item, R.id.auto_sleep_text,
				currentSelected);
	}
}
