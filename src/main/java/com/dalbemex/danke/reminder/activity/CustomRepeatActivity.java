/*
 * Lets the user edit how a task repeats and returns the edited Repeat to the caller as the
 * activity result. The Repeat and start time arrive as intent extras and the task is loaded by id;
 * without a task the screen closes at once. A simple list of preset repeats finishes on the first
 * tap. An advanced panel combines a count/unit picker, weekday or month-mode choices and an end
 * rule, and rebuilds a text summary after each change. Slide and fade animations open and close
 * the week and month panels, and shared flags stop a new panel animation from starting while one
 * is still running.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.WeekObj;
import com.dalbemex.danke.reminder.task.TaskRepeatAdapter;
import com.dalbemex.danke.reminder.task.WeekCheckAdapter;
import com.dalbemex.danke.reminder.ui.CalendarPickerDialog;
import com.dalbemex.danke.reminder.ui.RepeatDataPicker;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Every listener is an inner class of this activity and writes straight to the shared repeat
 * object. setSummary keeps the repeat type in step with the unit the picker shows, so the value
 * returned by finishSelf matches what the summary says.
 */
public class CustomRepeatActivity extends Activity implements OnClickListener {
	private View repeat_advanced_setting; // 高级-自定义循环设置界面
	private View linear_repeat_dayOfTime; // 显示月循环相关信息的面板
	private View linear_repeat_week_check;// 显示周循环相关信息的面板
	/**
	 * Holds the count/unit picker. A touch that starts here collapses the summary if it is
	 * expanded.
	 */
	private View linear_data_picker;
	private View linear_end_area;// 结束循环的面板
	private View linear_appoint_time;
	private View linear_never_finish;
	/**
	 * True while a panel slide is running. updateUnit checks it so that switching units quickly
	 * does not start a second slide on linear_end_area.
	 */
	private boolean animation_going = false;
	private ImageView linear_check_line;// 开始循环和结束循环区域的分割线

	private TextView repeat_summary;// 循环的内容
	private RepeatDataPicker repeat_data_picker;// 单元平滑选择器

	private TextView repeat_never_finish_radio; // 不会终止的循环设置
	private TextView repeat_appoint_date_radio;// 具体某一天进行终止

	private TextView repeat_appoint_date_text;
	private TextView repeat_occur_after_radio; // 出现几次后终止
	private EditText repeat_occur_after_time;
	private TextView repeat_dayofMonth_radio; // 按每月第几天进行循环单选框
	private TextView repeat_dayofWeek_radio;// 按每月第几周进行循环单选框
	private GridView grid_week_check;// 自定义循环每周循环内容的选项
	private TextView select_week_day;// 工作日
	private TextView select_weeked;// 周末
	private boolean single_line = true;// 摘要信息是否是一行

	private boolean monthCheckShow = false;// 每月checkbox是否显示
	private boolean weekCheckShow = false;// 每周checkbox是否显示
	private boolean single_line_animation = false;// 单行动画是否进行
	private ListView repeat_simple_setting;// 简单效果设置
	private ImageView img_setting;// 完成
	private WeekCheckAdapter weekCheckAdapter;
	private TaskRepeatAdapter taskRepeatAdapter;
	private TextView text_send;// 切换简单/高级设置
	private Context mContext;// 上下文
	/**
	 * Seven entries in the same order as cal_weeks, Monday first. Index i of this list and
	 * cal_weeks[i] always describe the same weekday.
	 */
	private List<WeekObj> weeks;// 选择的周
	private Intent intent;
	/**
	 * Null until an end date is picked or loaded. Choosing "never finish" clears it again, and the
	 * date dialog then opens at the task start instead.
	 */
	private Long apppointTime;// 结束时间
	private CalendarPickerDialog calendarPickerDialog;// 日期选择对话框
	private Calendar calendar_now;// 系统当前日期

	/**
	 * Pixel heights of the month and week panels. They are used as the top margin of
	 * linear_end_area and as the distance it slides.
	 */
	private int linear_month_check_height;
	private int linear_week_check_height;
	/**
	 * Week height minus month height. For example, a 150 px week panel and a 90 px month panel
	 * give 60, so the end area moves up 60 px when week changes to month.
	 */
	private int subductionValue;// 高度差值
	private int translateAnimationTime = 350;// 平移动画时间
	private int alphalAnimationTime = 125;// 透明度动画时间
	/**
	 * Taken from the "tempTime" extra, with -1 when it is missing. It feeds every summary date and
	 * picks the weekday checked by default.
	 */
	private long startTime;

	/**
	 * Weekday titles from R.array.remind_day. The array must have at least seven entries, because
	 * initData reads indexes 0 to 6.
	 */
	private String[] sleeptimes;
	/**
	 * Maps list index to the Calendar weekday constant, from Monday at index 0 to Sunday at index
	 * 6. getWeekIndex returns an index into this array.
	 */
	private int[] cal_weeks = new int[] { Calendar.MONDAY, Calendar.TUESDAY,
			Calendar.WEDNESDAY, Calendar.THURSDAY, Calendar.FRIDAY,
			Calendar.SATURDAY, Calendar.SUNDAY };
	/**
	 * Rebuilt on every setSummary call. startStr holds the repeat-rule text and endStr holds the
	 * end-rule text, and finishSelf sends startStr back as the "summary" extra.
	 */
	private StringBuilder startStr;
	private StringBuilder endStr;
	/**
	 * The full summary, start text plus end text. The summary view shows it in full when expanded
	 * and cut short when collapsed.
	 */
	private String content;
	private AlphaAnimation showAnimation, hideAnimation;
	/**
	 * Set whenever the count field's text changes. The next back press or done tap then hides the
	 * keyboard and clears the flag instead of closing the screen.
	 */
	private boolean isShowSoft = false;

	/**
	 * Remembers the last month mode, 0 for a day of the month and 1 for a week of the month.
	 * Switching the unit away and back to month restores that choice.
	 */
	private int monthRepeatKey = 0;// 每月重复key值

	private int screen_width;// 屏幕宽度
	/**
	 * Loaded from TaskService by id. setSummary overwrites its repeat, startTime and dueTime in
	 * memory so that TaskUtil can compute the next occurrence.
	 */
	private Task mTask;
	private TaskService mTaskService;
	/**
	 * The repeat being edited, read from the "repeat" parcelable extra. Every listener changes
	 * this one object, and finishSelf returns it.
	 */
	private Repeat repeat;

	/**
	 * 4 dp in pixels. It pads the guide frame above and below the highlighted view.
	 */
	private int guideFrameOffset;
	/**
	 * Subtracted from window coordinates, so the guide frame lines up with views measured in the
	 * window.
	 */
	private int statusHeight;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set and the task is resolved before super.onCreate. initView and initData
		// only run when a task was found; otherwise initParam has already called finish.
		setContentView(R.layout.add_custom_repeat_setting);
		mContext = CustomRepeatActivity.this;
		guideFrameOffset = DimenUtil.dip2px(this, 4);
		statusHeight = ViewUtil.getStatusBarHeight(this);

		initParam();
		if (mTask != null) {
			initView();
			initData();
		}
		super.onCreate(savedInstanceState);
	}

	/**
	 * Reads the extras and loads the task. A missing taskId, or an id with no stored task,
	 * finishes with RESULT_OK and the unchanged incoming intent. finish() does not return early,
	 * so the rest of this method still runs in both cases.
	 */
	private void initParam() {
		intent = getIntent();
		long taskId = intent.getLongExtra("taskId", -1);
		startTime = intent.getLongExtra("tempTime", -1);
		repeat = intent.getParcelableExtra("repeat");

		// Here taskId is -1 because the extra is absent. getTaskById is still called with -1
		// afterwards, and the onCreate check on mTask decides whether the views get wired.
		if (taskId == -1) {
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
		mTaskService = new TaskService(mContext);
		mTask = mTaskService.getTaskById(taskId);
		weeks = new ArrayList<WeekObj>();
		if (mTask == null) {
			setResult(RESULT_OK, intent);
			finish();
			overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
		}
		screen_width = Setting.getScreenWidth(mContext);
		sleeptimes = getResources().getStringArray(R.array.remind_day);
		linear_month_check_height = (int) getResources().getDimensionPixelSize(
				R.dimen.repeat_month_checked_layout);
		linear_week_check_height = (int) getResources().getDimensionPixelSize(
				R.dimen.repeat_week_check_height);
		// Computed once here, for use by the week/month cross-fade slides.
		subductionValue = linear_week_check_height - linear_month_check_height;
		calendar_now = Calendar.getInstance();
		calendar_now.setTimeInMillis(System.currentTimeMillis());
	}

	/**
	 * Binds the views and shows either the advanced panel or the simple list, depending on the
	 * repeat's custom flag. The switch button's text names the current mode.
	 */
	private void initView() {
		repeat_advanced_setting = findViewById(R.id.repeat_advanced_setting);
		linear_repeat_dayOfTime = findViewById(R.id.linear_repeat_dayOfTime);
		linear_repeat_week_check = findViewById(R.id.linear_repeat_week_check);
		linear_end_area = findViewById(R.id.linear_end_area);
		linear_never_finish = findViewById(R.id.linear_never_finish);
		linear_appoint_time = findViewById(R.id.linear_appoint_time);
		linear_data_picker = findViewById(R.id.scroll_repeat_count_unit);
		repeat_summary = (TextView)findViewById(R.id.repeat_summary);
		repeat_data_picker = (RepeatDataPicker) findViewById(R.id.repeat_data_picker);
		repeat_dayofMonth_radio = (TextView) findViewById(R.id.repeat_dayofMonth_radio);
		repeat_dayofWeek_radio = (TextView) findViewById(R.id.repeat_dayofWeek_radio);
		grid_week_check = (GridView) findViewById(R.id.grid_week_check);
		select_week_day = (TextView) findViewById(R.id.select_week_day);
		select_weeked = (TextView) findViewById(R.id.select_weeked);
		repeat_never_finish_radio = (TextView) findViewById(R.id.repeat_never_finish_radio);
		repeat_appoint_date_radio = (TextView) findViewById(R.id.repeat_appoint_date_radio);
		repeat_appoint_date_text = (TextView) findViewById(R.id.repeat_appoint_date_text);
		repeat_occur_after_radio = (TextView) findViewById(R.id.repeat_occur_after_radio);
		repeat_occur_after_time = (EditText) findViewById(R.id.repeat_occur_after_time);
		linear_check_line = (ImageView) findViewById(R.id.linear_check_line);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		text_send = (TextView) findViewById(R.id.text_send);
		repeat_simple_setting = (ListView) findViewById(R.id.repeat_simple_setting);
		if (repeat.getIsCustom()) {
			repeat_advanced_setting.setVisibility(View.VISIBLE);
			repeat_simple_setting.setVisibility(View.GONE);
			text_send.setText(getString(R.string.repeat_settings));
		} else {
			repeat_simple_setting.setVisibility(View.VISIBLE);
			repeat_advanced_setting.setVisibility(View.GONE);
			text_send.setText(getString(R.string.repeat_simple_repeat));
		}

	}

	/**
	 * Wires the listeners and fills every control from the incoming repeat. The count field is
	 * filled before its TextWatcher is added, so loading a Times end rule does not set isShowSoft.
	 */
	private void initData() {
		// 给view设置监听
		repeat_dayofMonth_radio.setOnClickListener(this);
		repeat_dayofWeek_radio.setOnClickListener(this);
		select_week_day.setOnClickListener(this);
		select_weeked.setOnClickListener(this);
		repeat_occur_after_radio.setOnClickListener(this);
		repeat_summary.setOnClickListener(this);
		img_setting.setOnClickListener(this);

		linear_never_finish.setOnClickListener(this);
		linear_appoint_time.setOnClickListener(this);
		text_send.setOnClickListener(this);

		// Builds the seven weekday rows, all unchecked. The ONCEPERWEEK branch below checks them
		// from the repeat.
		for (int i = 0; i < cal_weeks.length; i++) {
			weeks.add(new WeekObj(sleeptimes[i], false));
		}
		weekCheckAdapter = new WeekCheckAdapter(weeks, mContext);
		grid_week_check.setAdapter(weekCheckAdapter);
		taskRepeatAdapter = new TaskRepeatAdapter(mContext, 0);

		// Each type sets the picker unit to a value from 1 to 4 and selects the matching row in
		// the simple list. The picker's unit is later read modulo 4, so yearly's 4 becomes 0; for
		// example, setUniteValue(4) leads setSummary into its yearly case.
		if (repeat.getType() == RepeatEnum.ONCE) {
			taskRepeatAdapter.setCurrentSelectIndex(0);
		} else if (repeat.getType() == RepeatEnum.ONCEPERDAY) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(1);
			taskRepeatAdapter.setCurrentSelectIndex(1);
		} else if (repeat.getType() == RepeatEnum.ONCEPERWEEK) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(2);
			// The week panel is already shown on entry, so the end area gets the week panel's
			// height as its top margin directly, with no slide. weekCheckShow records this for
			// showHideWeekMonthArea.
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
					.getLayoutParams();
			params.topMargin = linear_week_check_height;
			linear_end_area.setLayoutParams(params);
			linear_repeat_dayOfTime.setVisibility(View.GONE);
			linear_repeat_week_check.setVisibility(View.VISIBLE);
			weekCheckShow = true;
			monthCheckShow = false;
			linear_check_line.setVisibility(View.VISIBLE);

			// Copies the repeat's weekday flags into the grid. The loop after it writes the
			// checked days back, which leaves the set of enabled days as it was.
			for (int i = 0; i < cal_weeks.length; i++) {
				if (repeat.getDayOfWeekIsEnable(cal_weeks[i])) {
					weeks.get(i).checked = true;
				}
			}
			weekCheckAdapter.notifyDataSetChanged();
			taskRepeatAdapter.setCurrentSelectIndex(2);
			for (int i = 0; i < cal_weeks.length; i++) {
				if (weeks.get(i).checked) {
					repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i], true);
				}
			}

		} else if (repeat.getType() == RepeatEnum.ONCEPERMONTH) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(3);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
					.getLayoutParams();
			params.topMargin = linear_month_check_height;
			linear_end_area.setLayoutParams(params);
			linear_repeat_dayOfTime.setVisibility(View.VISIBLE);
			linear_repeat_week_check.setVisibility(View.GONE);
			weekCheckShow = false;
			monthCheckShow = true;
			linear_check_line.setVisibility(View.VISIBLE);
			// Repeat key 0 means day of the month and 1 means week of the month. Any other key
			// leaves both radio drawables at their layout defaults and monthRepeatKey at 0.
			if (repeat.getRepeatKey() == 0) {
				repeat_dayofMonth_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.checked, 0, 0, 0);
				repeat_dayofWeek_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.unchecked, 0, 0, 0);
				monthRepeatKey = 0;
			} else if (repeat.getRepeatKey() == 1) {
				repeat_dayofMonth_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.unchecked, 0, 0, 0);
				repeat_dayofWeek_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.checked, 0, 0, 0);
				monthRepeatKey = 1;
			}
			taskRepeatAdapter.setCurrentSelectIndex(3);
		} else if (repeat.getType() == RepeatEnum.ONCEPERYEAR) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(4);
			taskRepeatAdapter.setCurrentSelectIndex(4);
		}

		repeat_simple_setting.setAdapter(taskRepeatAdapter);
		// Marks exactly one of the three end-rule radios. A DateTime end stores its end key in
		// apppointTime, so the summary and the date dialog can use it.
		if (repeat.getEndType() == EndType.Never) {
			repeat_never_finish_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked, 0, 0, 0);
			repeat_appoint_date_radio
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.unchecked, 0, 0, 0);
			repeat_occur_after_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
		} else if (repeat.getEndType() == EndType.DateTime) {
			repeat_never_finish_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat_appoint_date_radio
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checked, 0, 0, 0);
			repeat_occur_after_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat_appoint_date_text.setText(getDateStr(repeat.getEndKey()));
			apppointTime = repeat.getEndKey();
		} else if (repeat.getEndType() == EndType.Times) {
			repeat_never_finish_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat_appoint_date_radio
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.unchecked, 0, 0, 0);
			repeat_occur_after_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked, 0, 0, 0);
			// For a Times end the end key is a count. It is shown as text, which also gives
			// saveData something to check.
			repeat_occur_after_time.setText(repeat.getEndKey().toString());
		}

		// The picker reports a unit index and a count. The unit index modulo 4 gives 0 for year, 1
		// for day, 2 for week and 3 for month.
		repeat_data_picker.setUserInterface(new UpdateUserData() {

			@Override
			public void updateUnit(int index) {
				// While a slide is running, year and day still change the type and summary but
				// skip the panel change. Week and month skip everything, including the type
				// change.
				switch (index % 4) {
				case 0:
					// 每年循环设置
					if (!animation_going) {
						showHideWeekMonthArea(false, false);
					}
					repeat.setType(RepeatEnum.ONCEPERYEAR);
					setSummary();
					break;
				case 1:
					// 每天循环设置
					if (!animation_going) {
						showHideWeekMonthArea(false, true);
					}
					repeat.setType(RepeatEnum.ONCEPERDAY);
					setSummary();
					break;
				case 2:
					// 每周循环设置
					if (!animation_going) {
						showHideWeekMonthArea(true, false);
						// weekSelectNone returns true when at least one day is checked. Those days
						// are written back into the repeat; with none checked, the key is reset
						// and only the start day's weekday is checked. For example, a start time
						// on a Sunday gives index 6.
						if (weekSelectNone()) {
							for (int i = 0; i < cal_weeks.length; i++) {
								if (weeks.get(i).checked) {
									repeat.setRepeatKeyWithDayOfWeek(
											cal_weeks[i], true);
								}
							}
						} else {
							repeat.setRepeatKey(0);
							int todayIndex = getWeekIndex(startTime);
							repeat.setRepeatKeyWithDayOfWeek(
									cal_weeks[todayIndex], true);
							weeks.get(todayIndex).checked = true;
							weekCheckAdapter.notifyDataSetChanged();
						}

						repeat.setType(RepeatEnum.ONCEPERWEEK);
						setSummary();
					}
					break;
				case 3:
					if (!animation_going) {
						showHideWeekMonthArea(true, true);
						// 每月循环的设置
						if (monthRepeatKey == 0) {
							repeat_dayofMonth_radio
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.checked, 0, 0, 0);
							repeat_dayofWeek_radio
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.unchecked, 0, 0, 0);
							repeat.setRepeatKey(0);
						} else {
							repeat_dayofMonth_radio
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.unchecked, 0, 0, 0);
							repeat_dayofWeek_radio
									.setCompoundDrawablesWithIntrinsicBounds(
											R.drawable.checked, 0, 0, 0);
							repeat.setRepeatKey(1);
						}
						repeat.setType(RepeatEnum.ONCEPERMONTH);
						setSummary();
					}
					
					break;
				}
			}

			@Override
			public void updateCount(int index) {
				// The count goes straight into the repeat's rate. setSummary reads the count back
				// from the picker, so both stay the same.
				repeat.setRate(index);
				setSummary();
			}

			@Override
			public void updateText() {

			}
		});

		grid_week_check
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Toggles the tapped day, then rewrites all seven weekday flags from the
						// list. This way the repeat always mirrors the grid, even after a row is
						// unchecked.
						if (weeks.get(position).checked) {
							weeks.get(position).checked = false;
						} else {
							weeks.get(position).checked = true;
						}
						for (int i = 0; i < weeks.size(); i++) {
							if (weeks.get(i).checked) {
								repeat.setRepeatKeyWithDayOfWeek(
										cal_weeks[i], true);
							} else {
								repeat.setRepeatKeyWithDayOfWeek(
										cal_weeks[i], false);
							}
						}
						weekCheckAdapter.notifyDataSetChanged();
						// The summary is only refreshed in advanced mode, because the simple list
						// has no summary view.
						if (repeat.getIsCustom())
							setSummary();
					}
				});
		repeat_simple_setting
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Applies a preset and closes at once. Every preset except ONCE is reset
						// to a rate of 1. The repeat key is cleared after changeTypeToDefault, so
						// any weekday or month mode it set is dropped.
						if (position == 0) {
							repeat.setType(RepeatEnum.ONCE);
							repeat.changeTypeToDefault(RepeatEnum.ONCE,
									startTime);
						} else if (position == 1) {
							repeat.setType(RepeatEnum.ONCEPERDAY);
							repeat.changeTypeToDefault(RepeatEnum.ONCEPERDAY,
									startTime);
							repeat.setRate(1);
						} else if (position == 2) {
							repeat.setType(RepeatEnum.ONCEPERWEEK);
							repeat.changeTypeToDefault(RepeatEnum.ONCEPERWEEK,
									startTime);
							repeat.setRate(1);
						} else if (position == 3) {
							repeat.setType(RepeatEnum.ONCEPERMONTH);
							repeat.changeTypeToDefault(RepeatEnum.ONCEPERMONTH,
									startTime);
							repeat.setRate(1);
						} else if (position == 4) {
							repeat.setType(RepeatEnum.ONCEPERYEAR);
							repeat.changeTypeToDefault(RepeatEnum.ONCEPERYEAR,
									startTime);
							repeat.setRate(1);
						}
						repeat.setRepeatKey(0);
						taskRepeatAdapter.setCurrentSelectIndex(position);
						repeat.setIsCustom(false);
						finishSelf();
					}
				});
		repeat_occur_after_time.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit marks the keyboard as open. An empty field stores 0 as the end key;
				// saveData rejects that later when the end type is Times.
				isShowSoft = true;
				long remind_times = 0;
				if (StringUtil.isNotNullOrEmpty(s.toString())) {
					remind_times = Long.parseLong(s.toString());
				}
				repeat.setEndKey(remind_times);
				if (repeat.getIsCustom())
					setSummary();
			}
		});
		// Collapses an expanded summary when a touch starts on the picker area. Returning false
		// lets the picker still handle the touch.
		linear_data_picker.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!single_line && !single_line_animation) {
						shrinkInputLinear();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		// Does the same for the end-rule area: a touch that starts there collapses the summary,
		// and returning false lets the end area handle the touch.
		linear_end_area.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					if (!single_line && !single_line_animation) {
						shrinkInputLinear();
					}
					break;
				default:
					break;
				}
				return false;
			}
		});
		// In advanced mode the summary is filled once on entry. After that, each listener calls
		// setSummary itself.
		if (repeat.getIsCustom())
			setSummary();
	}

	/**
	 * Selects the list row that matches the current type before the simple list slides in. The
	 * indexes 0 to 4 are the same ones initData uses.
	 */
	private void initListView() {
		if (repeat.getType() == RepeatEnum.ONCE) {
			taskRepeatAdapter.setCurrentSelectIndex(0);
		} else if (repeat.getType() == RepeatEnum.ONCEPERDAY) {
			taskRepeatAdapter.setCurrentSelectIndex(1);
		} else if (repeat.getType() == RepeatEnum.ONCEPERWEEK) {
			taskRepeatAdapter.setCurrentSelectIndex(2);
		} else if (repeat.getType() == RepeatEnum.ONCEPERMONTH) {
			taskRepeatAdapter.setCurrentSelectIndex(3);
		} else if (repeat.getType() == RepeatEnum.ONCEPERYEAR) {
			taskRepeatAdapter.setCurrentSelectIndex(4);
		}
	}

	/**
	 * Moves the picker and panels to the current type when switching to advanced mode. Unlike
	 * initData, it sets the top margins and visibility without animating.
	 */
	private void initScrollView() {
		if (repeat.getType() == RepeatEnum.ONCEPERDAY) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(1);
		} else if (repeat.getType() == RepeatEnum.ONCEPERWEEK) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(2);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
					.getLayoutParams();
			params.topMargin = linear_week_check_height;
			linear_end_area.setLayoutParams(params);
			linear_repeat_dayOfTime.setVisibility(View.GONE);
			linear_repeat_week_check.setVisibility(View.VISIBLE);

			weekCheckShow = true;
			monthCheckShow = false;
			linear_check_line.setVisibility(View.VISIBLE);

			// With no day checked, the start time's weekday becomes the only selection and the
			// summary is refreshed. Otherwise the checked days are written back into the repeat.
			if (!weekSelectNone()) {
				repeat.setRepeatKey(0);
				int todayIndex = getWeekIndex(startTime);
				repeat.setRepeatKeyWithDayOfWeek(cal_weeks[todayIndex],
						true);
				weeks.get(todayIndex).checked = true;
				weekCheckAdapter.notifyDataSetChanged();
				setSummary();

			} else {
				for (int i = 0; i < cal_weeks.length; i++) {
					if (weeks.get(i).checked) {
						repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i],
								true);
					}
				}
			}
			weekCheckAdapter.notifyDataSetChanged();
		} else if (repeat.getType() == RepeatEnum.ONCEPERMONTH) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(3);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
					.getLayoutParams();
			params.topMargin = linear_month_check_height;
			linear_end_area.setLayoutParams(params);
			linear_repeat_dayOfTime.setVisibility(View.VISIBLE);
			linear_repeat_week_check.setVisibility(View.GONE);
			weekCheckShow = false;
			monthCheckShow = true;
			linear_check_line.setVisibility(View.VISIBLE);
			if (repeat.getRepeatKey() == 0) {
				repeat_dayofMonth_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.checked, 0, 0, 0);
				repeat_dayofWeek_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.unchecked, 0, 0, 0);
			} else if (repeat.getRepeatKey() == 1) {
				repeat_dayofMonth_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.unchecked, 0, 0, 0);
				repeat_dayofWeek_radio.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.checked, 0, 0, 0);
			}
		} else if (repeat.getType() == RepeatEnum.ONCEPERYEAR) {
			repeat_data_picker.setCountValue(repeat.getRate());
			repeat_data_picker.setUniteValue(4);
		}
	}

	/**
	 * A back-key release is consumed while validation fails, and also while the keyboard flag is
	 * set. Otherwise finishSelf runs, and the event still goes on to the default handling.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if ((event.getAction() == KeyEvent.ACTION_UP)
				&& (event.getKeyCode() == KeyEvent.KEYCODE_BACK)) {
			if (saveData()) {
				return true;
			} else {
				if (isShowSoft) {
					InputMethodManagerUtil.hidenSoftInput(mContext,
							repeat_occur_after_time);
					isShowSoft = false;
					return true;
				}
				finishSelf();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Returns true when the current input must not be accepted, after shaking the bad field and
	 * showing a toast. Simple mode always passes.
	 */
	private boolean saveData() {
		if (repeat.getIsCustom()) {
			// Week unit with no weekday bit set, where the repeat key is 0.
			if (repeat_data_picker.getUniteValue() % 4 == 2) {
				if (repeat.getRepeatKey() == 0) {
					animationNull(grid_week_check);
					Toast.makeText(mContext,
							getString(R.string.week_selected_notnull),
							Toast.LENGTH_SHORT).show();
					return true;
				}
			}
			// A Times end needs a count that is present and greater than zero. For example, "0"
			// shakes the field and shows the input_times_notning toast.
			if (repeat.getEndType() == EndType.Times) {
				if (!StringUtil.isNotNullOrEmpty(repeat_occur_after_time
						.getText().toString())) {
					animationNull(repeat_occur_after_time);
					Toast.makeText(mContext,
							getString(R.string.count_notnull),
							Toast.LENGTH_SHORT).show();
					return true;
				}
				int inputTimes = Integer.parseInt(repeat_occur_after_time
						.getText().toString());
				if (inputTimes <= 0) {
					animationNull(repeat_occur_after_time);
					Toast.makeText(mContext,
							getString(R.string.input_times_notning),
							Toast.LENGTH_SHORT).show();
					return true;
				}
			}

		}
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Plays the animation_shake resource on the given view to point at the input that failed.
	 */
	private void animationNull(View view) {
		Animation animation = AnimationUtils
				.loadAnimation(this, R.anim.animation_shake);
		view.startAnimation(animation);
	}

	/**
	 * Builds a new result intent instead of reusing the incoming one. The summary extra is only
	 * added in advanced mode, and it carries only the start part of the text; the repeat extra is
	 * always added.
	 */
	public void finishSelf() {
		Intent intent = new Intent();
		if (repeat.getIsCustom()) {
			// Rebuilds the summary here so that startStr matches the final repeat state before it
			// is sent back.
			setSummary();
			intent.putExtra("summary", startStr.toString());
		}
		intent.putExtra("repeat", repeat);
		setResult(RESULT_OK, intent);
		finish();
		overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
	}

	private void setSummaryText() {
		repeat_summary.setText(content);
	}

	/**
	 * Keeps the text up to the index of the split symbol plus two, then adds "...". For example, a
	 * symbol at index 10 keeps characters 0 to 11. Without the symbol, indexOf gives -1 and only
	 * the first character remains.
	 */
	private void setSummaryTextLeaveOut() {
		repeat_summary.setText(content.subSequence(0,
				(content.indexOf(getString(R.string.split_simbol)) + 2))
				+ "...");
	}

	/**
	 * Rebuilds the start and end text from the picker's unit and count. It sets the repeat type to
	 * match the unit, and it collapses an expanded summary.
	 */
	private void setSummary() {
		startStr = new StringBuilder();
		endStr = new StringBuilder();

		// The next occurrence is computed from the task, so the task first receives the edited
		// repeat and the start time as both its start and its due time.
		mTask.repeat = repeat;
		mTask.startTime = mTask.dueTime = startTime;
		long ocurrTime = TaskUtil.getTaskNextStartTimeEx(mTask);

		if (!single_line && !single_line_animation) {
			shrinkInputLinear();
		}
		String dayStr = getString(R.string.repeat_day);
		String weekStr = getString(R.string.repeat_week);
		// The unit is read from the picker, not from repeat.getType(), and the type is then set
		// from it in each case. Count 1 uses the singular strings, and any other count is passed
		// into the plural ones.
		int unit = repeat_data_picker.getUniteValue() % 4;
		int count = repeat_data_picker.getCountValue();
		switch (unit) {
		case 0:
			if (count == 1) {
				startStr.append(getString(R.string.repeat_startsummary_per_year))
						.append(getString(
								R.string.repeat_startsummary_appointday,
								getDateYearMonthStr(startTime) + " "
										+ getTimeStr(startTime),
								getDateStr(ocurrTime)));
			} else {
				startStr.append(
						getString(R.string.repeat_startsummary_pers_year,
								count)).append(
						getString(
								R.string.repeat_startsummary_appointday,
								getDateYearMonthStr(startTime) + " "
										+ getTimeStr(startTime),
								getDateStr(ocurrTime)));
			}
			repeat.setType(RepeatEnum.ONCEPERYEAR);
			break;
		case 1:
			if (count == 1) {
				startStr.append(getString(R.string.repeat_startsummary_per_day))
						.append(getString(
								R.string.repeat_startsummary_appointday,
								getTimeStr(startTime), getDateStr(ocurrTime)));
			} else {
				startStr.append(
						getString(R.string.repeat_startsummary_pers_day, count))
						.append(getString(
								R.string.repeat_startsummary_appointday,
								getTimeStr(startTime), getDateStr(ocurrTime)));
			}
			repeat.setType(RepeatEnum.ONCEPERDAY);
			break;
		case 2:
			String weekstr = getSelectedWeek();
			if (count == 1) {
				// Three specific key values choose the strings named for workdays, weekends and
				// every day. Any other key lists the selected weekdays. If none are selected,
				// startStr stays empty.
				if (repeat.getRepeatKey() == 124) {
					startStr.append(
							getString(R.string.repeat_startsummary_per_workday))
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime), getDateStr(ocurrTime)));
				} else if (repeat.getRepeatKey() == 130) {
					startStr.append(
							getString(R.string.repeat_startsummary_per_weeked))
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime), getDateStr(ocurrTime)));
				} else if (repeat.getRepeatKey() == 254) {
					startStr.append(getString(R.string.repeat_startsummary_per_day))
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime), getDateStr(ocurrTime)));

				} else if (weekstr != null) {
					startStr.append(
							getString(R.string.repeat_startsummary_per_week))
							.append(getString(
									R.string.repeat_startsummary_appointday,
									weekstr + getTimeStr(startTime),
									getDateStr(ocurrTime)));
				}
			} else {
				if (repeat.getRepeatKey() == 124) {
					startStr.append(
							getString(R.string.repeat_startsummary_pers_workday,
									count)).append(
							getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime),
									getDateStr(ocurrTime)));
				} else if (repeat.getRepeatKey() == 130) {
					startStr.append(
							getString(R.string.repeat_startsummary_pers_weeked,
									count)).append(
							getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime),
									getDateStr(ocurrTime)));
				} else if (repeat.getRepeatKey() == 254) {
					startStr.append(
							getString(R.string.repeat_startsummary_pers_week,
									count)).append(
							getString(R.string.repeat_startsummary_per_day))
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime), getDateStr(ocurrTime)));

				} else if (weekstr != null) {
					startStr.append(
							getString(R.string.repeat_startsummary_pers_week,
									count)).append(
							getString(
									R.string.repeat_startsummary_appointday,
									weekstr + getTimeStr(startTime),
									getDateStr(ocurrTime)));
				}
			}
			repeat.setType(RepeatEnum.ONCEPERWEEK);
			break;
		case 3:
			// A month repeat describes either the start's day of the month (key 0) or the week of
			// the month plus weekday (key 1). With any other key, startStr stays empty.
			if (repeat.getRepeatKey() == 0) {
				if (count == 1) {
					startStr.append(
							getString(R.string.repeat_startsummary_per_month))
							.append(getDayStr(startTime))
							.append(dayStr)
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime), getDateStr(ocurrTime)));
				} else {
					startStr.append(
							getString(R.string.repeat_startsummary_per_months,
									count)).append(getDayStr(startTime))
							.append(dayStr)
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getTimeStr(startTime), getDateStr(ocurrTime)));
				}
			} else if (repeat.getRepeatKey() == 1) {
				if (count == 1) {
					startStr.append(
							getString(R.string.repeat_startsummary_per_month))
							.append(getServalWeekOfMonth(startTime))
							.append(weekStr)
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getWeekStr(startTime) + " "
											+ getTimeStr(startTime),
									getDateStr(ocurrTime)));
				} else {
					startStr.append(
							getString(R.string.repeat_startsummary_per_months,
									count))
							.append(getServalWeekOfMonth(startTime))
							.append(weekStr)
							.append(getString(
									R.string.repeat_startsummary_appointday,
									getWeekStr(startTime) + " "
											+ getTimeStr(startTime),
									getDateStr(ocurrTime)));
				}
			}
			repeat.setType(RepeatEnum.ONCEPERMONTH);
			break;
		}
		// The end text uses the stored apppointTime for a date end, and the field's raw text for a
		// count end.
		if (repeat.getEndType() == EndType.Never) {
			endStr.append(getString(R.string.repeat_never_ending));
		} else if (repeat.getEndType() == EndType.DateTime) {
			endStr.append(getString(R.string.repeat_end_appointday,
					getDateStr(apppointTime)));
		} else if (repeat.getEndType() == EndType.Times) {
			endStr.append(getString(R.string.repeat_end_appoint_times,
					repeat_occur_after_time.getText().toString()));
		}
		content = (startStr.toString() + endStr.toString());
		setSummaryTextLeaveOut();
	}

	/**
	 * Joins "week prefix + title" for each checked day with the separator 、 and drops the trailing
	 * one-character separator. It returns null when no day is checked, which the week summary
	 * checks for.
	 */
	private String getSelectedWeek() {
		StringBuilder weekStr = new StringBuilder();
		for (WeekObj weekObj : weeks) {
			if (weekObj.checked) {
				weekStr.append(getString(R.string.repeat_week)).append(
						weekObj.title);
				weekStr.append("、");
			}
		}
		if (weekStr.length() > 0) {
			return weekStr.substring(0, weekStr.length() - 1);
		} else {
			return null;
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// Switching to simple mode syncs the list selection before the slide. Switching to
		// advanced mode first syncs the picker and panels and then builds the summary.
		case R.id.text_send:// 切换简单/高级设置
			if (repeat.getIsCustom()) {
				initListView();
				showSimpleView();
				text_send.setText(getString(R.string.repeat_simple_repeat));
				repeat.setIsCustom(false);
			} else {
				showAdvanceView();
				text_send.setText(getString(R.string.repeat_settings));
				repeat.setIsCustom(true);
				initScrollView();
				setSummary();
			}
			break;
		case R.id.repeat_summary:
			// Toggles between the one-line and the expanded summary. Taps made while the height
			// animation is still running are ignored.
			if (single_line) {
				if (!single_line_animation) {
					extendabledInputLinear();
				}
			} else {
				if (!single_line_animation) {
					shrinkInputLinear();
				}
			}

			break;
		case R.id.img_setting:// 完成
			// Done follows the same order as the back key: validate first, then hide the keyboard
			// if the flag is set, and close only when neither applies.
			if (!saveData()) {
				if (isShowSoft) {
					InputMethodManagerUtil.hidenSoftInput(mContext,
							repeat_occur_after_time);
					isShowSoft = false;
				} else {
					finishSelf();
				}
			}

			break;
		// Stores the new mode in the repeat before rebuilding the summary, then copies it to
		// monthRepeatKey so a later unit switch restores it.
		case R.id.repeat_dayofMonth_radio:
			// 每月第几天
			repeat_dayofMonth_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked, 0, 0, 0);
			repeat_dayofWeek_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat.setRepeatKey(0);
			setSummary();
			monthRepeatKey = repeat.getRepeatKey();
			break;
		case R.id.repeat_dayofWeek_radio:
			// 每月第几周
			repeat_dayofMonth_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat_dayofWeek_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked, 0, 0, 0);
			repeat.setRepeatKey(1);
			setSummary();
			monthRepeatKey = repeat.getRepeatKey();
			break;
		// Indexes 0 to 4 are Monday to Friday in cal_weeks order. The loop after it writes all
		// seven flags into the repeat.
		case R.id.select_week_day:// 工作日
			for (int i = 0; i < weeks.size(); i++) {
				if (i < 5) {
					weeks.get(i).checked = true;
				} else {
					weeks.get(i).checked = false;
				}
			}
			for (int i = 0; i < weeks.size(); i++) {
				if (weeks.get(i).checked) {
					repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i],
							true);
				} else {
					repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i],
							false);
				}
			}
			weekCheckAdapter.notifyDataSetChanged();
			setSummary();
			break;
		// Indexes 5 and 6 are Saturday and Sunday. The other five days are cleared.
		case R.id.select_weeked:// 选择周末
			for (int i = 0; i < weeks.size(); i++) {
				if (i < 5) {
					weeks.get(i).checked = false;
				} else {
					weeks.get(i).checked = true;
				}
			}
			for (int i = 0; i < weeks.size(); i++) {
				if (weeks.get(i).checked) {
					repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i],
							true);
				} else {
					repeat.setRepeatKeyWithDayOfWeek(cal_weeks[i],
							false);
				}
			}
			weekCheckAdapter.notifyDataSetChanged();
			setSummary();
			break;
		// Choosing "never" also clears the shown date and apppointTime, so a later date pick
		// starts from the task start again.
		case R.id.linear_never_finish:// 不会停止
			repeat_never_finish_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked, 0, 0, 0);
			repeat_appoint_date_radio
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.unchecked, 0, 0, 0);
			repeat_occur_after_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat.setEndType(EndType.Never);
			repeat_appoint_date_text.setText("");
			apppointTime = null;
			setSummary();
			break;
		case R.id.linear_appoint_time:// 具体某一个日期停止
			// The callback stores the chosen time as apppointTime and as the end key, and switches
			// the end type to DateTime. A local calendar set to 23:59:59 is built in it, but its
			// value is not read.
			calendarPickerDialog = new CalendarPickerDialog(mContext,
					new PickerTimeInterface() {

						@Override
						public void updateDateText(long time) {
							Calendar calendar = Calendar.getInstance();
							calendar.set(Calendar.HOUR_OF_DAY, 23);
							calendar.set(Calendar.MINUTE, 59);
							calendar.set(Calendar.SECOND, 59);
							apppointTime = time;
							repeat_appoint_date_text
									.setText(getDateStr(apppointTime));
							repeat.setEndKey(apppointTime);
							repeat.setEndType(EndType.DateTime);
							if (repeat.getIsCustom())
								setSummary();
						}
					}, R.style.dialog);
			// Opens the dialog at the last chosen end date. Without one, it opens at the task's
			// start time, which setSummary may already have set to startTime.
			if (apppointTime != null) {
				calendarPickerDialog.showDialog(apppointTime, startTime);
			} else {
				calendarPickerDialog.showDialog(mTask.startTime, startTime);
			}
			repeat_never_finish_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat_appoint_date_radio
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.checked, 0, 0, 0);
			repeat_occur_after_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			// The end type, date and summary change only when the dialog reports a choice.
			break;
		case R.id.repeat_occur_after_radio:// 出现几次后停止
			repeat_never_finish_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.unchecked, 0, 0, 0);
			repeat_appoint_date_radio
					.setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.unchecked, 0, 0, 0);
			repeat_occur_after_radio.setCompoundDrawablesWithIntrinsicBounds(
					R.drawable.checked, 0, 0, 0);
			repeat_appoint_date_text.setText("");
			repeat.setEndType(EndType.Times);
			// The end key may still hold an end date: it takes the count shown in the field again.
			String times = repeat_occur_after_time.getText().toString();
			repeat.setEndKey(StringUtil.isNotNullOrEmpty(times) ? Long.parseLong(times) : 0L);
			setSummary();
			break;
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		// Shows the button guide only on gaining focus in simple mode, and only when
		// Setting.getAndSetFirstRunRepeatPlus returns true.
		if (hasFocus && repeat != null && !repeat.getIsCustom()
				&& Setting.getAndSetFirstRunRepeatPlus(mContext)) {
			showGuideForPlus();
		}

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Frames text_send for GuideActivity with guideFrameOffset added above and below. For example,
	 * a view at window y 300 with height 100, a 60 px status bar and an 8 px offset gives a frame
	 * top of 232 and a height of 116.
	 */
	private void showGuideForPlus() {
		int[] location = new int[2];
		text_send.getLocationInWindow(location);

		int width = text_send.getWidth();
		int height = text_send.getHeight();

		GuideActivity.start(this, width, guideFrameOffset * 2 + height, location[0], location[1] - statusHeight - guideFrameOffset,
				R.drawable.guide_tag,
				false);
	}

	/**
	 * Frames the summary view in the same way as the button guide. It is started from
	 * showAdvanceView once the advanced panel has finished sliding in.
	 */
	private void showGuideForSummary() {
		int[] location = new int[2];
		repeat_summary.getLocationInWindow(location);

		int width = repeat_summary.getWidth();
		int height = repeat_summary.getHeight();

		GuideActivity.start(this, width, guideFrameOffset * 2 + height, location[0], location[1] - statusHeight - guideFrameOffset,
									R.drawable.guide_summary,
									false);
	}

	/**
	 * Chooses one animation from the target (hide both, show week, or show month) and the current
	 * flags. If the wanted panel is already showing, nothing happens. When hiding, whichever panel
	 * is open slides away.
	 */
	private void showHideWeekMonthArea(boolean show, boolean showMonth) {
		if (show) {
			if (showMonth) {
				if (!monthCheckShow) {
					if (weekCheckShow) {
						animationWeekToMonth();
					} else {
						animationShowMonth();
					}
				}
			} else {
				if (!weekCheckShow) {
					if (monthCheckShow) {
						animationMonthToWeek();
					} else {
						animationShowWeek();
					}
				}
			}
		} else {
			if (weekCheckShow) {
				animationHideWeek();
			}
			if (monthCheckShow) {
				animationHideMonth();
			}
		}
	}

	/**
	 * Slides the end area down by the month panel's height. When the slide ends it sets the same
	 * amount as a top margin and clears the animation, so the area stays in place instead of
	 * jumping back.
	 */
	private void animationShowMonth() {
		TranslateAnimation animation = new TranslateAnimation(0,
				0, 0, linear_month_check_height);
		animation.setDuration(translateAnimationTime);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				linear_repeat_dayOfTime.setVisibility(View.VISIBLE);
				linear_check_line.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
						.getLayoutParams();
				params.topMargin = linear_month_check_height;
				linear_end_area.setLayoutParams(params);
				animation_going = false;
				weekCheckShow = false;
				monthCheckShow = true;
				linear_end_area.clearAnimation();
			}
		});

		linear_end_area.startAnimation(animation);
		// The flag is set after startAnimation, and onAnimationEnd clears it.
		animation_going = true;
	}

	/**
	 * Slides the end area up by the month height, then hides the month panel, resets the top
	 * margin to 0 and hides the divider line.
	 */
	private void animationHideMonth() {
		TranslateAnimation animation = new TranslateAnimation(0,
				0, 0, -linear_month_check_height);
		animation.setDuration(translateAnimationTime);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_repeat_dayOfTime.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
						.getLayoutParams();
				params.topMargin = 0;
				linear_end_area.setLayoutParams(params);
				animation_going = false;
				weekCheckShow = false;
				monthCheckShow = false;
				linear_end_area.clearAnimation();
				linear_check_line.setVisibility(View.INVISIBLE);
			}
		});

		linear_end_area.startAnimation(animation);
		animation_going = true;
	}

	/**
	 * Same as animationShowMonth, but uses the week panel's height and shows the week panel.
	 */
	private void animationShowWeek() {
		TranslateAnimation animation = new TranslateAnimation(0,
				0, 0, linear_week_check_height);
		animation.setDuration(translateAnimationTime);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				linear_repeat_week_check.setVisibility(View.VISIBLE);
				linear_check_line.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
						.getLayoutParams();
				params.topMargin = linear_week_check_height;
				linear_end_area.setLayoutParams(params);
				animation_going = false;
				weekCheckShow = true;
				monthCheckShow = false;
				linear_end_area.clearAnimation();
			}
		});

		linear_end_area.startAnimation(animation);
		animation_going = true;
	}

	/**
	 * Same as animationHideMonth, but for the week panel. Both show flags end up false.
	 */
	private void animationHideWeek() {
		TranslateAnimation animation = new TranslateAnimation(0,
				0, 0, -linear_week_check_height);
		animation.setDuration(translateAnimationTime);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_repeat_week_check.setVisibility(View.GONE);
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
						.getLayoutParams();
				params.topMargin = 0;
				linear_end_area.setLayoutParams(params);
				animation_going = false;
				weekCheckShow = false;
				monthCheckShow = false;
				linear_end_area.clearAnimation();
				linear_check_line.setVisibility(View.INVISIBLE);
			}
		});

		linear_end_area.startAnimation(animation);
		animation_going = true;
	}

	/**
	 * Two things run together: the end area slides up by subductionValue, and the week panel fades
	 * out and then the month panel fades in. With 125 ms per fade, the flags are updated about 250
	 * ms in, while the 350 ms slide is still running.
	 */
	private void animationWeekToMonth() {
		TranslateAnimation animation = new TranslateAnimation(0,
				0, 0, -subductionValue);
		animation.setDuration(translateAnimationTime);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
						.getLayoutParams();
				params.topMargin = linear_month_check_height;
				linear_end_area.setLayoutParams(params);
				linear_end_area.clearAnimation();
			}
		});
		showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(alphalAnimationTime);
		showAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_repeat_dayOfTime.clearAnimation();
				linear_repeat_dayOfTime.setVisibility(View.VISIBLE);
				weekCheckShow = false;
				monthCheckShow = true;
				animation_going = false;
			}
		});
		hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(alphalAnimationTime);
		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The month panel fades in only after the week panel has finished fading out, so
				// the two panels never show at the same time.
				linear_repeat_dayOfTime.startAnimation(showAnimation);
				linear_repeat_week_check.clearAnimation();
				linear_repeat_week_check.setVisibility(View.GONE);
			}
		});

		linear_repeat_week_check.startAnimation(hideAnimation);
		linear_end_area.startAnimation(animation);
		animation_going = true;
	}

	/**
	 * The mirror of animationWeekToMonth: the end area slides down by subductionValue while the
	 * month panel fades out and the week panel fades in.
	 */
	private void animationMonthToWeek() {
		TranslateAnimation animation = new TranslateAnimation(0,
				0, 0, subductionValue);
		animation.setDuration(translateAnimationTime);
		animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) linear_end_area
						.getLayoutParams();
				params.topMargin = linear_week_check_height;
				linear_end_area.setLayoutParams(params);
				linear_end_area.clearAnimation();
			}
		});
		showAnimation = new AlphaAnimation(0.0f, 1.0f);
		showAnimation.setDuration(alphalAnimationTime);
		showAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_repeat_week_check.setVisibility(View.VISIBLE);
				weekCheckShow = true;
				monthCheckShow = false;
				animation_going = false;
			}
		});
		hideAnimation = new AlphaAnimation(1.0f, 0.0f);
		hideAnimation.setDuration(alphalAnimationTime);
		hideAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_repeat_week_check.startAnimation(showAnimation);
				linear_repeat_dayOfTime.setVisibility(View.GONE);
				linear_repeat_dayOfTime.clearAnimation();
			}
		});

		linear_repeat_dayOfTime.startAnimation(hideAnimation);
		linear_end_area.startAnimation(animation);
		animation_going = true;
	}

	/**
	 * The simple list slides left off the screen while the advanced panel slides in from the right
	 * edge. bringToFront draws the incoming panel on top while both are moving.
	 */
	private void showAdvanceView() {
		TranslateAnimation simple_animation = new TranslateAnimation(
				0, -screen_width, 0, 0);
		simple_animation.setDuration(translateAnimationTime);
		TranslateAnimation advanced_animation = new TranslateAnimation(
				screen_width, 0, 0, 0);
		advanced_animation.setDuration(translateAnimationTime);
		repeat_advanced_setting.bringToFront();
		simple_animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				repeat_simple_setting.setVisibility(View.GONE);
				repeat_simple_setting.clearAnimation();
			}
		});
		advanced_animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				repeat_advanced_setting.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				repeat_advanced_setting.setVisibility(View.VISIBLE);
				repeat_advanced_setting.clearAnimation();
				
				// Waits 50 ms after the slide ends before measuring the summary view for the
				// guide, and shows the guide only when the first-run check for the summary returns
				// true.
				new Handler().postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (Setting.getAndSetFirstRunRepeatSummary(mContext)) {
							showGuideForSummary();
						}
					}
				}, 50);
			}
		});
		repeat_simple_setting.startAnimation(simple_animation);
		repeat_advanced_setting.startAnimation(advanced_animation);
	}

	/**
	 * The mirror of showAdvanceView: the list comes back from the left and the advanced panel
	 * leaves to the right, and the panel is set to GONE at the end.
	 */
	private void showSimpleView() {
		TranslateAnimation simple_animation = new TranslateAnimation(
				-screen_width, 0, 0, 0);
		simple_animation.setDuration(translateAnimationTime);
		TranslateAnimation advanced_animation = new TranslateAnimation(
				0, screen_width, 0, 0);
		advanced_animation.setDuration(translateAnimationTime);
		repeat_simple_setting.bringToFront();
		simple_animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				repeat_simple_setting.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				repeat_simple_setting.setVisibility(View.VISIBLE);
				repeat_simple_setting.clearAnimation();
			}
		});
		advanced_animation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				repeat_advanced_setting.setVisibility(View.GONE);
				repeat_advanced_setting.clearAnimation();
			}
		});
		repeat_simple_setting.startAnimation(simple_animation);
		repeat_advanced_setting.startAnimation(advanced_animation);
	}

	/**
	 * Animates the summary height from 70 dp to 35 dp over 300 ms. For example, at interpolated
	 * time 0.5 the height is 35 + 0.5 × 35 = 52.5 dp. At the end the view returns to one line and
	 * shows the shortened text.
	 */
	private void shrinkInputLinear() {
		final int left = DimenUtil.dip2px(mContext,
				5);
		final int top = DimenUtil.dip2px(mContext, 7);
		final LayoutParams params = (LayoutParams) repeat_summary
				.getLayoutParams();
		repeat_summary.setLayoutParams(params);
		repeat_summary.setGravity(Gravity.TOP);
		repeat_summary.setPadding(left, top, 0, 0);
		Animation low = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				params.height = DimenUtil.dip2px(mContext,
						(35 + (1 - interpolatedTime) * 35));
				repeat_summary.setLayoutParams(params);
			}
		};
		low.setDuration(300);
		low.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = DimenUtil.dip2px(mContext, 35);
				repeat_summary.setLayoutParams(params);
				repeat_summary.setGravity(Gravity.CENTER_VERTICAL);
				repeat_summary.setPadding(left, 0, 0, 0);
				repeat_summary.setSingleLine(true);
				single_line = true;
				setSummaryTextLeaveOut();
				single_line_animation = false;
				repeat_summary.clearAnimation();
			}
		});
		repeat_summary.startAnimation(low);
		// This flag blocks the summary click and the touch listeners from starting another height
		// change until this one ends.
		single_line_animation = true;
	}

	/**
	 * Animates the summary height from 35 dp to 70 dp. When it ends, the view allows several lines
	 * and shows the full content.
	 */
	private void extendabledInputLinear() {
		final LayoutParams params = (LayoutParams) repeat_summary
				.getLayoutParams();
		final int left = DimenUtil.dip2px(mContext,
				5);
		final int top = DimenUtil.dip2px(mContext, 7);
		repeat_summary.setLayoutParams(params);
		repeat_summary.setGravity(Gravity.TOP);
		repeat_summary.setPadding(left, top, 0, 0);
		Animation high = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				params.height = DimenUtil.dip2px(mContext,
						(35 + interpolatedTime * 35));
				repeat_summary.setLayoutParams(params);
			}
		};
		high.setDuration(300);
		high.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = DimenUtil.dip2px(mContext, 70);
				repeat_summary.setLayoutParams(params);
				repeat_summary.setGravity(Gravity.TOP);
				repeat_summary.setPadding(left, top, 0, 0);
				single_line_animation = false;
				repeat_summary.setSingleLine(false);

				single_line = false;
				setSummaryText();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		repeat_summary.startAnimation(high);
		single_line_animation = true;
	}

	/**
	 * Formats the time with the date pattern from repeat_formater_date. The helpers below follow
	 * the same pattern, each with its own format resource.
	 */
	private String getDateStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat formater = new SimpleDateFormat(
				getString(R.string.repeat_formater_date));
		return formater.format(calendar.getTime());
	}

	private String getDateYearMonthStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat formater = new SimpleDateFormat(
				getString(R.string.repeat_formater_date_yearMonthDay));
		return formater.format(calendar.getTime());
	}

	private String getTimeStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat formater = new SimpleDateFormat(
				getString(R.string.repeat_formater_time));
		return formater.format(calendar.getTime());
	}

	private String getDayStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat formater = new SimpleDateFormat(
				getString(R.string.cal_metre_day_format));
		return formater.format(calendar.getTime());
	}

	/**
	 * Formats the time with the cal_metre_week_format pattern and drops the first character of the
	 * result.
	 */
	private String getWeekStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat formater = new SimpleDateFormat(
				getString(R.string.cal_metre_week_format));
		return formater.format(calendar.getTime()).substring(1);
	}

	/**
	 * Puts Calendar.WEEK_OF_MONTH for the time into the summary_serval_week string.
	 */
	private String getServalWeekOfMonth(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return getString(R.string.summary_serval_week,
				calendar.get(Calendar.WEEK_OF_MONTH));
	}

	/**
	 * Converts Calendar.DAY_OF_WEEK, where Sunday is 1, into an index of cal_weeks. For example,
	 * Sunday (1) gives 6, Monday (2) gives 0 and Saturday (7) gives 5.
	 */
	private int getWeekIndex(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		int calWeek = calendar.get(Calendar.DAY_OF_WEEK);
		if (calWeek == 1)
			return 6;
		return calWeek - 2;

	}

	/**
	 * Returns true as soon as one weekday is checked, and false for an empty or all-unchecked
	 * list.
	 */
	private boolean weekSelectNone() {
		boolean select = false;
		for (WeekObj obj : weeks) {
			if (obj.checked) {
				select = true;
				break;
			}
		}
		return select;
	}

	/**
	 * CalendarPickerDialog calls this with the chosen time in milliseconds.
	 */
	public interface PickerTimeInterface {
		public void updateDateText(long time);
	}

	/**
	 * RepeatDataPicker calls this when its unit or count changes. The implementation in initData
	 * leaves updateText empty.
	 */
	public interface UpdateUserData {
		public void updateUnit(int index);

		public void updateCount(int index);

		public void updateText();

	}

}
