package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout that reports its size changes, which is how a screen sees the soft keyboard open
 * (the height shrinks) and close (the height grows).
 */
public class CustomLinearLayout extends LinearLayout {

	public interface KeyboardChangeListener {
		/** Same arguments as onSizeChanged: new width and height, then the old ones. */
		void onKeyboardChange(int w, int h, int oldw, int oldh);
	}

	private KeyboardChangeListener keyboardChangeListener;

	public CustomLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnKeyboardChangeListener(KeyboardChangeListener listener) {
		this.keyboardChangeListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (keyboardChangeListener != null) {
			keyboardChangeListener.onKeyboardChange(w, h, oldw, oldh);
		}
	}
}
