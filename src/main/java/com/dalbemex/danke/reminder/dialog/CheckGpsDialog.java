/*
 * Shows a themed prompt about location: either an offer to open GPS settings or a location or
 * street lookup error. The caller builds it with a GoToSettingGps callback and then calls
 * showDialog, which sets the layout, wires the three buttons and picks which buttons and text
 * appear. Tapping the settings button schedules a message on the private handler and closes the
 * dialog. Half a second later the handler runs the callback.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;

public class CheckGpsDialog extends Dialog implements View.OnClickListener{
    
    private View gsp_skip;
    
    private View gps_setting; 
    
    private View location_error;
    
    private TextView textContent;
    
    private Window windowDialog = null;
    
    private Context mContext;
    
    private BaiduMapActivity.GoToSettingGps goToSettingGps;
    public CheckGpsDialog(Context context,BaiduMapActivity.GoToSettingGps goToSettingGps, int theme) {
        super(context,theme);
        this.mContext = context;
        this.goToSettingGps = goToSettingGps;
    }
    
    /**
     * alertInfo 0 shows the skip and settings buttons with the open-GPS text. Values 1 and 2 show
     * only the single error button, with the location or street error text. Any other value keeps
     * the layout's own buttons and text. The content view is set on every call, so a second call
     * rebuilds the views.
     */
    public void showDialog(int alertInfo) {
        setContentView(R.layout.check_gps_dialog);
        textContent = (TextView) findViewById(R.id.delay_reminder_for);
        gsp_skip = findViewById(R.id.gps_skip);
        gps_setting = findViewById(R.id.gps_setting);
        location_error = findViewById(R.id.location_error);
        windowDialog = getWindow();
        windowDialog.setWindowAnimations(R.style.remindme_dialog_anim);
        gsp_skip.setOnClickListener(this);
        gps_setting.setOnClickListener(this);
        location_error.setOnClickListener(this);
        
        if(alertInfo == 0){
            gsp_skip.setVisibility(View.VISIBLE);
            gps_setting.setVisibility(View.VISIBLE);
            location_error.setVisibility(View.GONE);
            textContent.setText(mContext.getText(R.string.open_gsp));
        }else if (alertInfo == 1) {
            gsp_skip.setVisibility(View.GONE);
            gps_setting.setVisibility(View.GONE);
            location_error.setVisibility(View.VISIBLE);
            textContent.setText(mContext.getText(R.string.get_location_error));
        }else if (alertInfo == 2) {
            gsp_skip.setVisibility(View.GONE);
            gps_setting.setVisibility(View.GONE);
            location_error.setVisibility(View.VISIBLE);
            textContent.setText(mContext.getText(R.string.get_street_error));
        }
        show();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Only touches that no child view consumed reach here, so a press on the dialog's empty
        // area closes it. The event is still passed on to the base class.
        if(event.getAction() ==  MotionEvent.ACTION_DOWN){
            if (this.isShowing()) {
                dismiss();
            }
        }
        return super.onTouchEvent(event);
    }
    
    @Override
    public void dismiss() {
        super.dismiss();
    };
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gps_skip:
                dismiss();
                break;
            case R.id.gps_setting:
                // The callback runs 500 ms later, after dismiss below has already been called.
                // Skip and the error button send nothing, so the callback fires only for this
                // button.
                handler.sendEmptyMessageDelayed(0,500);
                dismiss();
                break;
            case R.id.location_error:
                dismiss();
                break;
            default:
                break;
        }
       
    }
    
    /**
     * Created without a Looper, so it posts to the looper of the thread that constructs the
     * dialog. dispatchMessage runs the callback for any message, whatever its what value.
     */
    private Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            goToSettingGps.settingGps();
            super.dispatchMessage(msg);
        }
    };

   
}
