/*
 * Lets the user edit when an existing reminder task fires and how it rings: the time, a solar or
 * lunar date, repeat, advance notice, snooze, ring tone, ring way, vibrate, rising volume, ringing
 * in silent mode and volume. onCreate loads the Task by the "taskId" extra, and every control then
 * edits either mTask directly or the working fields currentTime, repeat, preCount, preUnit and
 * preIsCustom. Sub-screens for ring, repeat and advance notice return through onActivityResult. On
 * back (key or header button) the code runs reSetTime, then saveCheckData, then finshAnimation
 * (which calls save) in that order. A validation dialog or the will-not-ring dialog can interrupt
 * that sequence and resume it through its callback.
 */
package com.dalbemex.danke.reminder.activity;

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
import com.dalbemex.danke.reminder.dialog.CheckTimeDialog;
import com.dalbemex.danke.reminder.dialog.RingVibrateWayDialog;
import com.dalbemex.danke.reminder.dialog.WillNotRingDialog;
import com.dalbemex.danke.reminder.enums.AlarmPreType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.timepicker.TimeHourPicker;
import com.dalbemex.danke.reminder.timepicker.TimeMinutePicker;
import com.dalbemex.danke.reminder.ui.BetterScrollView;
import com.dalbemex.danke.reminder.ui.CalendarPickerDialog;
import com.dalbemex.danke.reminder.ui.SleepWhileDialog;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Lunar;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AlarmDatePickerActivity extends BaseAlarmActivity implements View.OnClickListener {

	/**
	 * Working start time being edited; the pickers, the date dialog and initTask write to it, and
	 * saveCheckData copies it into mTask.startTime.
	 */
	private Calendar currentTime;
	/**
	 * Lunar flag as loaded in initTask; the toggle changes only mTask.isLunar, so comparing the
	 * two tells whether the date type changed.
	 */
	private boolean isLuanr = false;
	private boolean preIsCustom;
	/**
	 * preCount_old, preUnit_old and initPreIsCustom keep the loaded advance-notice values so
	 * NotChangePlayCount can detect edits.
	 */
	private boolean initPreIsCustom;

	private AudioManager audioManager;

	private BetterScrollView scrollView;

	private ImageView head_back;
	private TextView head_title;
	private ImageView more_bottom;

	private TextView text_date;

	private TextView text_before;
	private TextView text_repeat;
	private TextView text_put_off;

	private LinearLayout layout_choice_type;
	private LinearLayout layout_time;
	private LinearLayout layout_set_ring;
	private LinearLayout layout_more;

	private TimeHourPicker mTimeHourPicker;
	private TimeMinutePicker mTimeMinutePicker;

	private View task_ring;

	private ImageView iv_vibrate_left;
	private ImageView iv_vibrate_right;

	private ImageView iv_volume_rise_left;
	private ImageView iv_volume_rise_right;

	private ImageView iv_ring_in_silent_left;
	private ImageView iv_ring_in_silent_right;

	private TextView tv_vibrate_left;
	private TextView tv_vibrate_right;

	private TextView tv_volume_rise_left;
	private TextView tv_volume_rise_right;

	private TextView tv_ring_in_silent_left;
	private TextView tv_ring_in_silent_right;

	private View switch_vibrate_relative;
	private View switch_vibrate_linear;

	private View switch_volume_rise_relative;
	private View switch_volume_rise_linear;

	private View switch_ring_in_silent_relative;
	private View switch_ring_in_silent_linear;

	private TextView ring_way_text;
	private View ring_way_linear;

	private Integer preCount;
	private Integer preUnit;
	private Integer preCount_old;
	private Integer preUnit_old;

	private SeekBar seekBar_volume;
	private TextView ring_volume_value;

	private TextView text_gregorian;
	private TextView text_lunar;

	private RingVibrateWayDialog vibrateWayDialog;
	private WillNotRingDialog notRingDialog;

	private int headHeight;
	private int screenHeight;

	private CalendarPickerDialog calendarPickerDialog;

	private String[] rings;
	private TextView remind_ring_text;

	private Repeat repeat;
	/**
	 * Holds the loaded repeat; repeat is replaced by the object returned from the repeat screen,
	 * while repeat_old keeps the loaded one for NotChangeRepeat.
	 */
	private Repeat repeat_old;

	private Task mTask;
	private TaskService mTaskService;

	private View date_picker_area;

	private View layout_repeat;

	private View linear_before_offset;
	private View linear_put_off;

	private Context mContext;
	private CheckTimeDialog dialogChecking;
	/**
	 * Loaded start time, compared with currentTime in timeHaveNoChange; it is only moved off the
	 * moment of initParam when the task already had a start time.
	 */
	private Calendar calendar_old = null;

	/**
	 * Cleared in onDestroy so that saveCheckData does not try to show a dialog for a destroyed
	 * activity.
	 */
	private boolean isShowActivity = true;

	private int maxVolume = 0;

	private int more_top_margin;

	private RingSettingActivity.RingCallback ringCallback;

	private Calendar calendar_now;

	private int statusBarHeight;

	private Vibrator vibrator;
	private int rings_type;
	/**
	 * ringTitle, ringPath and rings_type snapshot the ring at load time for the comparison in
	 * NotChangeRingSet.
	 */
	private String ringTitle;
	private String ringPath;
	/**
	 * Request code for the ring screen; the repeat and advance-notice screens use the literals 255
	 * and 254 in onClick and onActivityResult.
	 */
	private int RING_SET_REQUEST_CODE = 1;
	private Intent intent;
	/**
	 * True when the caller opened this screen for a newly added task; save then skips the
	 * schedule-update toast and push, and the flag is echoed back in the result.
	 */
	private boolean isAdd = false;
	/**
	 * Becomes true on the first drag of the volume bar and is never reset, so the programmatic
	 * setProgress in initRingSetting does not vibrate or overwrite ringVolume.
	 */
	private boolean isTouch = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_alarm_date_picker);
		mContext = AlarmDatePickerActivity.this;
		// With no task to edit, the activity closes before any view or data setup runs, so later
		// methods may assume mTask is non-null.
		if (this.checkTaskIsNull()) {
			this.finish();
		} else {
			initParam();
			initView();
			initData();
		}

	}

	/**
	 * Loads mTask as a side effect and caches the launching intent. Launches from a widget use
	 * getEmptyTaskById, and other launches use getTaskById. A missing "taskId" extra becomes -1.
	 * The method returns true when no task was found.
	 */
	private boolean checkTaskIsNull() {
		mTaskService = new TaskService(AlarmDatePickerActivity.this);
		intent = this.getIntent();
		boolean isWidget = intent.getBooleanExtra("widget", false);
		if (isWidget) {
			mTask = mTaskService.getEmptyTaskById(intent.getLongExtra("taskId", -1L));
		} else {
			mTask = mTaskService.getTaskById(intent.getLongExtra("taskId", -1L));
		}
		return mTask == null ? true : false;
	}

	/**
	 * The ring callback is where the ring-way dialog writes its choice into mTask.ringWay. It also
	 * shows the label that the dialog passes back.
	 */
	private void initParam() {
		isAdd = intent.getBooleanExtra("add", false);
		audioManager = (AudioManager) AlarmDatePickerActivity.this.getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) mContext.getSystemService(VIBRATOR_SERVICE);
		rings = getResources().getStringArray(R.array.ring_way);

		currentTime = Calendar.getInstance();
		calendar_old = Calendar.getInstance();
		ringCallback = new RingSettingActivity.RingCallback() {

			@Override
			public void getSelectText(String text, int selectType) {
				mTask.ringWay = selectType;
				ring_way_text.setText(text);
			}
		};
		vibrateWayDialog = new RingVibrateWayDialog(mContext, ringCallback);
		notRingDialog = new WillNotRingDialog(mContext, willNotRingHandler);
		screenHeight = Setting.getScreenHeight(this);
		headHeight = getResources().getDimensionPixelSize(R.dimen.head_height);
		statusBarHeight = Setting.getStatusBarHeight(mContext);
		more_top_margin = getResources().getDimensionPixelOffset(R.dimen.addplan_arrow_margin);
	}

	/**
	 * Any message from the will-not-ring dialog, whatever its content, completes the
	 * save-and-close sequence.
	 */
	private Handler willNotRingHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			finshAnimation();
			super.dispatchMessage(msg);
		}
	};

	private void initView() {
		isShowActivity = true;
		scrollView = (BetterScrollView) findViewById(R.id.content);
		date_picker_area = findViewById(R.id.date_picker_area);
		task_ring = findViewById(R.id.task_ring);
		text_gregorian = (TextView) findViewById(R.id.text_gregorian);
		text_lunar = (TextView) findViewById(R.id.text_lunar);
		layout_choice_type = (LinearLayout) findViewById(R.id.layout_choice_type);

		text_date = (TextView) findViewById(R.id.text_date);

		text_before = (TextView) findViewById(R.id.text_before);
		text_repeat = (TextView) findViewById(R.id.text_repeat);
		text_put_off = (TextView) findViewById(R.id.text_put_off);

		more_bottom = (ImageView) findViewById(R.id.more_bottom);

		layout_time = (LinearLayout) findViewById(R.id.layout_time);
		layout_set_ring = (LinearLayout) findViewById(R.id.layout_set_ring);
		layout_more = (LinearLayout) findViewById(R.id.layout_more);

		remind_ring_text = (TextView) findViewById(R.id.remind_ring_text);

		head_back = (ImageView) findViewById(R.id.head_back);
		head_title = (TextView) findViewById(R.id.head_title);

		mTimeHourPicker = (TimeHourPicker) findViewById(R.id.time_hour_picker);
		mTimeMinutePicker = (TimeMinutePicker) findViewById(R.id.time_minute_picker);

		layout_repeat = findViewById(R.id.layout_repeat);

		linear_before_offset = findViewById(R.id.linear_before_offset);

		linear_put_off = findViewById(R.id.linear_put_off);

		/********************** ring **********************/
		ring_way_linear = findViewById(R.id.ring_way_linear);
		ring_way_text = (TextView) findViewById(R.id.ring_way_text);

		switch_vibrate_relative = findViewById(R.id.switch_vibrate_relative);
		switch_vibrate_linear = findViewById(R.id.switch_vibrate_linear);
		tv_vibrate_left = (TextView) findViewById(R.id.tv_vibrate_left);
		tv_vibrate_right = (TextView) findViewById(R.id.tv_vibrate_right);
		iv_vibrate_right = (ImageView) findViewById(R.id.iv_vibrate_right);
		iv_vibrate_left = (ImageView) findViewById(R.id.iv_vibrate_left);

		switch_volume_rise_relative = findViewById(R.id.switch_volume_rise_relative);
		switch_volume_rise_linear = findViewById(R.id.switch_volume_rise_linear);
		tv_volume_rise_left = (TextView) findViewById(R.id.tv_is_volume_rise_left);
		iv_volume_rise_left = (ImageView) findViewById(R.id.iv_is_volume_rise_left);
		tv_volume_rise_right = (TextView) findViewById(R.id.tv_is_volume_rise_right);
		iv_volume_rise_right = (ImageView) findViewById(R.id.iv_is_volume_rise_right);

		switch_ring_in_silent_relative = findViewById(R.id.switch_ring_in_silent_relative);
		switch_ring_in_silent_linear = findViewById(R.id.switch_ring_in_silent_linear);
		tv_ring_in_silent_left = (TextView) findViewById(R.id.tv_is_ring_in_silent_left);
		iv_ring_in_silent_left = (ImageView) findViewById(R.id.iv_is_ring_in_silent_left);
		tv_ring_in_silent_right = (TextView) findViewById(R.id.tv_is_ring_in_silent_right);
		iv_ring_in_silent_right = (ImageView) findViewById(R.id.iv_is_ring_in_silent_right);

		ring_volume_value = (TextView) findViewById(R.id.ring_volume_value);
		seekBar_volume = (SeekBar) findViewById(R.id.seekBar_volume);
		/********************** ring **********************/

		// listen
		linear_put_off.setOnClickListener(this);
		layout_time.setOnClickListener(this);
		linear_before_offset.setOnClickListener(this);
		layout_repeat.setOnClickListener(this);

		head_back.setOnClickListener(this);
		layout_choice_type.setOnClickListener(this);

		layout_set_ring.setOnClickListener(this);

		layout_more.setOnClickListener(this);

		ring_way_linear.setOnClickListener(this);
		switch_vibrate_relative.setOnClickListener(this);
		switch_volume_rise_relative.setOnClickListener(this);
		switch_ring_in_silent_relative.setOnClickListener(this);
		// When a checking dialog that saveCheckData opened is dismissed to continue, the
		// will-not-ring dialog may come next. Otherwise the task is saved and the screen closes.
		dialogChecking = new CheckTimeDialog(mContext, new ShowDiaogInterface() {

			@Override
			public void callBack(boolean willNotRing) {
				if (willNotRing) {
					notRingDialog.showDialog();
				} else {
					finshAnimation();
				}
			}
		}, R.style.dialog_check_time);

		seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Warns when rising volume is on and the chosen volume is 2 or less.
				if (seekBar.getProgress() <= 2 && mTask.ringIsRise) {
					Toast.makeText(mContext, R.string.volumn_too_low, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTouch = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only changes made after the user has started dragging are applied to
				// mTask.ringVolume, each with a 15 ms vibration tick.
				if (isTouch) {
					vibrator.vibrate(15);
					mTask.ringVolume = progress;
					ring_volume_value.setText(getString(R.string.wakeup_ring_volume_value, progress));
				}
			}

		});

		mTimeHourPicker.setUserInterface(new TimeChangedCallback() {

			@Override
			public void getValue(int value) {
				currentTime.set(Calendar.HOUR_OF_DAY, value);
				currentTime.set(Calendar.SECOND, 0);
				currentTime.set(Calendar.MILLISECOND, 0);
				// For a custom repeat, the summary depends on the start time, so it is rebuilt on
				// every hour or minute change. The next start comes from mTask, and the displayed
				// start comes from currentTime.
				if (repeat.getIsCustom()) {
					long nextTime = TaskUtil.getTaskNextStartTimeEx(mTask);
					text_repeat.setText(TaskUtil
							.getSummaryStart(mContext, repeat, "", currentTime.getTimeInMillis(), nextTime));
				}
			}
		});
		mTimeMinutePicker.setUserInterface(new TimeChangedCallback() {

			@Override
			public void getValue(int value) {
				currentTime.set(Calendar.MINUTE, value);
				currentTime.set(Calendar.SECOND, 0);
				currentTime.set(Calendar.MILLISECOND, 0);
				if (repeat.getIsCustom()) {
					long nextTime = TaskUtil.getTaskNextStartTimeEx(mTask);
					text_repeat.setText(TaskUtil
							.getSummaryStart(mContext, repeat, "", currentTime.getTimeInMillis(), nextTime));
				}
			}
		});

		// Picking a date replaces all of currentTime with the returned millis, and the date label
		// follows it.
		calendarPickerDialog = new CalendarPickerDialog(this, new CustomRepeatActivity.PickerTimeInterface() {

			@Override
			public void updateDateText(long time) {
				text_date.setText(getDateStr(time));
				currentTime.setTimeInMillis(time);
			}
		}, R.style.dialog_date_picker);

	}

	/**
	 * Order matters. The picker ranges are set before initTask pushes the loaded time into them.
	 * initTask also sets repeat and sleepTimeType, which the later lines read, and initRingSetting
	 * fills in ring defaults before the ring views are drawn.
	 */
	private void initData() {
		initTimePicker();
		initTask();
		initRingSetting();

		Calendar cal = Calendar.getInstance();

		preCount_old = preCount = mTask.preCount;

		preUnit_old = preUnit = mTask.preUnit;

		initPreIsCustom = preIsCustom = mTask.preIsCustom;

		// The volume bar spans 0 to the ring stream's maximum, so ringVolume is stored in that
		// stream's units.
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		seekBar_volume.setMax(maxVolume);

		// A custom repeat shows a computed summary, so mTask.repeat must point at the working
		// repeat before the next start is computed. A standard repeat shows the label found by its
		// type value in repeatMap.
		if (repeat.getIsCustom()) {
			mTask.repeat = repeat;
			long nextTime = TaskUtil.getTaskNextStartTimeEx(mTask);
			text_repeat.setText(TaskUtil.getSummaryStart(mContext, repeat, "", currentTime.getTimeInMillis(), nextTime));
		} else {
			text_repeat.setText(repeatMap.get(repeat.getType().getValue()));
		}
		if (mTask.remindRing != null) {
			remind_ring_text.setText(mTask.remindRing.ringTitle);
		} else {
			remind_ring_text.setText(Setting.getRemindRing(mContext).ringTitle);
		}
		if (mTask.startTime != null) {
			cal.setTimeInMillis(mTask.startTime);
		}
		if (mTask.isLunar) {
			text_gregorian.setBackgroundResource(R.drawable.date_type_unselected);
			text_lunar.setBackgroundResource(R.drawable.date_type_selected);

			text_gregorian.setTextColor(mContext.getResources().getColor(R.color.cyan_light));
			text_lunar.setTextColor(mContext.getResources().getColor(R.color.cyan));
		} else {
			text_gregorian.setBackgroundResource(R.drawable.date_type_selected);
			text_lunar.setBackgroundResource(R.drawable.date_type_unselected);

			text_gregorian.setTextColor(mContext.getResources().getColor(R.color.cyan));
			text_lunar.setTextColor(mContext.getResources().getColor(R.color.cyan_light));
		}

		refreshPreText();
		text_date.setText(getDateStr(currentTime.getTimeInMillis()));

		head_title.setText(getString(R.string.setting_remind_time));

		// Makes the picker area at least one screen tall below the header and status bar, so the
		// ring section starts off screen until it is revealed.
		date_picker_area.setMinimumHeight(screenHeight - headHeight - statusBarHeight);

	}

	/**
	 * Hours run from 0 to 23 and minutes from 0 to 59, matching Calendar.HOUR_OF_DAY and
	 * Calendar.MINUTE, which the callbacks write back unchanged.
	 */
	private void initTimePicker() {
		mTimeHourPicker.setMaxValue(23);
		mTimeHourPicker.setMinValue(0);
		mTimeHourPicker.setFocusable(true);
		mTimeHourPicker.setFocusableInTouchMode(true);

		mTimeMinutePicker.setMaxValue(59);
		mTimeMinutePicker.setMinValue(0);
		mTimeMinutePicker.setFocusable(true);
		mTimeMinutePicker.setFocusableInTouchMode(true);

	}

	private void initTask() {

		// A task without a start time defaults to the next whole hour. For example, at 14:37 one
		// hour is added to give 15:37, and the minute, second and millisecond are zeroed to give
		// 15:00. The result is written back to mTask at once.
		if (mTask.startTime != null) {
			currentTime.setTimeInMillis(mTask.startTime);
			calendar_old.setTimeInMillis(mTask.startTime);
		} else {
			currentTime.add(Calendar.HOUR_OF_DAY, 1);
			currentTime.set(Calendar.MINUTE, 0);
			currentTime.set(Calendar.SECOND, 0);
			currentTime.set(Calendar.MILLISECOND, 0);
			mTask.startTime = currentTime.getTimeInMillis();
		}

		isLuanr = mTask.isLunar;

		if (mTask.repeat != null) {
			this.repeat = repeat_old = mTask.repeat;
		} else {
			repeat = repeat_old = new Repeat(RepeatEnum.ONCE);
			repeat_old.setIsCustom(false);
			repeat.setIsCustom(false);
		}

		// A task without a snooze type takes the global auto-sleep setting, so refreshPreText and
		// the snooze dialog always see a value.
		if (mTask.sleepTimeType == null) {
			mTask.sleepTimeType = Setting.getAutoSleep(this);
		}

		if (mTask.repeat.getType() == null) {
			mTask.repeat.setType(RepeatEnum.ONCE);
		}
		// The ring as loaded, or the global remind ring when the task has none, is recorded so a
		// later change can be detected.
		if (mTask.remindRing != null) {
			ringTitle = mTask.remindRing.ringTitle;
			ringPath = mTask.remindRing.ringPath;
			rings_type = mTask.remindRing.type.ordinal();
		} else {
			ringTitle = Setting.getRemindRing(mContext).ringTitle;
			ringPath = Setting.getRemindRing(mContext).ringPath;
			rings_type = Setting.getRemindRing(mContext).type.ordinal();
		}

		pickerSetTime(currentTime);

	}

	/**
	 * The hour and minute pickers report a newly selected value through this callback, and the
	 * callback writes it into currentTime.
	 */
	public interface TimeChangedCallback {

		public void getValue(int value);

	}

	/**
	 * Persists the task and returns RESULT_OK with "saveTime", "isLunar" (the flag as loaded, from
	 * isLuanr) and "add". It then finishes with the close animation. It expects saveCheckData to
	 * have already copied the working fields into mTask.
	 */
	private void finshAnimation() {
		FlurryUtil.onEvent(mContext, "TimeSetting_ClickSaveSetting", null);
		save();
		Intent data = new Intent();
		data.putExtra("taskId", intent.getLongExtra("taskId", -1L));
		Intent intent_time = new Intent();
		intent_time.putExtra("saveTime", currentTime.getTimeInMillis());
		intent_time.putExtra("isLunar", isLuanr);
		intent_time.putExtra("add", isAdd);
		setResult(RESULT_OK, intent_time);
		finish();
		overridePendingTransition(R.anim.stay_still, R.anim.alarm_setting_close);
	}

	/**
	 * Converts the advance notice to seconds, counting a month as 30 days and a year as 12 such
	 * months. For example, a custom 2 WEEK gives 2*7*24*60*60 = 1,209,600. Non-custom units cover
	 * only MINUTE, HOUR and DAY, and any other unit gives 0. The arithmetic is in int, so a YEAR
	 * count above 69 exceeds Integer.MAX_VALUE (70*31,104,000 = 2,177,280,000) and wraps.
	 */
	private int countPreOffSetTime() {
		int preOffSetTime = 0;
		if (preIsCustom) {
			if (preUnit == AlarmPreType.MINUTE.getValue()) {
				preOffSetTime = preCount * 60;
			} else if (preUnit == AlarmPreType.HOUR.getValue()) {
				preOffSetTime = preCount * 60 * 60;
			} else if (preUnit == AlarmPreType.DAY.getValue()) {
				preOffSetTime = preCount * 24 * 60 * 60;
			} else if (preUnit == AlarmPreType.WEEK.getValue()) {
				preOffSetTime = preCount * 7 * 24 * 60 * 60;
			} else if (preUnit == AlarmPreType.MONTH.getValue()) {
				preOffSetTime = preCount * 30 * 24 * 60 * 60;
			} else if (preUnit == AlarmPreType.YEAR.getValue()) {

				preOffSetTime = preCount * 12 * 30 * 24 * 60 * 60;

			}
		} else {
			if (preUnit == AlarmPreType.MINUTE.getValue()) {
				preOffSetTime = preCount * 60;
			} else if (preUnit == AlarmPreType.HOUR.getValue()) {
				preOffSetTime = preCount * 60 * 60;
			} else if (preUnit == AlarmPreType.DAY.getValue()) {
				preOffSetTime = preCount * 24 * 60 * 60;
			}
		}
		return preOffSetTime;
	}

	/**
	 * Gives the repeat interval in seconds with the same 30-day month and 360-day year, scaled by
	 * the rate. For example, ONCEPERWEEK at rate 2 gives 1,209,600. ONCE and any type not listed
	 * give 0.
	 */
	private int countRepeatOffSetTime() {
		int repeatOffSetTime = 0;
		if (repeat.getType() == RepeatEnum.ONCE) {
			repeatOffSetTime = 0;
		} else if (repeat.getType() == RepeatEnum.ONCEPERDAY) {
			repeatOffSetTime = repeat.getRate() * 24 * 60 * 60;
		} else if (repeat.getType() == RepeatEnum.ONCEPERWEEK) {
			repeatOffSetTime = repeat.getRate() * 7 * 24 * 60 * 60;
		} else if (repeat.getType() == RepeatEnum.ONCEPERMONTH) {
			repeatOffSetTime = repeat.getRate() * 30 * 24 * 60 * 60;
		} else if (repeat.getType() == RepeatEnum.ONCEPERYEAR) {
			repeatOffSetTime = repeat.getRate() * 12 * 30 * 24 * 60 * 60;
		}
		return repeatOffSetTime;
	}

	/**
	 * @return true when a check dialog was shown because startTime, dueTime
	 *         or the pre offset is out of range.
	 */
	private boolean saveCheckData() {
		// Copies the working repeat, advance-notice and time values into mTask before checking, so
		// the task is updated even when a dialog interrupts the save.
		mTask.repeat = this.repeat;
		mTask.preCount = preCount;
		mTask.preUnit = preUnit;
		mTask.preIsCustom = preIsCustom;
		// "now" is the start of the next minute. For example, 10:15:42 becomes 10:16:00, so a
		// start in the current minute counts as already past.
		calendar_now = Calendar.getInstance();
		calendar_now.add(Calendar.MINUTE, 1);
		calendar_now.set(Calendar.SECOND, 0);
		calendar_now.set(Calendar.MILLISECOND, 0);
		long now = calendar_now.getTimeInMillis();
		mTask.startTime = this.currentTime.getTimeInMillis();
		/* once checking */
		if (repeat.getType() == RepeatEnum.ONCE) {
			this.calculatDuetime(mTask);
			if (mTask.startTime < now) {
				// A dialog is shown, and true returned, only when none is already showing and the
				// activity is alive. Otherwise this branch returns nothing here and falls through
				// to return false, and the dueTime check is skipped.
				if (!dialogChecking.isShowing() && isShowActivity) {
					dialogChecking.showDialog(1);
					return true;
				}
			} else if (mTask.dueTime < now && !dialogChecking.isShowing() && isShowActivity) {
				dialogChecking.showDialog(2);
				return true;
			}
			/* repeat checking */
		} else {
			// For repeating tasks, the start time checked and later saved is the next occurrence
			// computed by TaskUtil, not the picked time itself.
			mTask.startTime = TaskUtil.getTaskNextStartTimeEx(mTask);
			this.calculatDuetime(mTask);
			if (mTask.startTime < now) {
				if (!dialogChecking.isShowing() && isShowActivity) {
					dialogChecking.showDialog(4);
					return true;
				}
			} else if (mTask.dueTime < now && !dialogChecking.isShowing() && isShowActivity) {
				dialogChecking.showDialog(2);
				return true;
			}

			// An advance notice at least as long as the repeat interval is rejected with code 3.
			// For example, a daily repeat at rate 1 (86,400 s) with a 1-day notice (86,400 s)
			// triggers it.
			if (preCount > 0) {
				int preOffSetTime = this.countPreOffSetTime();
				int repeatOffSetTime = this.countRepeatOffSetTime();
				if (preOffSetTime >= repeatOffSetTime) {
					if (!dialogChecking.isShowing() && isShowActivity) {
						dialogChecking.showDialog(3);
						return true;
					}
				}
			}

		}

		return false;
	}

	/**
	 * The date fields are derived from mTask.startTime, which saveCheckData has already set,
	 * including the next-occurrence replacement for repeats. Only the calendar type that is in use
	 * gets its year, month and day updated, and Calendar's 0-based month is shifted to 1 to 12.
	 */
	private void save() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(mTask.startTime);
		mTask.lunarIsLeap = false;
		if (mTask.isLunar) {
			ChineseCalendar.LunarCal lunar = ChineseCalendar.sCalendarSolarToLundar(cal.get(Calendar.YEAR),
					cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
			mTask.lunarYear = lunar.year;
			mTask.lunarIsLeap = lunar.isLeap;
			mTask.lunarMonth = lunar.month;
			mTask.lunarDay = lunar.day;
		} else {
			mTask.solarYear = cal.get(Calendar.YEAR);
			mTask.solarMonth = cal.get(Calendar.MONTH) + 1;
			mTask.solarDay = cal.get(Calendar.DAY_OF_MONTH);
		}
		// A completed task is set back to UNCHECKED and marked not notified, so that the
		// rescheduled time can fire again.
		if (mTask.status == TaskStatus.DONE.getValue()) {
			mTask.status = TaskStatus.UNCHECKED.getValue();
		}
		mTask.isNotifyed = false;
		mTaskService.updateTask(mTask);
		mTaskService.refreshTasks();
		// Snoozed reminders that are still pending belong to the old schedule and are deleted
		// after the update.
		mTaskService.deletePutOffRemind(mTask.taskId);
		
		// Only edits to an existing task that changed something show the toast. The push-side
		// update is also sent when a server id is stored and is not 0.
		if (!isAdd && isUpdateSchedule()) {
			Toast.makeText(this, R.string.schedule_update, Toast.LENGTH_SHORT).show();
			if(Setting.getServerId(mContext)!=null&&Setting.getServerId(mContext)!=0)
			AssistantService.getPushManager(this).updateScheduleTimeAndRing(mTask.taskId, true);
		}
	}

	private void calculatDuetime(Task task) {
		task.dueTime = TaskUtil.getTaskDueTime(task);
	}

	/**
	 * Returns true when the time, date type, repeat, ring or advance notice differs from what was
	 * loaded. It returns false when there is no task or no start time.
	 */
	private boolean isUpdateSchedule() {
		return mTask == null ? false : mTask.startTime == null ? false : !(timeHaveNoChange()
				&& NotChangeSelectDateType() && NotChangeRepeat() && NotChangeRingSet() && NotChangePlayCount());
	}

	/**
	 * When the task has no ring of its own, the snapshot came from the global setting and is
	 * compared against the global setting again. In that case it matches unless that setting
	 * changed in the meantime.
	 */
	private boolean NotChangeRingSet() {
		boolean TitleTrue = true;
		if (mTask.remindRing != null) {
			TitleTrue = ringTitle.equals(mTask.remindRing.ringTitle) && ringPath.equals(mTask.remindRing.ringPath)
					&& rings_type == mTask.remindRing.type.ordinal();
		} else {
			TitleTrue = ringTitle.equals(Setting.getRemindRing(mContext).ringTitle)
					&& ringPath.equals(Setting.getRemindRing(mContext).ringPath)
					&& rings_type == Setting.getRemindRing(mContext).type.ordinal();
		}
		return TitleTrue;
	}

	private boolean timeHaveNoChange() {

		// Calendar.equals compares the instant and the calendar's parameters, so any change to the
		// hour, minute or date counts as a change.
		return mTask.startTime == null ? false : currentTime.equals(calendar_old);

	}

	private boolean NotChangeRepeat() {

		// The repeat is unchanged when both are null, or when both are non-null and
		// repeat_old.equals(mTask.repeat).
		return repeat_old != null && mTask.repeat != null ? repeat_old.equals(mTask.repeat) : repeat_old == null
				&& mTask.repeat == null;

	}

	private boolean NotChangePlayCount() {
		return preCount_old == mTask.preCount && preUnit_old == mTask.preUnit
				&& initPreIsCustom == mTask.preIsCustom;
	}

	private boolean NotChangeSelectDateType() {

		return this.isLuanr == mTask.isLunar;

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The ring screen returns the chosen ring as the "tempRing" parcelable, and it replaces
		// mTask.remindRing right away.
		if (resultCode == RESULT_OK && requestCode == RING_SET_REQUEST_CODE) {
			mTask.remindRing = (RemindRing) data.getParcelableExtra("tempRing");
			remind_ring_text.setText(mTask.remindRing.ringTitle);
		}

		// The repeat screen returns a new Repeat object. A custom repeat also returns its
		// ready-made summary text.
		if (resultCode == RESULT_OK && requestCode == 255) {
			this.repeat = (Repeat) data.getParcelableExtra("repeat");
			if (repeat.getIsCustom()) {
				text_repeat.setText(data.getStringExtra("summary"));
			} else {
				text_repeat.setText(repeatMap.get(repeat.getType().getValue()));
			}
		}
		// The advance-notice screen returns count, unit and custom flag. Missing extras become 0,
		// 0 and false, and a count of 0 shows as no offset.
		if (resultCode == RESULT_OK && requestCode == 254) {
			preCount = data.getIntExtra("preCount", 0);
			preUnit = data.getIntExtra("preUnit", 0);
			preIsCustom = data.getBooleanExtra("preIsCustom", false);
			refreshPreText();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	/**
	 * A null ringWay marks a task with no ring settings yet. All five ring fields are then filled
	 * from the "new ring" defaults together, so the switches below never read unset values.
	 */
	private void initRingSetting() {
		if (mTask.ringWay == null) {
			// new ring setting maybe null
			mTask.ringWay = Setting.getNewRingWay(mContext);
			mTask.isVibrate = Setting.getNewVibratingEnabled(mContext);
			mTask.ringIsRise = Setting.getNewRingRiseEnabled(mContext);
			mTask.ringInSilent = Setting.getNewRingingInSilent(mContext);
			mTask.ringVolume = Setting.getNewRingVolume(mContext);
		}
		// ringWay is used as an index into the ring_way string array, so it must stay within that
		// array's bounds.
		ring_way_text.setText(rings[mTask.ringWay]);

		// Each switch shows its on or off state by swapping the background and toggling which
		// label and icon are visible on each side. onClick uses the same pairs when toggling.
		if (mTask.isVibrate) {
			switch_vibrate_linear.setBackgroundResource(R.drawable.switch_open);
			tv_vibrate_left.setVisibility(View.GONE);
			iv_vibrate_left.setVisibility(View.VISIBLE);
			tv_vibrate_right.setVisibility(View.VISIBLE);
			iv_vibrate_right.setVisibility(View.GONE);
		} else {
			switch_vibrate_linear.setBackgroundResource(R.drawable.switch_close);

			tv_vibrate_left.setVisibility(View.VISIBLE);
			iv_vibrate_left.setVisibility(View.GONE);
			tv_vibrate_right.setVisibility(View.GONE);
			iv_vibrate_right.setVisibility(View.VISIBLE);
		}

		if (mTask.ringIsRise) {
			switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_open);

			tv_volume_rise_left.setVisibility(View.GONE);
			iv_volume_rise_left.setVisibility(View.VISIBLE);
			tv_volume_rise_right.setVisibility(View.VISIBLE);
			iv_volume_rise_right.setVisibility(View.GONE);
		} else {
			switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_close);

			tv_volume_rise_left.setVisibility(View.VISIBLE);
			iv_volume_rise_left.setVisibility(View.GONE);
			tv_volume_rise_right.setVisibility(View.GONE);
			iv_volume_rise_right.setVisibility(View.VISIBLE);
		}
		if (mTask.ringInSilent) {
			switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_open);

			tv_ring_in_silent_left.setVisibility(View.GONE);
			iv_ring_in_silent_left.setVisibility(View.VISIBLE);
			tv_ring_in_silent_right.setVisibility(View.VISIBLE);
			iv_ring_in_silent_right.setVisibility(View.GONE);
		} else {
			switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_close);

			tv_ring_in_silent_left.setVisibility(View.VISIBLE);
			iv_ring_in_silent_left.setVisibility(View.GONE);
			tv_ring_in_silent_right.setVisibility(View.GONE);
			iv_ring_in_silent_right.setVisibility(View.VISIBLE);
		}

		seekBar_volume.setProgress(mTask.ringVolume);
		ring_volume_value.setText(getString(R.string.wakeup_ring_volume_value, mTask.ringVolume));
	}

	/**
	 * Updates the snooze and advance-notice labels from the current state. Snooze types outside
	 * the four known values leave the label unchanged.
	 */
	public void refreshPreText() {
		if (mTask.sleepTimeType == SleepWhileType.TurnOff.getValue()) {
			text_put_off.setText(getString(R.string.put_off_offval_old_camera));
		} else if (mTask.sleepTimeType == SleepWhileType.FiveMinute.getValue()) {
			text_put_off.setText(getString(R.string.put_off_offval_five_time));
		} else if (mTask.sleepTimeType == SleepWhileType.FifTeen.getValue()) {
			text_put_off.setText(getString(R.string.put_off_offval_fif_time));
		} else if (mTask.sleepTimeType == SleepWhileType.Thirty.getValue()) {
			text_put_off.setText(getString(R.string.put_off_offval_thirty_time));
		}

		// A null unit or count, or a count of 0, means no advance notice.
		if (preCount == null || preUnit == null || preCount == 0) {
			text_before.setText(getString(R.string.none_offset));
		} else {
			if (preIsCustom) {
				if (preUnit == AlarmPreType.MINUTE.getValue()) {
					text_before.setText(getString(R.string.set_pre_custom_minite_str, preCount));
				} else if (preUnit == AlarmPreType.HOUR.getValue()) {
					text_before.setText(getString(R.string.set_pre_custom_hour_str, preCount));
				} else if (preUnit == AlarmPreType.DAY.getValue()) {
					text_before.setText(getString(R.string.set_pre_custom_day_str, preCount));
				} else if (preUnit == AlarmPreType.WEEK.getValue()) {
					text_before.setText(getString(R.string.set_pre_custom_week_str, preCount));
				} else if (preUnit == AlarmPreType.MONTH.getValue()) {
					text_before.setText(getString(R.string.set_pre_custom_month_str, preCount));
				} else if (preUnit == AlarmPreType.YEAR.getValue()) {
					text_before.setText(getString(R.string.set_pre_custom_year_str, preCount));
				}
			} else {
				// Preset notices have labels only for 5 or 15 minutes, 1, 3 or 6 hours, and 1 day.
				// Any other preset count leaves the previous text unchanged.
				if (preUnit == AlarmPreType.MINUTE.getValue()) {
					if (preCount == 5) {
						text_before.setText(getString(R.string.set_pre_five_minite_str));
					} else if (preCount == 15) {
						text_before.setText(getString(R.string.set_pre_fif_minite_str));
					}
				} else if (preUnit == AlarmPreType.HOUR.getValue()) {
					if (preCount == 1) {
						text_before.setText(getString(R.string.set_pre_one_our_str));
					} else if (preCount == 3) {
						text_before.setText(getString(R.string.set_pre_three_our_str));
					} else if (preCount == 6) {
						text_before.setText(getString(R.string.set_pre_six_our_str));

					}
				} else if (preUnit == AlarmPreType.DAY.getValue()) {
					if (preCount == 1) {
						text_before.setText(getString(R.string.set_pre_one_day_str));
					}
				}

			}
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Back is handled on key release. An empty OK result is set first so the caller gets OK
		// even if a dialog stops the close. The rest of the sequence is the same as the header
		// back button.
		if (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK, new Intent());
			reSetTime();
			if (saveCheckData()) {
				return true;
			}
			if (Setting.getWillNotRing(mContext)) {
				notRingDialog.showDialog();
				return true;
			}
			finshAnimation();
		}

		return super.dispatchKeyEvent(event);
	}

	/**
	 * Reads the values shown on the pickers into currentTime, so the saved time matches what is on
	 * screen even if no change callback ran.
	 */
	private void reSetTime() {
		currentTime.set(Calendar.HOUR_OF_DAY, mTimeHourPicker.getValue());
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);
		currentTime.set(Calendar.MINUTE, mTimeMinutePicker.getValue());
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);
	}

	@Override
	protected void onDestroy() {
		isShowActivity = false;
		super.onDestroy();
	}

	public static interface ShowOrHiddenToday {
		public void updateCalendar(Calendar calendar);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.head_back:
			reSetTime();
			if (saveCheckData()) {
				return;
			}
			if (Setting.getWillNotRing(mContext)) {
				notRingDialog.showDialog();
			} else {
				finshAnimation();
			}
			break;
		case R.id.layout_choice_type:
			// The toggle flips only mTask.isLunar. The isLuanr snapshot keeps the loaded value for
			// change detection.
			if (!mTask.isLunar) {
				mTask.isLunar = true;
				text_gregorian.setBackgroundResource(R.drawable.date_type_unselected);
				text_lunar.setBackgroundResource(R.drawable.date_type_selected);

				text_gregorian.setTextColor(mContext.getResources().getColor(R.color.cyan_light));
				text_lunar.setTextColor(mContext.getResources().getColor(R.color.cyan));
			} else {
				mTask.isLunar = false;
				text_gregorian.setBackgroundResource(R.drawable.date_type_selected);
				text_lunar.setBackgroundResource(R.drawable.date_type_unselected);
				text_gregorian.setTextColor(mContext.getResources().getColor(R.color.cyan));
				text_lunar.setTextColor(mContext.getResources().getColor(R.color.cyan_light));
			}
			break;
		case R.id.layout_more:
			// The ring section's height is read at click time, and the scroll runnables use it as
			// the distance to scroll.
			task_ring_height = task_ring.getHeight();
			if (task_ring.getVisibility() == View.INVISIBLE) {
				animationToShow();
			} else {
				animationToHide();
			}
			break;
		case R.id.layout_time:
			calendarPickerDialog.showDialog(currentTime.getTimeInMillis(), null);

			break;
		case R.id.layout_set_ring:
			Intent mIntent = new Intent(mContext, RingSelectActivity.class);
			// The current ring and volume are passed so the ring screen can start from them. The
			// result comes back under RING_SET_REQUEST_CODE.
			if (mTask != null) {
				mIntent.putExtra("tempRing", mTask.remindRing);
				mIntent.putExtra("ringVolum", mTask.ringVolume);
			}
			startActivityForResult(mIntent, RING_SET_REQUEST_CODE);
			overridePendingTransition(R.anim.alarm_setting_open, R.anim.do_noting);
			break;
		case R.id.layout_repeat:
			FlurryUtil.onEvent(AlarmDatePickerActivity.this, "TimeSetting_ClickTimeRepeat", null);
			if (mTask != null) {
				// The repeat screen receives the working time, repeat and advance-notice values,
				// so it can validate against edits that are not yet saved.
				Intent intent = new Intent(mContext, CustomRepeatActivity.class);
				intent.putExtra("taskId", mTask.taskId);
				intent.putExtra("tempTime", currentTime.getTimeInMillis());
				intent.putExtra("preCount", preCount);
				intent.putExtra("preUnit", preUnit);
				intent.putExtra("preIsCustom", preIsCustom);
				intent.putExtra("repeat", this.repeat);
				startActivityForResult(intent, 255);
				overridePendingTransition(R.anim.alarm_setting_open, R.anim.do_noting);
			}
			break;
		case R.id.linear_before_offset:
			if (mTask != null) {
				Intent intent = new Intent(mContext, CustomPreActivity.class);
				intent.putExtra("taskId", mTask.taskId);
				intent.putExtra("repeat", this.repeat);
				intent.putExtra("tempTime", currentTime.getTimeInMillis());
				intent.putExtra("preCount", preCount);
				intent.putExtra("preUnit", preUnit);
				intent.putExtra("preIsCustom", preIsCustom);
				intent.putExtra("repeat", this.repeat);
				startActivityForResult(intent, 254);
				overridePendingTransition(R.anim.alarm_setting_open, R.anim.do_noting);
			}
			FlurryUtil.onEvent(AlarmDatePickerActivity.this, "TimeSetting_ClickTimeOffset", null);
			break;
		case R.id.linear_put_off:

			// Maps the snooze type to the dialog's list position: TurnOff 0, FiveMinute 1, FifTeen
			// 2, Thirty 3. An unknown value falls back to 0.
			int currentSelected = 0;

			if (mTask.sleepTimeType == SleepWhileType.TurnOff.getValue()) {
				currentSelected = 0;
			} else if (mTask.sleepTimeType == SleepWhileType.FiveMinute.getValue()) {
				currentSelected = 1;
			} else if (mTask.sleepTimeType == SleepWhileType.FifTeen.getValue()) {
				currentSelected = 2;
			} else if (mTask.sleepTimeType == SleepWhileType.Thirty.getValue()) {
				currentSelected = 3;
			}
			SleepWhileDialog mSleepWhileDialog = new SleepWhileDialog(mContext,
					new GetupTimeSettingActivity.GetUpUpdateTextCallback() {

				@Override
				public void getSelectText(String getUpOffvalText, int backTypeVal) {
					text_put_off.setText(getUpOffvalText);
					mTask.sleepTimeType = backTypeVal;
				}
			}, R.style.Dialog, currentSelected);
			mSleepWhileDialog.showDialog();

			break;
		case R.id.ring_way_linear:
			// The isShowing check keeps a second tap from opening the ring-way dialog again while
			// it is already open.
			if (!vibrateWayDialog.isShowing()) {
				vibrateWayDialog.showDialog(mTask.ringWay);
			}
			break;
		case R.id.switch_vibrate_relative:

			if (mTask.isVibrate) {
				switch_vibrate_linear.setBackgroundResource(R.drawable.switch_close);

				tv_vibrate_left.setVisibility(View.VISIBLE);
				iv_vibrate_left.setVisibility(View.GONE);
				tv_vibrate_right.setVisibility(View.GONE);
				iv_vibrate_right.setVisibility(View.VISIBLE);
				mTask.isVibrate = false;
			} else {

				switch_vibrate_linear.setBackgroundResource(R.drawable.switch_open);
				tv_vibrate_left.setVisibility(View.GONE);
				iv_vibrate_left.setVisibility(View.VISIBLE);
				tv_vibrate_right.setVisibility(View.VISIBLE);
				iv_vibrate_right.setVisibility(View.GONE);
				mTask.isVibrate = true;
			}
			break;
		case R.id.switch_volume_rise_relative:
			if (mTask.ringIsRise) {
				switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_close);
				tv_volume_rise_left.setVisibility(View.VISIBLE);
				iv_volume_rise_left.setVisibility(View.GONE);
				tv_volume_rise_right.setVisibility(View.GONE);
				iv_volume_rise_right.setVisibility(View.VISIBLE);
				mTask.ringIsRise = false;
			} else {
				switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_open);
				tv_volume_rise_left.setVisibility(View.GONE);
				iv_volume_rise_left.setVisibility(View.VISIBLE);
				tv_volume_rise_right.setVisibility(View.VISIBLE);
				iv_volume_rise_right.setVisibility(View.GONE);
				mTask.ringIsRise = true;
			}
			break;
		case R.id.switch_ring_in_silent_relative:
			if (mTask.ringInSilent) {
				switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_close);
				tv_ring_in_silent_left.setVisibility(View.VISIBLE);
				iv_ring_in_silent_left.setVisibility(View.GONE);
				tv_ring_in_silent_right.setVisibility(View.GONE);
				iv_ring_in_silent_right.setVisibility(View.VISIBLE);
				mTask.ringInSilent = false;
			} else {
				switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_open);
				tv_ring_in_silent_left.setVisibility(View.GONE);
				iv_ring_in_silent_left.setVisibility(View.VISIBLE);
				tv_ring_in_silent_right.setVisibility(View.VISIBLE);
				iv_ring_in_silent_right.setVisibility(View.GONE);
				mTask.ringInSilent = true;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * A new formatter is built on each call from the time_str resource pattern, so the label
	 * follows the current locale's resources.
	 */
	private String getDateStr(long time) {
		SimpleDateFormat format = new SimpleDateFormat(getString(R.string.time_str));
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return format.format(calendar.getTime());
	}

	private void pickerSetTime(Calendar time) {
		mTimeHourPicker.setValue(time.get(Calendar.HOUR_OF_DAY));
		mTimeMinutePicker.setValue(time.get(Calendar.MINUTE));
	}

	/**
	 * Height of the ring section, measured when layout_more is clicked; it is the distance that
	 * mScrollToBottom and mScrollToTop scroll.
	 */
	private int task_ring_height = 0;

	private Runnable mScrollToBottom = new Runnable() {

		@Override
		public void run() {
			scrollView.smoothScrollTo(0, task_ring_height);
		}
	};
	private Runnable mScrollToTop = new Runnable() {

		@Override
		public void run() {
			scrollView.smoothScrollTo(0, -task_ring_height);
		}
	};

	private Handler bottomHandler = new Handler();
	private Handler topHandler = new Handler();

	/**
	 * Moves the ring section below the picker area and posts a scroll by its height. It then fades
	 * the section in and clears the arrow's top margin. The section is marked VISIBLE only when
	 * the fade ends.
	 */
	private void animationToShow() {
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.BELOW, R.id.date_picker_area);
		task_ring.setLayoutParams(params);

		bottomHandler.post(mScrollToBottom);

		// animation alpha

		alphalAnimationShow();
		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);

		more_bottom.setLayoutParams(arrowParams);
	}

	/**
	 * Restores the arrow's top margin, posts the scroll back, and fades the ring section out.
	 * layoutBackup then runs when the fade ends.
	 */
	private void animationToHide() {

		LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		arrowParams.topMargin = more_top_margin;
		more_bottom.setLayoutParams(arrowParams);
		topHandler.post(mScrollToTop);

		// animation alpha

		alphalAnimationHide();
	}

	/**
	 * Fades from 0 to 1 over 400 ms. The animation is cleared at the end so that the VISIBLE
	 * state, not the animation, keeps the view shown.
	 */
	private void alphalAnimationShow() {
		AlphaAnimation alphaAni = new AlphaAnimation(0, 1);
		alphaAni.setDuration(400);
		alphaAni.setAnimationListener(new Animation.AnimationListener() {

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

		task_ring.startAnimation(alphaAni);
	}

	private void alphalAnimationHide() {
		AlphaAnimation alphaAni = new AlphaAnimation(1, 0);
		alphaAni.setDuration(400);
		alphaAni.setAnimationListener(new Animation.AnimationListener() {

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

		task_ring.startAnimation(alphaAni);
	}

	/**
	 * Marks the ring section INVISIBLE, which is the state that layout_more tests to decide
	 * whether to show it next. It then pins the picker area to the top and aligns the ring section
	 * to the picker area's bottom so the two overlap again.
	 */
	private void layoutBackup() {
		task_ring.setVisibility(View.INVISIBLE);
		date_picker_area.clearAnimation();

		RelativeLayout.LayoutParams figPickerParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		figPickerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		date_picker_area.setLayoutParams(figPickerParams);

		RelativeLayout.LayoutParams ringParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		ringParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.date_picker_area);
		task_ring.setLayoutParams(ringParams);

	}

	/**
	 * Implemented in initView and passed to CheckTimeDialog. The flag says whether the
	 * will-not-ring dialog should be shown before saving.
	 */
	public static interface ShowDiaogInterface {
		public void callBack(boolean willNotRing);
	}

}
