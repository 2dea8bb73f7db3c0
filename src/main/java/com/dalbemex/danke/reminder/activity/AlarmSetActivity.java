/*
 * Forwards straight to MainActivity and finishes itself on creation, so it never shows content of
 * its own.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AlarmSetActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = new Intent(this, MainActivity.class);

		startActivity(intent);

		AlarmSetActivity.this.finish();
		super.onCreate(savedInstanceState);
	}

}
