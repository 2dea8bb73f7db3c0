package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbemex.danke.reminder.activity.CustomRepeatActivity;

/**
 * Count and unit wheels of a custom repeat ("every N days/weeks/months/years"). Count runs 1..99;
 * unit runs 1..4 for day, week, month and year, which CustomRepeatActivity reads modulo 4. Each
 * change the user makes goes to CustomRepeatActivity.UpdateUserData.
 */
public class RepeatDataPicker extends CountUnitPicker {

	private CustomRepeatActivity.UpdateUserData userInterface;

	public RepeatDataPicker(Context context, AttributeSet attrs) {
		super(context, attrs, 1, new String[]{"天", "周", "月", "年"});
	}

	@Override
	protected void countChanged(int count) {
		if (userInterface != null) {
			userInterface.updateCount(count);
		}
	}

	@Override
	protected void unitChanged(int unit) {
		if (userInterface != null) {
			userInterface.updateUnit(unit);
		}
	}

	public void setUserInterface(CustomRepeatActivity.UpdateUserData userInterface) {
		this.userInterface = userInterface;
	}

	public void setUniteValue(int unit) {
		unitPicker.setValue(unit);
	}

	public int getCountValue() {
		return countPicker.getValue();
	}

	public int getUniteValue() {
		return unitPicker.getValue();
	}
}
