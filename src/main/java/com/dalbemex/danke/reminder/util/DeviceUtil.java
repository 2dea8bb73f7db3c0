/*
 * Returns a device identifier by trying sources in order: the IMEI, the hardware serial,
 * ANDROID_ID, an ID stored in a file, and finally a random UUID kept for the life of the process.
 */
package com.dalbemex.danke.reminder.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.config.Config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.UUID;

/**
 * 设备Util
 *
 */
public class DeviceUtil {

    private static final String TAG = DeviceUtil.class.getSimpleName();

    private static String sFallbackDeviceId;

    /**
     * 唯一识别的设备标识符imei
     */
    @SuppressLint("NewApi")
	public static String getDeviceId(Context context) {
        String deviceId = null;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        deviceId = tm.getDeviceId();
        // without an IMEI, fall back to the hardware serial where the platform provides it
        if (StringUtil.isNullOrEmpty(deviceId)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                deviceId = Build.SERIAL;
            }
        }
        // The IMEI or serial is accepted unless it is empty or equals a fixed rejected value, and
        // is then returned at once.
        if (!StringUtil.isNullOrEmpty(deviceId) && !"0123456789ABCDE".equals(deviceId)) {
            return deviceId;
        }

        deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if ("9774d56d682e549c".equals(deviceId) || StringUtil.isNullOrEmpty(deviceId)) {// 9774d56d682e549c手机换掉这个设备ID
            try {
                String path = Config.getFriendPhotoPath();
                File filePath = new File(path);
                if (!filePath.exists()) {
                    filePath.mkdirs();
                }
                // The file sits in Config's friend-photo folder. On first use it is created
                // holding a random UUID and afterwards read back, so the ID survives restarts
                // while the file exists. An empty file makes readLine return null, which falls
                // through to the per-process fallback.
                File file = new File(path + File.separator + "serialNumber.txt");
                if (file.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(file));
                    deviceId = br.readLine();
                    br.close();
                } else {
                    file.createNewFile();
                    deviceId = UUID.randomUUID().toString();
                    BufferedWriter buffer = new BufferedWriter(new FileWriter(file));
                    buffer.write(deviceId);
                    buffer.close();
                }
            } catch (Throwable e) {
                e.printStackTrace();
                deviceId = null;
            }
        }

        // Last resort: one random UUID per process, created under the class lock so concurrent
        // callers get the same value. It is not saved, so it changes after a restart.
        if(StringUtil.isNullOrEmpty(deviceId))
        {
            synchronized (DeviceUtil.class) {
                if (sFallbackDeviceId == null) {
                    sFallbackDeviceId = UUID.randomUUID().toString();
                }
                deviceId = sFallbackDeviceId;
            }
        }
        return deviceId;
    }

}
