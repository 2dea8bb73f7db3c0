package com.dalbemex.danke.reminder.task;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

/**
 * Rows of DelayDialog, one per delay text; no row is marked. The dialog reads the clicked row's
 * delay_time.
 */
public class DelayTimeAdapter extends SingleChoiceAdapter {

	public DelayTimeAdapter(String[] times, Context context) {
		super(context, times, R.layout.delay_time_item, R.id.delay_time, -1);
	}
}
