package com.dalbemex.danke.reminder.task;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

/**
 * Rows of SleepWhileDialog (cancel, 5, 15, 30 minutes). The dialog reads the clicked row's title.
 */
public class SlideDelayTimeAdapter extends SingleChoiceAdapter {

	public SlideDelayTimeAdapter(String[] times, Context context, int currentSelected) {
		super(context, times, R.layout.slide_delay_item, R.id.title, currentSelected);
	}
}
