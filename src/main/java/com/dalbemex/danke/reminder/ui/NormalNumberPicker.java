package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

/**
 * Wheel of NormalTimePicker: the platform NumberPicker (min/max/value, wrapping from max to min)
 * with a change listener that is handed this picker. setValue does not notify; only the user's
 * changes do.
 */
public class NormalNumberPicker extends NumberPicker {

	public interface OnValueChangeListener {
		void onValueChange(NormalNumberPicker picker, int oldVal, int newVal);
	}

	public NormalNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFormatter(TWO_DIGITS);
	}

	public void setOnValueChangedListener(final OnValueChangeListener listener) {
		super.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				listener.onValueChange(NormalNumberPicker.this, oldVal, newVal);
			}
		});
	}

	/** Shows 0..59 as 00..59. */
	public static final NumberPicker.Formatter TWO_DIGITS = new NumberPicker.Formatter() {
		@Override
		public String format(int value) {
			return String.format("%02d", value);
		}
	};
}
