/*
 * Registers itself with the Global singleton when created and keeps a static flag, reported by
 * isCreated, that is true from onCreate until onDestroy.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.os.Bundle;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.util.Global;

public class BackgroundActivity extends Activity {

	/**
	 * Static, so it is shared by all instances: destroying any one instance clears it.
	 */
	private static boolean created = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(R.style.Theme_background_holder);
		Global.getInstance().setBackGroudActivity(this);
		created = true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		created = false;
		super.onDestroy();
	}

	public static boolean isCreated() {
		return created;
	}
}
