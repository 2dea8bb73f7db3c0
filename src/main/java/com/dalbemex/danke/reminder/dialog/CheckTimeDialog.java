/*
 * Warns about an alarm time chosen on the date picker and lets the user cancel or continue.
 * showDialog sets the layout, wires both buttons and chooses one of four warning texts. Continuing
 * schedules a message on the private handler and closes the dialog. The handler then reports the
 * stored will-not-ring setting through ShowDiaogInterface.callBack.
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
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.util.Setting;

public class CheckTimeDialog extends Dialog implements View.OnClickListener{
    
    private TextView time_setting_continue;
    
    private TextView time_setting_cancel; 
    
    private TextView textContent;
    
    private Window windowDialog = null;
    
    private Context mContext;
    
    private AlarmDatePickerActivity.ShowDiaogInterface showDiaogInterface;
    public CheckTimeDialog(Context context,AlarmDatePickerActivity.ShowDiaogInterface showDiaogInterface, int theme) {
        super(context,theme);
        this.mContext = context;
        this.showDiaogInterface = showDiaogInterface;
    }
    
    /**
     * alertInfo values 1 to 4 each select a warning string; any other value leaves the layout's
     * default text. The buttons are looked up only after setContentView, so this must run before
     * any click can reach onClick.
     */
    public void showDialog(int alertInfo) {
        setContentView(R.layout.time_check_dialog);
        textContent = (TextView) findViewById(R.id.delay_reminder_for);
        time_setting_cancel = (TextView) findViewById(R.id.time_setting_cancel);
        time_setting_continue = (TextView) findViewById(R.id.time_setting_continue);
        windowDialog = getWindow();
        windowDialog.setWindowAnimations(R.style.remindme_dialog_anim);
        time_setting_cancel.setOnClickListener(this);
        time_setting_continue.setOnClickListener(this);
        if(alertInfo == 1){
        textContent.setText(mContext.getText(R.string.check_alarm_time_tio_late));}
        else if(alertInfo == 2){
            textContent.setText(mContext.getText(R.string.check_alarm_time_tio_late_hostory));
        }else if(alertInfo == 3){
            textContent.setText(mContext.getText(R.string.check_alarm_time_tio_late_100));
        }else if(alertInfo == 4){
            textContent.setText(mContext.getText(R.string.check_alarm_time_tio_late_toast));
        }
        show();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        // Touches not consumed by a child view close the dialog on ACTION_DOWN and are then still
        // passed to the base class.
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
            case R.id.time_setting_cancel:
                dismiss();
                break;
            case R.id.time_setting_continue:
                // The callback fires 500 ms later, after the dismiss below. Cancelling sends
                // nothing, so the caller hears back only when the user continues.
                handler.sendEmptyMessageDelayed(0, 500);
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
     * Bound to the looper of the constructing thread. Every message, whatever its what value,
     * reads Setting.getWillNotRing at delivery time and passes true or false to callBack.
     */
    private Handler handler = new Handler(){
        @Override
        public void dispatchMessage(Message msg) {
            if(Setting.getWillNotRing(mContext)){
                showDiaogInterface.callBack(true);
            }else{
                showDiaogInterface.callBack(false);}
            super.dispatchMessage(msg);
        }
    };

   
}
