/*
 * Helpers for the local account. They build a default nickname from the device model and cut the
 * SIM line number to 11 digits. They also keep a per-friend photo cache as files named by client
 * id under Config's friend-photo folder.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

import java.io.File;
import java.util.UUID;

public class AccountUtil {

    /**
     * 以设备型号作为默认的昵称，型号为空时使用UUID
     */
    public static String createNickName() {
        String nickName = Build.MODEL;
        if (nickName == null || StringUtil.isNullOrEmpty(nickName.trim())) {
            // Hyphens are removed, so the fallback is 32 hex characters.
            nickName = UUID.randomUUID().toString().replaceAll("-", "");
        }
        return nickName;
    }

    /**
     * 获取手机电话号码
     */
    public static String getPhoneNumber(Context context) {
        String phone = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        phone = tm.getLine1Number();
        // Non-digits are stripped and only the last 11 digits are kept: "+86 12345678901" becomes
        // "8612345678901" and then "12345678901". A result with fewer than 11 digits gives null.
        if (phone != null) {
            phone = phone.replaceAll("\\D", "");
            if (phone.length() >= 11) {
                int length = phone.length();
                phone = phone.substring(length - 11, length);
            } else {
                phone = null;
            }
        }
        return phone;
    }

    /**
     * 下载好友头像图片
     */
    public static void downloadFriendPhoto(IDaJsonService jsonService, ClientVO vo) {
        if (!StringUtil.isNullOrEmpty(vo.getPhotoUri())) {
            String photoPath = Config.getFriendPhotoPath() + File.separator + vo.getId();

            try {
                File photoFile = new File(photoPath);
                // An existing file whose MD5 matches the server's photoMd5 is kept and not
                // downloaded again; otherwise the download overwrites it.
                if (!photoFile.exists()) {
                    photoFile.createNewFile();
                } else {
                    String md5 = DigestUtils.md5Hex(photoFile);
                    if (md5.equals(vo.getPhotoMd5())) {
                        return;
                    }
                }

                // A failed download that leaves the file empty deletes it, so
                // getLocalFriendPhotoPath returns null for that id instead of an empty file's
                // path.
                if (!jsonService.downloadFile(vo.getPhotoUri(), photoFile) && photoFile.length() == 0) {
                    photoFile.delete();
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取好友头像图片在本地的路径
     */
    public static String getLocalFriendPhotoPath(Long id) {
        // Uses the same path scheme as downloadFriendPhoto and returns null when no file exists
        // for the id.
        String photoPath = Config.getFriendPhotoPath() + File.separator + id;
        File photoFile = new File(photoPath);
        if (!photoFile.exists()) {
            photoPath = null;
        }
        return photoPath;
    }
}
