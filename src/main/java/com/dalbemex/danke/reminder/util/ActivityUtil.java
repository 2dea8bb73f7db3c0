/*
 * Starts MainActivity with optional extras from any Context, through a lazily created singleton
 * whose constructor ignores its context.
 */
package com.dalbemex.danke.reminder.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;

public class ActivityUtil {

    private static ActivityUtil instance;
    private static Object LOCK = new Object();

    /**
     * Double-checked creation under LOCK, so the instance is created only by the first call that
     * finds it null inside the lock.
     */
    public static ActivityUtil getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new ActivityUtil(context);
                }
            }
        }
        return instance;
    }

    private ActivityUtil(Context context) {
    }

    public void startMainActivity(Context context, Bundle bundle) {
        startActivityByStatus(context, bundle);
    }

    private void startActivityByStatus(Context context, Bundle bundle) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(context, intent, bundle, true);
    }

    private void startActivity(Context context, Intent intent, Bundle bundle, boolean overridePendingTransition) {
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // An Activity caller is finished after the launch and, when requested, gets the slide
        // animation. Android applies that animation only when overridePendingTransition directly
        // follows startActivity or finish. Other contexts need FLAG_ACTIVITY_NEW_TASK to start an
        // activity.
        if (context instanceof Activity) {
            context.startActivity(intent);
            ((Activity) context).finish();
            if (overridePendingTransition) {
                ((Activity) context).overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_left);
            }
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
