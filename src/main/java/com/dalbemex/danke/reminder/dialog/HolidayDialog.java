/*
 * Offers a list of holiday reminder lead times and stores the chosen one. showDialog builds the
 * list with the stored value preselected. A tap marks the row, saves the matching day count
 * through Setting, reports the row's label and position to the SettingActivity callback, and then
 * closes the dialog through a handler message. getDayPosition and getValueByPosition convert
 * between day counts and row indexes.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.SettingActivity;
import com.dalbemex.danke.reminder.task.HolidayAdapter;
import com.dalbemex.danke.reminder.util.Setting;

public class HolidayDialog extends Dialog {

    private Context mContext;

    private Window windowDialog = null;

    private ListView holidayList;

    private HolidayAdapter adapter;
    
    private View holiday_main_view;
    
    private SettingActivity.UpdateTextCallback holidayText;
    
    /**
     * Created with no looper argument, so it runs on the thread that built the dialog; any message
     * it receives dismisses the dialog.
     */
    private Handler handler = new Handler(){

        @Override
        public void dispatchMessage(Message msg) {
            dismiss();
            super.dispatchMessage(msg);
        }
        
    };
    
    public HolidayDialog(Context context,SettingActivity.UpdateTextCallback holidayText,int defaultDialogTheme) {
        super(context, defaultDialogTheme);
        mContext = context; 
        this.holidayText = holidayText;
    }

    public void showDialog() {
        setContentView(R.layout.holiday_dialog);
        holiday_main_view = (View) findViewById(R.id.holiday_main);
        
        holidayList = (ListView)findViewById(R.id.holidaylist_view);
        // The stored day count becomes the preselected row index; for example, 15 days gives row
        // 2.
        adapter = new HolidayAdapter(mContext,getDayPosition(Setting.getVisableHolidayRemindDays(mContext)));
        holidayList.setAdapter(adapter);
        holidayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                adapter.setCurrentSelected(position);
                Setting.setVisableHolidayRemindDays(mContext, getValueByPosition(position));
                holidayText.getSelectText(adapter.getItemValue(position), position);
                // Dismissal is queued as a message, so it runs after the callback has returned, on
                // a later pass of the handler's loop.
                handler.sendEmptyMessage(0);
            }
        });
        windowDialog = this.getWindow();
        windowDialog.setWindowAnimations(R.style.holiday_dialog_anim);
        
        show();
    }
    
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no view in the dialog consumes arrive here, and the first press closes the
        // dialog.
        if(event.getAction() == MotionEvent.ACTION_DOWN && isShowing()) {
            dismiss();
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * 根据提醒天数得到position
     */
    public int getDayPosition(int day){
        int position = 0;
        // Maps 3, 7, 15 and 30 to rows 0 to 3; any other count falls back to row 0.
        switch (day) {
            case 3:
                position = 0;
                break;
            case 7:
                position = 1;
                break;
            case 15:
                position = 2;
                break;
            case 30:
                position = 3;
                break;
        }
        return position;
    }
    
    public int getValueByPosition(int position){
        // Inverse of getDayPosition: rows 0 to 3 give 3, 7, 15 and 30 days. An unknown row gives
        // 3, so the saved value always comes from that set.
        int value = 3;
        switch (position) {
            case 0:
                value = 3;
                break;
            case 1:
                value = 7;
                break;
            case 2:
                value = 15;
                break;
            case 3:
                value = 30;
                break;
        }
        return value;
    }
}
