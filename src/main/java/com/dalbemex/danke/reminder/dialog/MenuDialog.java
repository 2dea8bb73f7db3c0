/*
 * Shows a bottom menu for MainActivity whose entries open the settings, recovery, holiday and
 * birthday screens. init sets up the window and wires every entry. Each entry starts its activity,
 * applies a slide transition on MainActivity and then dismisses the menu, while the close button
 * and touches on the background only dismiss it. The settings and recovery entries also log an
 * event through FlurryUtil.onEvent.
 */
package com.dalbemex.danke.reminder.dialog;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.BirthdayActivity;
import com.dalbemex.danke.reminder.activity.HolidayActivity;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.RecoveryActivity;
import com.dalbemex.danke.reminder.activity.SettingActivity;
import com.dalbemex.danke.reminder.ui.list.MainTaskListView;
import com.dalbemex.danke.reminder.util.FlurryUtil;

public class MenuDialog extends AbstractDialog {

    private View layout_menu_recycle, layout_menu_holiday, layout_menu_birthday, layout_menu_setting;
    
    private View folderChooseLayout, layout_main_close_bottom;
    
    private ImageView holiday_line;
    
    private MainTaskListView mListView;
    
    private MainActivity mActivity;
    
    public MenuDialog(Context context,int layoutId,Bundle bundle,int style,MainActivity activity) {
        super(context, R.layout.menu_dialog, bundle, DialogButtonsStyle.OTHER, style);
        mActivity = activity;
        // Requires a non-null activity, because it is dereferenced here during construction.
        mListView = mActivity.returnList();
    }

    /**
     * Sets up a transparent, untitled window anchored at the bottom, then looks up and wires each
     * menu entry from mDialogView.
     */
    protected void init(DialogButtonsStyle mButtonsStyle) {
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // A window feature must be requested before content is set, so this call comes ahead of
        // setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // A fresh LayoutParams replaces the window's attributes as a whole. Only the gravity comes
        // from here; every other attribute keeps the default of a new LayoutParams.
        WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
        wmlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wmlp);
        setContentView(mDialogView);
        
        layout_menu_setting = mDialogView.findViewById(R.id.layout_menu_setting);
        layout_menu_recycle = mDialogView.findViewById(R.id.layout_menu_recycle);
        layout_menu_holiday = mDialogView.findViewById(R.id.layout_menu_holiday);
        layout_menu_birthday = mDialogView.findViewById(R.id.layout_menu_birthday);
        layout_main_close_bottom = mDialogView.findViewById(R.id.layout_main_close_bottom);
        folderChooseLayout = mDialogView.findViewById(R.id.menu_dialog_main);
        holiday_line = (ImageView)findViewById(R.id.holiday_line);
        // Any touch on the root layout that no child consumes closes the menu. Returning false
        // leaves the event to the view's own handling.
        folderChooseLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dismiss();
                return false;
            }
        });
        layout_menu_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingIntent = new Intent(mContext, SettingActivity.class);
                mContext.startActivity(settingIntent);
                // overridePendingTransition takes effect only when called right after starting an
                // activity, which is why it follows the launch directly.
                mActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                FlurryUtil.onEvent(mContext, "Main_ClickSettingBtn", null);
                dismiss();
            }
        });
        layout_menu_holiday.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, HolidayActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                dismiss();
            }
        });
        layout_menu_birthday.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, BirthdayActivity.class);
                mActivity.startActivity(intent);
                mActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                dismiss();
            }
        });
        layout_menu_recycle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent recycleIntent = new Intent(mContext, RecoveryActivity.class);
                mContext.startActivity(recycleIntent);
                mActivity.overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
                FlurryUtil.onEvent(mContext, "Main_ClickRecoveryBtn", null);
                dismiss();
            }
        });
        layout_main_close_bottom.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    protected int getDialogId() {
        // The menu reports id 1101, while the other AbstractDialog subclasses here return 0.
        return 1101;
    }

    @Override
    public void show() {
        super.show();
    }
}
