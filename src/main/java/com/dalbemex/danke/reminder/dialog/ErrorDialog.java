/*
 * Shows a one-button error tip whose message is chosen by an integer type, and uses that button to
 * close surrounding screens. showDialog fills the text, wires the button and shows the window. The
 * button dismisses the dialog and may finish the activity held in UserInitActivity.activity. It
 * then posts a delayed message, and the handler finishes the host activity when it is a
 * CustomPreActivity or CustomRepeatActivity.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.CustomPreActivity;
import com.dalbemex.danke.reminder.activity.CustomRepeatActivity;
import com.dalbemex.danke.reminder.activity.UserInitActivity;
import com.dalbemex.danke.reminder.activity.UserInitLoginActivity;

public class ErrorDialog extends AbstractDialog {

    private TextView account_tip_content;

    private TextView tip_cancel;

    long time = 0;

    /**
     * Holds the type from the latest showDialog call. The click listener reads it at tap time, so
     * the last shown type decides how the tip closes.
     */
    private int mType = -1;

    private Activity mActivity;
    
    public ErrorDialog(Context context,int layoutId,Bundle bundle,Activity activity,UserInitLoginActivity userInitloginActivity) {
        super(context, R.layout.error_dialog, bundle, DialogButtonsStyle.OTHER, R.style.custom_loading_dialog);
        time = mContext.getResources().getInteger(R.integer.dialog_action_delay);
        mActivity = activity;
    }

    public void showDialog(int type) {
        mType = type;
        account_tip_content = (TextView) findViewById(R.id.account_tip_content);
        // Types 0 to 7 each select their own message; any other value leaves whatever text the
        // view already holds.
        if (type == 0) {
            account_tip_content.setText(R.string.error_dialog_msg_0);
        }
        if (type == 1) {
            account_tip_content.setText(R.string.error_dialog_msg_1);
        }
        if (type == 2) {
            account_tip_content.setText(R.string.error_dialog_msg_2);
        }
        if (type == 3) {
            account_tip_content.setText(R.string.error_dialog_msg_3);
        }
        if (type == 4) {
            account_tip_content.setText(R.string.error_dialog_msg_4);
        }
        if (type == 5) {
            account_tip_content.setText(R.string.error_dialog_msg_5);
        }
        if (type == 6) {
            account_tip_content.setText(R.string.error_dialog_msg_6);
        }
        if(type == 7) {
            account_tip_content.setText(R.string.error_dialog_msg_7);
        }
        tip_cancel = (TextView) findViewById(R.id.tip_cancel);
        tip_cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Only type 0 also finishes the activity held in the static
                // UserInitActivity.activity field, and only when that field is set.
                if(mType == 0) {
                    if(UserInitActivity.activity != null) {
                        UserInitActivity.activity.finish();
                    }
                }
                // The host is finished 500 ms after the dismiss, through the handler, which
                // ignores the message's what value.
                handler.sendEmptyMessageDelayed(0,500);
            }
        });
        // This guard means calling showDialog again while the tip is visible only swaps the text
        // and listener instead of showing it a second time.
        if (!this.isShowing())
            show();
        getWindow().setWindowAnimations(R.style.tip_dialog_anim);
    }

    private Handler handler = new Handler(){
        public void dispatchMessage(Message msg) {
            if (mActivity != null && mActivity instanceof CustomPreActivity) {
                ((CustomPreActivity) mActivity).finishSelf();
            }
            if (mActivity != null && mActivity instanceof CustomRepeatActivity) {
                ((CustomRepeatActivity) mActivity).finishSelf();
            }
            super.dispatchMessage(msg);
        }
    };

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean value = true;
        // With either of those hosts every key event, Back included, is consumed and the dialog
        // stays open. For any other host, both the press and the release dismiss it before normal
        // key handling runs.
        if (mActivity != null && (mActivity instanceof CustomPreActivity || mActivity instanceof CustomRepeatActivity)) {
            value = true;
        } else {
            dismiss();
            value = super.dispatchKeyEvent(event);
        }

        return value;
    }

    @Override
    protected int getDialogId() {
        return 0;
    }
}
