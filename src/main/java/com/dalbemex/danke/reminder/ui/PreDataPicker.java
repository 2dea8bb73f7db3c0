package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.dalbemex.danke.reminder.activity.CustomPreActivity;

/**
 * Count and unit wheels of the custom advance reminder. Count runs 0..99; unit runs 1..6 (minute,
 * hour, day, week, month, year, the AlarmPreType values). Both wrap around, and each change the
 * user makes goes to CustomPreActivity.UpdateUserPreData; the setters do not report.
 */
public class PreDataPicker extends LinearLayout {

	private static final String[] UNITS = {"分钟", "小时", "天", "周", "月", "年"};

	private final NumberPicker countPicker;
	private final NumberPicker unitPicker;
	private CustomPreActivity.UpdateUserPreData userInterface;

	public PreDataPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		countPicker = new NumberPicker(context);
		countPicker.setMinValue(0);
		countPicker.setMaxValue(99);
		unitPicker = new NumberPicker(context);
		unitPicker.setMinValue(1);
		unitPicker.setMaxValue(UNITS.length);
		unitPicker.setDisplayedValues(UNITS);
		for (NumberPicker picker : new NumberPicker[]{countPicker, unitPicker}) {
			// The wheels are turned, not typed into.
			picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			addView(picker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		countPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (userInterface != null) {
					userInterface.updateCount(newVal);
				}
			}
		});
		unitPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (userInterface != null) {
					userInterface.updateUnit(newVal);
				}
			}
		});
	}

	public void setUserInterface(CustomPreActivity.UpdateUserPreData userInterface) {
		this.userInterface = userInterface;
	}

	public void setCountValue(int count) {
		countPicker.setValue(count);
	}

	public void setUnitValue(int unit) {
		unitPicker.setValue(unit);
	}
}
