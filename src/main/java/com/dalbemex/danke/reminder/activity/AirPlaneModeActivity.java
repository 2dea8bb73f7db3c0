/*
 * Settings screen for an automatic airplane-mode schedule: a switch turns the feature on or off,
 * and two rows open a time dialog for the start and end times. State lives in Setting. Each change
 * writes there and then calls TaskUtil to register, unregister, refresh or turn off airplane mode,
 * and setSummary rebuilds the summary text from the stored values. initParam must run before
 * initView and initData because it creates the shared calendar and records whether airplane mode
 * was turned on by hand. A broadcast makes initSetting re-read and re-apply everything; its
 * receiver is removed in onDestroy.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.TimeSettingDialog;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AirPlaneModeActivity extends Activity implements OnClickListener {

	private ImageView img_back;
	private View switch_auto_airplane_model;
	private View switch_airplane_linear;
	private TextView tv_airplane_left;
	private ImageView iv_airplane_left;
	private TextView tv_airplane_right;
	private ImageView iv_airplane_right;
	private View airplane_start_time_relative;
	private TextView start_time_text;
	private View airplane_end_time_relative;
	private TextView end_time_text;
	private TextView sleep_model_summary;// 显示文字
	private Context mCotext;
	/**
	 * One dialog is shared by both time rows; requestCode 1 means start and 2 means end.
	 */
	private TimeSettingDialog timeSettingDialog;
	/**
	 * Scratch calendar reused to format the stored start and end times; created in initParam.
	 */
	private Calendar calendar;
	/**
	 * Built from the time_formate string resource, and rebuilt in initSetting.
	 */
	private SimpleDateFormat formater;
	/**
	 * True when airplane mode was on at creation while the stored auto flag was off; this screen
	 * then never turns airplane mode off.
	 */
	private boolean handTurnOn;

	/**
	 * On the REF_SETTINGACTIVITY action, the receiver reloads the display and re-applies the
	 * stored schedule through initSetting.
	 */
	private BroadcastReceiver refSettingReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.dalbemex.danke.reminder.REF_SETTINGACTIVITY")) {
				initSetting();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.airplane_model_activity);
		mCotext = this;
		initParam();
		initView();
		initData();
	}

	private void initParam() {
		// A value of 1 means airplane mode is on; a missing setting reads as 0, so it counts as
		// off.
		boolean planeModeReal = (Settings.System.getInt(
				mCotext.getContentResolver(),
				Settings.System.AIRPLANE_MODE_ON, 0) == 1) ? true
				: false;
		// Created here because initData and initSetting both depend on this field.
		calendar = Calendar.getInstance();
		/** 此处判断是否手动打开飞行模式 */
		if (planeModeReal && !Setting.getAirplaneMode(mCotext)) {
			// For example, the system flag is on but the stored auto flag is off, so the mode was
			// not set by this schedule.
			handTurnOn = true;
		} else {
			handTurnOn = false;
		}

		// Registered once here and removed in onDestroy, which keeps the pair balanced over the
		// activity's life.
		registerReceiver(refSettingReceiver, new IntentFilter(
				"com.dalbemex.danke.reminder.REF_SETTINGACTIVITY"));
	}

	/**
	 * Must run after setContentView and before initData, which uses these fields.
	 */
	private void initView() {
		img_back = (ImageView) findViewById(R.id.img_back);
		switch_auto_airplane_model = findViewById(R.id.switch_auto_airplane_model);
		sleep_model_summary = (TextView) findViewById(R.id.sleep_model_summary);
		switch_airplane_linear = findViewById(R.id.switch_airplane_linear);
		airplane_start_time_relative = findViewById(R.id.airplane_start_time_relative);
		airplane_end_time_relative = findViewById(R.id.airplane_end_time_relative);
		start_time_text = (TextView) findViewById(R.id.start_time_text);
		end_time_text = (TextView) findViewById(R.id.end_time_text);
		tv_airplane_left = (TextView) findViewById(R.id.tv_airplane_left);
		iv_airplane_left = (ImageView) findViewById(R.id.iv_airplane_left);
		tv_airplane_right = (TextView) findViewById(R.id.tv_airplane_right);
		iv_airplane_right = (ImageView) findViewById(R.id.iv_airplane_right);
	}

	private void initData() {
		img_back.setOnClickListener(this);
		switch_auto_airplane_model.setOnClickListener(this);
		airplane_start_time_relative.setOnClickListener(this);
		airplane_end_time_relative.setOnClickListener(this);
		formater = new SimpleDateFormat(getString(R.string.time_formate));
		calendar.setTimeInMillis(Setting.getAirplaneStartTime(mCotext));
		start_time_text.setText(formater.format(calendar.getTime()));
		calendar.setTimeInMillis(Setting.getAirplaneEndTime(mCotext));
		end_time_text.setText(formater.format(calendar.getTime()));
		// On: the left label and the right image are shown. Off shows the opposite pair. onClick
		// and initSetting repeat the same two layouts.
		if (Setting.getAirplaneMode(mCotext)) {
			switch_airplane_linear.setBackgroundResource(R.drawable.chidrenpanel_open_bg);
			tv_airplane_left.setVisibility(View.VISIBLE);
			iv_airplane_left.setVisibility(View.GONE);
			tv_airplane_right.setVisibility(View.GONE);
			iv_airplane_right.setVisibility(View.VISIBLE);
		} else {
			switch_airplane_linear.setBackgroundResource(R.drawable.chidrenpanel_close_bg);
			tv_airplane_left.setVisibility(View.GONE);
			iv_airplane_left.setVisibility(View.VISIBLE);
			tv_airplane_right.setVisibility(View.VISIBLE);
			iv_airplane_right.setVisibility(View.GONE);
		}
		// The callback saves the picked time under the slot chosen by requestCode and updates its
		// label. It touches the schedule only while auto mode is on.
		timeSettingDialog = new TimeSettingDialog(mCotext,
				new TimeSetingCallBack() {
					@Override
					public void gettime(long time, int requestCode) {
						if (requestCode == 1) {// 开始时间
							start_time_text.setText(getTime(time));
							Setting.setAirplaneStartTime(mCotext, time);
							if (Setting.getAirplaneMode(mCotext)) {
								TaskUtil.refreshAirPlane(mCotext);
							}
						} else if (requestCode == 2) {// 结束时间
							end_time_text.setText(getTime(time));
							Setting.setAirplaneEndTime(mCotext, time);
							if (Setting.getAirplaneMode(mCotext)) {
								TaskUtil.refreshAirPlane(mCotext);
							}
						}
						// Runs for any requestCode while auto mode is on, after the refresh above.
						if (Setting.getAirplaneMode(mCotext)) {
							TaskUtil.registerAirPlaneMode(mCotext);
						}
						setSummary();
					}
				});
		setSummary();
	}

	/**
	 * Picks the summary string by comparing the stored start and end. If start is 23:00 and end is
	 * 07:00 on the same date, end is not after start, so airplane_time_summary1 is used. Equal
	 * times also take that branch.
	 */
	private void setSummary() {
		if (Setting.getAirplaneMode(mCotext)) {
			Calendar startc = Calendar.getInstance();
			startc.setTimeInMillis(Setting.getAirplaneStartTime(mCotext));
			Calendar endc = Calendar.getInstance();
			endc.setTimeInMillis(Setting.getAirplaneEndTime(mCotext));
			if (endc.after(startc)) {
				sleep_model_summary.setText(getString(
						R.string.airplane_time_summary,
						formater.format(startc.getTime()),
						formater.format(endc.getTime())));
			} else {
				sleep_model_summary.setText(getString(
						R.string.airplane_time_summary1,
						formater.format(startc.getTime()),
						formater.format(endc.getTime())));
			}
		} else {
			sleep_model_summary.setText(getString(R.string.airplane_off));
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		if (event.getAction() == KeyEvent.ACTION_UP
				&& event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// The event still reaches super afterwards.
			animatioFinsh();
		}

		return super.dispatchKeyEvent(event);
	}

	private void animatioFinsh() {
		AirPlaneModeActivity.this.finish();
		// Must follow finish() directly so these animations replace the default exit transition.
		AirPlaneModeActivity.this.overridePendingTransition(
				R.anim.month_to_year, R.anim.day_to_month);
	};

	@Override
	protected void onDestroy() {
		// Matches the registration in initParam.
		unregisterReceiver(refSettingReceiver);
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_back:
			animatioFinsh();
			break;
		case R.id.switch_auto_airplane_model:
			// The toggle is decided by the stored flag, not by what the view shows.
			if (Setting.getAirplaneMode(mCotext)) {
				switch_airplane_linear
						.setBackgroundResource(R.drawable.chidrenpanel_close_bg);
				tv_airplane_left.setVisibility(View.GONE);
				iv_airplane_left.setVisibility(View.VISIBLE);
				tv_airplane_right.setVisibility(View.VISIBLE);
				iv_airplane_right.setVisibility(View.GONE);
				Setting.setAirplaneMode(mCotext, false);
				TaskUtil.unRegisterAirPlaneMode(mCotext);
				if (!handTurnOn) {// 手动打开的则不进行关闭（手动打开为优先）
					TaskUtil.airPlaneTurnOff(mCotext);
				}
			} else {
				switch_airplane_linear
						.setBackgroundResource(R.drawable.chidrenpanel_open_bg);
				tv_airplane_left.setVisibility(View.VISIBLE);
				iv_airplane_left.setVisibility(View.GONE);
				tv_airplane_right.setVisibility(View.GONE);
				iv_airplane_right.setVisibility(View.VISIBLE);
				// Switching on saves the flag, registers the schedule and refreshes it at once
				// rather than waiting for a time change.
				Setting.setAirplaneMode(mCotext, true);
				TaskUtil.registerAirPlaneMode(mCotext);
				TaskUtil.refreshAirPlane(mCotext);
			}
			setSummary();
			break;
		case R.id.airplane_start_time_relative:
			// The isShowing check stops a second tap from reopening the shared dialog. It opens on
			// the stored start time with code 1.
			if (!timeSettingDialog.isShowing()) {
				timeSettingDialog.showDialog(
						Setting.getAirplaneStartTime(mCotext), 1);
			}
			break;
		case R.id.airplane_end_time_relative:
			// Same guard, opening on the stored end time with code 2.
			if (!timeSettingDialog.isShowing()) {
				timeSettingDialog
						.showDialog(Setting.getAirplaneEndTime(mCotext), 2);
			}
			break;
		default:
			break;
		}
	}

	private String getTime(long time) {
		// Uses a local Calendar so the shared field calendar is left untouched.
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return formater.format(calendar.getTime());
	}

	/**
	 * Repeats initData's display work and also re-applies the stored flag: it registers and
	 * refreshes when on, and unregisters (and turns off unless set by hand) when off. So one
	 * broadcast both redraws the screen and re-syncs the schedule.
	 */
	private void initSetting() {
		formater = new SimpleDateFormat(getString(R.string.time_formate));
		calendar.setTimeInMillis(Setting.getAirplaneStartTime(mCotext));
		start_time_text.setText(formater.format(calendar.getTime()));
		calendar.setTimeInMillis(Setting.getAirplaneEndTime(mCotext));
		end_time_text.setText(formater.format(calendar.getTime()));
		if (Setting.getAirplaneMode(mCotext)) {
			switch_airplane_linear.setBackgroundResource(R.drawable.chidrenpanel_open_bg);
			tv_airplane_left.setVisibility(View.VISIBLE);
			iv_airplane_left.setVisibility(View.GONE);
			tv_airplane_right.setVisibility(View.GONE);
			iv_airplane_right.setVisibility(View.VISIBLE);
			Setting.setAirplaneMode(mCotext, true);
			TaskUtil.registerAirPlaneMode(mCotext);
			TaskUtil.refreshAirPlane(mCotext);
		} else {
			switch_airplane_linear.setBackgroundResource(R.drawable.chidrenpanel_close_bg);
			tv_airplane_left.setVisibility(View.GONE);
			iv_airplane_left.setVisibility(View.VISIBLE);
			tv_airplane_right.setVisibility(View.VISIBLE);
			iv_airplane_right.setVisibility(View.GONE);
			Setting.setAirplaneMode(mCotext, false);
			TaskUtil.unRegisterAirPlaneMode(mCotext);
			// Same rule as the switch: a mode turned on by hand is not turned off here.
			if (!handTurnOn) {
				TaskUtil.airPlaneTurnOff(mCotext);
			}
		}
		setSummary();
	}

	/**
	 * Implemented in initData: requestCode 1 stores the start time and 2 stores the end time.
	 */
	public interface TimeSetingCallBack {
		public void gettime(long time, int requestCode);
	}

}
