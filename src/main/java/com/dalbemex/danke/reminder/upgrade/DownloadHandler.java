/*
 * Turns download messages from DownloadThread into a single ongoing status-bar notification and
 * into toasts. Each message carries the DownloadThread in obj. Code 0 builds the notification, 1
 * updates its percentage and progress bar, and 2 removes it after success. Codes -1 and -100
 * remove it and toast the bean's name followed by an error or stop text. The field n is shared
 * between messages, so progress updates are dropped until a code-0 message has built it. Every
 * notify and cancel uses mergeNotificationNum (-1) as the id, so a new notification replaces the
 * old one.
 */
package com.dalbemex.danke.reminder.upgrade;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;

public class DownloadHandler extends Handler {
    private static final String TAG = DownloadHandler.class.getSimpleName();

    private Context context;
    private Notification n;
    private NotificationManager notificationManager = null;
    private int mergeNotificationNum;

    public DownloadHandler(Context context) {
        super();
        this.mergeNotificationNum = -1;
        this.n = null;
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds the notification from a custom layout showing the given name and "0%", and posts it
     * at once. Tapping it opens the app's launch activity with the extra "notice_to_place" set to
     * "download".
     */
    private Notification setUpSingleNotification(int id, String name) {
        Notification n = new Notification(android.R.drawable.stat_sys_download, "", System.currentTimeMillis());
        n.flags = Notification.FLAG_ONGOING_EVENT;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notify_downing_file);
        contentView.setTextViewText(R.id.downing_item_txt, name);
        contentView.setImageViewResource(R.id.download_icon, android.R.drawable.stat_sys_download);
        contentView.setTextViewText(R.id.downing_item_progress_text, "0%");
        n.contentView = contentView;

        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        intent.putExtra("notice_to_place", "download");

        // FLAG_UPDATE_CURRENT makes an existing PendingIntent with request code 0 take the new
        // intent's extras.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        n.contentIntent = contentIntent;
        notificationManager.notify(mergeNotificationNum, n);
        return n;
    }

    @Override
    public void handleMessage(Message msg) {
        DownloadThread catcher = (DownloadThread) msg.obj;
        catcher.getBean();
        switch (msg.what) {
        case -100:
            notificationManager.cancel(mergeNotificationNum);
            Toast.makeText(context, catcher.getBean().getName() + context.getString(R.string.download_stop),
                    Toast.LENGTH_LONG).show();
            break;
        case -1:
            notificationManager.cancel(mergeNotificationNum);
            Toast.makeText(context, catcher.getBean().getName() + context.getString(R.string.download_error),
                    Toast.LENGTH_LONG).show();
            break;
        case 0:

            n = setUpSingleNotification(mergeNotificationNum, context.getString(R.string.download_ready));
            break;
        case 1:
            if (n != null) {
                RemoteViews contentView = n.contentView;
                // The percentage is 100 × bytes read ÷ total, rounded. For example, 512000 of
                // 2048000 bytes gives 25, which is shown as "25%" and as bar value 25 out of 100.
                long rate = Math.round(100.0 * catcher.getHasRead() / (catcher.getFileSize()));
                contentView.setTextViewText(R.id.downing_item_progress_text, rate + "%");
                contentView.setProgressBar(R.id.downing_item_progress, 100, new Long(rate).intValue(), false);
                // Notifying again with the same Notification object pushes the changed RemoteViews
                // to the status bar.
                notificationManager.notify(mergeNotificationNum, n);
            }
            break;
        case 2:
            notificationManager.cancel(mergeNotificationNum);

            break;
        }
    }

}
