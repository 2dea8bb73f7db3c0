package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.dankeassistant.server.json.vo.UserFeedbackVO;

public class UserFeedbackUtil {

	/**
	 * Sends the user's feedback text to the server together with who sent it and from which
	 * device and app version.
	 */
	public static void sendUserFeedback(Context context, String content) {
		UserFeedbackVO vo = new UserFeedbackVO();
		vo.setContent(content);
		vo.setClientId(String.valueOf(Setting.getServerId(context)));
		vo.setDeviceId(DeviceUtil.getDeviceId(context));
		vo.setDeviceName(Build.MODEL);
		vo.setSdkVersionCode(String.valueOf(Build.VERSION.SDK_INT));
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			vo.setAppVersionCode(String.valueOf(pi.versionCode));
			vo.setAppVersionName(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		IDaJsonService jsonService = new DaJsonServiceImpl();
		jsonService.addUserFeedback(vo);
	}
}
