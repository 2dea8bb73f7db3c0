/*
 * Shows a list of four delay choices in a dialog and reports the chosen one back through a
 * GetUpUpdateTextCallback. The constructor only loads the option strings and stores the starting
 * selection; the list, its listeners and the window animation are set up only when showDialog is
 * called. Tapping a row turns its displayed text into a SleepWhileType value, passes both to the
 * callback, marks the row in the adapter and closes the dialog.
 */
package com.dalbemex.danke.reminder.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.GetupTimeSettingActivity;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.task.SlideDelayTimeAdapter;

public class SleepWhileDialog extends Dialog {

    private View                            getup_delay_view;
    private Context                         mContext;
    private ListView                        holidayList;
    private SlideDelayTimeAdapter           adapter;
    private GetupTimeSettingActivity.GetUpUpdateTextCallback updateTextCallback;
    /**
     * Row index handed to SlideDelayTimeAdapter when it is created, so it counts rows in the same
     * order as times.
     */
    private int                             currentSelected;
    private String[]                        times;
    private Resources                       resources;
    private Window                          windowDialog              = null;

    public SleepWhileDialog(Context context, GetupTimeSettingActivity.GetUpUpdateTextCallback callback, int theme, int currentSelected) {
        super(context, theme);
        this.mContext = context;
        this.currentSelected = currentSelected;
        this.resources = mContext.getResources();
        // Row order is the cancel string, then five, fifteen and thirty, so list position 0 is
        // always the cancel row.
        this.times = new String[]{resources.getString(R.string.cancel), resources
                .getString(R.string.five), resources.getString(R.string.fifteen),
                resources.getString(R.string.Thirty)};
        this.updateTextCallback = callback;

    }

    /**
     * Each call sets the content view again and creates a fresh adapter from the constructor's
     * currentSelected value.
     */
    public void showDialog() {
        setContentView(R.layout.slide_delay);
        getup_delay_view = (View)findViewById(R.id.getup_delay_view);
        holidayList = (ListView)findViewById(R.id.holiday_list);
        adapter = new SlideDelayTimeAdapter(times, mContext, currentSelected);
        holidayList.setAdapter(adapter);
        holidayList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The choice comes from the tapped row's title text, not its position. For
                // example, a row showing R.string.fifteen yields SleepWhileType.FifTeen, and any
                // text that matches none of the three, including the cancel string, falls through
                // to TurnOff.
                String timeString = ((TextView)view.findViewById(R.id.title)).getText().toString();
                int type;
                if (timeString.equals(resources.getString(R.string.five))) {
                    type = SleepWhileType.FiveMinute.getValue();
                } else if (timeString.equals(resources.getString(R.string.fifteen))) {
                    type = SleepWhileType.FifTeen.getValue();
                } else if (timeString.equals(resources.getString(R.string.Thirty))) {
                    type = SleepWhileType.Thirty.getValue();
                } else {
                    type = SleepWhileType.TurnOff.getValue();
                }
                // The callback runs before the adapter update and dismiss, so it sees the choice
                // while the dialog is still showing.
                updateTextCallback.getSelectText(timeString, type);
                adapter.setCurrentSelected(position);
                adapter.notifyDataSetChanged();
                dismiss();
            }
        });
        // Tapping this view closes the dialog without calling the callback, so no choice is
        // reported.
        getup_delay_view.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The animation style goes on the window before show() so the opening of the dialog uses
        // it.
        windowDialog = getWindow();
        windowDialog.setWindowAnimations(R.style.SlideButtonDialogAnimation);
        show();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

}
