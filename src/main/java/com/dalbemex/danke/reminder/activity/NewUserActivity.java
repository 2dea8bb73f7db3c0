/*
 * Runs a first-launch setup screen. On creation it stores the launch intent's flags in Setting,
 * then draws five on/off switches from the stored preferences; a tap flips that preference in
 * Setting and redraws its switch. Five note icons each expand or collapse a detail panel with a
 * 350 ms height animation, and lastVisisbleArea keeps at most one panel open by collapsing the
 * previous one whenever another is opened. onCreate must run initView before initData, since
 * initData draws into the views it looks up; the pixel heights from initParam are read later by
 * the animations. The start label clears the entered-new-user flag, opens the main activity with
 * the original extras and finishes this screen.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.enums.VisibleNotesArea;
import com.dalbemex.danke.reminder.model.UserInfo;
import com.dalbemex.danke.reminder.util.ActivityUtil;
import com.dalbemex.danke.reminder.util.Setting;

/**
 * Implements OnClickListener itself, so a single onClick switch on the view id serves the five
 * switch rows, the five note icons and the start label.
 */
public class NewUserActivity extends Activity implements OnClickListener {

	/**
	 * Holds the activity itself; it is passed to every Setting and ActivityUtil call.
	 */
	private Context mContext;
	/**
	 * The "relative" views are the click targets registered in initView, while the matching
	 * "linear" views below receive the on/off background.
	 */
	private View switch_phone_relative;
	private View switch_pull_relative;
	private View switch_holiday_relative;
	private View switch_creditCard_relative;
	private View switch_autoUpgrade_relative;
	private View switch_phone_linear;
	private View switch_pull_linear;
	private View switch_holiday_linear;
	private View switch_creditCard_linear;
	private View switch_autoUpgrade_linear;
	/**
	 * Cached copies of the five preferences; every use re-reads Setting first, so these fields are
	 * never the source of truth.
	 */
	private boolean isPhone;
	private boolean isPull;
	private boolean isHoliay;
	private boolean isCreditCard;
	private boolean isAutoUpgrade;
	/**
	 * Each icon is selected while its panel is open or opening; shrinkView clears the selection
	 * only when the collapse finishes.
	 */
	private ImageView notes_phone;
	private ImageView notes_pull;
	private ImageView notes_holiday;
	private ImageView notes_creditCard;
	private ImageView notes_autoUpgrade;
	/**
	 * Null when no panel is expanded, otherwise the area opened most recently; a collapse sets it
	 * back to null as soon as it starts, not when its animation ends.
	 */
	private VisibleNotesArea lastVisisbleArea;
	/**
	 * Visibility of these labels is set only by refreshDefaultText, from the stored preferences.
	 */
	private TextView phone_default;
	private TextView pull_default;
	private TextView holiday_default;
	private TextView credit_card_default;
	private TextView auto_upgrade_default;

	/**
	 * Full panel heights in pixels; extendabledView grows a panel from about 0 to this value and
	 * shrinkView brings it back to 0.
	 */
	private int note_phone_detail_heihgt;
	private int note_pull_detail_heihgt;
	private int note_holiday_detail_heihgt;
	private int note_credit_card_detail_heihgt;
	private int note_auto_upgrade_detail_heihgt;

	/**
	 * In the on state a switch shows the left image and the right text; in the off state it shows
	 * the left text and the right image, and the hidden member of each pair is GONE.
	 */
	private TextView tv_phone_left;
	private ImageView iv_phone_left;
	private TextView tv_phone_right;
	private ImageView iv_phone_right;

	private TextView tv_pull_left;
	private ImageView iv_pull_left;
	private TextView tv_pull_right;
	private ImageView iv_pull_right;

	private TextView tv_holiday_left;
	private ImageView iv_holiday_left;
	private TextView tv_holiday_right;
	private ImageView iv_holiday_right;

	private TextView tv_creditCard_left;
	private ImageView iv_creditCard_left;
	private TextView tv_creditCard_right;
	private ImageView iv_creditCard_right;

	private TextView tv_autoUpgrade_left;
	private ImageView iv_autoUpgrade_left;
	private TextView tv_autoUpgrade_right;
	private ImageView iv_autoUpgrade_right;

	private TextView init_start;

	/**
	 * Detail panels whose height is animated; their layout params are cast to
	 * LinearLayout.LayoutParams, so each must sit inside a LinearLayout or the cast throws.
	 */
	private View notes_phone_view;
	private View notes_pull_view;
	private View notes_holiday_view;
	private View notes_creditCard_view;
	private View notes_autoUpgrade_view;

	/**
	 * Launch intent kept by initParam; init_start calls getIntent() again instead of reading this
	 * field.
	 */
	private Intent intent;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_user);
		mContext = this;
		// initParam writes to Setting before initData reads from it, and initView must run before
		// initData, which uses the view fields it fills.
		initParam();
		initView();
		initData();
	}

	private void initParam() {
		// getDimensionPixelSize converts the dimen resources to whole pixels for the current
		// screen density, so these heights differ between devices.
		note_phone_detail_heihgt = getResources().getDimensionPixelSize(
				R.dimen.new_user_note_phone_height);
		note_pull_detail_heihgt = getResources().getDimensionPixelSize(
				R.dimen.new_user_note_pull_height);
		note_holiday_detail_heihgt = getResources().getDimensionPixelSize(
				R.dimen.new_user_note_holiday_height);
		note_credit_card_detail_heihgt = getResources().getDimensionPixelSize(
				R.dimen.new_user_note_credit_card_height);
		note_auto_upgrade_detail_heihgt = getResources().getDimensionPixelSize(
				R.dimen.new_user_note_auto_upgrade_height);
	
		// Any missing extra is read as false, and the three flags are stored as a UserInfo in
		// Setting before the screen is drawn.
		intent = getIntent();
		UserInfo userInfo = new UserInfo();
		userInfo.isFirstUser = intent.getBooleanExtra("isFirstUser", false);
		userInfo.isNetFromWrongToOk = intent.getBooleanExtra("isNetFromWrongToOk", false);
		userInfo.isNotLine = intent.getBooleanExtra("isNotLine", false);
		Setting.setUserInfo(mContext, userInfo);
		// This flag stays true until the start label is tapped, where it is set back to false.
		Setting.setEnteredNewUser(mContext, true);
		
	}

	private void initView() {
		switch_phone_relative = findViewById(R.id.switch_phone_relative);
		switch_pull_relative = findViewById(R.id.switch_pull_relative);
		switch_holiday_relative = findViewById(R.id.switch_holiday_relative);
		switch_creditCard_relative = findViewById(R.id.switch_creditCard_relative);
		switch_autoUpgrade_relative = findViewById(R.id.switch_autoUpgrade_relative);

		switch_phone_linear = findViewById(R.id.switch_phone_linear);
		switch_pull_linear = findViewById(R.id.switch_pull_linear);
		switch_holiday_linear = findViewById(R.id.switch_holiday_linear);
		switch_creditCard_linear = findViewById(R.id.switch_creditCard_linear);
		switch_autoUpgrade_linear = findViewById(R.id.switch_autoUpgrade_linear);

		init_start = (TextView) findViewById(R.id.init_start);

		notes_phone = (ImageView) findViewById(R.id.notes_phone);
		notes_pull = (ImageView) findViewById(R.id.notes_pull);
		notes_holiday = (ImageView) findViewById(R.id.notes_holiday);
		notes_creditCard = (ImageView) findViewById(R.id.notes_creditCard);
		notes_autoUpgrade = (ImageView) findViewById(R.id.notes_autoUpgrade);

		tv_phone_left = (TextView) findViewById(R.id.tv_phone_left);
		iv_phone_left = (ImageView) findViewById(R.id.iv_phone_left);
		tv_phone_right = (TextView) findViewById(R.id.tv_phone_right);
		iv_phone_right = (ImageView) findViewById(R.id.iv_phone_right);

		tv_pull_left = (TextView) findViewById(R.id.tv_pull_left);
		iv_pull_left = (ImageView) findViewById(R.id.iv_pull_left);
		tv_pull_right = (TextView) findViewById(R.id.tv_pull_right);
		iv_pull_right = (ImageView) findViewById(R.id.iv_pull_right);

		tv_holiday_left = (TextView) findViewById(R.id.tv_holiday_left);
		iv_holiday_left = (ImageView) findViewById(R.id.iv_holiday_left);
		tv_holiday_right = (TextView) findViewById(R.id.tv_holiday_right);
		iv_holiday_right = (ImageView) findViewById(R.id.iv_holiday_right);

		tv_creditCard_left = (TextView) findViewById(R.id.tv_creditCard_left);
		iv_creditCard_left = (ImageView) findViewById(R.id.iv_creditCard_left);
		tv_creditCard_right = (TextView) findViewById(R.id.tv_creditCard_right);
		iv_creditCard_right = (ImageView) findViewById(R.id.iv_creditCard_right);

		tv_autoUpgrade_left = (TextView) findViewById(R.id.tv_autoUpgrade_left);
		iv_autoUpgrade_left = (ImageView) findViewById(R.id.iv_autoUpgrade_left);
		tv_autoUpgrade_right = (TextView) findViewById(R.id.tv_autoUpgrade_right);
		iv_autoUpgrade_right = (ImageView) findViewById(R.id.iv_autoUpgrade_right);

		phone_default = (TextView) findViewById(R.id.phone_default);
		pull_default = (TextView) findViewById(R.id.pull_default);
		holiday_default = (TextView) findViewById(R.id.holiday_default);
		credit_card_default = (TextView) findViewById(R.id.credit_card_default);
		auto_upgrade_default = (TextView) findViewById(R.id.auto_upgrade_default);

		notes_phone_view = findViewById(R.id.notes_phone_view);
		notes_pull_view = findViewById(R.id.notes_pull_view);
		notes_holiday_view = findViewById(R.id.notes_holiday_view);
		notes_creditCard_view = findViewById(R.id.notes_creditCard_view);
		notes_autoUpgrade_view = findViewById(R.id.notes_autoUpgrade_view);
		

		switch_phone_relative.setOnClickListener(this);
		switch_pull_relative.setOnClickListener(this);
		switch_holiday_relative.setOnClickListener(this);
		switch_creditCard_relative.setOnClickListener(this);
		switch_autoUpgrade_relative.setOnClickListener(this);

		notes_phone.setOnClickListener(this);
		notes_pull.setOnClickListener(this);
		notes_holiday.setOnClickListener(this);
		notes_creditCard.setOnClickListener(this);
		notes_autoUpgrade.setOnClickListener(this);

		init_start.setOnClickListener(this);

	}

	/**
	 * Draws each switch from its stored preference, using the same per-state drawing that onClick
	 * applies after a flip.
	 */
	private void initData() {
		isPhone = Setting.getCallRemind(mContext);
		isPull = Setting.getAddRemindByPull(mContext);
		isHoliay = Setting.getHolidayEnabled(mContext);
		isCreditCard = Setting.getGeneratedpayOff(mContext);
		isAutoUpgrade = Setting.getUpgradeAuto(mContext);
		

		// Example: a stored true gives the on background, hides tv_phone_left and iv_phone_right,
		// and shows iv_phone_left and tv_phone_right.
		if (isPhone) {
			switch_phone_linear
					.setBackgroundResource(R.drawable.new_user_switch_on);
			tv_phone_left.setVisibility(View.GONE);
			iv_phone_left.setVisibility(View.VISIBLE);
			tv_phone_right.setVisibility(View.VISIBLE);
			iv_phone_right.setVisibility(View.GONE);
		} else {
			switch_phone_linear
					.setBackgroundResource(R.drawable.new_user_switch_off);
			tv_phone_left.setVisibility(View.VISIBLE);
			iv_phone_left.setVisibility(View.GONE);
			tv_phone_right.setVisibility(View.GONE);
			iv_phone_right.setVisibility(View.VISIBLE);
		}

		if (isPull) {
			switch_pull_linear
					.setBackgroundResource(R.drawable.new_user_switch_on);
			tv_pull_left.setVisibility(View.GONE);
			iv_pull_left.setVisibility(View.VISIBLE);
			tv_pull_right.setVisibility(View.VISIBLE);
			iv_pull_right.setVisibility(View.GONE);
		} else {
			switch_pull_linear
					.setBackgroundResource(R.drawable.new_user_switch_off);
			tv_pull_left.setVisibility(View.VISIBLE);
			iv_pull_left.setVisibility(View.GONE);
			tv_pull_right.setVisibility(View.GONE);
			iv_pull_right.setVisibility(View.VISIBLE);
		}

		if (isHoliay) {
			switch_holiday_linear
					.setBackgroundResource(R.drawable.new_user_switch_on);
			tv_holiday_left.setVisibility(View.GONE);
			iv_holiday_left.setVisibility(View.VISIBLE);
			tv_holiday_right.setVisibility(View.VISIBLE);
			iv_holiday_right.setVisibility(View.GONE);
		} else {
			switch_holiday_linear
					.setBackgroundResource(R.drawable.new_user_switch_off);
			tv_holiday_left.setVisibility(View.VISIBLE);
			iv_holiday_left.setVisibility(View.GONE);
			tv_holiday_right.setVisibility(View.GONE);
			iv_holiday_right.setVisibility(View.VISIBLE);
		}

		if (isCreditCard) {
			switch_creditCard_linear
					.setBackgroundResource(R.drawable.new_user_switch_on);
			tv_creditCard_left.setVisibility(View.GONE);
			iv_creditCard_left.setVisibility(View.VISIBLE);
			tv_creditCard_right.setVisibility(View.VISIBLE);
			iv_creditCard_right.setVisibility(View.GONE);
		} else {
			switch_creditCard_linear
					.setBackgroundResource(R.drawable.new_user_switch_off);
			tv_creditCard_left.setVisibility(View.VISIBLE);
			iv_creditCard_left.setVisibility(View.GONE);
			tv_creditCard_right.setVisibility(View.GONE);
			iv_creditCard_right.setVisibility(View.VISIBLE);
		}

		if (isAutoUpgrade) {
			switch_autoUpgrade_linear
					.setBackgroundResource(R.drawable.new_user_switch_on); 
			tv_autoUpgrade_left.setVisibility(View.GONE);
			iv_autoUpgrade_left.setVisibility(View.VISIBLE);
			tv_autoUpgrade_right.setVisibility(View.VISIBLE);
			iv_autoUpgrade_right.setVisibility(View.GONE);
		} else {
			switch_autoUpgrade_linear
					.setBackgroundResource(R.drawable.new_user_switch_off);   
			tv_autoUpgrade_left.setVisibility(View.VISIBLE);
			iv_autoUpgrade_left.setVisibility(View.GONE);
			tv_autoUpgrade_right.setVisibility(View.GONE);
			iv_autoUpgrade_right.setVisibility(View.VISIBLE);
		}
		// refreshDefaultText reads Setting again itself instead of using the values just cached
		// above.
		refreshDefaultText();
	}

	/**
	 * Returns true without calling super, so every key event, the back key included, is reported
	 * as handled and never reaches the window or its views.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// R.drawable.new_user_switch_on marks a switch as on and R.drawable.new_user_switch_off as off for all five switches; this
		// drawing must match the one in initData.
		case R.id.switch_phone_relative:
			// The current value comes from Setting, not from the field, and the opposite is drawn
			// and written back: a stored true draws the off state and stores false.
			isPhone = Setting.getCallRemind(mContext);
			if (isPhone) {
				switch_phone_linear
						.setBackgroundResource(R.drawable.new_user_switch_off);
				tv_phone_left.setVisibility(View.VISIBLE);
				iv_phone_left.setVisibility(View.GONE);
				tv_phone_right.setVisibility(View.GONE);
				iv_phone_right.setVisibility(View.VISIBLE);
				Setting.setCallRemind(mContext, false);
			} else {
				switch_phone_linear
						.setBackgroundResource(R.drawable.new_user_switch_on);
				tv_phone_left.setVisibility(View.GONE);
				iv_phone_left.setVisibility(View.VISIBLE);
				tv_phone_right.setVisibility(View.VISIBLE);
				iv_phone_right.setVisibility(View.GONE);
				Setting.setCallRemind(mContext, true);
			}
			// The default labels are refreshed after the write, so they follow the new stored
			// value.
			refreshDefaultText();
			break;

		// Same flip as the phone switch, applied to the pull preference.
		case R.id.switch_pull_relative:
			isPull = Setting.getAddRemindByPull(mContext);
			if (isPull) {
				switch_pull_linear
						.setBackgroundResource(R.drawable.new_user_switch_off);
				tv_pull_left.setVisibility(View.VISIBLE);
				iv_pull_left.setVisibility(View.GONE);
				tv_pull_right.setVisibility(View.GONE);
				iv_pull_right.setVisibility(View.VISIBLE);
				Setting.setAddRemindByPull(mContext, false);
			} else {
				switch_pull_linear
						.setBackgroundResource(R.drawable.new_user_switch_on);
				tv_pull_left.setVisibility(View.GONE);
				iv_pull_left.setVisibility(View.VISIBLE);
				tv_pull_right.setVisibility(View.VISIBLE);
				iv_pull_right.setVisibility(View.GONE);
				Setting.setAddRemindByPull(mContext, true);
			}
			refreshDefaultText();
			break;

		// Same flip as the phone switch, applied to the holiday preference.
		case R.id.switch_holiday_relative:
			isHoliay = Setting.getHolidayEnabled(mContext);
			if (isHoliay) {
				switch_holiday_linear
						.setBackgroundResource(R.drawable.new_user_switch_off);
				tv_holiday_left.setVisibility(View.VISIBLE);
				iv_holiday_left.setVisibility(View.GONE);
				tv_holiday_right.setVisibility(View.GONE);
				iv_holiday_right.setVisibility(View.VISIBLE);
				Setting.setHolidayEnabled(mContext, false);
			} else {
				switch_holiday_linear
						.setBackgroundResource(R.drawable.new_user_switch_on);
				tv_holiday_left.setVisibility(View.GONE);
				iv_holiday_left.setVisibility(View.VISIBLE);
				tv_holiday_right.setVisibility(View.VISIBLE);
				iv_holiday_right.setVisibility(View.GONE);
				Setting.setHolidayEnabled(mContext, true);
			}
			refreshDefaultText();
			break;
		// Same flip as the phone switch, applied to the value behind getGeneratedpayOff and
		// setGeneratedpayOff.
		case R.id.switch_creditCard_relative:
			isCreditCard = Setting.getGeneratedpayOff(mContext);
			if (isCreditCard) {
				switch_creditCard_linear
						.setBackgroundResource(R.drawable.new_user_switch_off);
				tv_creditCard_left.setVisibility(View.VISIBLE);
				iv_creditCard_left.setVisibility(View.GONE);
				tv_creditCard_right.setVisibility(View.GONE);
				iv_creditCard_right.setVisibility(View.VISIBLE);
				Setting.setGeneratedpayOff(mContext, false);
			} else {
				switch_creditCard_linear
						.setBackgroundResource(R.drawable.new_user_switch_on);
				tv_creditCard_left.setVisibility(View.GONE);
				iv_creditCard_left.setVisibility(View.VISIBLE);
				tv_creditCard_right.setVisibility(View.VISIBLE);
				iv_creditCard_right.setVisibility(View.GONE);
				Setting.setGeneratedpayOff(mContext, true);
			}
			refreshDefaultText();
			break;
		// Same flip as the phone switch, applied to the auto-upgrade preference.
		case R.id.switch_autoUpgrade_relative:
			isAutoUpgrade = Setting.getUpgradeAuto(mContext); 
			if (isAutoUpgrade) {
				switch_autoUpgrade_linear
						.setBackgroundResource(R.drawable.new_user_switch_off);
				tv_autoUpgrade_left.setVisibility(View.VISIBLE);
				iv_autoUpgrade_left.setVisibility(View.GONE);
				tv_autoUpgrade_right.setVisibility(View.GONE);
				iv_autoUpgrade_right.setVisibility(View.VISIBLE);
				Setting.setUpgradeAuto(mContext, false);
			} else {
				switch_autoUpgrade_linear
						.setBackgroundResource(R.drawable.new_user_switch_on);
				tv_autoUpgrade_left.setVisibility(View.GONE);
				iv_autoUpgrade_left.setVisibility(View.VISIBLE);
				tv_autoUpgrade_right.setVisibility(View.VISIBLE);
				iv_autoUpgrade_right.setVisibility(View.GONE);
				Setting.setUpgradeAuto(mContext, true);
			}
			refreshDefaultText();
			break;

		// With no panel open, the phone panel expands; if it is already the open one, it
		// collapses; if another panel is open, animationToRefresh opens this one and collapses the
		// other.
		case R.id.notes_phone:
			if (lastVisisbleArea == null) { 
				notes_phone.setSelected(true);
				animToShowView(VisibleNotesArea.NOTES_PHONE);
				lastVisisbleArea = VisibleNotesArea.NOTES_PHONE;

			} else if (lastVisisbleArea != null
					&& lastVisisbleArea == VisibleNotesArea.NOTES_PHONE) {
				// lastVisisbleArea is cleared at once, while the icon's selected state is cleared
				// by shrinkView only when its 350 ms collapse ends.
				animToHideView(VisibleNotesArea.NOTES_PHONE, notes_phone);
				lastVisisbleArea = null;
			} else if (lastVisisbleArea != null
					&& lastVisisbleArea == VisibleNotesArea.NOTES_PHONE) {

			} else {
				notes_phone.setSelected(true);
				// animationToRefresh reads lastVisisbleArea to find the panel to collapse, so the
				// field may only be updated after this call returns.
				animationToRefresh(VisibleNotesArea.NOTES_PHONE);
				lastVisisbleArea = VisibleNotesArea.NOTES_PHONE;
			}

			break;
		// Same three-way open, close or swap logic as the phone note, for the pull panel.
		case R.id.notes_pull:
			if (lastVisisbleArea == null) { 
				notes_pull.setSelected(true);
				animToShowView(VisibleNotesArea.NOTES_PULL);
				lastVisisbleArea = VisibleNotesArea.NOTES_PULL;

			} else if (lastVisisbleArea != null
					&& lastVisisbleArea == VisibleNotesArea.NOTES_PULL) {
				animToHideView(VisibleNotesArea.NOTES_PULL, notes_pull);
				lastVisisbleArea = null;
			} else {
				notes_pull.setSelected(true);
				animationToRefresh(VisibleNotesArea.NOTES_PULL);
				lastVisisbleArea = VisibleNotesArea.NOTES_PULL;
			}

			break;
		// Same three-way logic for the holiday panel.
		case R.id.notes_holiday:
			if (lastVisisbleArea == null) { 
				notes_holiday.setSelected(true);
				animToShowView(VisibleNotesArea.NOTES_HOLIDAY);
				lastVisisbleArea = VisibleNotesArea.NOTES_HOLIDAY;

			} else if (lastVisisbleArea != null
					&& lastVisisbleArea == VisibleNotesArea.NOTES_HOLIDAY) {
				animToHideView(VisibleNotesArea.NOTES_HOLIDAY, notes_holiday);
				lastVisisbleArea = null;
			} else {
				notes_holiday.setSelected(true);
				animationToRefresh(VisibleNotesArea.NOTES_HOLIDAY);
				lastVisisbleArea = VisibleNotesArea.NOTES_HOLIDAY;
			}
			break;
		// Same three-way logic for the credit-card panel.
		case R.id.notes_creditCard:
			if (lastVisisbleArea == null) { 
				notes_creditCard.setSelected(true);
				animToShowView(VisibleNotesArea.NOTES_CREDIT_CARD);
				lastVisisbleArea = VisibleNotesArea.NOTES_CREDIT_CARD;

			} else if (lastVisisbleArea != null
					&& lastVisisbleArea == VisibleNotesArea.NOTES_CREDIT_CARD) {
				animToHideView(VisibleNotesArea.NOTES_CREDIT_CARD,
						notes_creditCard);
				lastVisisbleArea = null;
			} else {
				notes_creditCard.setSelected(true);
				animationToRefresh(VisibleNotesArea.NOTES_CREDIT_CARD);
				lastVisisbleArea = VisibleNotesArea.NOTES_CREDIT_CARD;
			}
			break;
		// Same three-way logic for the auto-upgrade panel, whose row background also changes in
		// animToShowView and shrinkView.
		case R.id.notes_autoUpgrade:
			if (lastVisisbleArea == null) { 
				notes_autoUpgrade.setSelected(true);
				animToShowView(VisibleNotesArea.NOTES_AUTO_GRADE);
				lastVisisbleArea = VisibleNotesArea.NOTES_AUTO_GRADE;

			} else if (lastVisisbleArea != null
					&& lastVisisbleArea == VisibleNotesArea.NOTES_AUTO_GRADE) {
				animToHideView(VisibleNotesArea.NOTES_AUTO_GRADE,
						notes_autoUpgrade);
				lastVisisbleArea = null;
			} else {
				notes_autoUpgrade.setSelected(true);
				animationToRefresh(VisibleNotesArea.NOTES_AUTO_GRADE);
				lastVisisbleArea = VisibleNotesArea.NOTES_AUTO_GRADE;
			}
			break;
		// Leaves the setup screen; it is the only branch that clears the entered-new-user flag set
		// in initParam.
		case R.id.init_start:  
			Setting.setGuideSeries(mContext, 5);
			Setting.setEnteredNewUser(mContext, false);  
			// The main activity receives this screen's own launch extras, so the flags read in
			// initParam are passed on unchanged.
			ActivityUtil.getInstance(mContext).startMainActivity(mContext, getIntent().getExtras());
			finish();
			// Called right after the main activity is started and this one finishes, so the slide
			// animations apply to that switch between the two.
			overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
			break;
		default:
			break;
		}
	}

	/**
	 * Requires lastVisisbleArea to still hold the previously open area. The new panel starts
	 * expanding and the old one starts collapsing at once, and both run for 350 ms.
	 */
	private void animationToRefresh(VisibleNotesArea visibleArea) {
		ImageView imageView1 = returnTipView(visibleArea);
		imageView1.setSelected(true);
		animToShowView(visibleArea);

		// In the swap branch of onClick, lastVisisbleArea is non-null and differs from
		// visibleArea, so this resolves to the old panel's icon.
		ImageView imageView2 = returnTipView(lastVisisbleArea);
		animToHideView(lastVisisbleArea, imageView2);

	}

	/**
	 * Maps an area to its note icon; a null or unmatched area returns null.
	 */
	private ImageView returnTipView(VisibleNotesArea visibleArea) {
		ImageView imageView = null;
		if (visibleArea == VisibleNotesArea.NOTES_PHONE) {
			imageView = notes_phone;
		} else if (visibleArea == VisibleNotesArea.NOTES_PULL) {
			imageView = notes_pull;
		} else if (visibleArea == VisibleNotesArea.NOTES_HOLIDAY) {
			imageView = notes_holiday;
		} else if (visibleArea == VisibleNotesArea.NOTES_CREDIT_CARD) {
			imageView = notes_creditCard;
		} else if (visibleArea == VisibleNotesArea.NOTES_AUTO_GRADE) {
			imageView = notes_autoUpgrade;
		}
		return imageView;
	}

	/**
	 * Selects the panel and its full height for the area; a null area does nothing.
	 */
	private void animToShowView(VisibleNotesArea visibleArea) {
		if (visibleArea == VisibleNotesArea.NOTES_PHONE) {
			extendabledView(notes_phone_view, note_phone_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_PULL) {
			extendabledView(notes_pull_view, note_pull_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_HOLIDAY) {
			extendabledView(notes_holiday_view, note_holiday_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_CREDIT_CARD) {
			extendabledView(notes_creditCard_view,
					note_credit_card_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_AUTO_GRADE) {
			// Only the auto-upgrade row changes background on expand; shrinkView restores it when
			// that panel's collapse ends.
			switch_autoUpgrade_relative
					.setBackgroundResource(R.drawable.new_user_row_bg_expanded);
			extendabledView(notes_autoUpgrade_view,
					note_auto_upgrade_detail_heihgt);
		}
	}

	/**
	 * textView is the note icon whose selected state is cleared when the collapse finishes; the
	 * area picks which panel and height to animate.
	 */
	private void animToHideView(VisibleNotesArea visibleArea,
			ImageView textView) {
		if (visibleArea == VisibleNotesArea.NOTES_PHONE) {
			shrinkView(notes_phone_view, textView, note_phone_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_PULL) {
			shrinkView(notes_pull_view, textView, note_pull_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_HOLIDAY) {
			shrinkView(notes_holiday_view, textView, note_holiday_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_CREDIT_CARD) {
			shrinkView(notes_creditCard_view, textView,
					note_credit_card_detail_heihgt);
		} else if (visibleArea == VisibleNotesArea.NOTES_AUTO_GRADE) {
			shrinkView(notes_autoUpgrade_view, textView,
					note_auto_upgrade_detail_heihgt);
		}
	}

	/**
	 * Animates the panel's layout height upward on each frame by writing into its existing
	 * LayoutParams and reapplying them.
	 */
	private void extendabledView(final View view, final int height) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		Animation large = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// With height 240: at t=0 the height is 1 px, at t=0.5 it is 121, and at t=1 it is
				// 241.
				params.height = (int) (height * interpolatedTime) + 1;
				view.setLayoutParams(params);
				// Visibility is set on every frame, so a panel left GONE by an earlier collapse
				// appears from the first frame.
				view.setVisibility(View.VISIBLE);
			}
		};

		// Matches the 350 ms of shrinkView, so in a swap the two panels open and close in step.
		large.setDuration(350);
		large.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				
			}

		});
		view.startAnimation(large);

	}

	/**
	 * Animates the panel's height from the full value down to 0, then hides it and deselects its
	 * icon in the end callback.
	 */
	private void shrinkView(final View view, final ImageView textView,
			final int height) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view
				.getLayoutParams();
		Animation small = new Animation() {

			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				// With height 240: at t=0.25 the height is 180, at t=0.5 it is 120, and at t=1 it
				// is 0.
				params.height = (int) (height - (height * interpolatedTime));
				view.setLayoutParams(params);
			}
		};

		small.setDuration(350);
		small.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel stays VISIBLE while it shrinks and is only set to GONE here, so the
				// whole collapse is seen before the view leaves the layout.
				view.setVisibility(View.GONE);
				textView.setSelected(false);
				// The id check restores the normal row background only for the auto-upgrade panel,
				// undoing the expanded background set in animToShowView.
				if (view.getId() == R.id.notes_autoUpgrade_view) {
					switch_autoUpgrade_relative
							.setBackgroundResource(R.drawable.new_user_row_bg_normal);
				}
			}

			@Override
			public void onAnimationStart(Animation animation) {

			}

		});
		view.startAnimation(small);
	}
	
	/**
	 * Re-reads all five preferences and sets each default label from them; INVISIBLE keeps the
	 * label's space in the layout, so the rows do not shift.
	 */
	private void refreshDefaultText() {
		isPhone = Setting.getCallRemind(mContext);
		isPull = Setting.getAddRemindByPull(mContext);
		isHoliay = Setting.getHolidayEnabled(mContext);
		isCreditCard = Setting.getGeneratedpayOff(mContext);
		isAutoUpgrade = Setting.getUpgradeAuto(mContext);
		
		if (isPhone) {
			phone_default.setVisibility(View.VISIBLE);
		} else {
			phone_default.setVisibility(View.INVISIBLE);
		}

		if (isPull) {
			pull_default.setVisibility(View.VISIBLE);
		} else {
			pull_default.setVisibility(View.INVISIBLE);
		}

		if (isHoliay) {
			holiday_default.setVisibility(View.VISIBLE);
		} else {
			holiday_default.setVisibility(View.INVISIBLE);
		}

		if (isCreditCard) {
			credit_card_default.setVisibility(View.VISIBLE);
		} else {
			credit_card_default.setVisibility(View.INVISIBLE);
		}

		// Unlike the other four labels, the auto-upgrade label is shown when its preference is off
		// and hidden when it is on.
		if (isAutoUpgrade) {
			auto_upgrade_default.setVisibility(View.INVISIBLE);
		} else {
			auto_upgrade_default.setVisibility(View.VISIBLE);
		}
	}
}
