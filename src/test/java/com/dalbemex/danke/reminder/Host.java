package com.dalbemex.danke.reminder;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;
import java.time.Duration;

/** What the tests share: letting the app's threads and looper run, and a fresh app between tests. */
public final class Host {

	private static final String[] SINGLETONS = {
			"common.db.DBOpenHelper", "util.Global", "util.ActivityUtil", "task.ReminderTaskView",
			"common.db.TaskPutOffService", "common.db.ObjectDataService", "contact.ContactHelper",
			"service.impl.PushManagerProxy", "service.impl.AssistantService" };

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

	/**
	 * Drops the app's singletons, which would otherwise keep the previous test's application and database, then
	 * runs the Application's onCreate again, since Robolectric ran it before the test's @Before, on the old ones.
	 */
	public static void reset() {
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
