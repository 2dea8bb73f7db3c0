/*
 * Shows a non-cancelable waiting dialog with an animated icon and a message chosen by an integer
 * type. showDialog sets the message, shows the window and restarts the animation. For type 0 it
 * also sets a one-shot alarm that broadcasts a timeout action. refreshView swaps the message while
 * the dialog stays up, and dismiss stops the animation before closing.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;

public class LoadingDialog extends Dialog {
    
    private Context mContext;

    private TextView loadingProgresstv;
    
    private AnimationDrawable waitNetworkAnim;
    
    private int mType = -1;
    
    private View load_main_view;
    
    
    public LoadingDialog(Context context) {
        super(context, R.style.custom_loading_dialog);
        mContext = context;
    }

    public void showDialog(int type) {
        setContentView(R.layout.loading_dialog);
        mType = type;
        setCancelable(false);
        
        load_main_view = (View)findViewById(R.id.load_main);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        load_main_view.setLayoutParams(params);
        
        loadingProgresstv = (TextView) findViewById(R.id.loadingTV);
        // The layout must give the text view an AnimationDrawable as its top drawable (index 1),
        // or this cast fails. Setting it back with intrinsic bounds sizes it to its natural
        // dimensions.
        waitNetworkAnim = (AnimationDrawable)loadingProgresstv.getCompoundDrawables()[1];
        loadingProgresstv.setCompoundDrawablesWithIntrinsicBounds(null, waitNetworkAnim, null, null);
        // The literal types 0 to 10 and 12 to 14, plus the map activity's LOADINGMAP constant,
        // each pick a message, and several of them share a text. Any other value keeps the
        // layout's default text.
        if(type == 0) {
            loadingProgresstv.setText(R.string.loading_sync_data);
        }else if(type == 1) {
            loadingProgresstv.setText(R.string.loading_connect_server);
        }else if(type == 2) {
            loadingProgresstv.setText(R.string.loading_sync_friends);
        }else if(type == 3) {
            loadingProgresstv.setText(R.string.loading_import_holiday);
        }else if(type == 4) {
            loadingProgresstv.setText(R.string.loading_import_holiday);
        }else if(type == 5) {
            loadingProgresstv.setText(R.string.loading_processing);
        }else if(type == 6) {
            loadingProgresstv.setText(R.string.loading_import_birthday);
        }else if(type == 7) {
            loadingProgresstv.setText(R.string.loading_processing);
        }else if(type == 8) {
            loadingProgresstv.setText(R.string.loading_saving);
        }else if(type == 9) {
            loadingProgresstv.setText(R.string.loading_uploading);
        }else if(type == 10) {
            loadingProgresstv.setText(R.string.loading_sync_offline);
        }else if(type == BaiduMapActivity.LOADINGMAP) {
            loadingProgresstv.setText(R.string.loading_map);
        }else if(type == 12) {
            loadingProgresstv.setText(R.string.loading_map);
        }else if(type == 13) {
            loadingProgresstv.setText(R.string.loading_check_account);
        }else if(type == 14) {
            loadingProgresstv.setText(R.string.loading_please_wait);
        }
        show();
        
        // start does nothing on an animation that is already running, so the animation is stopped
        // first and then begins again from its first frame.
        if(waitNetworkAnim.isRunning()) {
            waitNetworkAnim.stop();
        }
        waitNetworkAnim.start();
        // The alarm uses RTC_WAKEUP, so it fires even while the device sleeps. Request code 0 with
        // FLAG_UPDATE_CURRENT makes every type-0 show reuse the same PendingIntent, so each new
        // alarm replaces the earlier one.
        if(type == 0) {
            AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_LOADING_WAIT_TIMEOUT");
            PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            int timeoutSecond = mContext.getResources().getInteger(R.integer.loading_timeout_seconds);
            // The resource holds seconds; for example, 30 becomes an alarm 30000 ms past the
            // current wall-clock time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (timeoutSecond * 1000), pi);
        }
    }
    
    @Override
    public void dismiss() {
        // The null check covers a dismiss that comes before any showDialog call. Exceptions from
        // the platform dismiss are swallowed, so closing never throws to the caller.
        if(waitNetworkAnim != null && waitNetworkAnim.isRunning()) {
            waitNetworkAnim.stop();
        }
        try {
            super.dismiss();
        }catch(Exception e) {}
    }

    public void refreshView(int type) {
        // Needs a prior showDialog so the text view exists. Only types 2, 3, 4 and 6 change the
        // text, and type 3 here shows the task-sync text, not the holiday-import text that
        // showDialog uses for it.
        if(type == 2) {
            loadingProgresstv.setText(R.string.loading_sync_friends);
        }else if(type == 3) {
            loadingProgresstv.setText(R.string.loading_sync_tasks);
        }else if(type == 4) {
            loadingProgresstv.setText(R.string.loading_import_holiday);
        }else if(type == 6) {
            loadingProgresstv.setText(R.string.loading_import_birthday);
        }
    }
}
