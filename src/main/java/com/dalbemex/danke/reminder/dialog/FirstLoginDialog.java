/*
 * Shows a first-login prompt with two choices, and both close the dialog and hand control back to
 * MainActivity. One starts the first-run guide at once; the other opens the user-info screen after
 * the delay given by the dialog_action_delay resource.
 */
package com.dalbemex.danke.reminder.dialog;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;

public class FirstLoginDialog extends AbstractDialog {

    private TextView layout_begin, layout_userinfo;
    
    public FirstLoginDialog(Context context,int layoutId,Bundle bundle,MainActivity mainActivity) {
        super(context, R.layout.first_login_dialog, bundle, DialogButtonsStyle.OTHER, R.style.custom_loading_dialog);
        mActivity = mainActivity;
    }

    private MainActivity mActivity;
    
    public void showDialog() {
        // Read on each showDialog call and used below as the postDelayed delay in milliseconds;
        // for example, a value of 300 opens the user-info screen 300 ms after the tap.
        long time = mContext.getResources().getInteger(R.integer.dialog_action_delay);
        layout_begin = (TextView) findViewById(R.id.first_login_begin);
        layout_userinfo = (TextView) findViewById(R.id.first_login_userinfo);
        layout_begin.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
                if(mActivity != null) {
                    mActivity.firstRunGuide();
                }
            }
        });
        layout_userinfo.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
                if(mActivity != null) {
                    // The new Handler binds to the looper of the thread running the click. The
                    // null check happens at tap time, not when the runnable fires.
                    new Handler().postDelayed(new Runnable(){
                        public void run() {
                            mActivity.intentToUserinfo();
                        }
                    }, time);
                }
            }
        });
        show();
        getWindow().setWindowAnimations(R.style.tip_dialog_anim);
    }

    @Override
    protected int getDialogId() {
        return 0;
    }
}
