/*
 * Reacts to upgrade messages on the looper of the thread that created it. Code 1 with an
 * UpgradInfo shows the update dialog with that version and content text. Code 2 with an UpgradeVO
 * opens the file at its full path through FileUtil.openFile. Codes 3 and 4 toast that no update is
 * needed or that the upgrade failed. Other codes, or an obj of the wrong type, are ignored. A
 * single NextVersionUpdateDialog is built in the constructor and reused for every code-1 message.
 */
package com.dalbemex.danke.reminder.upgrade;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.NextVersionUpdateDialog;
import com.dalbemex.danke.reminder.model.UpgradInfo;
import com.dalbemex.danke.reminder.util.FileUtil;

import java.io.File;

public class Setting_Upgradehandler extends Handler {

    private Context mContext;
    private NextVersionUpdateDialog updateDialog;

    public Setting_Upgradehandler(Context context, UpgradeService upgradeService, boolean isNeedCheck) {
        mContext = context;
        updateDialog = new NextVersionUpdateDialog(mContext, upgradeService, isNeedCheck);
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            if (msg.obj instanceof UpgradInfo) {
                UpgradInfo upgradInfo = (UpgradInfo) msg.obj;
                showUpgrade(upgradInfo.getVersionText(), upgradInfo.getContentText());
            }
            break;
        case 2:
            if (msg.obj instanceof UpgradeVO) {
                UpgradeVO obj = (UpgradeVO) msg.obj;
                FileUtil.openFile(mContext, new File(obj.getFullFilePath()), obj.getName());
            }
            break;
        case 3:
            showNotUpdate();
            break;
        case 4:
            showUpdateFailed();
            break;
        }
    }

    private void showNotUpdate() {
        Toast.makeText(mContext, mContext.getString(R.string.noneeed_update), Toast.LENGTH_SHORT).show();
    }

    private void showUpdateFailed() {
        Toast.makeText(mContext, mContext.getString(R.string.upgrade_failed), Toast.LENGTH_SHORT).show();
    }

    private void showUpgrade(String versionText, String contentText) {
        // While the dialog is on screen, further code-1 messages do not show it again.
        if (!updateDialog.isShowing()) {
            updateDialog.showDialog(versionText, contentText);
        }
    }
}
