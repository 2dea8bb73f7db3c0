package com.dalbemex.danke.reminder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbemex.danke.reminder.service.UserinfoService;

/**
 * The daily contact-friend sync alarm set by UserinfoService. A running UserinfoService syncs
 * through its own receiver; when it is not running, starting it runs the sync.
 */
public class RefreshContactClientReceiver extends BroadcastReceiver {
	private static final String INTENT_REFRESH_CONTACT_CLIENT = "com.dalbemex.danke.reminder.receiver.RefreshContactClientReceiver.INTENT_REFRESH_CONTACT_CLIENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (INTENT_REFRESH_CONTACT_CLIENT.equals(intent.getAction())) {
			context.startService(new Intent(context, UserinfoService.class));
		}
	}
}
