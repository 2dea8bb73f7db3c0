package com.dalbemex.danke.reminder.adapter;

import android.content.Context;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.task.SingleChoiceAdapter;

/**
 * Rows of AdvanceWarningDialog: remind on the day, 1, 3 or 7 days before (R.array.remind_before,
 * the texts the birthday screen shows for preCount 0, 1, 3, 7).
 */
public class BirthdayRemindBeforeAdapter extends SingleChoiceAdapter {

	public BirthdayRemindBeforeAdapter(Context context, int selectedItem) {
		super(context, context.getResources().getStringArray(R.array.remind_before),
				R.layout.task_repeat_item, R.id.text, selectedItem);
	}

	public void setSelectedItem(int selectedItem) {
		setCurrentSelected(selectedItem);
	}
}
