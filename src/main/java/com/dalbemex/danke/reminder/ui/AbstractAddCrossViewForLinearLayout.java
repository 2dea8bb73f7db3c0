package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Base of the "add" row (CrossAddViewForTime). It is swiped and cleared exactly like the other
 * cross rows.
 */
public abstract class AbstractAddCrossViewForLinearLayout extends AbstractCrossViewForLinearLayout {

	public AbstractAddCrossViewForLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
