package com.dalbemex.danke.reminder.config;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Where the app keeps its files: under its own folder of external storage
 * (Android/data/&lt;package&gt;/files). Each getter creates its folder if missing, because callers
 * create files in it straight away.
 */
public class Config {
	private static final String PACKAGE = "com.dalbemex.danke.reminder";

	private static String appDir(String name) {
		File dir = new File(Environment.getExternalStorageDirectory(), "Android" + File.separator + "data"
				+ File.separator + PACKAGE + File.separator + "files" + File.separator + name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	private static String appDir(Context context, String name) {
		File dir = context.getExternalFilesDir(name);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	/** Friends' photos, one file per server id (and the fallback device serial number). */
	public static String getFriendPhotoPath() {
		return appDir("photo");
	}

	/** Task stamp photos, one file per stamp name (also crop/camera scratch files). */
	public static String getStampTempPath() {
		return appDir("stamp");
	}

	/** Holiday images, one file per holiday code. */
	public static String getHolidayPath() {
		return appDir("holiday");
	}

	/** Holiday welcome-screen images, one file per holiday code. */
	public static String getHolidayWelcomePath() {
		return appDir("holiday_welcome");
	}

	/** Where the downloaded upgrade apk is stored. */
	public static String getSelfUpgradePath(Context context) {
		return appDir(context, "upgrade");
	}

	/** Scratch folder for downloads in progress. */
	public static String getShareTmpFolder(Context context) {
		return appDir(context, "tmp");
	}
}
