/*
 * Shows and edits the alarm ring settings, all read from and written straight to Setting: ring
 * way, auto-sleep interval, three on/off switches (vibrate, volume rise, ring in silent) and ring
 * volume. onCreate runs initParam, initView and initData in that order. initSetting then copies
 * the stored values into the views, and it runs again whenever the REF_SETTINGACTIVITY broadcast
 * arrives. Each click or dialog choice writes its new value to Setting at once and updates the
 * matching views, so there is no separate save step. The back key or the feedback image finishes
 * the screen with a fade transition.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.dialog.AutoSleepDialog;
import com.dalbemex.danke.reminder.dialog.RingVibrateWayDialog;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.util.Setting;

/**
 * As its own click listener, onClick branches by view id over the six views that initData
 * registers.
 */
public class RingSettingActivity extends Activity implements View.OnClickListener {

	private ImageView img_feedback;
	private TextView ring_way_text;
	private View ring_way_linear;
	private Context mContext;
	private View linear_auto_sleep;
	private TextView auto_sleep_text;
	private View switch_vibrate_linear;
	private TextView tv_vibrate_left;
	private ImageView iv_vibrate_left;
	private TextView tv_vibrate_right;
	private ImageView iv_vibrate_right;
	private View switch_volume_rise_linear;
	private View switch_ring_in_silent_linear;
	private TextView tv_volume_rise_left;
	private ImageView iv_volume_rise_left;
	private TextView tv_volume_rise_right;
	private ImageView iv_volume_rise_right;
	private TextView tv_ring_in_silent_left;
	private ImageView iv_ring_in_silent_left;
	private TextView tv_ring_in_silent_right;
	private ImageView iv_ring_in_silent_right;
	private View switch_vibrate_relative;
	private View switch_volume_rise_relative;
	private View switch_ring_in_silent_relative;
	private SeekBar seekBar_volume;
	private AudioManager am;
	private TextView ring_volume_value;
	/**
	 * Ring-way labels, indexed by the stored ring-way position; initSetting reads
	 * rings[getNewRingWay], so a stored position must lie within this array.
	 */
	private String[] rings;
	private RingCallback ringCallback;
	private Resources resources;
	/**
	 * Auto-sleep labels in the order TurnOff, five, fifteen, thirty, matching the indices 0 to 3
	 * that initSetting picks for each SleepWhileType.
	 */
	private String[] times;
	private Vibrator vibrator;
	/**
	 * Becomes true on the first seek-bar drag and is cleared only in onDestroy; while true, every
	 * volume change, not only dragged ones, vibrates for 15 ms.
	 */
	private boolean isTouch = false;
	/**
	 * Touch origin and slop shared between the DOWN and MOVE events in dispatchTouchEvent.
	 */
	private float downX = 0;
	private float downY = 0;
	private int touchSlop = 0;
	/**
	 * Top of the ring stream's range, used as the seek bar maximum, so stored volumes run from 0
	 * to this value.
	 */
	private int maxVolume = 0;

	/**
	 * Re-reads every setting into the views when another component broadcasts REF_SETTINGACTIVITY;
	 * it is registered in initParam and must be unregistered in onDestroy.
	 */
	private BroadcastReceiver refSettingReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dalbemex.danke.reminder.REF_SETTINGACTIVITY")) {
				initSetting();
			}
		}
	};
	/**
	 * Created once in initParam and reused; onClick shows it only when it is not already showing.
	 */
	private RingVibrateWayDialog vibrateWayDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ring_setting);
		mContext = this;
		initParam();
		initView();
		initData();

	}

	/**
	 * Must run before initView and initData, because the label arrays, callback, dialog and
	 * vibrator created here are used by initSetting and the seek-bar listener.
	 */
	private void initParam() {
		resources = mContext.getResources();

		rings = getResources().getStringArray(R.array.alarm_list_title_ring);
		// Receives the chosen label and its index from the ring-way dialog; the index is stored
		// first, so a later initSetting shows the same entry from rings.
		ringCallback = new RingCallback() {

			@Override
			public void getSelectText(String text, int position) {

				Setting.setNewRingWay(mContext, position);
				ring_way_text.setText(text);

			}
		};
		times = new String[] {
				resources.getString(R.string.sleepwhiletype_dorefurbish),
				resources.getString(R.string.sleepwhiletype_five),
				resources.getString(R.string.sleepwhiletype_fifteen),
				resources.getString(R.string.sleepwhiletype_thirty) };
		vibrateWayDialog = new RingVibrateWayDialog(mContext, ringCallback);
		vibrator = (Vibrator) mContext
				.getSystemService(Context.VIBRATOR_SERVICE);
		// Registered during onCreate, so refresh broadcasts are handled for the whole activity
		// lifetime, including while it is paused.
		registerReceiver(refSettingReceiver,
				new IntentFilter("com.dalbemex.danke.reminder.REF_SETTINGACTIVITY"));
	}

	private void initView() {
		img_feedback = (ImageView) findViewById(R.id.img_feedback);

		ring_way_linear = (View) findViewById(R.id.ring_way_linear);

		linear_auto_sleep = (View) findViewById(R.id.linear_auto_sleep);

		ring_way_text = (TextView) findViewById(R.id.ring_way_text);

		auto_sleep_text = (TextView) findViewById(R.id.auto_sleep_text);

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

		am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// For example, a ring stream with 7 steps gives a bar that runs from 0 to 7.
		maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_RING);

		seekBar_volume.setMax(maxVolume);
		seekBar_volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Warns when the user lets go at level 2 or lower while volume rise is on;
				// duration 0 is Toast.LENGTH_SHORT. With a maximum of 7, releasing at 2 shows the
				// tip and releasing at 3 does not.
				if (seekBar.getProgress() <= 2
						&& Setting.getNewRingRiseEnabled(mContext)) {
					Toast.makeText(mContext, R.string.vibrate_tip_text, 0)
							.show();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				isTouch = true;
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Stores every change, including changes caused by setProgress in initSetting, and
				// rewrites the volume label to match.
				Setting.setNewRingVolume(mContext, progress);
				ring_volume_value.setText(getString(R.string.ring_volume_value,
						progress));

				// Gives touch feedback on each step once a drag has started at least once.
				if (isTouch) {
					vibrator.vibrate(15);
				}
			}
		});

	}

	/**
	 * Runs after initView because it needs the views to exist; it wires the click targets, then
	 * fills them from stored values.
	 */
	private void initData() {
		img_feedback.setOnClickListener(this);
		ring_way_linear.setOnClickListener(this);
		linear_auto_sleep.setOnClickListener(this);
		switch_vibrate_relative.setOnClickListener(this);
		switch_volume_rise_relative.setOnClickListener(this);
		switch_ring_in_silent_relative.setOnClickListener(this);
		initSetting();
	}

	/**
	 * Drives every view from Setting; it is called on startup and again from the refresh receiver.
	 */
	private void initSetting() {
		ring_way_text.setText(rings[Setting.getNewRingWay(mContext)]);

		// Maps the stored auto-sleep value to its label; a value that matches none of the four
		// types leaves the previous text in place.
		int sleepType = Setting.getAutoSleep(mContext);
		if (sleepType == SleepWhileType.TurnOff.getValue()) {
			auto_sleep_text.setText(times
					[+ 0]);
		} else if (sleepType == SleepWhileType.FiveMinute.getValue()) {
			auto_sleep_text.setText(times
					[+ 1]);
		} else if (sleepType == SleepWhileType.FifTeen.getValue()) {
			auto_sleep_text.setText(times
					[+ 2]);
		} else if (sleepType == SleepWhileType.Thirty.getValue()) {
			auto_sleep_text.setText(times
					[+ 3]);
		}

		// Switch layout shared with onClick: on means ring_to_right with the left image and right
		// text shown; off means ring_to_left with the left text and right image shown.
		if (Setting.getNewVibratingEnabled(mContext)) {
			switch_vibrate_linear
					.setBackgroundResource(R.drawable.ring_to_right);
			tv_vibrate_left.setVisibility(View.GONE);
			iv_vibrate_left.setVisibility(View.VISIBLE);
			tv_vibrate_right.setVisibility(View.VISIBLE);
			iv_vibrate_right.setVisibility(View.GONE);
		} else {
			switch_vibrate_linear
					.setBackgroundResource(R.drawable.ring_to_left);
			tv_vibrate_left.setVisibility(View.VISIBLE);
			iv_vibrate_left.setVisibility(View.GONE);
			tv_vibrate_right.setVisibility(View.GONE);
			iv_vibrate_right.setVisibility(View.VISIBLE);
		}

		if (Setting.getNewRingRiseEnabled(mContext)) {
			switch_volume_rise_linear
					.setBackgroundResource(R.drawable.ring_to_right);
			tv_volume_rise_left.setVisibility(View.GONE);
			iv_volume_rise_left.setVisibility(View.VISIBLE);
			tv_volume_rise_right.setVisibility(View.VISIBLE);
			iv_volume_rise_right.setVisibility(View.GONE);
		} else {
			switch_volume_rise_linear
					.setBackgroundResource(R.drawable.ring_to_left);
			tv_volume_rise_left.setVisibility(View.VISIBLE);
			iv_volume_rise_left.setVisibility(View.GONE);
			tv_volume_rise_right.setVisibility(View.GONE);
			iv_volume_rise_right.setVisibility(View.VISIBLE);
		}

		if (Setting.getNewRingingInSilent(mContext)) {
			switch_ring_in_silent_linear
					.setBackgroundResource(R.drawable.ring_to_right);
			tv_ring_in_silent_left.setVisibility(View.GONE);
			iv_ring_in_silent_left.setVisibility(View.VISIBLE);
			tv_ring_in_silent_right.setVisibility(View.VISIBLE);
			iv_ring_in_silent_right.setVisibility(View.GONE);
		} else {
			switch_ring_in_silent_linear
					.setBackgroundResource(R.drawable.ring_to_left);
			tv_ring_in_silent_left.setVisibility(View.VISIBLE);
			iv_ring_in_silent_left.setVisibility(View.GONE);
			tv_ring_in_silent_right.setVisibility(View.GONE);
			iv_ring_in_silent_right.setVisibility(View.VISIBLE);
		}

		// setProgress calls onProgressChanged only when the value differs from the current one, so
		// the explicit setText covers the case where it does not change, such as a stored 0 on a
		// fresh bar.
		seekBar_volume.setProgress(Setting.getNewRingVolume(mContext));
		ring_volume_value.setText(getString(R.string.ring_volume_value,
				Setting.getNewRingVolume(mContext)));
	}

	/**
	 * Unregistering pairs with registerReceiver in initParam; Android reports a leaked receiver
	 * for an activity that is destroyed while one is still registered.
	 */
	@Override
	protected void onDestroy() {
		isTouch = false;
		unregisterReceiver(refSettingReceiver);
		super.onDestroy();
	}

	/**
	 * Records the touch origin on ACTION_DOWN and measures movement from it on ACTION_MOVE; every
	 * event still goes on to super, so the child views get touches as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Fetched on each event; the value is already scaled for screen density.
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			downX = ev.getX();
			downY = ev.getY();

			break;
		}

		case MotionEvent.ACTION_MOVE: {
			float x = ev.getX();
			float y = ev.getY();
			float xmove = (float) (x - downX);
			float ymove = (float) (y - downY);
			if (xmove >= touchSlop && Math.abs(ymove) > touchSlop) {

			} else if (xmove >= touchSlop && Math.abs(ymove) <= touchSlop) {

			}
		}
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * Acts on ACTION_UP only, so one press of back finishes once rather than on both down and up;
	 * the event is still passed on to super.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& KeyEvent.ACTION_UP == event.getAction()) {
			animatioFinsh();
		}
		return super.dispatchKeyEvent(event);
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_feedback: {
			animatioFinsh();
			break;
		}
		// A new dialog is built per click; its callback shows the picked label and stores the
		// chosen type as the auto-sleep value.
		case R.id.linear_auto_sleep: {

			AutoSleepDialog sleepDialog = new AutoSleepDialog(mContext,
					new SettingActivity.UpdateTextCallback() {

						@Override
						public void getSelectText(String text, int type) {
							auto_sleep_text.setText(text);
							Setting.setAutoSleep(mContext, type);
						}
					}, R.style.bottom_list_dialog);
			sleepDialog.showDialog();
			break;
		}
		case R.id.switch_vibrate_relative: {
			// Reads the stored flag, switches the views to the opposite layout and then stores the
			// negated value; the views and Setting stay in step because both change here together.
			if (Setting.getNewVibratingEnabled(mContext)) {
				switch_vibrate_linear
						.setBackgroundResource(R.drawable.ring_to_left);
				tv_vibrate_left.setVisibility(View.VISIBLE);
				iv_vibrate_left.setVisibility(View.GONE);
				tv_vibrate_right.setVisibility(View.GONE);
				iv_vibrate_right.setVisibility(View.VISIBLE);
				Setting.setNewVibratingEnabled(mContext, false);
			} else {
				switch_vibrate_linear
						.setBackgroundResource(R.drawable.ring_to_right);
				tv_vibrate_left.setVisibility(View.GONE);
				iv_vibrate_left.setVisibility(View.VISIBLE);
				tv_vibrate_right.setVisibility(View.VISIBLE);
				iv_vibrate_right.setVisibility(View.GONE);
				Setting.setNewVibratingEnabled(mContext, true);
			}
			break;
		}
		case R.id.switch_volume_rise_relative: {
			// Same flip pattern for volume rise; its stored value also decides whether the
			// low-volume tip appears when the seek bar is released.
			if (Setting.getNewRingRiseEnabled(mContext)) {
				switch_volume_rise_linear
						.setBackgroundResource(R.drawable.ring_to_left);
				tv_volume_rise_left.setVisibility(View.VISIBLE);
				iv_volume_rise_left.setVisibility(View.GONE);
				tv_volume_rise_right.setVisibility(View.GONE);
				iv_volume_rise_right.setVisibility(View.VISIBLE);
				Setting.setNewRingRiseEnabled(mContext, false);
			} else {
				switch_volume_rise_linear
						.setBackgroundResource(R.drawable.ring_to_right);
				tv_volume_rise_left.setVisibility(View.GONE);
				iv_volume_rise_left.setVisibility(View.VISIBLE);
				tv_volume_rise_right.setVisibility(View.VISIBLE);
				iv_volume_rise_right.setVisibility(View.GONE);
				Setting.setNewRingRiseEnabled(mContext, true);
			}
			break;
		}
		case R.id.switch_ring_in_silent_relative: {
			// Same flip pattern for ringing in silent mode.
			if (Setting.getNewRingingInSilent(mContext)) {
				switch_ring_in_silent_linear
						.setBackgroundResource(R.drawable.ring_to_left);
				tv_ring_in_silent_left.setVisibility(View.VISIBLE);
				iv_ring_in_silent_left.setVisibility(View.GONE);
				tv_ring_in_silent_right.setVisibility(View.GONE);
				iv_ring_in_silent_right.setVisibility(View.VISIBLE);
				Setting.setNewRingingInSilent(mContext, false);
			} else {
				switch_ring_in_silent_linear
						.setBackgroundResource(R.drawable.ring_to_right);
				tv_ring_in_silent_left.setVisibility(View.GONE);
				iv_ring_in_silent_left.setVisibility(View.VISIBLE);
				tv_ring_in_silent_right.setVisibility(View.VISIBLE);
				iv_ring_in_silent_right.setVisibility(View.GONE);
				Setting.setNewRingingInSilent(mContext, true);
			}
			break;
		}
		case R.id.ring_way_linear: {
			// Prevents a second show while the dialog is already open, for example on a fast
			// double tap; the dialog opens on the stored ring-way position.
			if (!vibrateWayDialog.isShowing()) {
				vibrateWayDialog
						.showDialog(Setting.getNewRingWay(mContext));
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * overridePendingTransition must follow finish directly to replace the default transition with
	 * the fade and hold animations.
	 */
	private void animatioFinsh() {
		finish();
		overridePendingTransition(R.anim.fade, R.anim.hold);
	}

	/**
	 * Callback through which the ring-way dialog reports the selected label and its position.
	 */
	public interface RingCallback {
		public void getSelectText(String text, int position);
	}
}
