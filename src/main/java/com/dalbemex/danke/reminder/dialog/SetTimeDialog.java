/*
 * Shows a time picker for a birthday reminder time and commits the chosen time whenever the dialog
 * closes. setTime seeds the picker, and a touch anywhere on the root layout closes the dialog. The
 * overridden dismiss reads the picker, hands the milliseconds to
 * BirthdaySetTimeActivity.updateTime only when no AlarmDatePickerActivity was supplied, and always
 * stores them with Setting.setBirthdayTimeValue before closing. init gives the window a
 * transparent, untitled, top-aligned look.
 */
package com.dalbemex.danke.reminder.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.activity.BirthdaySetTimeActivity;
import com.dalbemex.danke.reminder.ui.NormalTimePicker;
import com.dalbemex.danke.reminder.util.Setting;

import java.sql.Time;
import java.util.Calendar;

public class SetTimeDialog extends AbstractDialog{

	private NormalTimePicker timePicker;
	private Context mContext;
	private BirthdaySetTimeActivity mactivity;
	private AlarmDatePickerActivity msetactivity;
	/**
	 * Either activity may be null, but dismiss calls mactivity whenever setactivity is null, so at
	 * least one of the two must be given.
	 */
	public SetTimeDialog(Context context,Integer dialogId,BirthdaySetTimeActivity activity,AlarmDatePickerActivity setactivity) {
		super(context, R.layout.birthday_settimer_layout, null,DialogButtonsStyle.OTHER,dialogId);
		mContext = context;
		mactivity = activity;
		msetactivity = setactivity;
		timePicker = (NormalTimePicker)findViewById(R.id.time_picker);

		View folderChooseLayout = mDialogView.findViewById(R.id.birthday_set_time_dialog);
		// Any touch on the root layout closes the dialog and saves the time. Returning false
		// leaves the touch unconsumed.
		folderChooseLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		
	}

	/**
	 * A time of 0 means nothing is stored yet, so the picker falls back to the next whole hour.
	 * For example, 14:37 plus one hour is 15:37, and setting the minute gives 15:00; seconds and
	 * milliseconds keep their current values.
	 */
	public void setTime(long time){
		if(time != 0){
			timePicker.setTimeMillisec(time);
		}else{
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.HOUR, 1);
			calendar.set(Calendar.MINUTE, 0);
			timePicker.setTimeMillisec(calendar.getTimeInMillis());
		}
		
	}
	@Override
	public void dismiss() {

		// The picker's millisecond value is what gets forwarded and persisted; the wrappers around
		// it do not change the number.
		Time time = new Time(timePicker.getTimeMillisec());
		Calendar c_time = Calendar.getInstance();
		c_time.setTimeInMillis(time.getTime());
		if(msetactivity == null){
			mactivity.updateTime(time.getTime());
		}
      
		// The time is persisted whichever activity opened the dialog.
		Setting.setBirthdayTimeValue(mContext, time.getTime());
		super.dismiss();
	}

	@Override
	protected int getDialogId() {
		return 0;
	}
	@Override
	protected void init(DialogButtonsStyle dialogbuttonsstyle) {
		Window window = getWindow();
		// requestFeature must run before content is added, so the window is set up here, before
		// the setContentView at the end of init.
		window.setBackgroundDrawableResource(android.R.color.transparent);  
		window.requestFeature(Window.FEATURE_NO_TITLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams();  
		lp.gravity = Gravity.TOP;
		window.setAttributes(lp);  
		
		// OTHER, the style this dialog's constructor passes, matches none of these branches, so no
		// standard buttons are wired.
		if(dialogbuttonsstyle.getValue() == DialogButtonsStyle.TWO_BUTTONS.getValue()){
			initLeftRightButtons(mDialogView);
		}else if(dialogbuttonsstyle.getValue() == DialogButtonsStyle.SINGLE_BUTTON.getValue()){
			initSingleButton(mDialogView);
		}else if(dialogbuttonsstyle.getValue() == DialogButtonsStyle.THREE_BUTTONS.getValue()){
			initLeftRightButtons(mDialogView);
			initMiddleButton(mDialogView);
		}
		setContentView(mDialogView);
	}
}
