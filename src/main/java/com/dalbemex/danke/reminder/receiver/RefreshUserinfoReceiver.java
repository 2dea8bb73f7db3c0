package com.dalbemex.danke.reminder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered by the main screen for INTENT_UPDATE_USERINFO_ENTITY_ACTION; passes the intent on.
 */
public class RefreshUserinfoReceiver extends BroadcastReceiver {
	private IRefreshUser target;

	public RefreshUserinfoReceiver(IRefreshUser target) {
		this.target = target;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.dalbemex.danke.reminder.INTENT_UPDATE_USERINFO_ENTITY_ACTION".equals(intent.getAction())) {
			target.refreshUser(intent);
		}
	}
}
