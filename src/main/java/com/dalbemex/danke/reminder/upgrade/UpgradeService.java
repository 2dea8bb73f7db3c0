/*
 * Checks a remote XML descriptor for a newer build of the app, tells the user or the caller's
 * Handler about it, and downloads the package. checkCanUpgrade compares the descriptor's
 * versionCode with the installed one and stores the descriptor in the static upgradeVO.
 * downloadUpgrade and onFinish later read that field, so a check must run before a download.
 * Background checks run on a plain thread, and settings-screen checks run in an AsyncTask behind a
 * loading dialog. Results reach the caller's Handler as message codes 1 (newer version with its
 * info), 3 (no newer version), 4 (check failed) and 2 (download finished).
 */
package com.dalbemex.danke.reminder.upgrade;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.model.UpgradInfo;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.Setting;

import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class UpgradeService implements DownloadListener {

    /**
     * Caller's Handler from setHandler. checkSettingActivitySelfUpgrade posts to it directly, so
     * setHandler must be called before checkSettingUpgrade.
     */
    private Handler mHandler;
    private LoadingDialog loadingDialog;
    /**
     * Static, so all instances share the last descriptor fetched by checkCanUpgrade; it is
     * assigned even when no newer version is found.
     */
    private static UpgradeVO upgradeVO;
    private Context mContext;
    /**
     * DownloadHandler built from the same context and given to each DownloadThread, separate from
     * the caller's mHandler.
     */
    private Handler handler;

    public UpgradeService(Context context) {
        this.mContext = context;
        this.handler = new DownloadHandler(mContext);
    }

    public void setHandler(Handler mHandler) {
        this.mHandler = mHandler;
    }

    /**
     * Does nothing until a check has stored a descriptor. This instance is passed as the
     * DownloadListener so that onFinish reports completion, and files go to Config's shared temp
     * folder.
     */
    public void downloadUpgrade() {
        if (upgradeVO != null) {
            DownloadThread dt = new DownloadThread(this.mContext, this, upgradeVO, handler, Config.getShareTmpFolder(this.mContext));
            Thread thread = new Thread(dt);
            thread.start();
        }
    }

    /**
     * Runs off the calling thread. When a newer version exists, it broadcasts a show-dialog action
     * if MainActivity is visible; otherwise it posts a notification whose tap opens MainActivity
     * with the can-upgrade action. Exceptions are swallowed, so a failed check gives no signal.
     */
    public void checkUpgrade() {

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                boolean canUpgrade = isCanUpgrade();

                try {
                    if (canUpgrade) {
                        if (isCanUpgrade()) {
                            if (Global.getInstance().isMainActivityIsShow()) {
                                Intent in = new Intent();
                                in.setAction("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE_SHOW_DIALOG");
                                mContext.sendBroadcast(in);
                            } else {
                                Intent intent = new Intent(mContext, MainActivity.class);
                                intent.setAction("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE");

                                String title = mContext.getString(R.string.setting_activity_self_notification_upgrade);
                                String content = mContext.getString(R.string.setting_activity_self_notification_upgrade_content, mContext.getString(R.string.app_name));
                                NotificationUtil.showNotificationNotAutoCancel(mContext, 11534336, intent, title, title, content);
                                Setting.setLastShowUpgradeNotification(mContext);
                            }
                        }
                    }
                } catch (Exception e) {
                }

            }
        });
        thread.start();
    }

    /**
     * Posts code 1 with the version name and upgrade text when the remote versionCode is higher,
     * and code 3 with the context otherwise. Any Throwable propagates to checkSettingUpgrade,
     * which turns it into code 4.
     */
    private void checkSettingActivitySelfUpgrade() throws Throwable {
        boolean canUpgrade = checkCanUpgrade();

        if (canUpgrade) {
            String version = getUpgradeVO().versionName;
            String upgradeContent = getUpgradeVO().upgradeContent;
            UpgradInfo upgrade = new UpgradInfo(version, upgradeContent);
            mHandler.obtainMessage(1, upgrade).sendToTarget();
        } else {
            mHandler.obtainMessage(3, mContext).sendToTarget();
        }
    }

    /**
     * Must run on the UI thread, since it shows a dialog and a Toast and starts an AsyncTask.
     * Without a network it shows the toast and closes the dialog at once, posting no code.
     * Otherwise the check runs in doInBackground, and onPostExecute closes the dialog on the UI
     * thread after the message is posted.
     */
    public void checkSettingUpgrade() {
        loadingDialog = new LoadingDialog(mContext);
        loadingDialog.showDialog(10);
        if (ConnectionTools.isNetworkAvailable(mContext)) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        try {
                            checkSettingActivitySelfUpgrade();
                        } catch (Throwable e) {
                            Message message = new Message();
                            mHandler.obtainMessage(4, message).sendToTarget();
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    loadingDialog.dismiss();
                }

            }.execute();
        } else {
            Toast.makeText(mContext, R.string.network_error_message, Toast.LENGTH_SHORT).show();
            loadingDialog.dismiss();
        }

    }

    /**
     * Turns any failure of the check, such as a network or parse error, into false.
     */
    private boolean isCanUpgrade() {
        try {
            return checkCanUpgrade();
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only a strictly higher remote versionCode counts: with 12 installed, a remote 13 gives true
     * and a remote 12 gives false. On true, the descriptor is prepared for download as upgrade.apk
     * under Config's self-upgrade path, with its URL copied from fileUrl.
     */
    private boolean checkCanUpgrade() throws Throwable {
        boolean canUpgrade = false;

        PackageManager packageManager = mContext.getPackageManager();
        PackageInfo packageInfo = packageManager.getPackageInfo(mContext.getPackageName(), 0);
        int versionCode = packageInfo.versionCode;

        upgradeVO = getUpgradeVO();
        if (upgradeVO != null && upgradeVO.versionCode > versionCode) {
            canUpgrade = true;
            upgradeVO.setStoreName("upgrade.apk");
            upgradeVO.setStorePath(Config.getSelfUpgradePath(mContext));
            upgradeVO.setUrl(upgradeVO.fileUrl);
        }

        return canUpgrade;
    }

    /**
     * Fetches the descriptor with a GET request and pull-parses it. Each app start tag creates a
     * fresh UpgradeVO, so child tags before any app tag are skipped, and with several app elements
     * the last one wins. Returns null when there is no app element. nextText consumes each
     * element's text, and a non-numeric versionCode or fileSize throws NumberFormatException to
     * the caller.
     */
    public UpgradeVO getUpgradeVO() throws Throwable {
        UpgradeVO localeInfo = null;

        String data = FileUtil.getHtml("http://upgrade.example/reminder/upgrade.xml", null, "get");
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(new StringReader(data));

        // parse the upgrade descriptor
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String tagName = parser.getName();
                    if ("app".equals(tagName)) {
                        localeInfo = new UpgradeVO(mContext.getString(R.string.app_name));
                    } else if ("name".equals(tagName)) {

                    } else if ("packageName".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.packageName = parser.nextText();
                        }
                    } else if ("versionName".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.versionName = parser.nextText();
                        }
                    } else if ("versionCode".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.versionCode = Integer.parseInt(parser.nextText());
                        }
                    } else if ("iconUrl".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.iconUrl = parser.nextText();
                        }
                    } else if ("fileSize".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.fileLength = Long.parseLong(parser.nextText());
                        }
                    } else if ("fileUrl".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.fileUrl = parser.nextText();
                        }
                    } else if ("upgradeContent".equals(tagName)) {
                        if (localeInfo != null) {
                            localeInfo.upgradeContent = parser.nextText();
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    if ("app".equals(parser.getName())) {
                        if (localeInfo != null) {

                        }
                    }
                    break;
            }
            eventType = parser.next();

        }
        return localeInfo;
    }

    @Override
    public void onError(String url) {

    }

    /**
     * Reports code 2 with the shared descriptor, but only when a Handler has been set.
     */
    @Override
    public void onFinish(String url) {
        if (mHandler != null) {
            mHandler.obtainMessage(2, upgradeVO).sendToTarget();
        }
    }

}
