package com.dalbemex.danke.reminder.receiver;

import android.content.Intent;

/**
 * Told by RefreshUserinfoReceiver that the shown user info must be read again.
 */
public interface IRefreshUser {
	void refreshUser(Intent intent);
}
