package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.dalbemex.danke.reminder.activity.CustomRepeatActivity;

/**
 * Count and unit wheels of a custom repeat ("every N days/weeks/months/years"). Count runs 1..99;
 * unit runs 1..4 for day, week, month and year, which CustomRepeatActivity reads modulo 4. Both
 * wrap around, and each change the user makes goes to CustomRepeatActivity.UpdateUserData; the
 * setters do not report.
 */
public class RepeatDataPicker extends LinearLayout {

	private static final String[] UNITS = {"天", "周", "月", "年"};

	private final NumberPicker countPicker;
	private final NumberPicker unitPicker;
	private CustomRepeatActivity.UpdateUserData userInterface;

	public RepeatDataPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		countPicker = new NumberPicker(context);
		countPicker.setMinValue(1);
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

	public void setUserInterface(CustomRepeatActivity.UpdateUserData userInterface) {
		this.userInterface = userInterface;
	}

	public void setCountValue(int count) {
		countPicker.setValue(count);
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
