/*
 * Base for list screens that refresh when the in-app refresh broadcast arrives. onCreate registers
 * a receiver for that action, posted to the handler and then done on a new thread. onReceive calls
 * both no-arg update methods, which delegate to the abstract forms with true. onDestroy
 * unregisters the same receiver.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;

public abstract class AbstractListActivity extends Activity {

	public int addListBottom = 600;

	/**
	 * Action the receiver's filter is built from and that onReceive checks again.
	 */
	public static String INTENT_REFRESH_TASKS_IN_APP = "com.dalbemex.danke.assistant.intent.INTENT_REFRESH_TASKS_IN_APP";
	
	protected Handler mHandler = new Handler();

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mHandler.post(new Runnable() {
			public void run() {
				new Thread(new Runnable() {
					public void run() {
						IntentFilter intentfilter = new IntentFilter();
						intentfilter.addAction(INTENT_REFRESH_TASKS_IN_APP);
						registerReceiver(mRefreshReceiver, intentfilter);
					}
				}).start();
			}
		});
	}

	protected void onDestroy() {
		unregisterReceiver(mRefreshReceiver);
		super.onDestroy();
	}

	public void updateTaskList() {
		// The no-arg forms always pass true to the subclass implementation.
		updateTaskList(true);
	}

	public void updateRecoveryTaskList() {
		updateRecoveryTaskList(true);
	}

	public abstract void updateTaskList(boolean move);

	public abstract void updateRecoveryTaskList(boolean move);

	/**
	 * The field initializer runs before onCreate, so the receiver already exists when the
	 * background thread registers it.
	 */
	private BroadcastReceiver mRefreshReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (AbstractListActivity.INTENT_REFRESH_TASKS_IN_APP.equals(action)) {
				updateTaskList();
				updateRecoveryTaskList();// 更新
			}
		}
	};
}
