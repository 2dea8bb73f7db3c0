package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.util.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/** The settings screen, ring and vibrate, night (airplane) mode. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	private static Intent next(android.app.Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		assertNotNull(i);
		return i;
	}

	private static boolean hasAlarm(String action) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}

	private static boolean queued(Type type) {
		for (TaskWithServer t : new TaskWithServerDBService(RuntimeEnvironment.getApplication()).getAllTasks()) {
			if (t.getType() == type.ordinal()) {
				return true;
			}
		}
		return false;
	}

	/** The main list's menu, its Settings item, and the settings screen it opens. */
	private SettingActivity openSettingsFromMenu() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(200);
		long now = SystemClock.uptimeMillis();
		main.returnBottom().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_setting).performClick();
		Intent settings = shadowOf(app).getNextStartedActivity();
		while (!SettingActivity.class.getName().equals(settings.getComponent() == null ? null : settings.getComponent().getClassName())) {
			settings = shadowOf(app).getNextStartedActivity();
		}
		return Robolectric.buildActivity(SettingActivity.class, settings).setup().get();
	}

	/** The host's MediaStore (provider "media"): internal notification/alarm rings and external music, as rows. */
	public static class MediaHost extends android.content.ContentProvider {
		private final android.database.sqlite.SQLiteDatabase db = android.database.sqlite.SQLiteDatabase.create(null);

		@Override
		public boolean onCreate() {
			for (String volume : new String[] { "internal", "external" }) {
				db.execSQL("create table " + volume + " (title text, _data text, artist text, _display_name text,"
						+ " duration integer, is_notification integer, is_alarm integer)");
			}
			return true;
		}

		@Override
		public android.database.Cursor query(android.net.Uri uri, String[] columns, String where, String[] args, String order) {
			return db.query(uri.getPathSegments().get(0), columns, where, args, null, null, order);
		}

		@Override
		public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
			db.insert(uri.getPathSegments().get(0), null, values);
			return uri;
		}

		@Override
		public int update(android.net.Uri uri, android.content.ContentValues v, String w, String[] a) {
			return 0;
		}

		@Override
		public int delete(android.net.Uri uri, String w, String[] a) {
			return 0;
		}

		@Override
		public String getType(android.net.Uri uri) {
			return null;
		}
	}

	/** A sound file on the device, listed by the host's MediaStore. */
	private static void addRing(android.net.Uri volume, String title, boolean alarm) throws java.io.IOException {
		java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), title + ".ogg");
		java.nio.file.Files.write(f.toPath(), new byte[] { 1, 2, 3 });
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("title", title);
		v.put("_data", f.getPath());
		v.put("_display_name", title);
		v.put("duration", 4000);
		v.put("is_alarm", alarm ? 1 : 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(volume, v);
	}

	private static ListView listOf(android.view.View root, Class<?> adapter) {
		if (root instanceof ListView && adapter.isInstance(((ListView) root).getAdapter())) {
			return (ListView) root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				ListView l = listOf(((android.view.ViewGroup) root).getChildAt(i), adapter);
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}


	@Test
	public void everySwitchAndChoiceIsStoredAndActedOn() {
		SettingActivity s = openSettingsFromMenu();
		int[] rows = { R.id.pop_auto, R.id.home_pop_call_remind, R.id.linear_add_by_pull, R.id.linear_shake_complete,
				R.id.linear_shake_overdue, R.id.home_pull_sync_photo, R.id.keep_in_status_bar, R.id.linear_upgrade_auto,
				R.id.linear_generate_payoff, R.id.enable_linear_holiday };
		BooleanSupplier[] values = { () -> Setting.getRemind(app), () -> Setting.getCallRemind(app),
				() -> Setting.getAddRemindByPull(app), () -> Setting.getShakeCompleteTask(app),
				() -> Setting.getShakeOverdueTask(app), () -> Setting.getSyncPhotos(app),
				() -> Setting.getKeepInStatusBar(app), () -> Setting.getUpgradeAuto(app),
				() -> Setting.getGeneratedpayOff(app), () -> Setting.getHolidayEnabled(app) };
		Setting.setUpgradeAuto(app, true); // as the first run of DalbemexService leaves it
		assertTrue(hasAlarm("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE"));
		for (int i = 0; i < rows.length; i++) {
			boolean before = values[i].getAsBoolean();
			s.findViewById(rows[i]).performClick();
			assertEquals("row " + i, !before, values[i].getAsBoolean());
		}
		assertFalse(Setting.getPopLockscreen(app, true)); // auto pop off takes the lock-screen pop with it
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(shadowOf(nm).getNotification(111100)); // kept in the status bar
		assertFalse(hasAlarm("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE")); // auto upgrade off

		// settings that arrive from the server twice reload the screen, which stays registered once
		Intent refresh = new Intent("com.dalbemex.danke.reminder.REF_SETTINGACTIVITY");
		for (int i = 0; i < 2; i++) {
			app.sendBroadcast(refresh);
			Host.settle(50);
		}
		assertEquals(1, shadowOf(app).getReceiversForIntent(refresh).size());

		s.findViewById(R.id.linear_birthday).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		shadowOf((ListView) d.findViewById(R.id.auto_sleep)).performItemClick(2);
		Host.settle(50);
		assertEquals(15, Setting.getVisableImportantDayRemindDays(app));
		assertEquals("提前15天", ((TextView) s.findViewById(R.id.text_birthday_current)).getText().toString());

		s.findViewById(R.id.go_to_android_market).performClick();
		Intent market = next(s);
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals(app.getString(R.string.android_market), market.getDataString());
		s.findViewById(R.id.layout_about).performClick();
		assertFalse(Robolectric.buildActivity(AboutActivity.class, next(s)).setup().get().isFinishing());

		int version = Setting.getConfigServerVersion(app);
		s.findViewById(R.id.img_setting).performClick(); // leaving: the config is newer and queued for the server
		assertTrue(s.isFinishing());
		assertEquals(version + 1, Setting.getConfigServerVersion(app));
		assertTrue(queued(Type.SyncConfig));
	}


	@Test
	public void ringWayVibrateAndDefaultRingFromSystemAndCustomRings() throws Exception {
		org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
		Robolectric.buildContentProvider(MediaHost.class).create("media");
		addRing(android.provider.MediaStore.Audio.Media.INTERNAL_CONTENT_URI, "晨光", true);
		addRing(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "月光曲", false);
		addRing(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, "云雀", false);
		org.robolectric.android.controller.ActivityController<SettingActivity> sc =
				Robolectric.buildActivity(SettingActivity.class).setup();
		SettingActivity s = sc.get();

		s.findViewById(R.id.linear_ring_vibrate_way).performClick();
		RingSettingActivity ring = Robolectric.buildActivity(RingSettingActivity.class, next(s)).setup().get();
		ring.findViewById(R.id.ring_way_linear).performClick();
		Host.settle(50);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_view)).performItemClick(1);
		ring.findViewById(R.id.switch_vibrate_relative).performClick();
		ring.findViewById(R.id.switch_volume_rise_relative).performClick();
		ring.findViewById(R.id.switch_ring_in_silent_relative).performClick();
		ring.findViewById(R.id.linear_auto_sleep).performClick();
		Host.settle(50);
		shadowOf((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.auto_sleep)).performItemClick(2);
		((android.widget.SeekBar) ring.findViewById(R.id.seekBar_volume)).setProgress(3);
		ring.findViewById(R.id.img_feedback).performClick();
		assertEquals(1, Setting.getNewRingWay(app)); // rings until stopped
		assertFalse(Setting.getNewVibratingEnabled(app));
		assertEquals(3, Setting.getNewRingVolume(app));
		assertFalse(Setting.getNewRingRiseEnabled(app));
		assertFalse(Setting.getNewRingingInSilent(app));
		assertEquals(com.dalbemex.danke.reminder.enums.SleepWhileType.FifTeen.getValue(), Setting.getAutoSleep(app)); // snooze 15 min
		sc.pause().resume();
		assertEquals("一直响" + app.getString(R.string.setting_ring_turn_off_vibrate_tips),
				((TextView) s.findViewById(R.id.ring_vibrate_way_text)).getText().toString());

		s.findViewById(R.id.remind_ring_way).performClick();
		Intent pick = next(s);
		assertEquals(3, pick.getIntExtra("ringVolum", 0));
		RingSelectActivity select = Robolectric.buildActivity(RingSelectActivity.class, pick).setup().get();
		Host.settle(200);
		ListView system = listOf(select.getWindow().getDecorView(), com.dalbemex.danke.reminder.adapter.SystemRingAdapter.class);
		assertEquals("晨光", ((com.dalbemex.danke.reminder.model.RemindRing) system.getAdapter().getItem(0)).ringTitle);
		shadowOf(system).performItemClick(0); // preview, then "use"
		Host.settle(50);
		system.getChildAt(0).findViewById(R.id.item_check_view).performClick();
		select.findViewById(R.id.head_back).performClick();
		shadowOf(s).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals("晨光", Setting.getRemindRing(app).ringTitle);
		assertEquals("晨光", ((TextView) s.findViewById(R.id.remind_ring_text)).getText().toString());

		s.findViewById(R.id.remind_ring_way).performClick();
		pick = next(s);
		// turned while open: the screen is built again and its pages still answer
		select = Robolectric.buildActivity(RingSelectActivity.class, pick).setup().recreate().get();
		select.findViewById(R.id.ring_custom_relative).performClick();
		Host.settle(300);
		ListView custom = listOf(select.getWindow().getDecorView(), com.dalbemex.danke.reminder.adapter.CustomRingAdapter.class);
		// the letter bar's Y jumps to the first of the two rings under Y
		assertEquals(0, (int) ((com.dalbemex.danke.reminder.adapter.CustomRingAdapter) custom.getAdapter()).getSortKeyIndex("Y"));
		shadowOf(custom).performItemClick(0);
		Host.settle(50);
		custom.getChildAt(0).findViewById(R.id.selecting).performClick();
		select.findViewById(R.id.head_back).performClick();
		shadowOf(s).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		assertEquals(com.dalbemex.danke.reminder.model.RemindRing.RingType.Music, Setting.getRemindRing(app).type);
		assertEquals("月光曲", Setting.getRemindRing(app).ringTitle);
		new java.io.File(app.getFilesDir(), "月光曲.ogg").delete(); // gone from the device: the bundled ring rings instead
		assertEquals(com.dalbemex.danke.reminder.model.RemindRing.RingType.AppResource, Setting.getRemindRing(app).type);
	}


	private static ShadowAlarmManager.ScheduledAlarm alarm(String action) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return a;
			}
		}
		return null;
	}

	/** Picks a time in the screen's time dialog; closing the dialog hands it back. */
	private static void pickTime(android.app.Activity screen, int row, int hour, int minute) {
		screen.findViewById(row).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		com.dalbemex.danke.reminder.ui.NormalTimePicker picker =
				(com.dalbemex.danke.reminder.ui.NormalTimePicker) d.findViewById(R.id.time_picker);
		picker.setCurrentHour(hour);
		picker.setCurrentMinute(minute);
		d.dismiss();
	}

	private int airplane() {
		return android.provider.Settings.System.getInt(app.getContentResolver(), android.provider.Settings.System.AIRPLANE_MODE_ON, -1);
	}

	@Test
	public void nightModeScheduleSetsDailyAlarmsWhoseReceiverSwitchesAirplaneMode() throws Exception {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.linear_airplane_mode).performClick();
		AirPlaneModeActivity air = Robolectric.buildActivity(AirPlaneModeActivity.class, next(s)).setup().get();
		java.util.Calendar now = java.util.Calendar.getInstance();
		boolean lastMinute = now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE) == 1439;
		pickTime(air, R.id.airplane_start_time_relative, lastMinute ? 23 : 0, lastMinute ? 58 : 0); // a window holding now
		pickTime(air, R.id.airplane_end_time_relative, 23, lastMinute ? 57 : 59);
		air.findViewById(R.id.switch_auto_airplane_model).performClick();
		assertTrue(Setting.getAirplaneMode(app));
		assertEquals(1, airplane()); // inside the window: on at once

		ShadowAlarmManager.ScheduledAlarm on = alarm("com.dalbemex.danke.reminder.TURN_ON_AIRPLANE_MODEL");
		ShadowAlarmManager.ScheduledAlarm off = alarm("com.dalbemex.danke.reminder.TURN_OFF_AIRPLANE_MODEL");
		assertEquals(AlarmManager.RTC, on.type);
		assertEquals(86400000L, on.interval);
		assertEquals(Setting.getAirplaneStartTime(app) + 86400000L, on.triggerAtTime); // today's start has passed
		assertEquals(86400000L, off.interval);

		shadowOf(app).clearBroadcastIntents();
		off.operation.send();
		Host.settle(50);
		assertEquals(0, airplane());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(i.getAction())));
		on.operation.send();
		Host.settle(50);
		assertEquals(1, airplane());

		air.findViewById(R.id.switch_auto_airplane_model).performClick(); // off again: alarms gone, airplane off
		assertNull(alarm("com.dalbemex.danke.reminder.TURN_ON_AIRPLANE_MODEL"));
		assertEquals(0, airplane());

		// a window past midnight, switched on before its end: on at once too
		int end = Math.min(now.get(java.util.Calendar.HOUR_OF_DAY) * 60 + now.get(java.util.Calendar.MINUTE) + 1, 1439);
		int start = Math.min(end + 1, 1439);
		pickTime(air, R.id.airplane_start_time_relative, start / 60, start % 60);
		pickTime(air, R.id.airplane_end_time_relative, end / 60, end % 60);
		air.findViewById(R.id.switch_auto_airplane_model).performClick();
		assertEquals(1, airplane());
	}
}
