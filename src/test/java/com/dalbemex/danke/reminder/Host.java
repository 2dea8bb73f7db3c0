package com.dalbemex.danke.reminder;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.model.TaskWithServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BooleanSupplier;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import java.time.Duration;

/**
 * What the tests share: letting the app's threads and looper run, a fresh app between tests, and reading what
 * the app started, set and queued.
 */
public final class Host {

	private static final String[] SINGLETONS = {
			"common.db.DBOpenHelper", "util.Global", "util.ActivityUtil", "task.ReminderTaskView",
			"common.db.TaskPutOffService", "common.db.ObjectDataService", "contact.ContactHelper",
			"service.impl.PushManagerProxy", "service.impl.AssistantService" };

	/** The push connections opened so far (Smack reports one each time it sets it up afresh). */
	private static final Set<Connection> CONNECTIONS = new CopyOnWriteArraySet<>();

	static {
		Connection.addConnectionCreationListener(CONNECTIONS::add);
	}

	private Host() {
	}

	/** Lets background threads and the main looper (with its clock) run for about {@code ms}. */
	public static void settle(long ms) {
		long end = System.currentTimeMillis() + ms;
		do {
			try {
				Thread.sleep(25);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		} while (System.currentTimeMillis() < end);
	}

	/** Lets the app's threads and looper run until done holds (at most {@code ms}); returns done. */
	public static boolean waitFor(BooleanSupplier done, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
			settle(50);
		}
		return done.getAsBoolean();
	}

	/** The next activity of this type the app started, passing over the others; null when none. */
	public static Intent nextStarted(Class<?> type) {
		Intent i;
		while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
				return i;
			}
		}
		return null;
	}

	/** The alarm set for this task with an action ending in {@code action}, or null. */
	public static ShadowAlarmManager.ScheduledAlarm alarmFor(String action, long taskId) {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getAction().endsWith(action) && i.getLongExtra("taskId", -1) == taskId) {
				return a;
			}
		}
		return null;
	}

	/** The server queue, a "Type key" line a row. */
	public static List<String> queue() {
		List<String> out = new ArrayList<>();
		for (TaskWithServer q : new TaskWithServerDBService(RuntimeEnvironment.getApplication()).getAllTasks()) {
			out.add(Type.values()[q.getType()] + " " + q.getKey());
		}
		return out;
	}

	/** The main list's row of this task, or null. */
	public static View rowOf(MainActivity a, long id) {
		for (int i = 0; i < a.returnList().getChildCount(); i++) {
			View s0 = a.returnList().getChildAt(i).findViewById(R.id.storkeLayout);
			if (s0 != null && Long.valueOf(id).equals(s0.getTag())) {
				return a.returnList().getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * Drops the app's singletons, which would otherwise keep the previous test's application and database, then
	 * runs the Application's onCreate again, since Robolectric ran it before the test's @Before, on the old ones.
 * The device is on a wifi network.
	 */
	public static void reset() {
		// The previous test's app is gone, as its process would be, and its push connections may come back no more:
		// Smack revives one that dropped and was then closed, with one more reconnection manager each time, and two
		// of them can start its reader at once; the thread that dies of it would be reported into this test's queue.
		for (Connection c : CONNECTIONS) {
			((ConnectionConfiguration) ReflectionHelpers.getField(c, "config")).setReconnectionAllowed(false);
		}
		CONNECTIONS.clear();
		for (String name : SINGLETONS) {
			try {
				Class<?> type = Class.forName("com.dalbemex.danke.reminder." + name);
				for (Field f : type.getDeclaredFields()) {
					if (java.lang.reflect.Modifier.isStatic(f.getModifiers()) && f.getType() == type
							&& !java.lang.reflect.Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						f.set(null, null);
					}
				}
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}
		WifiInfo network = ShadowWifiInfo.newInstance();
		shadowOf(network).setNetworkId(1); // the device is on a wifi network
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(network);
		RuntimeEnvironment.getApplication().onCreate();
	}

	/** A content provider of the device's (contacts, media, SMS) standing in for one the host lacks; reads only. */
	public abstract static class Provider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
