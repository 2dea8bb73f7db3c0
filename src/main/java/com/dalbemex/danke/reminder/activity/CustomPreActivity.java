/*
 * Lets the user choose how long before a task's start time its reminder fires, either from a fixed
 * list of presets or from a count-and-unit picker, and returns that choice to the caller.
 * initParam reads the task id, current count, unit, custom flag, start time and repeat rule from
 * the launching intent. initView and initData then show either the preset list or the picker,
 * depending on the custom flag. Each change to preCount or preUnit is followed by setSummary,
 * which computes the shifted reminder time and writes a text summary. The back key, the back image
 * and a preset tap all leave through finishSelf, which returns preCount, preUnit and preIsCustom
 * as RESULT_OK.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.AlarmPreType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.task.TaskPreAdapter;
import com.dalbemex.danke.reminder.ui.PreDataPicker;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 提前提醒设置界面
 */
public class CustomPreActivity extends Activity implements View.OnClickListener {
	private Context mContext;
	private Intent intent;

	private View linear_data_picker;

	private ImageView img_setting;
	private TextView txt_top_title;
	private PreDataPicker pre_data_picker;

	private TextView text_send;
	private ListView pre_simple_setting;
	private TextView pre_summary;
	private TaskPreAdapter preAdapter;
	/**
	 * Offset amount in units of preUnit; 0 means no advance and makes setSummary show the default
	 * text.
	 */
	private int preCount;
	/**
	 * Unit code read by setSummary: 1 minutes, 2 hours, 3 days, 4 weeks, 5 months, 6 years; 0
	 * comes from the first preset row and produces no shift.
	 */
	private int preUnit;
	/**
	 * True while the picker is shown instead of the preset list; it is returned to the caller with
	 * the values.
	 */
	private boolean preIsCustom;
	/**
	 * Slide distance in pixels for the switch animations between the two views.
	 */
	private int screen_width;

	private Repeat repeat;
	/**
	 * Task start time in milliseconds from the intent extra "tempTime"; reminder times are
	 * computed backwards from it.
	 */
	private long startTime;
	private Task mTask;
	private Calendar now;
	private Calendar preCalendar;
	private TaskService taskService;
	/**
	 * Duration in milliseconds of each slide animation.
	 */
	private int translateAnimationTime = 350;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.custom_pre);
		mContext = this;
		super.onCreate(savedInstanceState);
		screen_width = Setting.getScreenWidth(mContext);
		initParam();
		// initParam already calls finishSelf when the task is missing; returning here skips the
		// view setup, whose summary reads mTask for repeating tasks.
		if (mTask == null) {
			return;
		}
		initView();
		initData();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initParam() {
		taskService = new TaskService(mContext);
		intent = getIntent();
		if (intent == null) {
			finishSelf();
		}

		mTask = taskService.getTaskById(intent.getLongExtra("taskId", -1));
		if (mTask == null) {
			finishSelf();
		}
		preCount = intent.getIntExtra("preCount", 0);
		preUnit = intent.getIntExtra("preUnit", 0);
		preIsCustom = intent.getBooleanExtra("preIsCustom", false);

		startTime = intent.getLongExtra("tempTime", 0);
		repeat = intent.getParcelableExtra("repeat");
		now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		preCalendar = Calendar.getInstance();
		preCalendar.setTimeInMillis(startTime);
		preAdapter = new TaskPreAdapter(CustomPreActivity.this, 0);
	}

	private void initView() {
		linear_data_picker = findViewById(R.id.linear_data_picker);

		txt_top_title = (TextView) findViewById(R.id.txt_top_title);
		img_setting = (ImageView) findViewById(R.id.img_setting);
		text_send = (TextView) findViewById(R.id.text_send);
		pre_summary = (TextView) findViewById(R.id.pre_summary);
		pre_data_picker = (PreDataPicker) findViewById(R.id.pre_data_picker);
		// The picker reports each count or unit change through this callback; one-time tasks get a
		// date summary and repeating ones a repeat summary, both rebuilt from the new value.
		pre_data_picker
				.setUserInterface(new UpdateUserPreData() {

					@Override
					public void updateUnit(int value) {
						preUnit = value;
						if (repeat.getType() == RepeatEnum.ONCE) {
							setSummary(true);
						}else{
							setSummary(false);
						}
					}

					@Override
					public void updateText() {
						
					}

					@Override
					public void updateCount(int value) {
						preCount = value;
						if (repeat.getType() == RepeatEnum.ONCE) {
							setSummary(true);
						}else{
							setSummary(false);
						}
					}

				});
		pre_simple_setting = (ListView) findViewById(R.id.pre_simple_setting);
		pre_simple_setting.setAdapter(preAdapter);

		// The starting view follows the caller's flag, and the button label pairs with it:
		// set_default while the picker is shown, set_advance while the list is.
		if (preIsCustom) {
			pre_simple_setting.setVisibility(View.GONE);
			linear_data_picker.setVisibility(View.VISIBLE);
			text_send.setText(getString(R.string.set_default));
		} else {
			pre_simple_setting.setVisibility(View.VISIBLE);
			linear_data_picker.setVisibility(View.GONE);
			text_send.setText(getString(R.string.set_advance));
		}

		pre_simple_setting.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Row positions map to fixed pairs, e.g. row 2 gives count 15 with unit 1 (15
				// minutes) and row 6 gives count 1 with unit 3 (one day); row 0 gives count 0 and
				// unit 0. A row tap closes the screen at once with the custom flag cleared.
				if (position == 0) {// 0分钟
					preCount = 0;
					preUnit = 0;
				} else if (position == 1) {// 5分钟
					preCount = 5;
					preUnit = 1;
				} else if (position == 2) {// 15分钟
					preCount = 15;
					preUnit = 1;
				} else if (position == 3) {// 1小时
					preCount = 1;
					preUnit = 2;
				} else if (position == 4) {// 3小时
					preCount = 3;
					preUnit = 2;
				} else if (position == 5) {// 6小时
					preCount = 6;
					preUnit = 2;
				} else if (position == 6) {// 1天
					preCount = 1;
					preUnit = 3;
				}
				preAdapter.setCurrentSelectIndex(position);
				preIsCustom = false;
				finishSelf();
			}
		});
		text_send.setOnClickListener(this);
	}

	private void initData() {
		txt_top_title.setText(getString(R.string.pre_tip));
		pre_data_picker.setCountValue(preCount);
		// The picker is never given unit 0: the unit 0 of the "no advance" preset is shown as unit
		// 1, so the picker starts on minutes.
		if (preUnit == 0) {
			pre_data_picker.setUnitValue(1);
		} else {
			pre_data_picker.setUnitValue(preUnit);
		}

		img_setting.setOnClickListener(this);
		if (repeat.getType() == RepeatEnum.ONCE) {
			setSummary(true);
		}else{
			setSummary(false);
		}
		// In list mode, highlight the row that matches the incoming pair; this may also normalize
		// the values.
		if(!preIsCustom){
			setAdapterSelected();
		}
	}

	/**
	 * Maps the current count and unit back to a preset row. Any pair that is not one of the six
	 * presets, such as 2 hours or 10 minutes, selects row 0 and overwrites the values with count 0
	 * and unit 1. Switching from the picker to the list therefore discards a custom offset.
	 */
	private void setAdapterSelected() {
		if (preUnit == AlarmPreType.MINUTE.getValue()) {// 分钟选择
			if (preCount == 5) {
				preAdapter.setCurrentSelectIndex(1);
			} else if (preCount == 15) {
				preAdapter.setCurrentSelectIndex(2);
			}else{
				preAdapter.setCurrentSelectIndex(0);
				preCount = 0;
				preUnit = 1;
			}
		} else if (preUnit == AlarmPreType.HOUR.getValue()) {// 小时
			if (preCount == 1) {
				preAdapter.setCurrentSelectIndex(3);
			} else if (preCount == 3) {
				preAdapter.setCurrentSelectIndex(4);
			} else if (preCount == 6) {
				preAdapter.setCurrentSelectIndex(5);
			}else{
				preAdapter.setCurrentSelectIndex(0);
				preCount = 0;
				preUnit = 1;
			}
		} else if (preUnit == AlarmPreType.DAY.getValue()) {// 天
			if (preCount == 1) {
				preAdapter.setCurrentSelectIndex(6);
			}else{
				preAdapter.setCurrentSelectIndex(0);
				preCount = 0;
				preUnit = 1;
			}
		} else{
			preAdapter.setCurrentSelectIndex(0);
			preCount = 0;
			preUnit = 1;
		}
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Releasing the back key returns the current values as a result before the default key
		// handling runs.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				finishSelf();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void finishSelf() {
		// A fresh intent carries the reply; the field intent still holds the launch extras.
		Intent intent = new Intent();
		intent.putExtra("preCount", preCount);
		intent.putExtra("preUnit", preUnit);
		intent.putExtra("preIsCustom", preIsCustom);
		setResult(Activity.RESULT_OK, intent);
		finish();
		// The slide transition for leaving must come right after finish to take effect.
		overridePendingTransition(R.anim.in_right_left, R.anim.out_right_left);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_setting:// 返回
			finishSelf();
			break;
		case R.id.text_send:
			// Switching to the list re-runs setAdapterSelected, which can reset a custom offset;
			// switching to the picker seeds it with the current values, mapping unit 0 to 1 as in
			// initData.
			if (preIsCustom) {
				text_send.setText(getString(R.string.set_advance));
				preIsCustom = false;
				setAdapterSelected();
				showSimpleView();
			} else {
				text_send.setText(getString(R.string.set_default));
				preIsCustom = true;
				pre_data_picker.setCountValue(preCount);
				if (preUnit == 0) {
					pre_data_picker.setUnitValue(1);
				} else {
					pre_data_picker.setUnitValue(preUnit);
				}
				showAdvanceView();
			}
			// The summary is rebuilt because switching modes may have changed preCount and
			// preUnit.
			if (repeat.getType() == RepeatEnum.ONCE) {
				setSummary(true);
			}else{
				setSummary(false);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Slides the preset list out to the left by one screen width while the picker enters from the
	 * right, both over translateAnimationTime.
	 */
	private void showAdvanceView() {
		TranslateAnimation simple_animation = new TranslateAnimation(0, -screen_width, 0, 0);
		simple_animation.setDuration(translateAnimationTime);
		simple_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The list is hidden only at the end so it stays visible while sliding, and the
				// animation is then cleared from the view.
				pre_simple_setting.setVisibility(View.GONE);
				pre_simple_setting.clearAnimation();
			}
		});

		TranslateAnimation advanced_animation = new TranslateAnimation(screen_width, 0, 0, 0);
		advanced_animation.setDuration(translateAnimationTime);
		advanced_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// Made visible at the start so the picker is drawn while it slides in.
				linear_data_picker.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_data_picker.setVisibility(View.VISIBLE);
				linear_data_picker.clearAnimation();
			}
		});
		linear_data_picker.startAnimation(advanced_animation);
		pre_simple_setting.startAnimation(simple_animation);
	}

	/**
	 * Reverse of showAdvanceView: the picker leaves to the right and the list returns from the
	 * left.
	 */
	private void showSimpleView() {
		TranslateAnimation advanced_animation = new TranslateAnimation(0, screen_width, 0, 0);
		advanced_animation.setDuration(translateAnimationTime);
		advanced_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				linear_data_picker.setVisibility(View.GONE);
				linear_data_picker.clearAnimation();
			}
		});

		TranslateAnimation simple_animation = new TranslateAnimation(-screen_width, 0, 0, 0);
		simple_animation.setDuration(translateAnimationTime);
		simple_animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				pre_simple_setting.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				pre_simple_setting.setVisibility(View.VISIBLE);
				pre_simple_setting.clearAnimation();
			}
		});
		linear_data_picker.startAnimation(advanced_animation);
		pre_simple_setting.startAnimation(simple_animation);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Callback the picker receives through setUserInterface; only the count and unit methods act
	 * here, and updateText is empty.
	 */
	public interface UpdateUserPreData {
		/**
		 * 修改时间单位
		 * 
		 * @param value
		 */
		public void updateUnit(int value);

		/**
		 * 修改数值
		 * 
		 * @param value
		 */
		public void updateCount(int value);

		public void updateText();
	}

	// 设置重复设置的总结
	private void setSummary(boolean isOnce) {
		// Builds the summary from startTime, preCount and preUnit. The advance text comes from a
		// string resource per unit, and preTime is startTime moved back by that amount: a start of
		// 10:00 with count 15 and unit 1 gives 9:45, and count 1 with unit 3 gives the same time
		// one day earlier. Units outside 1 to 6 add no text and no shift.
		StringBuilder preStr = new StringBuilder();
		Calendar preTime = Calendar.getInstance();
		preTime.setTimeInMillis(startTime);
		switch (preUnit) {
		case 1:// 分钟
			preStr.append(getString(R.string.pre_before_min, preCount));
			preTime.add(Calendar.MINUTE, -preCount);
			break;
		case 2:// 小时
			preStr.append(getString(R.string.pre_before_hour, preCount));
			preTime.add(Calendar.HOUR_OF_DAY, -preCount);
			break;
		case 3:// 天
			preStr.append(getString(R.string.pre_before_day, preCount));
			preTime.add(Calendar.DAY_OF_MONTH, -preCount);
			break;
		case 4:// 周
			preStr.append(getString(R.string.pre_before_week, preCount));
			preTime.add(Calendar.WEEK_OF_MONTH, -preCount);
			break;
		case 5:// 月
			preStr.append(getString(R.string.pre_before_month, preCount));
			preTime.add(Calendar.MONTH, -preCount);
			break;
		case 6:// 年
			preStr.append(getString(R.string.pre_before_year, preCount));
			preTime.add(Calendar.YEAR, -preCount);
			break;
		default:
			break;
		}
		preCalendar = preTime;

		// A zero count replaces whatever unit text was built with the default text; otherwise the
		// suffix is appended after the unit text.
		if (preCount == 0) {
			preStr.setLength(0);
			preStr.append(getString(R.string.pre_default));
		} else {
			preStr.append(getString(R.string.pre_remind_suffix));
		}
		String summary;
		// One-time tasks show the start date and time above the advance text.
		if(isOnce){
			summary = getDateTimeStr(startTime) + "\n" + preStr.toString();
		}else{
			// For repeating tasks, the in-memory task's start and due times are set to the shifted
			// time before TaskUtil computes the next occurrence from it.
			mTask.startTime = mTask.dueTime = preTime.getTimeInMillis();
			long occurTime = TaskUtil.getTaskNextStartTimeEx(mTask);
			// Custom repeat rules also append an end description built from the unshifted start
			// time.
			if(repeat.getIsCustom()){
				summary = TaskUtil.getSummaryStart(mContext, repeat, preStr.toString(), startTime, occurTime) + TaskUtil.getSummaryEnd(mContext, repeat, startTime);
			}else{
				summary = TaskUtil.getSummaryStart(mContext, repeat, preStr.toString(), startTime, occurTime);
			}
		}
		pre_summary.setText(summary);
	}

	/**
	 * Formats a millisecond time with the pattern held in the date_format string resource, in the
	 * default locale.
	 */
	private String getDateTimeStr(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		SimpleDateFormat formater = new SimpleDateFormat(
				getString(R.string.date_format));
		return formater.format(calendar.getTime());
	}

}
