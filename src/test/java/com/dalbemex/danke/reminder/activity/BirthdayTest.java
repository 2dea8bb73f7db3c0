package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.DBOpenHelper;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.ui.NormalTimePicker;
import com.dalbemex.danke.reminder.util.Lunar;
import com.dalbemex.danke.reminder.util.Setting;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BirthdayTest {

	private Context app;
	private TaskService service;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		service = new TaskService(app);
		service.addEmptyTask(); // as the main screen leaves it
	}

	/** "+" on the birthday list, a title typed in the row, then the time screen: lunar, no year, 3 days before, 08:30, a ring. */
	@Test
	public void addBirthdayThenEditTitleAndTime() {
		BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
		activity.findViewById(R.id.img_add_birthday).performClick();
		long id = Setting.getEmptyTaskId(activity);
		ListView list = activity.findViewById(R.id.animeListView);
		layout(list);
		View row = list.getChildAt(0);
		EditText title = row.findViewById(R.id.txt_item_subject_edit);
		title.setText("妈妈生日");
		row.findViewById(R.id.img_item_task_edit).performClick();
		Host.settle(150); // the 300 ms title animation saves at its end
		assertEquals("妈妈生日", service.getTaskById(id).subject);

		list.getChildAt(0).findViewById(R.id.img_item_set_alarm).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		BirthdaySetTimeActivity time = Robolectric.buildActivity(BirthdaySetTimeActivity.class, started).setup().get();
		ViewGroup picker = time.findViewById(R.id.datePicker);
		((NumberPicker) picker.getChildAt(0)).setValue(1990);
		((NumberPicker) picker.getChildAt(1)).setValue(4);
		((NumberPicker) picker.getChildAt(2)).setValue(12);
		time.findViewById(R.id.layout_choice_type).performClick(); // lunar: 1990-05-12 is 四月十八
		time.findViewById(R.id.layout_ignore_year).performClick();
		time.findViewById(R.id.layout_advance_warning).performClick();
		ListView before = ShadowDialog.getLatestDialog().findViewById(R.id.birthday_remind_list);
		shadowOf(before).performItemClick(2); // 3 days before
		time.findViewById(R.id.layout_birthday_time).performClick();
		Dialog timeDialog = ShadowDialog.getLatestDialog();
		Calendar at = Calendar.getInstance();
		at.set(Calendar.HOUR_OF_DAY, 8);
		at.set(Calendar.MINUTE, 30);
		((NormalTimePicker) timeDialog.findViewById(R.id.time_picker)).setTimeMillisec(at.getTimeInMillis());
		timeDialog.dismiss();
		time.findViewById(R.id.layout_set_ring).performClick();
		Intent ringPick = shadowOf(time).getNextStartedActivity();
		RemindRing ring = new RemindRing();
		ring.ringTitle = "铃声二";
		ring.ringPath = "/system/media/audio/notifications/two.ogg";
		ring.type = RemindRing.RingType.System;
		shadowOf(time).receiveResult(ringPick, Activity.RESULT_OK, new Intent().putExtra("tempRing", ring));
		time.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.will_not_ring_i_know).performClick(); // the new user's warning
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(time.isFinishing());

		Task task = service.getTaskById(id);
		assertTrue(task.isLunar && task.birthIgnore);
		assertEquals(RepeatEnum.ONCEPERYEAR, task.repeat.getType());
		assertEquals(3, task.preCount.intValue());
		assertEquals(4, task.lunarMonth.intValue());
		assertEquals(18, task.lunarDay.intValue());
		Calendar solar = Calendar.getInstance();
		solar.set(task.solarYear, task.solarMonth - 1, task.solarDay);
		assertLunar(4, 18, solar); // the solar fields hold the same day
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(task.startTime);
		assertTrue(task.startTime > System.currentTimeMillis());
		assertLunar(4, 18, start);
		assertEquals(8, start.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, start.get(Calendar.MINUTE));
		start.add(Calendar.DAY_OF_MONTH, -3);
		assertEquals(start.getTimeInMillis(), task.dueTime.longValue());
		assertEquals("铃声二", column(id, "remind_ring_name"));
	}

	/** A lunar birthday after the year's leap month keeps its month, and the picker opens on it again. */
	@Test
	public void lunarBirthdayAfterALeapMonth() {
		Task t = new Task();
		t.subject = "外婆生日";
		long id = service.addTask(t).taskId;
		Intent open = new Intent(app, BirthdaySetTimeActivity.class).putExtra("taskId", id);
		BirthdaySetTimeActivity time = Robolectric.buildActivity(BirthdaySetTimeActivity.class, open).setup().get();
		ViewGroup picker = time.findViewById(R.id.datePicker);
		((NumberPicker) picker.getChildAt(0)).setValue(2001); // 2001 has a leap fourth month
		((NumberPicker) picker.getChildAt(1)).setValue(9);
		((NumberPicker) picker.getChildAt(2)).setValue(1);
		time.findViewById(R.id.layout_choice_type).performClick(); // lunar: 2001-10-01 is 八月十五
		time.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.will_not_ring_i_know).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));

		Task task = service.getTaskById(id);
		assertEquals(8 + "/" + 15, task.lunarMonth + "/" + task.lunarDay);
		assertEquals(10 + "/" + 1, task.solarMonth + "/" + task.solarDay);
		Calendar start = Calendar.getInstance();
		start.setTimeInMillis(task.startTime);
		assertLunar(8, 15, start);
		time = Robolectric.buildActivity(BirthdaySetTimeActivity.class, open).setup().get();
		picker = time.findViewById(R.id.datePicker);
		assertEquals(8, ((NumberPicker) picker.getChildAt(1)).getValue()); // 八月, after 闰四月
	}

	/** Contacts' birthday and anniversary events become 10:00 yearly tasks through the list's import button. */
	@Test
	public void importButtonTurnsContactEventsIntoYearlyTasks() {
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		Calendar birthday = dayFromNow(10);
		Calendar anniversary = dayFromNow(20);
		addContact(1, "张三", "1985" + new SimpleDateFormat("-MM-dd").format(birthday.getTime()), Event.TYPE_BIRTHDAY);
		addContact(2, "李四", "2010" + new SimpleDateFormat("-MM-dd").format(anniversary.getTime()), Event.TYPE_ANNIVERSARY);

		BirthdayActivity activity = Robolectric.buildActivity(BirthdayActivity.class).setup().get();
		activity.findViewById(R.id.img_import_birthday).performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		for (int i = 0; i < 100 && loading.isShowing(); i++) {
			Host.settle(25);
		}
		assertFalse(loading.isShowing());

		List<String> found = new ArrayList<>();
		for (Task t : service.returnAllBirthdayTask()) {
			Calendar c = Calendar.getInstance();
			c.setTimeInMillis(t.startTime);
			assertEquals(RepeatEnum.ONCEPERYEAR, t.repeat.getType());
			assertEquals(10, c.get(Calendar.HOUR_OF_DAY));
			found.add(c.get(Calendar.DAY_OF_YEAR) + " " + t.subject.contains("张三") + t.subject.contains("李四"));
		}
		assertTrue(found.toString(), found.contains(birthday.get(Calendar.DAY_OF_YEAR) + " truefalse"));
		assertTrue(found.toString(), found.contains(anniversary.get(Calendar.DAY_OF_YEAR) + " falsetrue"));
		assertEquals(2, found.size());
	}

	private static Calendar dayFromNow(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c;
	}

	private void addContact(long rawId, String name, String date, int type) {
		ContentResolver resolver = app.getContentResolver();
		ContentValues event = new ContentValues();
		event.put(Event.RAW_CONTACT_ID, rawId);
		event.put(Event.MIMETYPE, Event.CONTENT_ITEM_TYPE);
		event.put(Event.START_DATE, date);
		event.put(Event.TYPE, type);
		resolver.insert(ContactsContract.Data.CONTENT_URI, event);
		ContentValues phone = new ContentValues();
		phone.put(Phone.RAW_CONTACT_ID, rawId);
		phone.put(Phone.CONTACT_ID, rawId);
		phone.put(Phone.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		phone.put(Phone.DISPLAY_NAME, name);
		phone.put(Phone.NUMBER, "1380000000" + rawId);
		resolver.insert(ContactsContract.Data.CONTENT_URI, phone);
	}

	private static void assertLunar(int month, int day, Calendar solar) {
		Lunar lunar = new Lunar();
		lunar.initLunar(solar);
		assertEquals(month + "/" + day, lunar.getMonth() + "/" + lunar.getDay());
	}

	private String column(long id, String name) {
		Cursor c = DBOpenHelper.getInstance(app).getReadableDatabase()
				.rawQuery("select " + name + " from task where _id=?", new String[] {String.valueOf(id)});
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static void layout(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
	}

	/** The phone's contacts provider: ContactsContract.Data rows in one table; data/phones is its phone rows. */
	public static class Contacts extends Host.Provider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table data (_id integer primary key, raw_contact_id integer, contact_id integer,"
					+ " mimetype text, display_name text, data1 text, data2 integer, data3 text)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			if (uri.getPath().endsWith("/phones")) {
				selection = "mimetype='" + Phone.CONTENT_ITEM_TYPE + "' and (" + selection + ")";
			}
			return db.query("data", projection, selection, args, null, null, order);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("data", null, values)));
		}
	}
}
