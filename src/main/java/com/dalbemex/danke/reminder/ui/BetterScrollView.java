package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView of the time, birthday and get-up screens, which scroll it with smoothScrollTo to show
 * or hide their ring panel.
 */
public class BetterScrollView extends ScrollView {

	public BetterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
