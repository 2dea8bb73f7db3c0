/*
 * Shows and edits the app's reminder settings in four collapsible sections: reminder, main, system
 * and sync. Each toggle row reads its value from Setting, flips it, stores it back and swaps its
 * check image between check_on and check_off. Tapping a section header computes row-based heights,
 * animates that section open and the previously open one closed, and then refreshView applies
 * visibility from the four status flags. A registered broadcast reloads every value through
 * initData(false). Leaving by the back key, the header image or a right swipe bumps the config
 * version and asks the push manager to sync before finishing.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.SmsService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.BirthdayDialog;
import com.dalbemex.danke.reminder.dialog.HolidayDialog;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.enums.VisisbleArea;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.upgrade.Setting_Upgradehandler;
import com.dalbemex.danke.reminder.upgrade.UpgradeService;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;

/**
 * One onClick method handles every clickable row and header, dispatching on view id, because each
 * of them is registered with this activity as its listener.
 */
public class SettingActivity extends Activity implements OnClickListener {

	private Context mContext;
	private View setting_remind_area;
	private View setting_main_area;
	private View setting_sync_area;
	private TextView tv_remind_area;
	private TextView tv_main_area;
	private ImageView rad_synchronization;
	private ImageView rad_pop_lockscreen;
	private ImageView call_remind_check;
	private ImageView check_add_by_pull;
	private ImageView check_shake_complete;
	private ImageView check_shake_overdue;
	private View home_pop_lockscreen;
	private View home_pop_call_remind;
	private View linear_ring_vibrate_way;
	private View linear_add_by_pull;
	private View linear_shake_complete;
	private View linear_shake_overdue;
	private View remind_ring_way;
	private TextView remind_ring_text;
	private View pop_auto;
	private View keep_in_status_bar;
	private View linear_upgrade_auto;
	private View linear_generate_payoff;
	private View linear_airplane_mode;
	private View layout_feedback;
	private View layout_about;
	private View home_pull_sync_photo;
	private View linear_birthday;
	private TextView text_birthday_current;
	private TextView tv_airplane_model;
	private ImageView rad_keep_stay;
	private ImageView rad_upgrade_auto;
	private ImageView rad_payoff;
	private ImageView rad_sync_photo;
	/**
	 * Labels indexed by getDayPosition, so each array needs at least four entries, ordered to
	 * match the 3, 7, 15 and 30 day values.
	 */
	private String[] birthTimes;
	private String[] holidayTimes;
	/**
	 * Indexed directly by Setting.getNewRingWay, so the stored ring way must be a valid index into
	 * this array.
	 */
	private String[] rings;
	/**
	 * Ring shown in remind_ring_text and passed to RingSelectActivity; it is replaced only when
	 * that screen returns a different ring.
	 */
	private RemindRing currentRing;
	/**
	 * refreshView tests these flags in the order remind, main, system, sync, and the first true
	 * one wins. initParam sets remind, system and sync to true, so the reminder section is shown
	 * first; each header click then leaves exactly one flag true.
	 */
	private boolean remind_area_status;
	private boolean main_area_status;
	private boolean sync_area_status;
	private TextView holiday_text_current;
	/**
	 * Section currently open. Header clicks compare against it to ignore a second tap on the same
	 * header, and animationToRefresh uses it to pick which section to shrink.
	 */
	private VisisbleArea lastVisisbleArea;
	/**
	 * Section heights stay 0 until countViewHeight runs, which happens on each header click just
	 * before the animation.
	 */
	private int remind_area_height;
	private int item_height;
	private int main_area_height;
	private View setting_system_area;
	private View sync_all_remind;
	private boolean system_area_status;
	private int system_area_height;
	private int system_sync_height;
	private ImageView img_setting;
	private View enable_linear_holiday;
	private LinearLayout linear_holiday;
	private ImageView enable_holiday_check;
	private TextView ring_vibrate_way_text;
	private String[] times;
	private Resources resources;
	private SmsService smsService;
	private TaskService taskService;
	/**
	 * A new dialog is created on every initData call, including the reloads triggered by the
	 * broadcast.
	 */
	private LoadingDialog loaddingDialog;
	private LinearLayout layout_update;
	private LinearLayout go_to_android_market;
	private TextView tv_system_area;
	private TextView tv_sync_area;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting_home);
		mContext = this;
		// The order matters: initData reads the arrays and item_height set in initParam and writes
		// into the views found in initView.
		initParam();
		initView();
		initData(true);
	}

	private void initParam() {
		resources = mContext.getResources();
		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		birthTimes = getResources().getStringArray(R.array.important_day_time);
		holidayTimes = getResources().getStringArray(R.array.holiday_time);
		rings = getResources().getStringArray(R.array.remind_ring);
		remind_area_status = true;
		main_area_status = false;
		system_area_status=true;
		sync_area_status = true;
		lastVisisbleArea = VisisbleArea.REMIND_AREA_STATUS;
		// Pixel height of one settings row; countViewHeight multiplies (item_height + 1) by the
		// number of rows in a section.
		item_height = getResources().getDimensionPixelSize(R.dimen.setting_activity_item_height);
		smsService = new SmsService(mContext);
		taskService = new TaskService(mContext);
		// Four labels from string resources, in the order today, tomorrow, three days, week.
		times = new String[] { resources.getString(R.string.reminder_time_today), resources.getString(R.string.reminder_time_tomorrow), resources.getString(R.string.reminder_time_three_day),
				resources.getString(R.string.reminder_time_week) };
	}

	private void initView() {
		
		// The four section containers whose heights are animated and whose visibility refreshView
		// switches.
		setting_remind_area = findViewById(R.id.setting_remind_area);
		setting_main_area = findViewById(R.id.setting_main_area);
		setting_sync_area = findViewById(R.id.setting_sync_area);
		setting_system_area = findViewById(R.id.setting_system_area);
		
		tv_remind_area = (TextView) findViewById(R.id.tv_remind_area);
		tv_main_area = (TextView) findViewById(R.id.tv_main_area);
		tv_system_area=(TextView)findViewById(R.id.tv_system_area);
		tv_sync_area = (TextView) findViewById(R.id.tv_sync_area);
		
		rad_synchronization = (ImageView) findViewById(R.id.rad_synchronization);
		rad_keep_stay = (ImageView) findViewById(R.id.rad_keep_stay);
		rad_upgrade_auto = (ImageView) findViewById(R.id.rad_upgrade_auto);
		rad_payoff = (ImageView) findViewById(R.id.rad_payoff);
		rad_sync_photo = (ImageView) findViewById(R.id.rad_sync_photo);
		call_remind_check = (ImageView) findViewById(R.id.call_remind_check);
		check_add_by_pull = (ImageView) findViewById(R.id.check_add_by_pull);
		check_shake_complete = (ImageView) findViewById(R.id.check_shake_complete);
		check_shake_overdue = (ImageView) findViewById(R.id.check_shake_overdue);
		rad_pop_lockscreen = (ImageView) findViewById(R.id.rad_pop_lockscreen);
		go_to_android_market=(LinearLayout)findViewById(R.id.go_to_android_market);
		
		img_setting = (ImageView) findViewById(R.id.img_setting);
		linear_ring_vibrate_way = (View) findViewById(R.id.linear_ring_vibrate_way);
		linear_add_by_pull = (View) findViewById(R.id.linear_add_by_pull);
		linear_shake_complete = (View) findViewById(R.id.linear_shake_complete);
		linear_shake_overdue = (View) findViewById(R.id.linear_shake_overdue);
		remind_ring_way = (View) findViewById(R.id.remind_ring_way);
		remind_ring_text = (TextView) findViewById(R.id.remind_ring_text);
		pop_auto = (View) findViewById(R.id.pop_auto);
		keep_in_status_bar = (View) findViewById(R.id.keep_in_status_bar);
		linear_upgrade_auto = (View) findViewById(R.id.linear_upgrade_auto);
		linear_generate_payoff = (View) findViewById(R.id.linear_generate_payoff);
		linear_airplane_mode = (View) findViewById(R.id.linear_airplane_mode);
		sync_all_remind =(View)findViewById(R.id.sync_all_remind);
		
		home_pop_lockscreen = (View) findViewById(R.id.home_pop_lockscreen);
		home_pull_sync_photo = (View) findViewById(R.id.home_pull_sync_photo);
		home_pop_call_remind = (View) findViewById(R.id.home_pop_call_remind);
		layout_feedback = (View) findViewById(R.id.layout_feedback);
		layout_about = (View) findViewById(R.id.layout_about);

		linear_birthday = (View) findViewById(R.id.linear_birthday);
		enable_linear_holiday = (View)findViewById(R.id.enable_linear_holiday);
		enable_holiday_check = (ImageView)findViewById(R.id.enable_holiday_check);
		text_birthday_current = (TextView) findViewById(R.id.text_birthday_current);
		linear_holiday = (LinearLayout) findViewById(R.id.linear_holiday);
		holiday_text_current = (TextView) findViewById(R.id.holiday_text_current);
		ring_vibrate_way_text = (TextView)findViewById(R.id.ring_vibrate_way_text);
		
		tv_airplane_model=(TextView)findViewById(R.id.tv_airplane_model);
		layout_update = (LinearLayout)findViewById(R.id.layout_update);

		// Only the four header texts switch sections; every other listener below toggles a setting
		// or opens another screen.
		tv_remind_area.setOnClickListener(this);
		tv_main_area.setOnClickListener(this);
		tv_system_area.setOnClickListener(this);
		tv_sync_area.setOnClickListener(this);
		
		img_setting.setOnClickListener(this);
		layout_update.setOnClickListener(this);
		linear_ring_vibrate_way.setOnClickListener(this);
		linear_add_by_pull.setOnClickListener(this);
		linear_shake_complete.setOnClickListener(this);
		linear_shake_overdue.setOnClickListener(this);
		remind_ring_way.setOnClickListener(this);
		layout_feedback.setOnClickListener(this);
		layout_about.setOnClickListener(this);
		linear_birthday.setOnClickListener(this);
		enable_linear_holiday.setOnClickListener(this);
		linear_holiday.setOnClickListener(this);

		pop_auto.setOnClickListener(this);
		keep_in_status_bar.setOnClickListener(this);
		linear_upgrade_auto.setOnClickListener(this);
		linear_generate_payoff.setOnClickListener(this);
		linear_airplane_mode.setOnClickListener(this);

		home_pop_lockscreen.setOnClickListener(this);
		home_pull_sync_photo.setOnClickListener(this);
		home_pop_call_remind.setOnClickListener(this);
		
		go_to_android_market.setOnClickListener(this);
		sync_all_remind.setOnClickListener(this);
	}

	/**
	 * Copies every stored setting into the check images and labels. With init true (from onCreate)
	 * it also registers the reload receiver and sets the holiday row and section visibility
	 * without animation. With init false (from the receiver) it animates only the holiday row, and
	 * only where it disagrees with the stored flag.
	 */
	private void initData(boolean init) {
		loaddingDialog = new LoadingDialog(mContext);
		// Registered once: the receiver's own reload calls initData(false).
		if (init) {
			mContext.registerReceiver(refSettingActivity, new IntentFilter("com.dalbemex.danke.reminder.REF_SETTINGACTIVITY"));
		}
		// Reads with a default of true here, while the lock-screen click handler reads the same
		// setting with a default of false.
		boolean pop_lockscreen_flag = Setting.getPopLockscreen(mContext, true);
		if (pop_lockscreen_flag) {
			rad_pop_lockscreen.setImageResource(R.drawable.check_on);
		} else {
			rad_pop_lockscreen.setImageResource(R.drawable.check_off);
		}
		boolean keep_in_statusBar = Setting.getKeepInStatusBar(mContext);
		if (keep_in_statusBar) {
			rad_keep_stay.setImageResource(R.drawable.check_on);
		} else {
			rad_keep_stay.setImageResource(R.drawable.check_off);
		}
		boolean upgrade_auto = Setting.getUpgradeAuto(mContext);
		if (upgrade_auto) {
			rad_upgrade_auto.setImageResource(R.drawable.check_on);
		} else {
			rad_upgrade_auto.setImageResource(R.drawable.check_off);
		}

		boolean is_payoff = Setting.getGeneratedpayOff(mContext);
		if (is_payoff) {
			rad_payoff.setImageResource(R.drawable.check_on);
		} else {
			rad_payoff.setImageResource(R.drawable.check_off);
		}

		// The lock-screen row is clickable only while auto remind is on, which matches the
		// pop_auto click handler enabling and disabling it.
		boolean synchronization_flag = Setting.getRemind(mContext);
		if (!synchronization_flag) {
			rad_synchronization.setImageResource(R.drawable.check_off);
			home_pop_lockscreen.setEnabled(false);
		} else {
			rad_synchronization.setImageResource(R.drawable.check_on);
			home_pop_lockscreen.setEnabled(true);
		}
		boolean rad_sync_photon_flag = Setting.getSyncPhotos(mContext);
		if (!rad_sync_photon_flag) {
			rad_sync_photo.setImageResource(R.drawable.check_off);
		} else {
			rad_sync_photo.setImageResource(R.drawable.check_on);
		}
		boolean call_remind_check_flag = Setting.getCallRemind(mContext);
		if (!call_remind_check_flag) {
			call_remind_check.setImageResource(R.drawable.check_off);
		} else {
			call_remind_check.setImageResource(R.drawable.check_on);
		}

		boolean add_remind_by_pull = Setting.getAddRemindByPull(mContext);
		if (!add_remind_by_pull) {
			check_add_by_pull.setImageResource(R.drawable.check_off);
		} else {
			check_add_by_pull.setImageResource(R.drawable.check_on);
		}

		boolean shake_complete = Setting.getShakeCompleteTask(mContext);
		if (!shake_complete) {
			check_shake_complete.setImageResource(R.drawable.check_off);
		} else {
			check_shake_complete.setImageResource(R.drawable.check_on);
		}

		boolean shake_overdue = Setting.getShakeOverdueTask(mContext);
		if (!shake_overdue) {
			check_shake_overdue.setImageResource(R.drawable.check_off);
		} else {
			check_shake_overdue.setImageResource(R.drawable.check_on);
		}

		currentRing = Setting.getRemindRing(mContext);
		remind_ring_text.setText(currentRing.ringTitle);
		// Maps the stored day count to a label index; for example, 15 days gives position 2, so
		// birthTimes[2] is shown. Any count other than 3, 7, 15 or 30 falls back to position 0.
		int birthday_time = getDayPosition(Setting.getVisableImportantDayRemindDays(mContext));
		text_birthday_current.setText(birthTimes[birthday_time]);

		
		int holiday_time = getDayPosition(Setting.getVisableHolidayRemindDays(mContext));
		holiday_text_current.setText(holidayTimes[holiday_time]);

		if (Setting.getAirplaneMode(mContext)) {
			tv_airplane_model.setText(getString(R.string.airplane_model_check_box_on_tips));
		} else {
			tv_airplane_model.setText(getString(R.string.airplane_model_check_box_off_tips));
		}
		if (Setting.getNewVibratingEnabled(mContext)) {
			// The label is the ring-way name followed by a vibrate-on or vibrate-off suffix;
			// onResume rebuilds the same text.
			ring_vibrate_way_text.setText(rings[Setting.getNewRingWay(mContext)] + getString(R.string.setting_ring_vibrate_tips));
		} else {
			ring_vibrate_way_text.setText(rings[Setting.getNewRingWay(mContext)] + getString(R.string.setting_ring_turn_off_vibrate_tips));
		}

		 boolean getHolidayEnabled_flag = Setting.getHolidayEnabled(mContext);
		 // Reload path. The main area gets WRAP_CONTENT again because the expand and shrink
		 // animations leave it with a fixed pixel height that would not fit a holiday row being
		 // added or removed.
		 if(!init){
			 LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			 setting_main_area.setLayoutParams(params);
			 if(getHolidayEnabled_flag){
				 // The holiday row is animated only when its current visibility contradicts the
				 // stored flag, so a reload that changes nothing leaves it as it is.
				 if(linear_holiday.getVisibility()==View.GONE){
					 enable_holiday_check.setImageResource(R.drawable.check_on);
					 refreshHolidayView(linear_holiday,getHolidayEnabled_flag);
				 }
			 }else{
				 if(linear_holiday.getVisibility()==View.VISIBLE){
					 enable_holiday_check.setImageResource(R.drawable.check_off);
					 refreshHolidayView(linear_holiday,getHolidayEnabled_flag);
				 }
			 }
			 if(Setting.getAirplaneMode(mContext)){
				 tv_airplane_model.setText(getString(R.string.airplane_model_check_box_on_tips));
			 }else{
				 tv_airplane_model.setText(getString(R.string.airplane_model_check_box_off_tips));
			 }
			 // Tasks are refreshed because the holiday flag and the other values re-read here feed
			 // the task list.
			 TaskService.refreshTasks(mContext);
		 }else{
			 // First creation: the holiday row is shown or hidden at once with no animation, and
			 // refreshView then shows only the reminder section.
			 if(getHolidayEnabled_flag){
				 enable_holiday_check.setImageResource(R.drawable.check_on);
				 linear_holiday.setVisibility(View.VISIBLE);
			 }else{
				 enable_holiday_check.setImageResource(R.drawable.check_off);
				 linear_holiday.setVisibility(View.GONE);
			 }
			 refreshView();
		 }

		
	}

	/**
	 * Section heights are computed from row counts. For example, with item_height 48 each row
	 * counts as 49 pixels: reminder 9 rows gives 441, main gives 196 with the holiday row or 147
	 * without it, system gives 196 and sync gives 49.
	 */
	private void countViewHeight() {
		remind_area_height = (item_height + 1) * 9;
		if(Setting.getHolidayEnabled(mContext)){
			main_area_height = (item_height + 1) * 4;
		}else{
			main_area_height = (item_height + 1) * 3;
		}
		system_area_height=(item_height+1)*4;
		system_sync_height=(item_height+1)*1;
	}

	/**
	 * The target section is expanded and the last one shrunk at the same time. Callers skip the
	 * call when the target equals lastVisisbleArea, so the same view is never both expanded and
	 * shrunk.
	 */
	private void animationToRefresh(VisisbleArea visisbleArea) {
		if (visisbleArea == VisisbleArea.REMIND_AREA_STATUS) {
			extendabledView(setting_remind_area, remind_area_height);
		} else if (visisbleArea == VisisbleArea.MAIN_AREA_STATUS) {
			extendabledView(setting_main_area, main_area_height);
		} else if (visisbleArea == VisisbleArea.SYSTEM_AREA_STATUS) {
			extendabledView(setting_system_area,system_area_height);
		} else if (visisbleArea == VisisbleArea.SYNC_AREA_STATUS) {
			extendabledView(setting_sync_area,system_sync_height);
		}

		if (lastVisisbleArea == VisisbleArea.REMIND_AREA_STATUS) {
			shrinkView(setting_remind_area, remind_area_height);
		} else if (lastVisisbleArea == VisisbleArea.MAIN_AREA_STATUS) {
			shrinkView(setting_main_area, main_area_height);
		} else if (lastVisisbleArea == VisisbleArea.SYSTEM_AREA_STATUS) {
			shrinkView(setting_system_area, system_area_height);
		} else if (lastVisisbleArea == VisisbleArea.SYNC_AREA_STATUS) {
			shrinkView(setting_sync_area, system_sync_height);
		}
	}

	/**
	 * Shows exactly one section and sets the other three to GONE, choosing by the first true
	 * status flag. If no flag is true, nothing changes.
	 */
	private void refreshView() {
		if (remind_area_status) {
			setting_remind_area.setVisibility(View.VISIBLE);
			setting_main_area.setVisibility(View.GONE);
			setting_system_area.setVisibility(View.GONE);
			setting_sync_area.setVisibility(View.GONE);
		} else if (main_area_status) {
			setting_remind_area.setVisibility(View.GONE);
			setting_main_area.setVisibility(View.VISIBLE);
			setting_system_area.setVisibility(View.GONE);
			setting_sync_area.setVisibility(View.GONE);
		} else if(system_area_status){
			setting_remind_area.setVisibility(View.GONE);
			setting_main_area.setVisibility(View.GONE);
			setting_system_area.setVisibility(View.VISIBLE);
			setting_sync_area.setVisibility(View.GONE);
		} else if(sync_area_status){
			setting_remind_area.setVisibility(View.GONE);
			setting_main_area.setVisibility(View.GONE);
			setting_system_area.setVisibility(View.GONE);
			setting_sync_area.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Grows the view over 350 ms from 1 pixel to height + 1 pixels, making it visible on every
	 * frame. For example, height 441 at interpolatedTime 0.5 gives 221. Nothing happens at the
	 * end, so the view keeps that fixed height.
	 */
	private void extendabledView(final View view, final int height) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		Animation large = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = (int) (height * interpolatedTime) + 1;
				view.setLayoutParams(params);
				view.setVisibility(View.VISIBLE);
			}
		};
		large.setDuration(350);
		large.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(large);
	};

	/**
	 * Reduces the height from the given value to 0 over 350 ms; for example, 196 at
	 * interpolatedTime 0.25 gives 147.
	 */
	private void shrinkView(final View view, final int height) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		Animation small = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = (int) (height - (height * interpolatedTime));
				view.setLayoutParams(params);
			}
		};
		small.setDuration(350);
		small.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// When the shrink ends, refreshView sets the old section to GONE. This relies on
				// the status flags having been changed before the animation started.
				SettingActivity.this.refreshView();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(small);
	};

	@Override
	protected void onResume() {
		FlurryUtil.onResume(this);
		// Re-reads the ring-vibrate and airplane labels on every resume, so values stored while
		// another screen was in front appear on return.
		if (Setting.getNewVibratingEnabled(mContext)) {
			ring_vibrate_way_text.setText(rings[Setting.getNewRingWay(mContext)] + getString(R.string.setting_ring_vibrate_tips));
		} else {
			ring_vibrate_way_text.setText(rings[Setting.getNewRingWay(mContext)] + getString(R.string.setting_ring_turn_off_vibrate_tips));
		}
		if(Setting.getAirplaneMode(mContext)){
			tv_airplane_model.setText(getString(R.string.airplane_model_check_box_on_tips));
		}else{
			tv_airplane_model.setText(getString(R.string.airplane_model_check_box_off_tips));
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		FlurryUtil.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initData(true), which onCreate always performs.
		mContext.unregisterReceiver(refSettingActivity);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// A back key-up is consumed and replaced by finshAnimation. Every other event, including
		// the back key-down, goes to the default dispatch.
		boolean z = true;
		int action = event.getAction();
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (action == KeyEvent.ACTION_UP)) {
			finshAnimation();
		} else {
			z = super.dispatchKeyEvent(event);
		}
		return z;
	}

	// Bumps the local config version so the changed settings are pushed, then closes the screen.
	private void finshAnimation() {
		// The stored version goes up by one on each exit; for example, 5 becomes 6 before
		// syncConfig is called.
		int localVersion = Setting.getConfigServerVersion(mContext);
		Setting.setConfigServerVersion(mContext, localVersion + 1);
		AssistantService.getPushManager(mContext).syncConfig();
		finish();
		// Called after finish so that the exit uses these two animations.
		overridePendingTransition(R.anim.dot_show, R.anim.slide_out_to_right);
	}

	/**
	 * Touch-down position kept between ACTION_DOWN and later ACTION_MOVE events to measure a
	 * swipe.
	 */
	private float downX = 0;
	private float downY = 0;
	private int touchSlop = 0;
	private BroadcastReceiver refSettingActivity = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the screen state without registering the receiver again.
			if (intent.getAction().equals("com.dalbemex.danke.reminder.REF_SETTINGACTIVITY")) {
				initData(false);
			}
		}
	};

	// Fires when a manual sync has not answered in time.
	private Handler delayHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			Toast.makeText(mContext, R.string.sync_tasks_failed, Toast.LENGTH_LONG).show();
			loaddingDialog.dismiss();
			super.dispatchMessage(msg);
		};
	};

	// A horizontal swipe to the right closes the screen.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touch slop is read on every event and is the distance threshold on both axes.
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = ev.getX();
			downY = ev.getY();
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// absX keeps its sign, so only a rightward movement counts. For example, with a slop
			// of 16, a move of +20 x and 5 y closes the screen, while -20 x does not.
			float absX = ev.getX() - downX;
			float absY = ev.getY() - downY;
			// isFinishing stops the move events that follow the first qualifying one from running
			// finshAnimation again.
			if (!isFinishing() && (absX >= touchSlop) && (Math.abs(absY) <= touchSlop)) {
				finshAnimation();
			}
			break;
		}
		default:
			break;
		}
		// The event is still passed on, so the views below see touches even during a swipe.
		return super.dispatchTouchEvent(ev);
	}

	private void checkUpgrade() {
		UpgradeService upgradeService = new UpgradeService(mContext);
		// The handler is attached to the service before checkSettingUpgrade starts, so results
		// from the check have somewhere to go.
		Setting_Upgradehandler mHandler = new Setting_Upgradehandler(mContext, upgradeService, false);
		upgradeService.setHandler(mHandler);
		upgradeService.checkSettingUpgrade();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.img_setting: {
			finshAnimation();
			break;
		}
		case R.id.tv_remind_area:{
			// A second tap on the header of the open section does nothing. Otherwise only its flag
			// is set, the heights are recomputed and the sections are animated.
			if (lastVisisbleArea != VisisbleArea.REMIND_AREA_STATUS) {
				remind_area_status = true;
				main_area_status = false;
				system_area_status = false;
				sync_area_status=false;
				countViewHeight();
				animationToRefresh(VisisbleArea.REMIND_AREA_STATUS);
				lastVisisbleArea = VisisbleArea.REMIND_AREA_STATUS;
			}
			break;
		}
		case R.id.linear_ring_vibrate_way:{
			Intent mIntent = new Intent(mContext,RingSettingActivity.class);
			startActivity(mIntent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			break;
		}
		case R.id.remind_ring_way:{
			Intent activity = new Intent(mContext, RingSelectActivity.class);
			// Sends the current ring and stored volume; request code 28673 is matched again in
			// onActivityResult.
			activity.putExtra("tempRing", currentRing);
			activity.putExtra("ringVolum", Setting.getNewRingVolume(mContext));
			startActivityForResult(activity, 28673);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			FlurryUtil.onEvent(mContext, "Settings_ClickSetRemindRing", null);
			break;
		}
		case R.id.pop_auto: {
			// Auto remind and lock-screen pop are switched together. Turning auto remind on also
			// turns lock-screen pop on and enables its row, and turning it off does the reverse.
			boolean remind_flag = Setting.getRemind(mContext);
			if (!remind_flag) {

				rad_synchronization.setImageResource(R.drawable.check_on);

				Setting.setRemind(mContext, true);
				home_pop_lockscreen.setEnabled(true);
				rad_pop_lockscreen.setImageResource(R.drawable.check_on);
				Setting.setPopLockscreen(mContext, true);
				FlurryUtil.onEvent(mContext, "Settings_TurnOnAutoRemind", null);
			} else {
				rad_synchronization.setImageResource(R.drawable.check_off);

				Setting.setRemind(mContext, false);
				home_pop_lockscreen.setEnabled(false);
				rad_pop_lockscreen.setImageResource(R.drawable.check_off);
				Setting.setPopLockscreen(mContext, false);
				FlurryUtil.onEvent(mContext, "Settings_TurnOffAutoRemind", null);
			}

			break;
		}
		case R.id.home_pop_lockscreen: {
			// Flips only the lock-screen pop value. Its row is disabled while auto remind is off,
			// so this runs only when auto remind is on.
			boolean flag = Setting.getPopLockscreen(mContext, false);
			if (flag) {
				rad_pop_lockscreen.setImageResource(R.drawable.check_off);
				Setting.setPopLockscreen(mContext, false);
				FlurryUtil.onEvent(mContext, "Settings_TurnOffScreenLockRemind", null);
			} else {
				rad_pop_lockscreen.setImageResource(R.drawable.check_on);
				Setting.setPopLockscreen(mContext, true);
				FlurryUtil.onEvent(mContext, "Settings_TurnOnScreenLockRemind", null);

			}
			break;
		}
		case R.id.home_pop_call_remind: {
			boolean flag = Setting.getCallRemind(mContext);
			if (!flag) {
				call_remind_check.setImageResource(R.drawable.check_on);
				Setting.setCallRemind(mContext, true);
				FlurryUtil.onEvent(mContext, "Settings_TurnOnCallReminder", null);
			} else {
				call_remind_check.setImageResource(R.drawable.check_off);
				Setting.setCallRemind(mContext, false);
				FlurryUtil.onEvent(mContext, "Settings_TurnOffCallReminder", null);
			}
			break;
		}
		case R.id.linear_add_by_pull: {
			boolean flag = Setting.getAddRemindByPull(mContext);
			if (!flag) {
				check_add_by_pull.setImageResource(R.drawable.check_on);
				Setting.setAddRemindByPull(mContext, true);
			} else {
				check_add_by_pull.setImageResource(R.drawable.check_off);
				Setting.setAddRemindByPull(mContext, false);
			}
			break;
		}
		case R.id.linear_shake_complete: {
			boolean flag = Setting.getShakeCompleteTask(mContext);
			if (!flag) {
				check_shake_complete.setImageResource(R.drawable.check_on);
				Setting.setShakeCompleteTask(mContext, true);
			} else {
				check_shake_complete.setImageResource(R.drawable.check_off);
				Setting.setShakeCompleteTask(mContext, false);
			}
			break;
		}
		case R.id.linear_shake_overdue: {
			boolean flag = Setting.getShakeOverdueTask(mContext);
			if (!flag) {
				check_shake_overdue.setImageResource(R.drawable.check_on);
				Setting.setShakeOverdueTask(mContext, true);
			} else {
				check_shake_overdue.setImageResource(R.drawable.check_off);
				Setting.setShakeOverdueTask(mContext, false);
			}
			break;
		}
		case R.id.tv_main_area:{
			if (lastVisisbleArea != VisisbleArea.MAIN_AREA_STATUS) {
				remind_area_status = false;
				main_area_status = true;
				system_area_status = false;
				sync_area_status=false;
				countViewHeight();
				animationToRefresh(VisisbleArea.MAIN_AREA_STATUS);
				lastVisisbleArea = VisisbleArea.MAIN_AREA_STATUS;
			}
			break;
		}
		case R.id.enable_linear_holiday:{
			// The row is animated with the new value (the negated old flag) before that value is
			// stored, and tasks are then refreshed.
			boolean getHolidayEnabled_flag = Setting.getHolidayEnabled(mContext);
			if(getHolidayEnabled_flag){
				enable_holiday_check.setImageResource(R.drawable.check_off);
				refreshHolidayView(linear_holiday,!getHolidayEnabled_flag);
				Setting.setHolidayEnabled(mContext, false);
				TaskService.refreshTasks(mContext);
			}else{
				enable_holiday_check.setImageResource(R.drawable.check_on);
				refreshHolidayView(linear_holiday,!getHolidayEnabled_flag);
				Setting.setHolidayEnabled(mContext, true);
				TaskService.refreshTasks(mContext);
			}
			// WRAP_CONTENT replaces the fixed height left by the section animation, so the main
			// area fits its new row count.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			setting_main_area.setLayoutParams(params);
			break;
		}
		case R.id.linear_birthday: {
			// The dialog reports the chosen label and index. The index is stored as days through
			// getValueByPosition; for example, position 2 is stored as 15. Tasks are then
			// refreshed.
			BirthdayDialog dialog = new BirthdayDialog(mContext, new UpdateTextCallback() {
				@Override
				public void getSelectText(String selectText, int position) {
					text_birthday_current.setText(selectText);
					Setting.setVisableImportantDayRemindDays(mContext, getValueByPosition(position));
					TaskService.refreshTasks(mContext);
				}
			}, R.style.setting_remind_select_dialog);
			dialog.showDialog();
			break;
		}
		case R.id.linear_holiday: {
			HolidayDialog dialog = new HolidayDialog(mContext, new UpdateTextCallback() {
				@Override
				public void getSelectText(String selectText, int position) {
					holiday_text_current.setText(selectText);
					Setting.setVisableHolidayRemindDays(mContext, getValueByPosition(position));
					TaskService.refreshTasks(mContext);
				}
			}, R.style.setting_remind_select_dialog);
			dialog.showDialog();
			break;
		}
		case R.id.linear_generate_payoff: {
			boolean getPayOff = Setting.getGeneratedpayOff(mContext);
			// Turning payoff off deletes every payoff task and refreshes on the calling thread,
			// while turning it on runs generatePayOffTask on a new thread.
			if (getPayOff) {
				rad_payoff.setImageResource(R.drawable.check_off);
				Setting.setGeneratedpayOff(mContext, false);
				taskService.deleteAllPayoff();
				taskService.refreshTasks();
			} else {

				rad_payoff.setImageResource(R.drawable.check_on);
				Setting.setGeneratedpayOff(mContext, true);
				new Thread() {
					@Override
					public void run() {
						smsService.generatePayOffTask();
					};
				}.start();
			}

			break;
		}
		case R.id.linear_airplane_mode: {
			mContext.startActivity(new Intent(mContext, AirPlaneModeActivity.class));
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			break;
		}
		case R.id.keep_in_status_bar: {
			boolean keep_in_statusBar_flag = Setting.getKeepInStatusBar(mContext);
			// The status-bar notice is cancelled or shown straight away, so it matches the stored
			// flag.
			if (keep_in_statusBar_flag) {
				rad_keep_stay.setImageResource(R.drawable.check_off);
				Setting.setKeepInStatusBar(mContext, false);
				NotificationUtil.cancelRemindMainNotice(mContext);
			} else {

				rad_keep_stay.setImageResource(R.drawable.check_on);
				Setting.setKeepInStatusBar(mContext, true);
				NotificationUtil.showRemindMainNotice(mContext, false);
			}
			break;
		}
		case R.id.sync_all_remind:{
			// Manual sync runs only when the record for IFriendDBService.MEID exists and has a
			// non-empty server id. Otherwise a toast says the cloud is off.
			Friend friend = new FriendDBService(mContext).getFriendById(IFriendDBService.MEID);
			if(friend!=null&&(friend==null||!StringUtil.isNullOrEmpty(friend.getServerId()))){
				loaddingDialog.showDialog(14);
				// Starts the 60-second timeout handled by delayHandler.
				delayHandler .sendEmptyMessageDelayed(0, 60000);
				Global.getInstance().manuallySyncTasks(mContext, new Handler(){
					@Override
					public void dispatchMessage(Message msg) {
						// Both success and failure remove the timeout message before closing the
						// dialog, so delayHandler cannot show a second toast. Any other message
						// code leaves the dialog open until the timeout fires.
						if(msg.what==Global.SUCCESS){
							delayHandler.removeMessages(0);
							loaddingDialog.dismiss();
							Toast.makeText(mContext, R.string.sync_tasks_successed, Toast.LENGTH_LONG).show();
						}else if(msg.what==Global.FAILED){
							delayHandler.removeMessages(0);
							Toast.makeText(mContext, R.string.sync_tasks_failed, Toast.LENGTH_LONG).show();
							loaddingDialog.dismiss();
						}
						super.dispatchMessage(msg);
					}
				});
			}else{
				Toast.makeText(mContext, R.string.cloud_trun_off_alert, Toast.LENGTH_LONG).show();
			}
			break;
		}
		case R.id.linear_upgrade_auto: {
			// Only the stored flag and the check image change here; the upgrade check itself is
			// started from layout_update.
			boolean upgrade_auto = Setting.getUpgradeAuto(mContext);
			if (upgrade_auto) {
				rad_upgrade_auto.setImageResource(R.drawable.check_off);
				Setting.setUpgradeAuto(mContext, false);
			} else {
				rad_upgrade_auto.setImageResource(R.drawable.check_on);
				Setting.setUpgradeAuto(mContext, true);
			}

			break;
		}
		case R.id.tv_system_area:{
			if (lastVisisbleArea != VisisbleArea.SYSTEM_AREA_STATUS) {
				remind_area_status = false;
				main_area_status = false;
				system_area_status = true;
				sync_area_status=false;
				countViewHeight();
				animationToRefresh(VisisbleArea.SYSTEM_AREA_STATUS);
				lastVisisbleArea = VisisbleArea.SYSTEM_AREA_STATUS;
			}
			break;
		}
		case R.id.tv_sync_area:{
			if (lastVisisbleArea != VisisbleArea.SYNC_AREA_STATUS) {
				remind_area_status = false;
				main_area_status = false;
				system_area_status = false;
				sync_area_status=true;
				countViewHeight();
				animationToRefresh(VisisbleArea.SYNC_AREA_STATUS);
				lastVisisbleArea = VisisbleArea.SYNC_AREA_STATUS;
			}
			break;
		}
		case R.id.layout_feedback: {
			Intent feedbackIntent = new Intent(mContext, FeedBackActivity.class);
			startActivity(feedbackIntent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			FlurryUtil.onEvent(mContext, "Settings_ClickUseFeedback", null);
			break;
		}

		case R.id.layout_update: {
			checkUpgrade();
			FlurryUtil.onEvent(mContext, "Settings_ClickUpgrade", null);
			break;
		}

		case R.id.layout_about: {
			Intent aboutIntent = new Intent(mContext, AboutActivity.class);
			startActivity(aboutIntent);
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			FlurryUtil.onEvent(mContext, "Settings_ClickAbout", null);
			break;
		}
		case R.id.home_pull_sync_photo: {
			// Flips the stored sync-photos value and reports the matching on or off event name to
			// FlurryUtil.
			boolean rad_sync_photon = Setting.getSyncPhotos(mContext);

			if (!rad_sync_photon) {
				rad_sync_photo.setImageResource(R.drawable.check_on);
				Setting.setSyncPhotos(mContext, true);
				FlurryUtil.onEvent(mContext, "Settings_TurnOnOnlyWifiDownload", null);
			} else {
				rad_sync_photo.setImageResource(R.drawable.check_off);
				Setting.setSyncPhotos(mContext, false);
				FlurryUtil.onEvent(mContext, "Settings_TurnOffOnlyWifiDownload", null);
			}
			break;
		}
		case R.id.go_to_android_market:{
			Intent intent = new Intent();
			// The view target is a URI read from a string resource and opened with ACTION_VIEW.
			intent.setData(Uri.parse(getResources().getString(R.string.android_market)));
			intent.setAction(Intent.ACTION_VIEW);
			mContext.startActivity(intent);
			break;
		}

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A ring is accepted only when the result is OK for request 28673. It is stored and shown
		// only if it differs from currentRing by RemindRing.equals.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 28673) {
				RemindRing rr = (RemindRing) data.getParcelableExtra("tempRing");
				if (!currentRing.equals(rr)) {
					currentRing = rr;
					Setting.setRemindRing(mContext, rr);
					remind_ring_text.setText(rr.ringTitle);
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Inverse of getValueByPosition: 3, 7, 15 and 30 days map to positions 0 to 3. Any other value
	 * maps to 0.
	 */
	public int getDayPosition(int days) {
		int position = 0;
		switch (days) {
		case 3:
			position = 0;
			break;
		case 7:
			position = 1;
			break;
		case 15:
			position = 2;
			break;
		case 30:
			position = 3;
			break;
		}
		return position;
	}

	/**
	 * Positions 0 to 3 map to 3, 7, 15 and 30 days. Any other position yields 3.
	 */
	public int getValueByPosition(int position) {
		int days = 3;
		switch (position) {
		case 0:
			days = 3;
			break;
		case 1:
			days = 7;
			break;
		case 2:
			days = 15;
			break;
		case 3:
			days = 30;
			break;
		}
		return days;
	}

	/**
	 * Used by the birthday and holiday dialogs to return the chosen label together with its index.
	 */
	public interface UpdateTextCallback {
		public void getSelectText(String selectText, int position);
	}

	/**
	 * Chooses the animation from the flag passed in, which callers supply as the holiday state the
	 * row should end in.
	 */
	private void refreshHolidayView(View view,boolean getHolidayEnabled_flag) {
		if (getHolidayEnabled_flag) {
			extendHolidayView(view);
		} else {
			shrinkHolidayView(view);
		}
	}

	/**
	 * Grows the holiday row from 1 pixel to item_height + 1 over 350 ms, making it visible on each
	 * frame. No end action is needed because the row is already visible.
	 */
	private void extendHolidayView(final View view) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)view.getLayoutParams();
		Animation large = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = (int)(item_height*interpolatedTime) + 1;
				view.setLayoutParams(params);
				view.setVisibility(View.VISIBLE);
			}
		};
		large.setDuration(350);
		large.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(large);
	}

	/**
	 * Shrinks the holiday row from item_height to 0 over 350 ms.
	 */
	private void shrinkHolidayView(final View view) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
		Animation small = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = (int)(item_height - (item_height * interpolatedTime));
				view.setLayoutParams(params);
			}
		};

		small.setDuration(350);
		small.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Setting the row to GONE at the end lets initData(false) read the row's
				// visibility to learn whether it is currently hidden.
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		view.startAnimation(small);
	}

}
