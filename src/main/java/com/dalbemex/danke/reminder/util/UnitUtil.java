package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.util.TypedValue;

public class UnitUtil {

	/**
	 * dp to px for the map screen's sizes.
	 */
	public static int dip2px(Context context, float dpValue) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
				context.getResources().getDisplayMetrics()));
	}
}
