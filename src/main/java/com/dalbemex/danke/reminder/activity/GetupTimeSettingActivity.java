/*
 * Edits one get-up task, loaded by the "taskId" intent extra, and saves it when the user leaves
 * the screen. onCreate runs checkTaskIsNull, then initParam, initView and init in that order,
 * because init fills views and reads resources that the two earlier steps set up. Every control
 * writes straight into the shared mTask, except the repeat cycle, which stays in the repeat field
 * until saving. Leaving by the back key or the back image either shows WillNotRingDialog, whose
 * handler later calls finishAnimation, or calls finishAnimation directly. finishAnimation computes
 * the next start time, stores the task, compares it with historyTask to decide on a toast and a
 * push update, and returns the result to the caller.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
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
import com.dalbemex.danke.reminder.dialog.RingVibrateWayDialog;
import com.dalbemex.danke.reminder.dialog.WillNotRingDialog;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.BetterScrollView;
import com.dalbemex.danke.reminder.ui.SleepWhileDialog;
import com.dalbemex.danke.reminder.ui.NormalTimePicker;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.util.Calendar;

public class GetupTimeSettingActivity extends Activity implements View.OnClickListener, NormalTimePicker.OnTimeChangedListener {

	/**
	 * Set to the activity itself in onCreate and used wherever a Context is needed.
	 */
	private Context mContext;

	private ImageView img_getup_back;
	private TextView text_setting;// 设置
	private TextView gregorian_month;// 公历月份
	private TextView gregorian_day;// 公历天数
	private TextView week_day;// 周几
	private TextView current_ring;// 当前铃声
	private TextView lunar_calendar;
	private Calendar calendar;

	private NormalTimePicker getup_timePicker;

	// 循环
	private View cycle_linear;
	private TextView cycle_value;
	/**
	 * Request code that onActivityResult uses to recognise the result of
	 * GetupCycleSettingActivity.
	 */
	private final int GETUP_RECYCLE_REQUESTCODE = 1;
	// 持续睡眠
	private View continue_sleep_linear;
	private TextView continue_sleep_value;
	// 选择铃声
	private View ring_select_linear;
	/**
	 * Request code that onActivityResult uses to recognise the result of RingSelectActivity.
	 */
	private final int GETUP_SETTING_RING = 2;
	/**
	 * Working repeat setting; it is copied into mTask.repeat only in finishAnimation, so a cycle
	 * choice is not kept if the screen closes some other way.
	 */
	private Repeat repeat;
	/**
	 * Monday-first order; position i here matches label sleeptimes[i] when initCycleText builds
	 * the list of enabled days.
	 */
	private int[] cal_weeks = new int[] { Calendar.MONDAY, Calendar.TUESDAY, Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY, Calendar.SATURDAY, Calendar.SUNDAY };

	/**
	 * Taken once in init; it drives the header date and the picker time when the task has no start
	 * time.
	 */
	private long currentTime;
	private TaskService mTaskService;
	/**
	 * Task being edited; the switches, seek bar, dialogs and activity results all write into it
	 * directly.
	 */
	private Task mTask;
	/**
	 * Loaded by a second getTaskById call with the same id and only read afterwards;
	 * getInfoChanged compares it with mTask to decide whether anything that matters changed.
	 */
	private Task historyTask;
	/**
	 * Ring-way labels indexed by mTask.ringWay, so ringWay must stay within this array's bounds.
	 */
	private String[] rings;
	/**
	 * Used by initCycleText as day labels, indexed by position in cal_weeks.
	 */
	private String[] sleeptimes;
	private long taskId;
	private Resources resources;

	/**
	 * Read from the "add" extra and handed back unchanged in the result intent.
	 */
	private boolean isAdd = false;
	/**
	 * Holds the result of getInfoChanged for the current save.
	 */
	private boolean infoChanged = false;

	private View task_ring;
	private BetterScrollView scrollView;
	private View date_picker_area;
	private TextView ring_way_text;
	private ImageView more_bottom;

	private LinearLayout layout_more;

	private View ring_way_linear;
	private View switch_vibrate_relative;
	private View switch_vibrate_linear;
	private TextView tv_vibrate_left;
	private ImageView iv_vibrate_left;
	private TextView tv_vibrate_right;
	private ImageView iv_vibrate_right;
	private View switch_volume_rise_relative;
	private View switch_volume_rise_linear;
	private TextView tv_volume_rise_left;
	private ImageView iv_volume_rise_left;
	private TextView tv_volume_rise_right;
	private ImageView iv_volume_rise_right;

	private View switch_ring_in_silent_relative;
	private View switch_ring_in_silent_linear;
	private TextView tv_ring_in_silent_left;
	private ImageView iv_ring_in_silent_left;
	private TextView tv_ring_in_silent_right;
	private ImageView iv_ring_in_silent_right;

	private TextView ring_volume_value;
	private SeekBar seekBar_volume;

	/**
	 * Measured on each layout_more click and used as the scroll distance by both scroll runnables.
	 */
	private int task_ring_height = 0;

	/**
	 * The next three values set the minimum height of date_picker_area in initView.
	 */
	private int screenHeight;
	private int headHeight;
	private int statusBarHeight;
	/**
	 * Top margin given to more_bottom while the ring panel is hidden.
	 */
	private int more_bottom_margin;
	private AudioManager audioManager;

	private RingVibrateWayDialog vibrateWayDialog;
	private WillNotRingDialog willNotRingDialog;

	/**
	 * Becomes true when the user first drags the seek bar and is not reset here, so
	 * onProgressChanged ignores only changes made before the first touch, such as the setProgress
	 * call in initRingSetting.
	 */
	private boolean isTouch = false;

	private Vibrator vibrator;

	/**
	 * Maximum of the ring stream, used as the seek bar maximum, so volume values share the scale
	 * of AudioManager.STREAM_RING.
	 */
	private int maxVolume = 0;

	/**
	 * Week-day names indexed by Calendar.DAY_OF_WEEK minus one.
	 */
	private String[] textWeeks;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_getup_time_setting);
		mContext = GetupTimeSettingActivity.this;

		if (checkTaskIsNull()) {
			finish();
		} else {
			initParam();
			initView();
			init();
		}

	}

	/**
	 * Besides the null check, creates the TaskService and loads mTask, isAdd and historyTask; a
	 * missing "taskId" extra becomes -1 and goes to getTaskById unchanged.
	 */
	private boolean checkTaskIsNull() {
		mTaskService = new TaskService(this);

		taskId = getIntent().getLongExtra("taskId", -1);
		mTask = mTaskService.getTaskById(taskId);

		isAdd = getIntent().getBooleanExtra("add", false);

		historyTask = mTaskService.getTaskById(taskId);

		return mTask == null;
	}

	/**
	 * Loads the system services, string arrays and sizes that initView and init rely on, and gives
	 * WillNotRingDialog the handler that triggers saving.
	 */
	private void initParam() {
		resources = mContext.getResources();
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		rings = getResources().getStringArray(R.array.ring_names);
		maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
		sleeptimes = getResources().getStringArray(R.array.sleeptime_names);
		textWeeks = resources.getStringArray(R.array.text_weeks);

		willNotRingDialog = new WillNotRingDialog(mContext, willNotRingHandler);

		screenHeight = Setting.getScreenHeight(mContext);
		headHeight = getResources().getDimensionPixelSize(R.dimen.dimen_50_dip);
		statusBarHeight = Setting.getStatusBarHeight(mContext);
		more_bottom_margin = getResources().getDimensionPixelSize(R.dimen.dimen_825_dip);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		getup_timePicker.setOnTimeChangedListener(null);
		getup_timePicker.setTimeMillisec(savedInstanceState.getLong("timePickerTime"));
		getup_timePicker.setOnTimeChangedListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putLong("timePickerTime", getup_timePicker.getTimeMillisec());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Fills gaps in the task with defaults and shows its values; it runs after initView because it
	 * writes into the views found there.
	 */
	private void init() {
		currentTime = System.currentTimeMillis();

		repeat = mTask.repeat;
		// A task without a repeat is treated as one-off with repeat key 0.
		if (repeat == null) {
			repeat = new Repeat();
			repeat.setRepeatKey(0);
			repeat.setType(RepeatEnum.ONCE);
		}
		// Set on every path, whether the repeat came from the task or was created here.
		repeat.setIsCustom(true);

		// A missing sleep type takes the app-wide auto-sleep setting.
		if (mTask.sleepTimeType == null) {
			mTask.sleepTimeType = Setting.getAutoSleep(mContext);
		}

		calendar = Calendar.getInstance();
		calendar.setTimeInMillis(currentTime);

		// 取得系统默认铃声
		if (mTask.remindRing != null) {
			current_ring.setText(mTask.remindRing.ringTitle);
		} else {
			current_ring.setText(Setting.getRemindRing(mContext).ringTitle);
		}

		// 当前时间
		if (mTask.startTime != null) {
			getup_timePicker.setTimeMillisec(mTask.startTime);
		} else {
			getup_timePicker.setTimeMillisec(currentTime);
		}

		initCycleText();

		// A sleep type that matches none of the four values leaves the label as the layout defines
		// it.
		if (mTask.sleepTimeType == SleepWhileType.TurnOff.getValue()) {
			continue_sleep_value.setText(resources.getString(R.string.turn_off));
		} else if (mTask.sleepTimeType == SleepWhileType.FiveMinute.getValue()) {
			continue_sleep_value.setText(resources.getString(R.string.sleep_five_minute));
		} else if (mTask.sleepTimeType == SleepWhileType.FifTeen.getValue()) {
			continue_sleep_value.setText(resources.getString(R.string.sleep_fifteen_minute));
		} else if (mTask.sleepTimeType == SleepWhileType.Thirty.getValue()) {
			continue_sleep_value.setText(resources.getString(R.string.sleep_thirty_minute));
		}

		// Receives the choice from RingVibrateWayDialog, storing the position as mTask.ringWay and
		// showing its text; it must be assigned before the dialog is built below, which receives
		// it.
		ringCallback = new RingSettingActivity.RingCallback() {

			@Override
			public void getSelectText(String selectText, int position) {
				mTask.ringWay = position;
				ring_way_text.setText(selectText);
			}
		};

		initRingSetting();

		vibrateWayDialog = new RingVibrateWayDialog(mContext, ringCallback);

		// The header always shows today's date from currentTime, not the date of the task's start
		// time.
		gregorian_month.setText(mContext.getResources().getString(R.string.month_tip, getDateMonth(currentTime)));
		gregorian_day.setText(getDateDay(currentTime) + "");
		week_day.setText(getWeekDayStr(calendar));
		seekBar_volume.setMax(maxVolume);
		// Lunar month and day for today, built by ChineseCalendar from the same calendar instance.
		lunar_calendar.setText(getString(R.string.text_lunar, ChineseCalendar.toLundarMonthDay(calendar.getTimeInMillis(), mContext)));

	}

	/**
	 * Looks up every view and attaches the listeners; click handling for all registered views goes
	 * through onClick.
	 */
	private void initView() {
		img_getup_back = (ImageView) findViewById(R.id.img_getup_back);
		text_setting = (TextView) findViewById(R.id.text_setting);
		gregorian_month = (TextView) findViewById(R.id.gregorian_month);
		gregorian_day = (TextView) findViewById(R.id.gregorian_day);
		week_day = (TextView) findViewById(R.id.week_day);
		lunar_calendar = (TextView) findViewById(R.id.lunar_calendar);
		getup_timePicker = (NormalTimePicker) findViewById(R.id.getup_timePicker);
		cycle_linear = findViewById(R.id.cycle_linear);
		cycle_value = (TextView) findViewById(R.id.cycle_value);
		continue_sleep_linear = findViewById(R.id.continue_sleep_linear);
		continue_sleep_value = (TextView) findViewById(R.id.continue_sleep_value);
		ring_select_linear = findViewById(R.id.ring_select_linear);
		current_ring = (TextView) findViewById(R.id.current_ring);
		task_ring = findViewById(R.id.task_ring);
		scrollView = (BetterScrollView) findViewById(R.id.scrollView);
		date_picker_area = findViewById(R.id.date_picker_area);
		ring_way_text = (TextView) findViewById(R.id.ring_way_text);
		layout_more = (LinearLayout) findViewById(R.id.layout_more);
		ring_way_linear = findViewById(R.id.ring_way_linear);
		switch_vibrate_relative = findViewById(R.id.switch_vibrate_relative);
		switch_vibrate_linear = findViewById(R.id.switch_vibrate_linear);
		tv_vibrate_left = (TextView) findViewById(R.id.tv_vibrate_left);
		iv_vibrate_left = (ImageView) findViewById(R.id.iv_vibrate_left);
		tv_vibrate_right = (TextView) findViewById(R.id.tv_vibrate_right);
		iv_vibrate_right = (ImageView) findViewById(R.id.iv_vibrate_right);
		switch_volume_rise_relative = findViewById(R.id.switch_volume_rise_relative);
		switch_volume_rise_linear = findViewById(R.id.switch_volume_rise_linear);
		tv_volume_rise_left = (TextView) findViewById(R.id.tv_volume_rise_left);
		iv_volume_rise_left = (ImageView) findViewById(R.id.iv_volume_rise_left);
		tv_volume_rise_right = (TextView) findViewById(R.id.tv_volume_rise_right);
		iv_volume_rise_right = (ImageView) findViewById(R.id.iv_volume_rise_right);
		switch_ring_in_silent_relative = findViewById(R.id.switch_ring_in_silent_relative);
		switch_ring_in_silent_linear = findViewById(R.id.switch_ring_in_silent_linear);
		tv_ring_in_silent_left = (TextView) findViewById(R.id.tv_ring_in_silent_left);
		iv_ring_in_silent_left = (ImageView) findViewById(R.id.iv_ring_in_silent_left);
		tv_ring_in_silent_right = (TextView) findViewById(R.id.tv_ring_in_silent_right);
		iv_ring_in_silent_right = (ImageView) findViewById(R.id.iv_ring_in_silent_right);
		ring_volume_value = (TextView) findViewById(R.id.ring_volume_value);
		more_bottom = (ImageView) findViewById(R.id.more_bottom);
		seekBar_volume = (SeekBar) findViewById(R.id.seekBar_volume);

		layout_more.setOnClickListener(this);
		ring_way_linear.setOnClickListener(this);
		switch_vibrate_relative.setOnClickListener(this);
		switch_volume_rise_relative.setOnClickListener(this);
		switch_ring_in_silent_relative.setOnClickListener(this);

		seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// A final volume of 2 or less with rising volume on only shows a toast; the chosen
				// volume is kept.
				if (seekBar.getProgress() <= 2) {
					if (mTask.ringIsRise) {
						Toast.makeText(mContext, R.string.rise_volume_no, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTouch = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (isTouch) {
					vibrator.vibrate(15);
					mTask.ringVolume = progress;

					ring_volume_value.setText(getString(R.string.volume_number, progress));
				}
			}
		});

		img_getup_back.setOnClickListener(this);
		text_setting.setOnClickListener(this);
		getup_timePicker.setOnTimeChangedListener(this);
		cycle_linear.setOnClickListener(this);
		continue_sleep_linear.setOnClickListener(this);
		ring_select_linear.setOnClickListener(this);
		// The date area always fills the screen below the header and status bar; for example 1920
		// - 150 - 75 = 1695 px, which keeps the ring panel off-screen until scrolled to.
		date_picker_area.setMinimumHeight(screenHeight - headHeight - statusBarHeight);
	}

	/**
	 * A task with no ringWay gets all five ring settings from the defaults at once, so a task with
	 * a ringWay keeps every stored value. Each switch is then drawn the same way: on means
	 * switch_on background, left icon and right text visible; off means the mirror image.
	 */
	private void initRingSetting() {

		if (mTask.ringWay == null) {
			mTask.ringWay = Setting.getNewRingWay(mContext);
			mTask.isVibrate = Setting.getNewVibratingEnabled(mContext);
			mTask.ringIsRise = Setting.getNewRingRiseEnabled(mContext);
			mTask.ringInSilent = Setting.getNewRingingInSilent(mContext);
			mTask.ringVolume = Setting.getNewRingVolume(mContext);
		}

		ring_way_text.setText(rings[mTask.ringWay]);

		if (mTask.isVibrate) {
			switch_vibrate_linear.setBackgroundResource(R.drawable.switch_on);
			tv_vibrate_left.setVisibility(View.GONE);
			iv_vibrate_left.setVisibility(View.VISIBLE);
			tv_vibrate_right.setVisibility(View.VISIBLE);
			iv_vibrate_right.setVisibility(View.GONE);
		} else {
			switch_vibrate_linear.setBackgroundResource(R.drawable.switch_off);
			tv_vibrate_left.setVisibility(View.VISIBLE);
			iv_vibrate_left.setVisibility(View.GONE);
			tv_vibrate_right.setVisibility(View.GONE);
			iv_vibrate_right.setVisibility(View.VISIBLE);
		}

		if (mTask.ringIsRise) {
			switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_on);
			tv_volume_rise_left.setVisibility(View.GONE);
			iv_volume_rise_left.setVisibility(View.VISIBLE);
			tv_volume_rise_right.setVisibility(View.VISIBLE);
			iv_volume_rise_right.setVisibility(View.GONE);
		} else {
			switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_off);
			tv_volume_rise_left.setVisibility(View.VISIBLE);
			iv_volume_rise_left.setVisibility(View.GONE);
			tv_volume_rise_right.setVisibility(View.GONE);
			iv_volume_rise_right.setVisibility(View.VISIBLE);
		}

		if (mTask.ringInSilent) {
			switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_on);
			tv_ring_in_silent_left.setVisibility(View.GONE);
			iv_ring_in_silent_left.setVisibility(View.VISIBLE);
			tv_ring_in_silent_right.setVisibility(View.VISIBLE);
			iv_ring_in_silent_right.setVisibility(View.GONE);
		} else {
			switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_off);
			tv_ring_in_silent_left.setVisibility(View.VISIBLE);
			iv_ring_in_silent_left.setVisibility(View.GONE);
			tv_ring_in_silent_right.setVisibility(View.GONE);
			iv_ring_in_silent_right.setVisibility(View.VISIBLE);
		}

		// The seek bar and its label start from the stored volume; isTouch is still false here
		// unless the user has already dragged.
		seekBar_volume.setProgress(mTask.ringVolume);
		ring_volume_value.setText(getString(R.string.volume_number, mTask.ringVolume));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				if (Setting.getWillNotRing(mContext)) {
					willNotRingDialog.showDialog();
					return true;
				} else {
					finishAnimation();
				}
				break;
			default:
				break;
			}
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Builds today at the picker's hour and minute with zero seconds, for example 07:30 gives
	 * today 07:30:00.000; TaskUtil then turns that into the next start time, which becomes both
	 * startTime and dueTime.
	 */
	private void finishAnimation() {
		int setHour = getup_timePicker.getCurrentHour();
		int setMinute = getup_timePicker.getCurrentMinute();
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, setHour);
		calendar.set(Calendar.MINUTE, setMinute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		// startTime and repeat are written before the TaskUtil call because that call reads them
		// from mTask.
		mTask.startTime = calendar.getTimeInMillis();
		mTask.repeat = repeat;
		mTask.startTime = mTask.dueTime = TaskUtil.getTaskNextStartTimeExForGetUp(mTask);
		mTask.isLunar = false;
		// A finished task is set back to unchecked so the new time counts again.
		if (mTask.status == TaskStatus.DONE.getValue()) {
			mTask.status = TaskStatus.UNCHECKED.getValue();
		}
		// Compared after the new start time and repeat are in place, so a moved time counts as a
		// change.
		infoChanged = getInfoChanged(historyTask, mTask);
		// Cleared on every save so the newly computed time can raise a notification.
		mTask.isNotifyed = false;
		mTaskService.updateTask(mTask);

		if (infoChanged) {
			Toast.makeText(mContext, R.string.update_success, Toast.LENGTH_SHORT).show();

			// The push update is sent only when a server id is stored and it is not zero.
			if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0L) {
				AssistantService.getPushManager(mContext).updateScheduleTimeAndRing(mTask.taskId, true);
			}
		}

		// The caller gets the saved start time and the add flag, plus "entered" set to true.
		mTaskService.refreshTasks();
		Intent mIntent = new Intent();
		mIntent.putExtra("saveTime", mTask.startTime);
		mIntent.putExtra("add", isAdd);
		mIntent.putExtra("entered", true);
		setResult(Activity.RESULT_OK, mIntent);
		finish();
		overridePendingTransition(R.anim.alpha_show, R.anim.alpha_hide);
	}

	@Override
	public void onTimeChanged(NormalTimePicker timepicker, int hour, int minute) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Same choice as the back key: the will-not-ring dialog or an immediate save.
		case R.id.img_getup_back:
			if (Setting.getWillNotRing(mContext)) {
				willNotRingDialog.showDialog();
			} else {
				finishAnimation();
			}
			break;
		case R.id.cycle_linear:
			Intent mIntent = new Intent(mContext, GetupCycleSettingActivity.class);
			// The current working repeat goes to the cycle screen; its answer returns through
			// onActivityResult.
			mIntent.putExtra("repeat", repeat);
			startActivityForResult(mIntent, GETUP_RECYCLE_REQUESTCODE);
			overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
			break;
		case R.id.ring_select_linear:
			if (mTask != null) {
				Intent intent = new Intent(mContext, RingSelectActivity.class);
				intent.putExtra("tempRing", mTask.remindRing);
				intent.putExtra("ringVolum", mTask.ringVolume);
				startActivityForResult(intent, GETUP_SETTING_RING);
				overridePendingTransition(R.anim.slide_bottom_in, R.anim.slide_top_out);
			}
			break;
		case R.id.continue_sleep_linear:
			// Turns the stored sleep type into the dialog's selected row, 0 to 3; an unmatched
			// type selects row 0.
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

			// The chosen label and type go straight into the view and mTask.
			SleepWhileDialog sleepWhileDialog = new SleepWhileDialog(mContext, new GetUpUpdateTextCallback() {

				@Override
				public void getSelectText(String sleepTimeStr, int sleepTimeType) {
					continue_sleep_value.setText(sleepTimeStr);
					mTask.sleepTimeType = sleepTimeType;
				}
			}, R.style.Dialog, currentSelected);

			sleepWhileDialog.showDialog();

			break;
		case R.id.layout_more:
			// Height is read on each click so the scroll distance follows the panel's current
			// layout; INVISIBLE means the panel is collapsed, so the click expands it.
			task_ring_height = task_ring.getHeight();
			if (task_ring.getVisibility() == View.INVISIBLE) {
				animationToShow();
			} else {
				animationToHide();
			}
			break;
		case R.id.switch_vibrate_relative:
			// Each toggle redraws the switch and flips the matching task field together, so the
			// view and mTask stay in step.
			if (mTask.isVibrate) {
				switch_vibrate_linear.setBackgroundResource(R.drawable.switch_off);
				tv_vibrate_left.setVisibility(View.VISIBLE);
				iv_vibrate_left.setVisibility(View.GONE);
				tv_vibrate_right.setVisibility(View.GONE);
				iv_vibrate_right.setVisibility(View.VISIBLE);
				mTask.isVibrate = false;
			} else {
				switch_vibrate_linear.setBackgroundResource(R.drawable.switch_on);
				tv_vibrate_left.setVisibility(View.GONE);
				iv_vibrate_left.setVisibility(View.VISIBLE);
				tv_vibrate_right.setVisibility(View.VISIBLE);
				iv_vibrate_right.setVisibility(View.GONE);
				mTask.isVibrate = true;
			}
			break;
		case R.id.ring_way_linear:
			// Prevents a second show call while the dialog is already open.
			if (!vibrateWayDialog.isShowing()) {
				vibrateWayDialog.showDialog(mTask.ringWay);
			}
			break;
		case R.id.switch_volume_rise_relative:
			if (mTask.ringIsRise) {
				switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_off);
				tv_volume_rise_left.setVisibility(View.VISIBLE);
				iv_volume_rise_left.setVisibility(View.GONE);
				tv_volume_rise_right.setVisibility(View.GONE);
				iv_volume_rise_right.setVisibility(View.VISIBLE);
				mTask.ringIsRise = false;
			} else {
				switch_volume_rise_linear.setBackgroundResource(R.drawable.switch_on);
				tv_volume_rise_left.setVisibility(View.GONE);
				iv_volume_rise_left.setVisibility(View.VISIBLE);
				tv_volume_rise_right.setVisibility(View.VISIBLE);
				iv_volume_rise_right.setVisibility(View.GONE);
				mTask.ringIsRise = true;
			}
			break;
		case R.id.switch_ring_in_silent_relative:
			if (mTask.ringInSilent) {
				switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_off);
				tv_ring_in_silent_left.setVisibility(View.VISIBLE);
				iv_ring_in_silent_left.setVisibility(View.GONE);
				tv_ring_in_silent_right.setVisibility(View.GONE);
				iv_ring_in_silent_right.setVisibility(View.VISIBLE);
				mTask.ringInSilent = false;
			} else {
				switch_ring_in_silent_linear.setBackgroundResource(R.drawable.switch_on);
				tv_ring_in_silent_left.setVisibility(View.GONE);
				iv_ring_in_silent_left.setVisibility(View.VISIBLE);
				tv_ring_in_silent_right.setVisibility(View.VISIBLE);
				iv_ring_in_silent_right.setVisibility(View.GONE);
				mTask.ringInSilent = true;
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			if (requestCode == GETUP_RECYCLE_REQUESTCODE) {
				repeat = data.getParcelableExtra("repeat");
				if (repeat.getType() == RepeatEnum.ONCE) {
					repeat.setType(RepeatEnum.ONCE);
				} else if (repeat.getType() == RepeatEnum.ONCEPERDAY) {
					repeat.setType(RepeatEnum.ONCEPERDAY);
				} else if (repeat.getType() == RepeatEnum.ONCEPERWEEK) {
					repeat.setType(RepeatEnum.ONCEPERWEEK);
				}
				cycle_value.setText(data.getStringExtra("cycleValue"));
			}
			if (requestCode == GETUP_SETTING_RING) {
				// The chosen ring replaces mTask.remindRing at once; its title goes to the label.
				mTask.remindRing = data.getParcelableExtra("tempRing");
				current_ring.setText(mTask.remindRing.ringTitle);
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Calendar.MONTH counts from 0, so the +1 gives the usual number: March is 2 and becomes 3.
	 */
	private int getDateMonth(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.MONTH) + 1;
	}

	private int getDateDay(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * DAY_OF_WEEK runs 1 (Sunday) to 7, so Sunday shows textWeeks[0] and Saturday textWeeks[6].
	 */
	private String getWeekDayStr(Calendar calendar) {
		return textWeeks[calendar.get(Calendar.DAY_OF_WEEK) - 1];
	}

	/**
	 * Daily and once get fixed labels; otherwise repeat key 124 and 130 get their own labels, and
	 * any other key lists enabled days in Monday-first order. Example: Monday and Wednesday
	 * enabled gives sleeptimes[0] + "," + sleeptimes[2] after the trailing comma is cut. With no
	 * day enabled the label is left as it was.
	 */
	private void initCycleText() {
		StringBuilder strBuilder = new StringBuilder();
		if (repeat.getType() == RepeatEnum.ONCEPERDAY) {
			cycle_value.setText(getString(R.string.mode_every_day));
		} else if (repeat.getType() == RepeatEnum.ONCE) {
			cycle_value.setText(getString(R.string.none_option_time));
		} else {
			if (repeat.getRepeatKey() == 124) {
				cycle_value.setText(getString(R.string.mode_week_day));
			} else if (repeat.getRepeatKey() == 130) {
				cycle_value.setText(getString(R.string.mode_week_end));
			} else {
				for (int i = 0; i < cal_weeks.length; i++) {
					if (repeat.getDayOfWeekIsEnable(cal_weeks[i])) {
						strBuilder.append(sleeptimes[i]).append(",");
					}
				}
				if (strBuilder.length() > 0) {
					cycle_value.setText(strBuilder.substring(0, strBuilder.length() - 1));
				}
			}
		}
	}

	/**
	 * 判断任务时间、重复或铃声是否有改变
	 * 
	 * @param historyTask
	 * @param nowTask
	 */
	private boolean getInfoChanged(Task historyTask, Task nowTask) {
		// True when the old start time or repeat is missing, the start time differs, the repeat
		// keys differ (two null keys count as equal), or a ring is now set where there was none or
		// a different one. Removing a ring, and changes to vibration, volume, ring way or sleep
		// type, are not counted, so those alone give no toast and no push.
		if (historyTask.startTime == null || historyTask.startTime.longValue() != nowTask.startTime.longValue() || historyTask.repeat == null
				|| (nowTask.repeat.getRepeatKey() == null ? historyTask.repeat.getRepeatKey() != null : !nowTask.repeat.getRepeatKey().equals(historyTask.repeat.getRepeatKey()))
				|| (nowTask.remindRing != null) && (historyTask.remindRing == null) || (nowTask.remindRing != null) && (historyTask.remindRing != null) && (!nowTask.remindRing.equals(historyTask.remindRing))) {

			return true;
		} else {
			return false;
		}

	}

	/**
	 * The panel stays INVISIBLE during the fade and is placed below the date area; the scroll is
	 * posted, and more_bottom loses the top margin that animationToHide gave it.
	 */
	private void animationToShow() {
		task_ring.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.BELOW, R.id.date_picker_area);
		task_ring.setLayoutParams(layoutParams);
		bottomHandler.post(mScrollToBottom);
		alphalAnimationShow();
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		more_bottom.setLayoutParams(params);
	}

	private void alphalAnimationShow() {
		// Fades in over 400 ms; only when the fade ends is the panel marked VISIBLE, which the
		// next layout_more click reads to choose hiding.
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

	private void alphalAnimationHide() {
		// Fades out over 400 ms and then calls layoutBackup to collapse the panel.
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
	 * Gives more_bottom its top margin back and scrolls up while the panel fades out.
	 */
	private void animationToHide() {
		LinearLayout.LayoutParams params3 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		params3.topMargin = more_bottom_margin;
		more_bottom.setLayoutParams(params3);
		topHandler.post(mScrollToTop);
		alphalAnimationHide();
	}

	/**
	 * Marking the panel INVISIBLE makes the next layout_more click expand it again; the date area
	 * is pinned to the top and the panel aligned to its bottom edge.
	 */
	private void layoutBackup() {
		task_ring.setVisibility(View.INVISIBLE);
		date_picker_area.clearAnimation();
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		date_picker_area.setLayoutParams(layoutParams);

		RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		layoutParams2.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.date_picker_area);
		task_ring.setLayoutParams(layoutParams2);
	}

	/**
	 * Assigned in init before RingVibrateWayDialog is built with it.
	 */
	private RingSettingActivity.RingCallback ringCallback;

	/**
	 * Lets SleepWhileDialog report the chosen label and sleep type back to onClick.
	 */
	public static interface GetUpUpdateTextCallback {
		public void getSelectText(String text, int position);
	}

	/**
	 * Posted through a Handler so the scroll runs after the current click handling and the layout
	 * change it requested.
	 */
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

	/**
	 * Created as field initializers while the activity is constructed, so they post to that
	 * thread's looper.
	 */
	private Handler bottomHandler = new Handler();
	private Handler topHandler = new Handler();

	/**
	 * Any message dispatched to it saves the task and finishes; WillNotRingDialog receives it in
	 * initParam.
	 */
	private Handler willNotRingHandler = new Handler() {

		@Override
		public void dispatchMessage(Message msg) {
			finishAnimation();
			super.dispatchMessage(msg);
		}
	};
}
