/*
 * Base class for the app's dialogs. The constructor inflates a layout, stores the argument bundle
 * and calls init. init strips the title, makes the window background transparent, places the
 * window near the top, wires buttons by style and sets the inflated view as content. Subclasses
 * supply getDialogId and may override init or the empty button hooks. The back key and the default
 * single-button listener both close through closeDialog.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.dalbemex.danke.reminder.R;

public abstract class AbstractDialog extends Dialog {
    protected Context mContext = null;
    protected Handler mHandler = new Handler();
    protected Button mLeftBtn = null;
    protected Button mRightBtn = null;
    private Button mSingleButton;
    private ViewGroup mSingleButtonLayout;
    protected View mDialogView = null;
    protected Bundle mArgs = null;

    /**
     * Each style carries a value from 0 to 3, and init compares styles through getValue.
     */
    public enum DialogButtonsStyle {
        SINGLE_BUTTON(0), TWO_BUTTONS(1), THREE_BUTTONS(2), OTHER(3);

        private int value;

        public int getValue() {
            return value;
        }

        DialogButtonsStyle(int value) {
            this.value = value;
        }
    }

    public AbstractDialog(Context context, int layoutID, Bundle args, DialogButtonsStyle buttons, int dialogBackStyle) {
        super(context, dialogBackStyle);

        mContext = context;
        mDialogView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutID,
                null, false);

        setArgs(args);
        // init is called from this constructor, so an overriding init runs before the subclass's
        // own field initializers and constructor body. It may rely only on fields set here.
        init(buttons);
    }

    protected abstract int getDialogId();

    public void setArgs(Bundle args) {
        mArgs = args;
    }

    /**
     * With an owner activity, removeDialog dismisses the dialog and also drops the activity's
     * managed dialog for getDialogId(). Without one, only dismiss is called.
     */
    protected void closeDialog() {
        if (getOwnerActivity() == null) {
            dismiss();
        } else {
            getOwnerActivity().removeDialog(getDialogId());
        }
    }

    public void dismiss() {
        super.dismiss();
    }

    protected void init(DialogButtonsStyle buttons) {


        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // requestFeature has to come before the setContentView at the end of this method, or the
        // window rejects it.
        window.requestFeature(Window.FEATURE_NO_TITLE);


        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        param.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // The window sits at the top, centred horizontally, 50 pixels down from the top edge.
        param.y = 50;
        window.setAttributes(param);


        // SINGLE_BUTTON and OTHER set up no buttons here
        if (buttons.getValue() == DialogButtonsStyle.TWO_BUTTONS.getValue()) {
            initLeftRightButtons(mDialogView);
        } else if (buttons.getValue() == DialogButtonsStyle.THREE_BUTTONS.getValue()) {
            initLeftRightButtons(mDialogView);
            initMiddleButton(mDialogView);
        }

        setContentView(mDialogView);
    }

    protected void initLeftRightButtons(View view) {
    }

    protected void initMiddleButton(View view) {
    }

    /**
     * The button and its surrounding bottom layout get the same listener, so a tap on either
     * closes the dialog by default. setSingleButtonListener needs this method to have run first,
     * since it uses the two fields found here.
     */
    protected void initSingleButton(View view) {
        mSingleButton = (Button) view.findViewById(R.id.dialog_singl_btn);
        mSingleButtonLayout = (ViewGroup) view.findViewById(R.id.dialog_bottom_layout);
        setSingleButtonListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });
    }

    public void setSingleButtonListener(final View.OnClickListener l) {
        mSingleButton.setOnClickListener(l);
        mSingleButtonLayout.setOnClickListener(l);
    }

    @Override
    public void onBackPressed() {
        closeDialog();
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // The menu key is forwarded to the host activity when the context is one, and the dialog
        // still handles the event afterwards.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            if (mContext instanceof Activity) {
                ((Activity) mContext).dispatchKeyEvent(event);
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
