/*
 * Shows a list of auto-sleep durations and highlights the one stored in Setting. A tapped choice
 * is reported to a SettingActivity callback with both its label and its SleepWhileType value.
 * Nothing appears until showDialog runs, which sets the content view, builds the adapter and calls
 * show. After a tap, dismissal is posted to a handler rather than done inside the click callback.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.SettingActivity;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.task.AutoSleepAdapter;
import com.dalbemex.danke.reminder.util.Setting;

public class AutoSleepDialog extends Dialog {
    private Context mContext;
    private SettingActivity.UpdateTextCallback birthText;
    private AutoSleepAdapter adapter;
    private ListView auto_sleep;
    private Resources resources;

    public AutoSleepDialog(Context context, SettingActivity.UpdateTextCallback birthText, int mDialogBackStyle) {
        super(context, mDialogBackStyle);
        this.mContext = context;
        this.birthText = birthText;
        resources = mContext.getResources();
    }

    public void showDialog() {
        setContentView(R.layout.auto_sleep_list);
        auto_sleep = (ListView) findViewById(R.id.auto_sleep);
        // Stored values TurnOff, FiveMinute, FifTeen and Thirty map to rows 0 to 3, and an
        // unmatched value highlights row 0.
        int setSleepWhile = Setting.getAutoSleep(mContext);
        int selectItem = 0;
        if (setSleepWhile == SleepWhileType.TurnOff.getValue()) {
            selectItem = 0;
        } else if (setSleepWhile == SleepWhileType.FiveMinute.getValue()) {
            selectItem = 1;
        } else if (setSleepWhile == SleepWhileType.FifTeen.getValue()) {
            selectItem = 2;
        } else if (setSleepWhile == SleepWhileType.Thirty.getValue()) {
            selectItem = 3;
        }
        adapter = new AutoSleepAdapter(mContext, selectItem);
        auto_sleep.setAdapter(adapter);
        auto_sleep.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView autoSleepText = (TextView) view.findViewById(R.id.auto_sleep_text);
                // The choice is recognised by comparing the row's text with string resources, not
                // by position, so row labels must equal those strings. Any other text is treated
                // as TurnOff.
                String chooseValue = autoSleepText.getText().toString();
                int sleepWhileValue = -1;
                if (chooseValue.equals(resources.getString(R.string.sleep_five))) {
                    sleepWhileValue = SleepWhileType.FiveMinute.getValue();
                } else if (chooseValue.equals(resources.getString(R.string.sleep_fifteen))) {
                    sleepWhileValue = SleepWhileType.FifTeen.getValue();
                } else if (chooseValue.equals(resources.getString(R.string.sleep_thirty))) {
                    sleepWhileValue = SleepWhileType.Thirty.getValue();
                } else {
                    sleepWhileValue = SleepWhileType.TurnOff.getValue();
                }
                // This dialog does not write the new value to Setting itself; it only passes the
                // label and value to the callback.
                birthText.getSelectText(chooseValue, sleepWhileValue);
                adapter.setCurrentSelected(position);
                handler.sendEmptyMessage(0);
            }
        });
        Window window = getWindow();
        window.setWindowAnimations(R.style.Animations_SelectDialog);
        show();
    }

    /**
     * Every message dismisses the dialog, whatever its contents. The handler is bound to the
     * looper of the thread that constructed the dialog.
     */
    private Handler handler = new Handler() {
        public void dispatchMessage(Message msg) {
            dismiss();
            super.dispatchMessage(msg);
        }
    };

    /**
     * A press that reaches the dialog's own onTouchEvent, meaning no view in the window consumed
     * it, closes the dialog.
     */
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

}
