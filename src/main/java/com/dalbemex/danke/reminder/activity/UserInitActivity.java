/*
 * Lets the user choose how to start: restore the account tied to this device, create a new one,
 * log in to an existing one, or continue offline. onCreate saves the incoming "isOldUser" extra
 * through Setting, and initUI reads that stored value back to decide whether the restore option is
 * shown. Each choice records guide series 4 and opens NewUserActivity, the main activity or
 * UserInitLoginActivity, forwarding isNetFromWrongToOk. The static activity field lets the login
 * screen close this one after a successful login, and all key events are swallowed so the user
 * cannot back out.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.util.ActivityUtil;
import com.dalbemex.danke.reminder.util.Setting;

public class UserInitActivity extends Activity implements View.OnClickListener {
	private LinearLayout layout_histroy_user;
	private TextView text_get_histroy_usr, text_chang_title, text_new_account, text_old_account, text_not_online;
	private Context mContext;
	/**
	 * Set in onCreate and read by UserInitLoginActivity, which finishes this screen after a
	 * successful login.
	 */
	public static UserInitActivity activity;
	/**
	 * Copied from the launching intent and passed on unchanged to whichever screen comes next.
	 */
	private boolean isNetFromWrongToOk = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.activity_user_init);
		activity = this;
		mContext = this;
		if (getIntent() != null) {
			isNetFromWrongToOk = getIntent().getBooleanExtra("isNetFromWrongToOk", false);
			boolean isOldUser = getIntent().getBooleanExtra("isOldUser", false);
			// The flag is stored before initUI because initUI reads the stored value, not the
			// extra. A missing extra stores false.
			Setting.setIsOlder(mContext, isOldUser);
		}
		initUI();
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onDestroy() {
		// Clears the reference only if it still points to this instance, so a newer instance that
		// has already registered itself is kept.
		if (activity == this) {
			activity = null;
		}
		super.onDestroy();
	}

	private void initUI() {
		layout_histroy_user = (LinearLayout) findViewById(R.id.layout_histroy_user);
		text_get_histroy_usr = (TextView) findViewById(R.id.text_get_histroy_usr);
		text_chang_title = (TextView) findViewById(R.id.text_chang_title);
		text_new_account = (TextView) findViewById(R.id.text_new_account);
		text_old_account = (TextView) findViewById(R.id.text_old_account);
		text_not_online = (TextView) findViewById(R.id.text_not_online);
		// The history layout, and with it the restore option, is visible only when the stored
		// old-user flag is true.
		if (Setting.getIsOlder(mContext)) {
			oldUser();
		} else {
			newUser();
		}
		text_get_histroy_usr.setOnClickListener(this);
		text_new_account.setOnClickListener(this);
		text_old_account.setOnClickListener(this);
		text_not_online.setOnClickListener(this);
	}

	/**
	 * 新用户界面
	 */
	private void newUser() {
		layout_histroy_user.setVisibility(View.GONE);
		text_chang_title.setText(R.string.new_user_init_new);
	}

	/**
	 * 老用户界面
	 */
	private void oldUser() {
		layout_histroy_user.setVisibility(View.VISIBLE);
		text_chang_title.setText(R.string.new_user_init_your);
	}

	@Override
	public void onClick(View v) {
		// Every click clears the stored old-user flag, whichever option is chosen.
		Setting.setIsOlder(mContext, false);
		switch (v.getId()) {
			// The offline route stores false for the net-ok-show-init setting and -1 as the
			// over-time state. It also adds isNotLine=true to the copied extras before opening
			// NewUserActivity.
			case R.id.text_not_online:
				Setting.setGuideSeries(mContext, 4);
				Setting.setNetIsOkShowInit(mContext, false);
				Intent not_intent = new Intent(mContext, NewUserActivity.class);
				not_intent.putExtras(getIntent().getExtras());
				not_intent.putExtra("isNotLine", true);
				Setting.setIsOverTimeState(mContext, -1);
				startActivity(not_intent);
				finish();
				overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
				break;
			case R.id.text_get_histroy_usr:
				Setting.setGuideSeries(mContext, 4);
				Setting.setNetIsOkShowInit(mContext, true);
				// Reuses this activity's own intent, so the extras added here also change it. The
				// main activity gets the original extras plus isOldUser=true.
				Intent old_intent = getIntent();
				old_intent.putExtra("isOldUser", true);
				old_intent.putExtra("isNetFromWrongToOk", isNetFromWrongToOk);
				ActivityUtil.getInstance(mContext).startMainActivity(mContext, old_intent.getExtras());
				overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
				finish();
				break;
			case R.id.text_new_account:
				Setting.setGuideSeries(mContext, 4);
				Setting.setNetIsOkShowInit(mContext, true);
				Intent new_intent = new Intent(mContext, NewUserActivity.class);
				new_intent.putExtras(getIntent().getExtras());
				new_intent.putExtra("isFirstUser", true);
				new_intent.putExtra("isNetFromWrongToOk", isNetFromWrongToOk);
				startActivity(new_intent);
				overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
				finish();
				break;
			// This route does not call finish, so going back from the login screen returns here.
			// Unlike the other routes, the new intent carries only isNetFromWrongToOk and none of
			// this intent's other extras.
			case R.id.text_old_account:
				Setting.setGuideSeries(mContext, 4);
				Setting.setNetIsOkShowInit(mContext, true);
				Intent intent = new Intent(mContext, UserInitLoginActivity.class);
				intent.putExtra("isNetFromWrongToOk", isNetFromWrongToOk);
				startActivity(intent);
				overridePendingTransition(R.anim.activity_unpushup, R.anim.activity_zomoin);
				break;
		}
	}

	// 屏蔽所有按键
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		return true;
	}
}
