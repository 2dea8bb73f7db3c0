/*
 * Shows a time picker and reports the chosen time back through a callback whenever the dialog
 * closes. showDialog builds the content, seeds the picker, remembers a caller-chosen type and
 * shows the dialog with a slide animation. A touch on the root layout closes it, and the
 * overridden dismiss passes the picker's milliseconds and the type to TimeSetingCallBack.gettime.
 * showDialog must run before dismiss, because the picker is only found there.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AirPlaneModeActivity;
import com.dalbemex.danke.reminder.ui.NormalTimePicker;

public class TimeSettingDialog extends Dialog {
	private RelativeLayout rlayout_air_set_time;
	private NormalTimePicker timePicker;
	private int type;
	private AirPlaneModeActivity.TimeSetingCallBack setingCallBack;
	private Context mContext;
	public TimeSettingDialog(Context context,AirPlaneModeActivity.TimeSetingCallBack setTimeCallBack) {
		super(context, R.style.mask);
		mContext = context;
		setingCallBack = setTimeCallBack;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return super.dispatchKeyEvent(event);
	}

	/**
	 * The content and picker are bound on each call, not in the constructor. type is never
	 * interpreted here; it is returned unchanged so the caller can tell which value was being set.
	 */
	public void showDialog(long initTime, int type){
		setContentView(R.layout.air_plane_set_time_layout);
		rlayout_air_set_time = (RelativeLayout) findViewById(R.id.rlayout_air_set_time);
		rlayout_air_set_time.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				dismiss();
				return false;
			}
		});
		timePicker = (NormalTimePicker) findViewById(R.id.time_picker);
		timePicker.setTimeMillisec(initTime);
		this.type = type;
		getWindow().setWindowAnimations(R.style.DownTopDialogAnim);
		show();
	}
	
	@Override
	public void dismiss() {
		// The callback fires before the window closes, on every dismiss, including one triggered
		// by the touch listener.
		setingCallBack.gettime(timePicker.getTimeMillisec(), type);
		super.dismiss();
	}

}
