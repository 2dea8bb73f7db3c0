/*
 * Shows how many days before an important day the reminder appears, and highlights the current
 * value from Setting. A tap stores that row's day count in Setting at once and passes the row text
 * and position to the SettingActivity callback. It then moves the highlight and posts a message
 * whose handling dismisses the dialog.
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
import com.dalbemex.danke.reminder.task.BirthdayTimeAdapter;
import com.dalbemex.danke.reminder.util.Setting;

public class BirthdayDialog extends Dialog {
    private Context mContext;
    private SettingActivity.UpdateTextCallback birthText;
    private ListView birthList;
    private View birth_main_view;
    private BirthdayTimeAdapter adapter;
    private Window windowDialog = null;

    public BirthdayDialog(Context context, SettingActivity.UpdateTextCallback birthText, int mDialogBackStyle) {
        super(context, mDialogBackStyle);
        this.mContext = context;
        this.birthText = birthText;
    }

    public void showDialog() {
        setContentView(R.layout.birthday_time_list);
        birth_main_view = (View) findViewById(R.id.birthday_remind_view);
        birthList = (ListView) findViewById(R.id.auto_sleep);
        adapter = new BirthdayTimeAdapter(mContext, getDayPosition(Setting.getVisableImportantDayRemindDays(mContext)));
        birthList.setAdapter(adapter);
        birthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row position indexes this four-entry array, e.g. row 2 stores 15.
                // getDayPosition below is its inverse.
                Setting.setVisableImportantDayRemindDays(mContext, new int[]{3, 7, 15, 30}[position]);
                String itemText = adapter.getItemValue(position);
                // Unlike AutoSleepDialog, the callback gets the row position as its second value,
                // not the stored day count.
                birthText.getSelectText(itemText, position);
                adapter.setCurrentSelected(position);
                handler.sendEmptyMessage(0);
            }
        });
        windowDialog = getWindow();
        windowDialog.setWindowAnimations(R.style.Animations_SelectDialog);
        show();
    }

    /**
     * Any message dismisses the dialog, so the close happens on a later pass of the message loop,
     * after the click handler returns.
     */
    private Handler handler = new Handler() {
        public void dispatchMessage(Message msg) {
            dismiss();
            super.dispatchMessage(msg);
        }
    };

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (isShowing()) {
                dismiss();
            }
        }
        return super.onTouchEvent(event);
    }

    public void dismiss() {
        super.dismiss();
    }

    /**
     * Maps 3, 7, 15 and 30 days to rows 0 to 3. Any other count falls to row 0, the 3-day row.
     */
    public int getDayPosition(int day) {
        int position = 0;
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

            default:
                break;
        }
        return position;
    }

}
