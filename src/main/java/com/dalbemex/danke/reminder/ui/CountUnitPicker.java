package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Count and unit wheels, the base of PreDataPicker and RepeatDataPicker. Count runs minCount..99;
 * unit runs 1..units.length. Both wrap around, and each change the user makes goes to
 * countChanged or unitChanged; the setters do not report.
 */
abstract class CountUnitPicker extends LinearLayout {

	protected final NumberPicker countPicker;
	protected final NumberPicker unitPicker;

	CountUnitPicker(Context context, AttributeSet attrs, int minCount, String[] units) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		countPicker = new NumberPicker(context);
		countPicker.setMinValue(minCount);
		countPicker.setMaxValue(99);
		unitPicker = new NumberPicker(context);
		unitPicker.setMinValue(1);
		unitPicker.setMaxValue(units.length);
		unitPicker.setDisplayedValues(units);
		NumberPicker.OnValueChangeListener listener = new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				if (picker == countPicker) {
					countChanged(newVal);
				} else {
					unitChanged(newVal);
				}
			}
		};
		for (NumberPicker picker : new NumberPicker[]{countPicker, unitPicker}) {
			// The wheels are turned, not typed into.
			picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
			picker.setOnValueChangedListener(listener);
			addView(picker, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
	}

	protected abstract void countChanged(int count);

	protected abstract void unitChanged(int unit);

	public void setCountValue(int count) {
		countPicker.setValue(count);
	}
}
