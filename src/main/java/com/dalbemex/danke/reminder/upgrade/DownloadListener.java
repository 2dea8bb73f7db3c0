/*
 * Callbacks that DownloadThread calls with the bean's message id when a download completes or
 * fails.
 */
package com.dalbemex.danke.reminder.upgrade;

public interface DownloadListener {

    public void onFinish(String msgId);

    public void onError(String msgId);
}
