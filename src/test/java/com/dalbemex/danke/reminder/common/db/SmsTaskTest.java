package com.dalbemex.danke.reminder.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AbstractListActivity;
import com.dalbemex.danke.reminder.activity.SettingActivity;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Setting;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmsTaskTest {
	private static final List<String> asked = new ArrayList<>();
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		app.onCreate();
		asked.clear();
	}

	private int payOffTasks() {
		return new TaskService(app).getAllPayOffTask().size();
	}

	/**
	 * The settings switch. Off removes the pay-off tasks; on reads the inbox and hands the bank's messages to
	 * CCM_Regex, whose API-key check refuses, so no task is made and nothing breaks.
	 */
	@Test
	public void payOffSwitchRemovesTasksThenScansInboxThroughTheRefusingLicenceCheck() {
		Robolectric.setupContentProvider(Inbox.class, "sms");
		sms("95511", "您尾号1234的信用卡本期账单金额人民币3,000.00元，最后还款日2030-05-17。");
		sms("10086", "您的话费余额为12.00元。");
		Task old = new Task();
		old.subject = app.getString(R.string.pay_task_subject_pretext, "平安银行");
		old.categoryId = 9;
		old.group = GroupMode.LATER;
		old.startTime = System.currentTimeMillis() + 86400000L;
		old.creationTime = System.currentTimeMillis();
		new TaskService(app).addTask(old);
		assertEquals(1, payOffTasks());

		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertTrue(Setting.getGeneratedpayOff(app));
		settings.findViewById(R.id.linear_generate_payoff).performClick(); // off
		assertFalse(Setting.getGeneratedpayOff(app));
		assertEquals(0, payOffTasks());

		shadowOf(app).clearBroadcastIntents();
		settings.findViewById(R.id.linear_generate_payoff).performClick(); // on
		for (int i = 0; i < 80 && !refreshed(); i++) {
			Host.settle(25);
		}
		assertTrue("the scan ran to its end", refreshed());
		assertTrue(Setting.getGeneratedpayOff(app));
		assertEquals("[content://sms/inbox]", asked.toString());
		assertTrue(app.getSharedPreferences("garrato_regex_config", Context.MODE_PRIVATE).getLong("lastCheckConfig", 0) > 0);
		assertEquals(0, payOffTasks());
		assertFalse(settings.isFinishing());
	}

	private boolean refreshed() {
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (AbstractListActivity.INTENT_REFRESH_TASKS_IN_APP.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	private void sms(String address, String body) {
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", System.currentTimeMillis());
		v.put("type", 1);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), v);
	}

	/** The phone's SMS provider: the inbox, newest first as asked. */
	public static class Inbox extends Host.Provider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table sms (_id integer primary key, address text, person text, body text, date integer, type integer)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			asked.add(uri.toString());
			return db.query("sms", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("sms", null, values)));
		}
	}
}
