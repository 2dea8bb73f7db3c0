/*
 * Analytics wrappers that forward to Umeng's MobclickAgent unless debug mode is set through
 * setDebug. The session methods do nothing, and onEvent forwards only the event id, without
 * params.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class FlurryUtil {
    /**
     * False by default, so calls are forwarded until setDebug(true) is called.
     */
    private static boolean isDebug = false;

    public static void setDebug(boolean isDebug) {
        FlurryUtil.isDebug = isDebug;
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> params) {
        if (!isDebug) {
            MobclickAgent.onEvent(context, eventId);
        }
    }

    public static void onResume(Context context) {
        if (!isDebug) {
            MobclickAgent.onResume(context);
        }
    }

    public static void onPause(Context context) {
        if (!isDebug) {
            MobclickAgent.onPause(context);
        }
    }

    public static void onError(Context context) {
        if (!isDebug) {
            MobclickAgent.onError(context);
        }
    }
}
