package com.dalbemex.danke.reminder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by a screen for "async_userinfo_finish"; hands the event to that screen.
 */
public class AsyncUserinfoFinishReceiver extends BroadcastReceiver {
	private IAsyncUserinfo target;

	public AsyncUserinfoFinishReceiver(IAsyncUserinfo target) {
		this.target = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("async_userinfo_finish".equals(intent.getAction())) {
			target.asyncFinish();
		}
	}
}
