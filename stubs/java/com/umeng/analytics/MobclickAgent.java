/*
 * Stand-in for the Umeng analytics class com.umeng.analytics.MobclickAgent. The served
 * com.umeng.umsdk:analytics lacks onError(Context), which util.FlurryUtil calls, and analytics are
 * reported to Umeng's servers, which are not here: each call does nothing. Only the members the app calls.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onError(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onPause(Context context) {
	}

	public static void onResume(Context context) {
	}
}
