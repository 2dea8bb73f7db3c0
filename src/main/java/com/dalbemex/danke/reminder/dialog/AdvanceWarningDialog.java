/*
 * Lets the user pick, from a four-row list, how many days ahead a task reminder fires. The task's
 * current preCount picks the highlighted row. A tap writes the matching day count back into the
 * task, moves the highlight, asks the BirthdaySetTimeActivity to update the remind time and closes
 * the dialog. init is overridden to pin the window to the top and to dismiss on any touch of the
 * scroll view.
 */
package com.dalbemex.danke.reminder.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.BirthdaySetTimeActivity;
import com.dalbemex.danke.reminder.adapter.BirthdayRemindBeforeAdapter;
import com.dalbemex.danke.reminder.model.Task;

public class AdvanceWarningDialog extends AbstractDialog {
    private ListView mAlarmSettingList;
    private BirthdayRemindBeforeAdapter mAlarmSettingAdapter;

    private int selectedItem;
    private int preCount;

    public AdvanceWarningDialog(Context context, Integer mDialogBackStyle, final BirthdaySetTimeActivity activity,
                                final Task mTask) {
        // OTHER means the overridden init wires no buttons. The layout is already the content view
        // by the time findViewById runs below.
        super(context, R.layout.birthday_remind_before_list, null, DialogButtonsStyle.OTHER,
                mDialogBackStyle);
        preCount = mTask.preCount;
        mAlarmSettingList = (ListView) findViewById(R.id.birthday_remind_list);

        // Days 0, 1, 3 and 7 map to rows 0 to 3. Any other preCount leaves selectedItem at its
        // default of 0.
        if (preCount == 0) {
            selectedItem = 0;
        } else if (preCount == 1) {
            selectedItem = 1;
        } else if (preCount == 3) {
            selectedItem = 2;
        } else if (preCount == 7) {
            selectedItem = 3;
        }

        mAlarmSettingAdapter = new BirthdayRemindBeforeAdapter(context, selectedItem);
        mAlarmSettingList.setAdapter(mAlarmSettingAdapter);
        mAlarmSettingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // This reverses the mapping above; e.g. row 2 sets preCount to 3. mTask is changed
                // before updateRemindTime is called.
                if (position == 0) {
                    mTask.preCount = 0;
                } else if (position == 1) {
                    mTask.preCount = 1;
                } else if (position == 2) {
                    mTask.preCount = 3;
                } else if (position == 3) {
                    mTask.preCount = 7;
                }
                mAlarmSettingAdapter.setSelectedItem(position);
                activity.updateRemindTime();
                closeDialog();

            }
        });
    }

    @Override
    protected int getDialogId() {
        return 0;
    }

    @Override
    protected void init(DialogButtonsStyle buttons) {

        //设置dialog显示位置在上面;
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        window.requestFeature(Window.FEATURE_NO_TITLE);

        WindowManager.LayoutParams param = new WindowManager.LayoutParams();
        // Unlike the base init, gravity is only TOP, with no horizontal centring and no vertical
        // offset.
        param.gravity = Gravity.TOP;
        window.setAttributes(param);

        if (buttons.getValue() == DialogButtonsStyle.TWO_BUTTONS.getValue()) {
            initLeftRightButtons(mDialogView);
        } else if (buttons.getValue() == DialogButtonsStyle.SINGLE_BUTTON.getValue()) {
            initSingleButton(mDialogView);
        } else if (buttons.getValue() == DialogButtonsStyle.THREE_BUTTONS.getValue()) {
            initLeftRightButtons(mDialogView);
            initMiddleButton(mDialogView);
        }

        View layout = mDialogView.findViewById(R.id.scroll);
        // A touch on the scroll area dismisses directly rather than through closeDialog. Returning
        // false leaves the event free to reach other handlers.
        layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                //当用户点击屏幕时，隐藏对话框;
                AdvanceWarningDialog.this.dismiss();
                return false;
            }


        });
        setContentView(mDialogView);
    }


}
