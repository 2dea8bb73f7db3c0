/*
 * Edits the date, time of day, advance warning and ring settings of an existing birthday task, and
 * writes them back when the screen closes. onCreate loads the task named by the "taskId" extra and
 * finishes at once when none is found. Otherwise initParams snapshots the task's opening calendar
 * type, years and ring, initUI binds views and listeners, and initData fills the picker and
 * switches from the task or from Setting defaults. Clicks and dialogs change the shared Task
 * object in place, while the date picker holds the chosen day until saveTimeData reads it. Leaving
 * through the menu image or the back key, directly or through the will-not-ring dialog's handler,
 * runs finshAnimation. That method saves, compares the task with the snapshot to decide on a toast
 * and a push update, and returns the result to the caller.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.AdvanceWarningDialog;
import com.dalbemex.danke.reminder.dialog.RingVibrateWayDialog;
import com.dalbemex.danke.reminder.dialog.SetTimeDialog;
import com.dalbemex.danke.reminder.dialog.WillNotRingDialog;
import com.dalbemex.danke.reminder.enums.AlarmPreType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.BetterScrollView;
import com.dalbemex.danke.reminder.ui.DatePicker;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.Lunar;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Serves as the single click listener for every tappable row; onClick dispatches on the view id.
 */
public class BirthdaySetTimeActivity extends Activity implements View.OnClickListener {

	/**
	 * Callback the custom DatePicker is given with year, month and day; initData installs one that
	 * recomputes task.lunarIsLeap while a lunar date with its year is shown.
	 */
	public interface RefreshDescription {
		public void resetText(int year, int month, int day);
	}

	/**
	 * The dialogs are created once, in initParams and initUI, and reused on each click.
	 */
	private SetTimeDialog settimedialog;
	private AdvanceWarningDialog advancewarningdialog;
	private RingVibrateWayDialog vibrateWayDialog;

	private TextView text_advance_warning;
	private TextView ring_volume_value;

	private TextView text_gregorian;
	private TextView text_lunar;
	private LinearLayout layout_choice_type;

	private ImageView text_ignore_year_off;
	private ImageView text_ignore_year_on;
	private LinearLayout layout_ignore_year;
	private ImageView img_ignore_year_on_bg;
	private ImageView img_ignore_year_off_bg;
	private LinearLayout layout_set_ring;
	private TextView remind_ring_text;
	private LinearLayout layout_advance_warning;
	private ImageView img_menuImg;
	private LinearLayout layout_birthday_time;

	private TextView text_birthday_time;

	private View layout_more;
	private TextView text_send;
	/**
	 * Set in initParams; the ring-way dialog reports the chosen entry through it, which writes the
	 * index into task.ringWay and the label into ring_way_text.
	 */
	private RingSettingActivity.RingCallback ringCallback;
	/**
	 * ringTitle, ringPath and type hold the ring in effect when the screen opened, either the
	 * task's own or the Setting default; NotChangeRingSet compares the task's ring against them.
	 * type is the ordinal of the ring's type enum.
	 */
	private String ringTitle;
	private String ringPath;
	private int type;
	/**
	 * Maximum volume of the ring stream, used as the volume seek bar's range; stays 0 until
	 * initData reads it.
	 */
	private int maxVolume = 0;
	private Task task;
	private TaskService taskService;
	private BetterScrollView scrollView;
	private ImageView more_bottom;
	
	private View switch_vibrate_linear;
	private View switch_vibrate_relative;
	private View switch_volume_rise_relative;
	private View switch_volume_rise_linear;
	private View switch_ring_in_silent_linear;
	private View switch_ring_in_silent_relative;

	private TextView tv_vibrate_left;
	private TextView tv_vibrate_right;
	private TextView tv_volume_rise_left;
	private TextView tv_volume_rise_right;
	private TextView tv_ring_in_silent_left;
	private TextView tv_ring_in_silent_right;
	private ImageView iv_vibrate_left;
	private ImageView iv_vibrate_right;
	private ImageView iv_volume_rise_left;
	private ImageView iv_volume_rise_right;
	private ImageView iv_ring_in_silent_left;
	private ImageView iv_ring_in_silent_right;

	/**
	 * Height of task_ring read on each layout_more click; both scroll runnables use it as their
	 * offset.
	 */
	private int task_ring_height = 0;
	private Vibrator vibrator;
	/**
	 * Set at the first touch on the volume bar; before that, onProgressChanged ignores
	 * programmatic progress such as the value initRingSetting sets.
	 */
	private boolean isTouch = false;
	private SeekBar seekBar_volume;

	private AudioManager audioManager;
	private Context mContext;
	private WillNotRingDialog willNotRingDialog;
	/**
	 * Next occurrence computed by saveTimeData; finshAnimation returns it as the "saveTime" extra.
	 */
	private long startTime = 0;
	private View task_ring;
	/**
	 * Labels for the advance-warning choices, indexed by updateRemindTime.
	 */
	private String[] remind_before;
	/**
	 * True when the caller passed "add"; a new task skips the task refresh and the change toast
	 * after saving.
	 */
	private boolean isAdd = false;
	/**
	 * Layout weight for the selected half of the ignore-year toggle against 1.0 for the other
	 * half, so it is drawn slightly wider; in a row of just these two, 1.1 to 1.0 splits the width
	 * about 52% to 48%.
	 */
	private float ignore_year_widget = 1.1f;
	/**
	 * These three sizes give date_picker_area its minimum height in initData: screen height minus
	 * header minus status bar, for example 1920 - 144 - 72 = 1704 pixels.
	 */
	private int headHeight;
	private int statusBarHeight;
	private int screenHeight;

	/**
	 * Epoch milliseconds whose hour and minute are the reminder time; saveTimeData reads only
	 * those two fields, and the date itself comes from the picker.
	 */
	private long mGetTimePickerValue = 0;
	private View date_picker_area;
	/**
	 * isLunar, birthIgnore, solarYear and lunarYear hold the task's values at opening, kept apart
	 * from the task's own fields so isUpdateSchedule can tell whether they changed.
	 */
	private boolean isLunar = false;
	private boolean birthIgnore = false;
	private Integer solarYear;
	private Integer lunarYear;
	private DatePicker datePicker;
	/**
	 * Labels for the ring ways, indexed directly by task.ringWay.
	 */
	private String[] rings;

	/**
	 * Order matters: checkTaskIsNull loads the task and the system services, initParams reads the
	 * task and creates dialogs that need it, initUI binds views, and initData writes into those
	 * views. When no task is found, none of the three init methods run.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set_time_birthday);
		mContext = this;
		if (checkTaskIsNull()) {
			finish();
		} else {
			initParams();
			initUI();
			initData();
		}
	}

	/**
	 * Besides the check, this sets up taskService, isAdd, the audio and vibrator services and the
	 * ring labels, so it must run before everything else. A missing "taskId" extra is looked up as
	 * -1; returns true when no task comes back.
	 */
	private boolean checkTaskIsNull() {
		taskService = new TaskService(this);
		isAdd = getIntent().getBooleanExtra("add", false);
		task = taskService.getTaskById(getIntent().getLongExtra("taskId",
				-1));

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		rings = this.getResources().getStringArray(R.array.ring_way);
		return task == null;
	}

	/**
	 * Snapshots the opening values that the NotChange methods compare later; when the task has no
	 * ring of its own, the Setting default ring supplies title, path and type.
	 */
	private void initParams() {
		isLunar = task.isLunar;
		birthIgnore = task.birthIgnore;
		// Years are copied only when set, so the snapshot stays null for a task without one;
		// NotChangeLunar and NotChangeSolar count a null on one side only as a change.
		if (task.solarYear != null) {
			solarYear = task.solarYear;
		}
		if (task.lunarYear != null) {
			lunarYear = task.lunarYear;
		}
		if (task.startTime != null) {
			mGetTimePickerValue = task.startTime;
		}

		if (task.remindRing != null) {
			ringTitle = task.remindRing.ringTitle;
			ringPath = task.remindRing.ringPath;
			type = task.remindRing.type.ordinal();
		} else {
			ringTitle = Setting.getRemindRing(mContext).ringTitle;
			ringPath = Setting.getRemindRing(mContext).ringPath;
			type = Setting.getRemindRing(mContext).type.ordinal();
		}

		ringCallback = new RingSettingActivity.RingCallback() {
			@Override
			public void getSelectText(String ringWay, int position) {
				task.ringWay = position;
				ring_way_text.setText(ringWay);
			}
		};
		vibrateWayDialog = new RingVibrateWayDialog(mContext, ringCallback);
		willNotRingDialog = new WillNotRingDialog(mContext, willNotRingHandler);
		// These sizes feed the minimum height of date_picker_area in initData and the top margin
		// that animationToHide gives more_bottom.
		screenHeight = Setting.getScreenHeight(mContext);
		headHeight = this.getResources().getDimensionPixelSize(
				R.dimen.task_set_time_height_head);
		statusBarHeight = Setting.getStatusBarHeight(mContext);
		more_bottom_margin = this.getResources().getDimensionPixelSize(
				R.dimen.more_bottom_margin);
	}

	/**
	 * Binds the views and registers this activity as their click listener; both setting dialogs
	 * receive this activity as an argument.
	 */
	private void initUI() {
		img_ignore_year_on_bg = (ImageView) findViewById(R.id.img_ignore_year_on_bg);
		img_ignore_year_off_bg = (ImageView) findViewById(R.id.img_ignore_year_off_bg);
		settimedialog = new SetTimeDialog(mContext, R.style.Translucent, this,
				null);
		advancewarningdialog = new AdvanceWarningDialog(mContext,
				R.style.Translucent, this, task);
		text_gregorian = (TextView) findViewById(R.id.text_gregorian);
		text_lunar = (TextView) findViewById(R.id.text_lunar);
		layout_choice_type = (LinearLayout) findViewById(R.id.layout_choice_type);
		text_ignore_year_off = (ImageView) findViewById(R.id.text_ignore_year_off);
		text_ignore_year_on = (ImageView) findViewById(R.id.text_ignore_year_on);
		layout_ignore_year = (LinearLayout) findViewById(R.id.layout_ignore_year);
		datePicker = (DatePicker) findViewById(R.id.datePicker);
		layout_set_ring = (LinearLayout) findViewById(R.id.layout_set_ring);
		remind_ring_text = (TextView) findViewById(R.id.remind_ring_text);
		layout_advance_warning = (LinearLayout) findViewById(R.id.layout_advance_warning);
		text_advance_warning = (TextView) findViewById(R.id.text_advance_warning);
		img_menuImg = (ImageView) findViewById(R.id.img_menuImg);
		// 生日时间
		layout_birthday_time = (LinearLayout) findViewById(R.id.layout_birthday_time);
		text_birthday_time = (TextView) findViewById(R.id.text_birthday_time);

		text_send = (TextView) findViewById(R.id.menu_item_send_tv);
		scrollView = (BetterScrollView) findViewById(R.id.scroll);
		task_ring = (View) findViewById(R.id.task_ring);
		date_picker_area = (View) findViewById(R.id.date_picker_area);
		layout_more = (View) findViewById(R.id.layout_more);
		ring_way_linear = (View) findViewById(R.id.ring_way_linear);
		ring_way_text = (TextView) findViewById(R.id.ring_way_text);
		more_bottom = (ImageView) findViewById(R.id.more_bottom);

		switch_vibrate_relative = (View) findViewById(R.id.switch_vibrate_relative);
		switch_vibrate_linear = (View) findViewById(R.id.switch_vibrate_linear);
		tv_vibrate_left = (TextView) findViewById(R.id.tv_vibrate_left);
		iv_vibrate_left = (ImageView) findViewById(R.id.iv_vibrate_left);
		tv_vibrate_right = (TextView) findViewById(R.id.tv_vibrate_right);
		iv_vibrate_right = (ImageView) findViewById(R.id.iv_vibrate_right);

		switch_volume_rise_relative = (View) findViewById(R.id.switch_volume_rise_relative);
		switch_volume_rise_linear = (View) findViewById(R.id.switch_volume_rise_linear);
		tv_volume_rise_left = (TextView) findViewById(R.id.tv_volume_rise_left);
		iv_volume_rise_left = (ImageView) findViewById(R.id.iv_volume_rise_left);
		tv_volume_rise_right = (TextView) findViewById(R.id.tv_volume_rise_right);
		iv_volume_rise_right = (ImageView) findViewById(R.id.iv_volume_rise_right);

		switch_ring_in_silent_relative = (View) findViewById(R.id.switch_ring_in_silent_relative);
		switch_ring_in_silent_linear = (View) findViewById(R.id.switch_ring_in_silent_linear);
		tv_ring_in_silent_left = (TextView) findViewById(R.id.tv_ring_in_silent_left);
		iv_ring_in_silent_left = (ImageView) findViewById(R.id.iv_ring_in_silent_left);
		tv_ring_in_silent_right = (TextView) findViewById(R.id.tv_ring_in_silent_right);
		iv_ring_in_silent_right = (ImageView) findViewById(R.id.iv_ring_in_silent_right);

		ring_volume_value = (TextView) findViewById(R.id.ring_volume_value);
		seekBar_volume = (SeekBar) findViewById(R.id.seekBar_volume);

		layout_choice_type.setOnClickListener(this);
		layout_set_ring.setOnClickListener(this);
		layout_more.setOnClickListener(this);
		ring_way_linear.setOnClickListener(this);
		switch_vibrate_relative.setOnClickListener(this);
		switch_volume_rise_relative.setOnClickListener(this);
		switch_ring_in_silent_relative.setOnClickListener(this);

		text_send.setOnClickListener(this);
		img_menuImg.setOnClickListener(this);
		layout_advance_warning.setOnClickListener(this);
		layout_set_ring.setOnClickListener(this);
		layout_choice_type.setOnClickListener(this);
		layout_ignore_year.setOnClickListener(this);
		layout_birthday_time.setOnClickListener(this);

		seekBar_volume
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Warns when the volume is left at 2 or lower while rising volume is on:
						// progress 1 with ringIsRise true shows the toast, progress 3 does not.
						if (seekBar.getProgress() <= 2 && task.ringIsRise) {
							Toast toast = Toast.makeText(mContext,
									R.string.volume_toast, Toast.LENGTH_SHORT);
							toast.show();
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						isTouch = true;
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Each user-driven step gives a 15 ms vibration and writes the level
						// straight into task.ringVolume.
						if (isTouch) {
							vibrator.vibrate(15);
							task.ringVolume = progress;
							ring_volume_value.setText(getString(
									R.string.ring_volume_value, progress));
						}
					}
				});
	}

	/**
	 * Fills the screen from the task in three stages: the reminder time, then the picker date in
	 * the task's calendar type and ignore-year mode, then the volume range, the warning label and
	 * the ring switches.
	 */
	private void initData() {

		datePicker.setInterface(new RefreshDescription() {

			@Override
			public void resetText(int year, int month, int day) {
				if (!task.birthIgnore) {
					if (task.isLunar) {
						task.lunarIsLeap = checkMonthIsLeap(year, month,
								day);
					}
				}
			}
		});

		// Keeps the task's time only when both it and the stored birthday time are set. Otherwise
		// it uses 10:00 today and seeds the task's start time and solar date from it; opening on 5
		// March gives the current year, solarMonth 3 (Calendar month 2 plus one) and solarDay 5.
		if (task.startTime != null && Setting.getBirthdayTimeValue(mContext) != 0) {
			updateTime(task.startTime);
		} else {
			Calendar defaultCal = Calendar.getInstance();
			defaultCal.set(Calendar.HOUR_OF_DAY, 10);
			defaultCal.set(Calendar.MINUTE, 0);
			updateTime(defaultCal.getTimeInMillis());
			task.startTime =defaultCal.getTimeInMillis();
			task.solarYear = defaultCal.get(Calendar.YEAR);
			task.solarMonth = defaultCal.get(Calendar.MONTH)+1;
			task.solarDay = defaultCal.get(Calendar.DAY_OF_MONTH);
			Setting.setBirthdayTimeValue(mContext,defaultCal.getTimeInMillis());
		}
	
		if (task.remindRing != null) {
			remind_ring_text.setText(task.remindRing.ringTitle);
		} else {
			remind_ring_text.setText(Setting.getRemindRing(mContext).ringTitle);
		}

		remind_before = mContext.getResources().getStringArray(
				R.array.remind_before);
		// cal starts as now and is overwritten by setDefaultTime from the stored fields of the
		// active calendar type; for a lunar task it then holds a lunar year, a picker month index
		// and a day, not a real Gregorian date.
		Calendar cal = Calendar.getInstance();
		if (task.startTime != null) {
			cal.setTimeInMillis(task.startTime);
			setDefaultTime(task, cal, task.isLunar);
		}
		// In the calls below, updateDate's second argument is true for a lunar date and its third
		// is true when ignore-year is on; the same two flags decide the year column and which
		// choice button is highlighted.
		if (task.isLunar) {
			if (task.birthIgnore) {
				ignoreOn();
				datePicker.updateYearVisibility(false, task.isLunar);
				datePicker.updateDate(cal, true, true);
			} else {
				ignoreOff();
				datePicker.updateYearVisibility(true, task.isLunar);
				datePicker.updateDate(cal, true, false);
			}

			text_gregorian.setTextColor(mContext.getResources().getColor(
					R.color.ctask_birthday_choice_text_off));
			text_lunar.setTextColor(mContext.getResources().getColor(
					R.color.ctask_birthday_choice_text_on));
			text_gregorian
					.setBackgroundResource(R.drawable.birthday_choice_bg_unselected);
			text_lunar.setBackgroundResource(R.drawable.birthday_choice_bg_selected);
		} else {
			if (task.birthIgnore) {
				ignoreOn();
				datePicker.updateYearVisibility(false, task.isLunar);
				datePicker.updateDate(cal, false, true);
			} else {
				ignoreOff();
				datePicker.updateYearVisibility(true, task.isLunar);
				datePicker.updateDate(cal, false, false);
			}

			text_gregorian
					.setBackgroundResource(R.drawable.birthday_choice_bg_selected);
			text_lunar.setBackgroundResource(R.drawable.birthday_choice_bg_unselected);
			text_gregorian.setTextColor(mContext.getResources().getColor(
					R.color.ctask_birthday_choice_text_on));
			text_lunar.setTextColor(mContext.getResources().getColor(
					R.color.ctask_birthday_choice_text_off));

		}

		// The range is the ring stream's maximum, so progress values equal stream volume levels;
		// initRingSetting sets the progress afterwards.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		seekBar_volume.setMax(maxVolume);
		updateRemindTime();

		initRingSetting();
		date_picker_area.setMinimumHeight(screenHeight - headHeight
				- statusBarHeight);
	}

	/**
	 * Decides leap status by a round trip: the lunar picker date is converted to solar, passing
	 * month + 1 and whether the year has any leap month, then converted back to lunar, and that
	 * result's isLeap flag is returned. month is the picker's 0-based index, so index 4 is sent as
	 * month 5.
	 */
	private boolean checkMonthIsLeap(int year, int month, int day) {
		Calendar solar_calenar = ChineseCalendar.sCalendarLundarTointSolar(year, month + 1, day,
				Lunar.leapMonth(year) != 0);
		ChineseCalendar.LunarCal lunar_calenar = ChineseCalendar.sCalendarSolarToLundar(solar_calenar.get(Calendar.YEAR),
				solar_calenar.get(Calendar.MONTH) + 1,
				solar_calenar.get(Calendar.DAY_OF_MONTH));
		return lunar_calenar.isLeap;
	}

	/**
	 * True when Lunar.leapMonth reports a positive leap month for the year.
	 */
	private boolean checkLeapMonth(int year) {
		return Lunar.leapMonth(year) > 0;
	}

	/**
	 * Maps a stored 1-based lunar month to a picker index, shifting by one less after the leap
	 * month. Say Lunar.leapMonth(year) is 4: month 3 gives 2, regular 4 gives 3, leap 4 gives 4
	 * and month 5 gives 5. Years without a positive leap month always get month - 1.
	 */
	private int lunarPickerMonth(int year, int month, boolean isLeap) {
		if (checkLeapMonth(year) && month >= Lunar.leapMonth(year)
				&& (isLeap || month > Lunar.leapMonth(year))) {
			return month;
		}
		return month - 1;
	}

	/**
	 * Picker months are 0-based, so the stored 1-based month is reduced by one (for lunar months,
	 * as lunarPickerMonth shifts them). Null fields leave the calendar value unchanged.
	 */
	private void setDefaultTime(Task task, Calendar caledar, boolean isLunar) {
		if (isLunar) {
			if (task.lunarYear != null) {
				caledar.set(Calendar.YEAR, task.lunarYear);
			}

			if (task.lunarMonth != null) {
				caledar.set(Calendar.MONTH, lunarPickerMonth(caledar.get(Calendar.YEAR), task.lunarMonth,
						Boolean.TRUE.equals(task.lunarIsLeap)));
			}

			if (task.lunarDay != null) {
				caledar.set(Calendar.DAY_OF_MONTH, task.lunarDay);
			}
		} else {
			if (task.solarYear != null) {
				caledar.set(Calendar.YEAR, task.solarYear);
			}

			if (task.solarMonth != null) {
				caledar.set(Calendar.MONTH, task.solarMonth - 1);
			}

			if (task.solarDay != null) {
				caledar.set(Calendar.DAY_OF_MONTH, task.solarDay);
			}
		}

	}

	/**
	 * A null ringWay is taken to mean the task has no ring settings yet, so all five values are
	 * seeded together from the Setting defaults. Each switch is then drawn from the task: on uses
	 * setting_on_n with the left image and the right text shown, off is the reverse.
	 */
	private void initRingSetting() {
		if (task.ringWay == null) {
			task.ringWay = Setting.getNewRingWay(mContext);
			task.isVibrate = Setting.getNewVibratingEnabled(mContext);
			task.ringIsRise = Setting.getNewRingRiseEnabled(mContext);
			task.ringInSilent = Setting.getNewRingingInSilent(mContext);
			task.ringVolume = Setting.getNewRingVolume(mContext);
		}

		// ringWay indexes rings directly, so it must stay within the length of the ring_way array.
		ring_way_text.setText(rings[task.ringWay]);

		if (task.isVibrate) {
			switch_vibrate_linear
					.setBackgroundResource(R.drawable.setting_on_n);
			tv_vibrate_left.setVisibility(View.GONE);
			iv_vibrate_left.setVisibility(View.VISIBLE);
			tv_vibrate_right.setVisibility(View.VISIBLE);
			iv_vibrate_right.setVisibility(View.GONE);
		} else {
			switch_vibrate_linear
					.setBackgroundResource(R.drawable.setting_off_n);
			tv_vibrate_left.setVisibility(View.VISIBLE);
			iv_vibrate_left.setVisibility(View.GONE);
			tv_vibrate_right.setVisibility(View.GONE);
			iv_vibrate_right.setVisibility(View.VISIBLE);
		}

		if (task.ringIsRise) {
			switch_volume_rise_linear
					.setBackgroundResource(R.drawable.setting_on_n);
			tv_volume_rise_left.setVisibility(View.GONE);
			iv_volume_rise_left.setVisibility(View.VISIBLE);
			tv_volume_rise_right.setVisibility(View.VISIBLE);
			iv_volume_rise_right.setVisibility(View.GONE);
		} else {
			switch_volume_rise_linear
					.setBackgroundResource(R.drawable.setting_off_n);
			tv_volume_rise_left.setVisibility(View.VISIBLE);
			iv_volume_rise_left.setVisibility(View.GONE);
			tv_volume_rise_right.setVisibility(View.GONE);
			iv_volume_rise_right.setVisibility(View.VISIBLE);
		}

		if (task.ringInSilent) {
			switch_ring_in_silent_linear
					.setBackgroundResource(R.drawable.setting_on_n);
			tv_ring_in_silent_left.setVisibility(View.GONE);
			iv_ring_in_silent_left.setVisibility(View.VISIBLE);
			tv_ring_in_silent_right.setVisibility(View.VISIBLE);
			iv_ring_in_silent_right.setVisibility(View.GONE);
		} else {
			switch_ring_in_silent_linear
					.setBackgroundResource(R.drawable.setting_off_n);
			tv_ring_in_silent_left.setVisibility(View.VISIBLE);
			iv_ring_in_silent_left.setVisibility(View.GONE);
			tv_ring_in_silent_right.setVisibility(View.GONE);
			iv_ring_in_silent_right.setVisibility(View.VISIBLE);
		}

		seekBar_volume.setProgress(task.ringVolume);
		ring_volume_value.setText(getString(R.string.ring_volume_value,
				task.ringVolume));

	}

	/**
	 * Draws the toggle in the year-kept state: the on-side image takes the larger weight, and only
	 * text_ignore_year_off is visible. Each image shares one LayoutParams object with its label,
	 * so the two resize together.
	 */
	private void ignoreOff() {
		img_ignore_year_on_bg
				.setBackgroundResource(R.drawable.birthday_choice_bg_down_on);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) img_ignore_year_on_bg
				.getLayoutParams();
		param.weight = ignore_year_widget;
		img_ignore_year_on_bg.setLayoutParams(param);
		text_ignore_year_on.setLayoutParams(param);

		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) img_ignore_year_off_bg
				.getLayoutParams();
		param2.weight = 1.0f;
		img_ignore_year_off_bg.setLayoutParams(param2);
		text_ignore_year_off.setLayoutParams(param2);

		img_ignore_year_off_bg
				.setBackgroundResource(R.drawable.birthday_choice_bg_down_off);
		text_ignore_year_off.setVisibility(View.VISIBLE);
		text_ignore_year_on.setVisibility(View.INVISIBLE);
	}

	/**
	 * Mirror of ignoreOff: the weights swap so the off-side pair takes ignore_year_widget, and
	 * only text_ignore_year_on is visible.
	 */
	private void ignoreOn() {
		img_ignore_year_on_bg
				.setBackgroundResource(R.drawable.birthday_choice_bg_up_off);
		LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) img_ignore_year_on_bg
				.getLayoutParams();
		param.weight = 1.0f;
		img_ignore_year_on_bg.setLayoutParams(param);
		text_ignore_year_on.setLayoutParams(param);

		LinearLayout.LayoutParams param2 = (LinearLayout.LayoutParams) img_ignore_year_off_bg
				.getLayoutParams();
		param2.weight = ignore_year_widget;
		img_ignore_year_off_bg.setLayoutParams(param2);
		text_ignore_year_off.setLayoutParams(param2);

		img_ignore_year_off_bg
				.setBackgroundResource(R.drawable.birthday_choice_bg_down_on);
		text_ignore_year_off.setVisibility(View.INVISIBLE);
		text_ignore_year_on.setVisibility(View.VISIBLE);
	}

	/**
	 * Only the preCount values 0, 1, 3 and 7 have labels, mapped to remind_before indices 0 to 3;
	 * for example 3 shows remind_before[2]. Any other count leaves the previous text in place.
	 */
	public void updateRemindTime() {
		if (task.preCount == 0) {
			text_advance_warning.setText(remind_before[0]);
		} else if (task.preCount == 1) {
			text_advance_warning.setText(remind_before[1]);
		} else if (task.preCount == 3) {
			text_advance_warning.setText(remind_before[2]);
		} else if (task.preCount == 7) {
			text_advance_warning.setText(remind_before[3]);
		}
	}

	/**
	 * Records the chosen time both in the field saveTimeData reads and in Setting, which initData
	 * checks the next time the screen opens.
	 */
	public void updateTime(long time) {
		mGetTimePickerValue = time;
		Setting.setBirthdayTimeValue(mContext, time);
		text_birthday_time.setText(getTimeText(time));
	}

	/**
	 * Formats with a pattern taken from string resources, in the device's default time zone.
	 */
	private String getTimeText(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat dateFormat = new SimpleDateFormat(
				getString(R.string.common_price_format));
		return dateFormat.format(calendar.getTime());
	}

	/**
	 * Most branches change the shared task in place; nothing is stored until saveTimeData runs on
	 * exit.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_menuImg:
			// When the will-not-ring setting is on, the dialog is shown instead, and the exit goes
			// through willNotRingHandler.
			if (Setting.getWillNotRing(mContext)) {
				willNotRingDialog.showDialog();
			} else {
				finshAnimation();
			}
			break;
		case R.id.layout_advance_warning:
			advancewarningdialog.show();
			break;
		case R.id.layout_set_ring:
			// The request code here is the one onActivityResult checks; the current ring and
			// volume go along as extras.
			Intent mIntent = new Intent(mContext, RingSelectActivity.class);
			if(task != null){
				mIntent.putExtra("tempRing", task.remindRing);
				mIntent.putExtra("ringVolum", task.ringVolume);
			}
			startActivityForResult(mIntent, 28674);
			overridePendingTransition(R.anim.animal_bottom_in_short, R.anim.anima_bottom_out);
			break;
		case R.id.layout_more:
			// The height is read before toggling, so the scroll runnables use the panel's current
			// size.
			task_ring_height = task_ring.getHeight();
			if (task_ring.getVisibility() == View.INVISIBLE) {
				animationToShow();
			} else {
				animationToHide();
			}
			break;
		case R.id.ring_way_linear:
			// The guard keeps a quick second tap from reopening a ring-way dialog that is already
			// showing.
			if (!vibrateWayDialog.isShowing()) {
				vibrateWayDialog.showDialog(task.ringWay);
			}
			break;
		// Each switch case flips one task flag and redraws that switch in the same pattern
		// initRingSetting uses.
		case R.id.switch_vibrate_relative:
			if (task.isVibrate) {
				switch_vibrate_linear
						.setBackgroundResource(R.drawable.setting_off_n);
				tv_vibrate_left.setVisibility(View.VISIBLE);
				iv_vibrate_left.setVisibility(View.GONE);
				tv_vibrate_right.setVisibility(View.GONE);
				iv_vibrate_right.setVisibility(View.VISIBLE);
				task.isVibrate = false;
			} else {
				switch_vibrate_linear
						.setBackgroundResource(R.drawable.setting_on_n);
				tv_vibrate_left.setVisibility(View.GONE);
				iv_vibrate_left.setVisibility(View.VISIBLE);
				tv_vibrate_right.setVisibility(View.VISIBLE);
				iv_vibrate_right.setVisibility(View.GONE);
				task.isVibrate = true;
			}
			break;
		case R.id.switch_volume_rise_relative:
			if (task.ringIsRise) {
				switch_volume_rise_linear
						.setBackgroundResource(R.drawable.setting_off_n);
				tv_volume_rise_left.setVisibility(View.VISIBLE);
				iv_volume_rise_left.setVisibility(View.GONE);
				tv_volume_rise_right.setVisibility(View.GONE);
				iv_volume_rise_right.setVisibility(View.VISIBLE);
				task.ringIsRise = false;
			} else {
				switch_volume_rise_linear
						.setBackgroundResource(R.drawable.setting_on_n);
				tv_volume_rise_left.setVisibility(View.GONE);
				iv_volume_rise_left.setVisibility(View.VISIBLE);
				tv_volume_rise_right.setVisibility(View.VISIBLE);
				iv_volume_rise_right.setVisibility(View.GONE);
				task.ringIsRise = true;
			}
			break;
		case R.id.switch_ring_in_silent_relative:
			if (task.ringInSilent) {
				switch_ring_in_silent_linear
						.setBackgroundResource(R.drawable.setting_off_n);
				tv_ring_in_silent_left.setVisibility(View.VISIBLE);
				iv_ring_in_silent_left.setVisibility(View.GONE);
				tv_ring_in_silent_right.setVisibility(View.GONE);
				iv_ring_in_silent_right.setVisibility(View.VISIBLE);
				task.ringInSilent = false;
			} else {
				switch_ring_in_silent_linear
						.setBackgroundResource(R.drawable.setting_on_n);
				tv_ring_in_silent_left.setVisibility(View.GONE);
				iv_ring_in_silent_left.setVisibility(View.VISIBLE);
				tv_ring_in_silent_right.setVisibility(View.VISIBLE);
				iv_ring_in_silent_right.setVisibility(View.GONE);
				task.ringInSilent = true;
			}
			break;
		case R.id.layout_birthday_time:
			if (mGetTimePickerValue != 0) {
				settimedialog.setTime(mGetTimePickerValue);
			} else {
				settimedialog.setTime(0);
			}
			settimedialog.show();
			break;
		// Converts the date now in the picker to the other calendar, so the same day stays
		// selected, and redraws the two choice buttons.
		case R.id.layout_choice_type:
			if (task.isLunar) {
				task.isLunar = false;
				text_gregorian
						.setBackgroundResource(R.drawable.birthday_choice_bg_selected);
				text_lunar
						.setBackgroundResource(R.drawable.birthday_choice_bg_unselected);
				text_gregorian.setTextColor(mContext.getResources().getColor(
						R.color.ctask_birthday_choice_text_on));
				text_lunar.setTextColor(mContext.getResources().getColor(
						R.color.ctask_birthday_choice_text_off));
				task.lunarIsLeap = checkMonthIsLeap(datePicker.getDateYear(),datePicker.getDateMonth(), datePicker.getDateDay());
				Calendar solarCalendar;
				// Choosing the month argument, say Lunar.leapMonth gives 4: index 5, or index 4
				// read as leap, is passed unchanged with true; index 4 read as not leap becomes 5
				// with true; lower indexes, and every index in a year without a leap month, are
				// passed plus one with false.
				if (checkLeapMonth(datePicker.getDateYear())
						&& datePicker.getDateMonth() >= Lunar.leapMonth(datePicker
								.getDateYear())) {
					if (task.lunarIsLeap
							|| datePicker.getDateMonth() > Lunar.leapMonth(datePicker
									.getDateYear())) {
						solarCalendar = ChineseCalendar.sCalendarLundarTointSolar(
								datePicker.getDateYear(),
								datePicker.getDateMonth(),
								datePicker.getDateDay(), true);
					} else {
						solarCalendar = ChineseCalendar.sCalendarLundarTointSolar(
								datePicker.getDateYear(),
								datePicker.getDateMonth() + 1,
								datePicker.getDateDay(), true);
					}
				} else {
					solarCalendar = ChineseCalendar.sCalendarLundarTointSolar(
							datePicker.getDateYear(),
							datePicker.getDateMonth() + 1,
							datePicker.getDateDay(), false);
				}

				// The picker is refilled as a solar date; with ignore-year on, setDateToSolarInit
				// is applied afterwards.
				datePicker.updateDate(solarCalendar, false, task.birthIgnore);
				if(task.birthIgnore){
					datePicker.setDateToSolarInit();
				}
				
			} else {
				task.isLunar = true;
				text_gregorian
						.setBackgroundResource(R.drawable.birthday_choice_bg_unselected);
				text_lunar
						.setBackgroundResource(R.drawable.birthday_choice_bg_selected);
				text_gregorian.setTextColor(mContext.getResources().getColor(
						R.color.ctask_birthday_choice_text_off));
				text_lunar.setTextColor(mContext.getResources().getColor(
						R.color.ctask_birthday_choice_text_on));
				// Solar to lunar: the picker's 0-based month is sent as month + 1, and the lunar
				// result goes back through lunarPickerMonth so a leap month lands on its own
				// index.
				ChineseCalendar.LunarCal toLunar = ChineseCalendar.sCalendarSolarToLundar(
						datePicker.getDateYear(), datePicker.getDateMonth() + 1,
						datePicker.getDateDay());
				Calendar calendar = Calendar.getInstance();
				calendar.set(toLunar.year, lunarPickerMonth(toLunar.year, toLunar.month, toLunar.isLeap), toLunar.day);
				task.lunarIsLeap = toLunar.isLeap;
				datePicker.updateDate(calendar, true, task.birthIgnore);
				if(task.birthIgnore){
					datePicker.setDateToLunarInit();
				}
			}
			break;
		// Only the toggle drawing and the picker's year column change here; stored years stay as
		// they are until saveTimeData, which keeps an existing year while ignore-year is on.
		case R.id.layout_ignore_year:
			if (task.birthIgnore) {
				ignoreOff();
				datePicker.updateYearVisibility(true, task.isLunar);
				task.birthIgnore = false;
			} else {
				ignoreOn();
				task.birthIgnore = true;
				datePicker.updateYearVisibility(false, task.isLunar);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Builds the stored birthday from the picker date and the hour and minute of
	 * mGetTimePickerValue. It fills the other calendar's fields through generateSolarDay or
	 * generateLunar, computes the next occurrence, sets a yearly repeat with its warning, and
	 * writes the task. With ignore-year on, an existing year of the active calendar is kept, and
	 * only a missing one is taken from the picker.
	 */
	private void saveTimeData() {
		Calendar timeCalendar = Calendar.getInstance();
		timeCalendar.setTimeInMillis(mGetTimePickerValue);
		int year = datePicker.getDateYear();
		int month = datePicker.getDateMonth();
		int day = datePicker.getDateDay();
		int hour = timeCalendar.get(Calendar.HOUR_OF_DAY);
		int minute = timeCalendar.get(Calendar.MINUTE);
		if (task.isLunar) {
			if (!task.birthIgnore || task.lunarYear == null) {
				task.lunarYear = year;
			}
			// lunarIsLeap comes from checkMonthIsLeap's round trip on the picker values. With leap
			// month 4, indexes 4 and 5 store lunarMonth 4 and 5, while index 3 also stores 4, so
			// only the leap flag tells the two fourth months apart.
			task.lunarIsLeap = checkMonthIsLeap(year, month, day);
			// The same leap-entry shift as in the switch: at or after the leap month, the picker
			// index is the real month number.
			task.lunarMonth = checkLeapMonth(year) && month >= Lunar.leapMonth(year) ? month : month + 1;
			task.lunarDay = day;
			task.isLunar = true;
			// Must follow the lunar fields above, because it converts the stored lunar date.
			generateSolarDay(task);
			// The last argument says whether the picker year has any leap month at all, not
			// whether this month is the leap one.
			startTime = TaskUtil.getBirthdayNextLunarStartTime(task.lunarYear,
					task.lunarMonth, task.lunarDay, hour, minute,
					Lunar.leapMonth(year) != 0);
		} else {
			if (!task.birthIgnore || task.solarYear == null) {
				task.solarYear = year;
			}
			task.solarMonth = month + 1;
			task.solarDay = day;
			task.isLunar = false;
			generateLunar(task);

			// The solar path passes the picker's month index, day, hour and minute but no year.
			startTime = TaskUtil.getBirthdayNextSolarStartTime(month, day, hour,minute);
		}

		task.startTime = startTime;
		task.dueTime = startTime;
		// Birthdays repeat once per year at rate 1, and the warning unit is fixed to days.
		Repeat repeat = new Repeat(RepeatEnum.ONCEPERYEAR);
		repeat.setRate(1);
		task.repeat = repeat;

		task.preUnit = AlarmPreType.DAY.getValue();

		// dueTime is moved back preCount days from the start; preCount 7 with a start of 10:00 on
		// 20 May gives 10:00 on 13 May.
		Calendar dueTimeCalendar = Calendar.getInstance();
		dueTimeCalendar.setTimeInMillis(task.dueTime);
		dueTimeCalendar.add(Calendar.DAY_OF_MONTH, -task.preCount);
		task.dueTime = dueTimeCalendar.getTimeInMillis();
		task.isNotifyed = false;
		// The task is written before the change check. The toast and the push update happen only
		// when editing and isUpdateSchedule reports a difference, and the push also needs a stored
		// server id other than 0.
		taskService.updateTask(task);
		if (!isAdd && isUpdateSchedule()){
			Toast.makeText(mContext, R.string.common_save_success,
					Toast.LENGTH_SHORT).show();
			if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0) {
				AssistantService.getPushManager(this).updateScheduleTimeAndRing(task.taskId, true);
			}
		}
	}

	/**
	 * Converts the stored lunar date to solar, passing whether the lunar year has any leap month.
	 * solarYear is replaced unless ignore-year is on and a solar year already exists; month and
	 * day are replaced in every case.
	 */
	private void generateSolarDay(Task task) {
		Calendar solar_calenar = ChineseCalendar.sCalendarLundarTointSolar(task.lunarYear, task.lunarMonth,
				task.lunarDay,
				Lunar.leapMonth(task.lunarYear) != 0);
		if (!task.birthIgnore || task.solarYear == null) {
			task.solarYear = solar_calenar.get(Calendar.YEAR);
		}
		task.solarMonth = solar_calenar.get(Calendar.MONTH) + 1;
		task.solarDay = solar_calenar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * Solar-to-lunar counterpart of generateSolarDay with the same year rule; lunarIsLeap is left
	 * as it is.
	 */
	private void generateLunar(Task task) {
		ChineseCalendar.LunarCal lunar_calenar = ChineseCalendar.sCalendarSolarToLundar(task.solarYear,
				task.solarMonth, task.solarDay);
		if (!task.birthIgnore || task.lunarYear == null) {
			task.lunarYear = lunar_calenar.year;
		}
		task.lunarMonth = lunar_calenar.month;
		task.lunarDay = lunar_calenar.day;
	}

	/**
	 * Fills in the default ring first so the ring comparison has something to compare. It then
	 * returns true at the first check that reports a difference, in the order time, calendar type,
	 * lunar year, solar year, ring.
	 */
	private boolean isUpdateSchedule() {
		boolean result = false;
		if (null != task) {
			if (task.remindRing == null) {
				task.remindRing = Setting.getRemindRing(mContext);
			}
			if (!NotChangeTimeSet()) {
				result = true;
			}else if (!NotChangeIsLunar()) {
				result = true;
			} else if (!NotChangeLunar()) {
				result = true;
			} else if (!NotChangeSolar()) {
				result = true;
			}  else if (!NotChangeRingSet()) {
				result = true;
			} 
		}
		return result;
	}

	/**
	 * Both branches return false, so for any non-null task isUpdateSchedule returns true at this
	 * first check.
	 */
	private boolean NotChangeTimeSet() {
		if (task.startTime == null) {
			return false;
		}
		return false;
	}

	/**
	 * Compares the ring snapshot from initParams with the task's current ring by title, path and
	 * type ordinal; when the task has no ring, the Setting default is compared instead.
	 */
	private boolean NotChangeRingSet() {
		boolean result = false;
		if (task.remindRing != null) {
			result = ringTitle.equals(task.remindRing.ringTitle)
					&& ringPath.equals(task.remindRing.ringPath)
					&& type == task.remindRing.type.ordinal();
		} else {
			result = ringTitle.equals(Setting.getRemindRing(mContext).ringTitle)
					&& ringPath.equals(Setting.getRemindRing(mContext).ringPath)
					&& type == Setting.getRemindRing(mContext).type.ordinal();
		}
		return result;
	}

	/**
	 * Compares the calendar type at opening with the current one.
	 */
	private boolean NotChangeIsLunar() {
		return isLunar == task.isLunar;
	}

	private boolean NotChangeLunar() {
		if (lunarYear != null && task.lunarYear != null) {
			// == on two Integer objects is true only for the same instance, so equals does the
			// value test; two separately boxed values of 1990 can fail == yet pass equals.
			return lunarYear == task.lunarYear
					|| lunarYear.equals(task.lunarYear);
		} else if (lunarYear == null && task.lunarYear == null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same rule as NotChangeLunar, applied to the solar year.
	 */
	private boolean NotChangeSolar() {
		if (solarYear != null && task.solarYear != null) {
			return solarYear == task.solarYear
					|| solarYear.equals(task.solarYear);
		} else if (solarYear == null && task.solarYear == null) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key code 4 is KeyEvent.KEYCODE_BACK. On release, the will-not-ring dialog consumes the
		// event; otherwise the screen saves and finishes, and the event still goes on to the
		// default handling.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == 4) {
			if (Setting.getWillNotRing(mContext)) {
				willNotRingDialog.showDialog();
				return true;
			} else {
				finshAnimation();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Saving must come before building the result, because saveTimeData computes startTime. Tasks
	 * are refreshed only when editing; the caller receives the next start time, the calendar type
	 * and the add flag.
	 */
	private void finshAnimation() {
		saveTimeData();
		if(!isAdd){
			taskService.refreshTasks();
		}
		Intent intent_time = new Intent();
		intent_time.putExtra("saveTime", startTime);
		intent_time.putExtra("isLunar", task.isLunar);
		intent_time.putExtra("add", isAdd);
		setResult(RESULT_OK, intent_time);
		finish();
		overridePendingTransition(R.anim.anima_bottom_out_short,
				R.anim.anima_bottom_in_short);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful result for the ring request replaces task.remindRing with the returned
		// "tempRing" parcelable and updates its label; other results leave the ring unchanged.
		if (resultCode == Activity.RESULT_OK
				&& requestCode == 28674) {
			task.remindRing = (RemindRing) data.getParcelableExtra("tempRing");
			remind_ring_text.setText(task.remindRing.ringTitle);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private static long MILLIS_OF_ONE_DAY = 24 * 60 * 60 * 1000;
	private View ring_way_linear;
	private TextView ring_way_text;
	private int more_bottom_margin;

	/**
	 * Shows the ring panel: it stays invisible while moved below the date picker, and the scroll
	 * down is posted to the main thread queue rather than run inline. The fade-in makes the panel
	 * visible only when it ends. more_bottom gets fresh params without the top margin that
	 * animationToHide gives it.
	 */
	private void animationToShow() {
		task_ring.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.date_picker_area);
		task_ring.setLayoutParams(layoutParams);
		bottomHandler.post(mScrollToBottom);
		alphalAnimationShow();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		more_bottom.setLayoutParams(params);
	}

	/**
	 * A 400 ms fade from transparent to opaque; the animation is cleared and visibility switches
	 * to VISIBLE only when it ends.
	 */
	private void alphalAnimationShow() {
		AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				task_ring.clearAnimation();
				task_ring.setVisibility(View.VISIBLE);
			}
		});
		task_ring.startAnimation(animation);
	}

	/**
	 * Scrolls down by the panel height recorded on the last layout_more click.
	 */
	private Runnable mScrollToBottom = new Runnable() {
		@Override
		public void run() {
			scrollView.smoothScrollTo(0, task_ring_height);
		}
	};
	private Handler bottomHandler = new Handler();

	/**
	 * Scrolls toward the top by targeting minus the recorded panel height.
	 */
	private Runnable mScrollToTop = new Runnable() {
		@Override
		public void run() {
			scrollView.smoothScrollTo(0, -task_ring_height);
		}
	};
	private Handler topHandler = new Handler();

	/**
	 * Fades the panel out over 400 ms and, once it ends, calls layoutBackup to restore the
	 * collapsed layout.
	 */
	private void alphalAnimationHide() {
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(400);
		animation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				task_ring.clearAnimation();
				layoutBackup();
			}
		});
		task_ring.startAnimation(animation);
	}

	/**
	 * Hides the ring panel: the top margin of more_bottom is restored first, the scroll up is
	 * posted, and the fade-out ends in layoutBackup.
	 */
	private void animationToHide() {

		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params3.topMargin = more_bottom_margin;
		more_bottom.setLayoutParams(params3);
		topHandler.post(mScrollToTop);
		alphalAnimationHide();
	}

	/**
	 * Collapsed layout: the date picker is pinned to the parent's top, and the hidden panel is
	 * aligned with the picker's bottom edge instead of sitting below it.
	 */
	private void layoutBackup() {
		task_ring.setVisibility(View.INVISIBLE);
		date_picker_area.clearAnimation();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		date_picker_area.setLayoutParams(layoutParams);
		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.date_picker_area);
		task_ring.setLayoutParams(layoutParams2);
	}

	/**
	 * Given to WillNotRingDialog; any message dispatched through it saves and closes the screen
	 * before the normal dispatch runs.
	 */
	private Handler willNotRingHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			finshAnimation();
			super.dispatchMessage(msg);
		}
	};
}
