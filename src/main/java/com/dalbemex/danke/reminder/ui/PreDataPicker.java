package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.dalbemex.danke.reminder.activity.CustomPreActivity;

/**
 * Count and unit wheels of the custom advance reminder. Count runs 0..99; unit runs 1..6 (minute,
 * hour, day, week, month, year, the AlarmPreType values). Each change the user makes goes to
 * CustomPreActivity.UpdateUserPreData.
 */
public class PreDataPicker extends CountUnitPicker {

	private CustomPreActivity.UpdateUserPreData userInterface;

	public PreDataPicker(Context context, AttributeSet attrs) {
		super(context, attrs, 0, new String[]{"分钟", "小时", "天", "周", "月", "年"});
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

	public void setUserInterface(CustomPreActivity.UpdateUserPreData userInterface) {
		this.userInterface = userInterface;
	}

	public void setUnitValue(int unit) {
		unitPicker.setValue(unit);
	}
}
