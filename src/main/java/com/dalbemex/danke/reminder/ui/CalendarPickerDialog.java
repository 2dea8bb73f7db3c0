package com.dalbemex.danke.reminder.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.activity.CustomRepeatActivity;
import com.dalbemex.danke.reminder.ui.calendar.RepeatCalendarLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Month calendar in a dialog. The date picked on the calendar shows in the title; 确定 hands it to
 * the PickerTimeInterface with the time of day of the date the dialog was opened on. A date before
 * the lower bound given to showDialog is refused.
 */
public class CalendarPickerDialog extends Dialog implements AlarmDatePickerActivity.ShowOrHiddenToday,
		RepeatCalendarLayout.OnCalendarChangeListener {

	private final Context mContext;
	private final CustomRepeatActivity.PickerTimeInterface pickerTimeInterface;
	private RepeatCalendarLayout calendarLayout;
	private TextView titleText;
	private long time;
	private Long minTime;

	public CalendarPickerDialog(Context context, CustomRepeatActivity.PickerTimeInterface pickerTimeInterface, int theme) {
		super(context, theme);
		this.mContext = context;
		this.pickerTimeInterface = pickerTimeInterface;
	}

	/**
	 * Opens on the day of time. minTime, when not null, is the earliest day that may be picked.
	 */
	public void showDialog(long time, Long minTime) {
		this.time = time;
		this.minTime = minTime;
		float density = mContext.getResources().getDisplayMetrics().density;
		LinearLayout root = new LinearLayout(mContext);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		titleText = new TextView(mContext);
		titleText.setGravity(Gravity.CENTER);
		titleText.setTextColor(Color.BLACK);
		titleText.setTextSize(18);
		titleText.setPadding(0, (int) (10 * density), 0, (int) (10 * density));
		root.addView(titleText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		// A new calendar each time: setDueTime inflates its children into it.
		calendarLayout = new RepeatCalendarLayout(mContext);
		calendarLayout.setOrientation(LinearLayout.VERTICAL);
		calendarLayout.setDueTime(time, this);
		calendarLayout.setOnCalendarChangeListener(this);
		root.addView(calendarLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				(int) (320 * density)));
		LinearLayout buttons = new LinearLayout(mContext);
		Button cancel = new Button(mContext);
		cancel.setText("取消");
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Button ok = new Button(mContext);
		ok.setText("确定");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pick();
			}
		});
		buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		buttons.addView(ok, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(root);
		onCalendarChange();
		show();
	}

	/** The calendar's selection changed (a day tapped, or back to today). */
	@Override
	public void onCalendarChange() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(calendarLayout.getDate());
		updateCalendar(calendar);
	}

	@Override
	public void updateCalendar(Calendar calendar) {
		titleText.setText(new SimpleDateFormat("yyyy年M月d日 EEEE", Locale.CHINA).format(calendar.getTime()));
	}

	private void pick() {
		Calendar selected = Calendar.getInstance();
		selected.setTime(calendarLayout.getDate());
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(time);
		picked.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
		if (minTime != null) {
			Calendar min = Calendar.getInstance();
			min.setTimeInMillis(minTime);
			min.set(Calendar.HOUR_OF_DAY, 0);
			min.set(Calendar.MINUTE, 0);
			min.set(Calendar.SECOND, 0);
			min.set(Calendar.MILLISECOND, 0);
			if (selected.before(min)) {
				Toast.makeText(mContext, "不能早于开始日期", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		dismiss();
		pickerTimeInterface.updateDateText(picked.getTimeInMillis());
	}
}
