/*
 * Shows an upgrade prompt with the new version number and release text. It has a button that
 * starts the download through UpgradeService and a button that only closes the prompt. When built
 * with auto set, it also shows a toggle for the stored automatic-upgrade preference. showDialog
 * does all the layout, text and listener work and then shows the window.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.upgrade.UpgradeService;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;

public class NextVersionUpdateDialog extends Dialog {

    private TextView version_title, upgrade_now, upgrade_nextTime, next_version_number,upgrade_content,upgrade_auto;
    
    private View version_view;
    
    private UpgradeService mUpgradeService;
    
    private boolean auto;
    
    private Context mContext;

    private Window windowDialog = null;

    public NextVersionUpdateDialog(Context context,UpgradeService mUpgradeService,boolean auto) {
        super(context, R.style.bottom_list_dialog);
        mContext = context;
        this.mUpgradeService = mUpgradeService;
        this.auto = auto;
    }
    
    public void showDialog(String version, String text) {
        setContentView(R.layout.next_version_update_dialog);
        version_view = findViewById(R.id.version_update_main);
        upgrade_content = (TextView) findViewById(R.id.upgrade_content);
        upgrade_now = (TextView) findViewById(R.id.upgrade_now);
        upgrade_nextTime = (TextView) findViewById(R.id.upgrade_nextTime);
        version_title = (TextView) findViewById(R.id.version_title);
        next_version_number = (TextView) findViewById(R.id.next_version_number);
        upgrade_auto = (TextView) findViewById(R.id.upgrade_auto);
        // The panel spans the full width minus equal side margins and takes 80% of the screen
        // height, truncated to an int. On a 1920-pixel-tall screen that gives 1536 pixels, centred
        // vertically.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,(int) (Setting.getScreenHeight(mContext) * 0.8));
        params.setMargins(mContext.getResources().getDimensionPixelSize(R.dimen.version_dialog_side_margin), 0, mContext.getResources().getDimensionPixelSize(R.dimen.version_dialog_side_margin), 0);
        params.gravity = Gravity.CENTER_VERTICAL;
        version_view.setLayoutParams(params);

        // A null or empty argument keeps whatever text the layout already shows.
        if(StringUtil.isNotNullOrEmpty(version)) {
            next_version_number.setText(version);
        }
        if(StringUtil.isNotNullOrEmpty(text)){
            upgrade_content.setText(text);
        }
        // The toggle appears only when the constructor's auto flag is true, and its icon starts
        // from the stored preference.
        if(auto){
            upgrade_auto.setVisibility(View.VISIBLE);
            if(Setting.getUpgradeAuto(mContext)) {
                upgrade_auto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upgrade_auto_on, 0, 0, 0);
            }else {
                upgrade_auto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upgrade_auto_off, 0, 0, 0);
            }
            upgrade_auto.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    // Each tap flips the stored preference and swaps the icon to match, so the
                    // icon and the setting stay in step.
                    if(Setting.getUpgradeAuto(mContext)) {
                        Setting.setUpgradeAuto(mContext, false);
                        upgrade_auto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upgrade_auto_off, 0, 0, 0);
                    }else {
                        upgrade_auto.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upgrade_auto_on, 0, 0, 0);
                        Setting.setUpgradeAuto(mContext, true);
                    }
                }
            });
        }else {
            upgrade_auto.setVisibility(View.GONE);
        }
        
        upgrade_now.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The prompt is dismissed before the download starts, so the service call runs
                // with the prompt already gone.
                dismiss();
                mUpgradeService.downloadUpgrade();
            }
        });
        upgrade_nextTime.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        toBlodFont(version_title);
        windowDialog = this.getWindow();
        windowDialog.setWindowAnimations(R.style.tip_dialog_anim);
        show();
    }

    /**
     * Turns on the paint's simulated bold stroke instead of switching to a bold typeface, and it
     * changes only the given TextView's paint.
     */
    public void toBlodFont(TextView tv) {
        TextPaint tp = tv.getPaint(); 
        tp.setFakeBoldText(true);
    }
}
