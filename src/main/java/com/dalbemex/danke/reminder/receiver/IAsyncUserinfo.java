package com.dalbemex.danke.reminder.receiver;

/**
 * Told by AsyncUserinfoFinishReceiver when the user info has finished syncing.
 */
public interface IAsyncUserinfo {
	void asyncFinish();
}
