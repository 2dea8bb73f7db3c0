package com.dalbemex.danke.reminder.task;

import android.content.Context;

import com.dalbemex.danke.reminder.R;

/**
 * Rows of RingVibrateWayDialog: the ring/vibrate ways of R.array.ring_way, whose index is the
 * stored ring way. The dialog reads the clicked row's ringtype_name.
 */
public class RingsVibrateAdapter extends SingleChoiceAdapter {

	public RingsVibrateAdapter(Context context, int currentSelected) {
		super(context, context.getResources().getStringArray(R.array.ring_way),
				R.layout.ringtype_item, R.id.ringtype_name, currentSelected);
	}
}
