/*
 * Reports client errors by turning a throwable's stack trace into text. The text goes to the push
 * manager for upload, or, when there is none, into the local task database as a new upload task
 * keyed by a counter. createUserErrorVO wraps error text with the app version, device and client
 * identity.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.dankeassistant.server.json.vo.UserErrorVO;

import java.io.PrintWriter;
import java.io.StringWriter;

public class UserErrorUtil {

	/**
	 * Source of the task keys; it starts at 1 each time the class is loaded and is never stored.
	 */
	private static int errorCode = 1;
	
	public static String getNextErrorKey(){
		return String.valueOf(errorCode++);
	}
	
	public static void sendUserErrorToServer(Context context, Throwable ex){
		StringWriter writer;
		writer = new StringWriter();
		// The full stack trace text is used as the payload in both branches.
		ex.printStackTrace(new PrintWriter(writer));
		if (AssistantService.getPushManager(context) != null) {
			AssistantService.getPushManager(context).uploadUserErrorToServer(
					writer.toString());
		} else {
			// No push manager available: queue the error for a later upload
			TaskWithServer task = new TaskWithServer();
			task.setType(ITaskWithServerDBService.Type.UploadUserError.ordinal());
			task.setKey(getNextErrorKey());
			task.setContent(writer.toString());
			task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
			new TaskWithServerDBService(context).addTask(task);
		}
	}
	
	public static UserErrorVO createUserErrorVO(Context context, String errorInfo) {
		UserErrorVO vo = new UserErrorVO();
		try {
			PackageInfo pi = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0);
			vo.setAppVersionCode(String.valueOf(pi.versionCode));
			vo.setAppVersionName(pi.versionName);
			vo.setClientId(Setting.getServerId(context).toString());
			vo.setDeviceId(DeviceUtil.getDeviceId(context));
			vo.setDeviceName(Build.MODEL);
			vo.setErrorInfo(errorInfo);
			vo.setSdkVersionCode(String.valueOf(Build.VERSION.SDK_INT));
		} catch (Throwable e) {
			// Any failure while filling the fields, such as a missing package entry or a null
			// server id, returns null instead of a partly filled object.
			vo = null;
			e.printStackTrace();
		}
		return vo;
	}
	
}
