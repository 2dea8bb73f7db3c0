package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.DBOpenHelper;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.HolidayTaskListView;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.Setting;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stub.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class HolidayTest {
	private static final String A = "com.dalbemex.danke.reminder.";
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		app.onCreate(); // the application's start, on this test's fresh database
	}

	private SQLiteDatabase db() {
		return DBOpenHelper.getInstance(app).getWritableDatabase();
	}

	/** The holidays of the first start (importHolidy), as that step leaves them. */
	private void importHolidays() {
		boolean[] done = new boolean[1];
		Global.getInstance().importHolidy(app, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(android.os.Message msg) {
				done[0] = true;
			}
		});
		for (int i = 0; i < 100 && !done[0]; i++) {
			Host.settle(50);
		}
		assertTrue(done[0]);
	}

	/** The holiday list, the holiday row on the main list, and the holiday task popping at its time. */
	@Test
	public void holidaysListedShownOnMainListAndPopped() throws Exception {
		// 元旦 (code 1, a public holiday) moved to three days from now, so it is inside the 30-day window whatever today is
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, 3);
		db().execSQL("update holiday_pro set month=?, date=? where code=1",
				new Object[] {day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH)});
		importHolidays();

		HolidayActivity list = Robolectric.buildActivity(HolidayActivity.class).setup().get();
		ListView view = list.findViewById(R.id.listview);
		ListAdapter adapter = view.getAdapter();
		int row = -1;
		for (int i = 0; i < adapter.getCount(); i++) {
			if (((HolidayTask) adapter.getItem(i)).holidayCode == 1) {
				row = i;
			}
		}
		assertTrue(adapter.getCount() >= 40); // every holiday of the year ahead, solar terms included
		android.view.View item = adapter.getView(row, null, view);
		assertEquals("元旦", ((TextView) item.findViewById(R.id.task_item_subject)).getText().toString());
		assertEquals("3", ((TextView) item.findViewById(R.id.task_item_also_day_num)).getText().toString());

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListAdapter rows = main.returnList().getAdapter();
		Task holiday = null;
		for (int i = 0; i < rows.getCount(); i++) {
			Task t = (Task) rows.getItem(i);
			if (t != null && t.categoryId == 3 && "元旦".equals(t.subject)) {
				holiday = t;
			}
		}
		assertNotNull("the holiday row on the main list", holiday);
		day.set(Calendar.HOUR_OF_DAY, 10);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		assertEquals(day.getTimeInMillis(), holiday.startTime.longValue());

		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = null;
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(a.operation).getSavedIntent();
			if (i.getAction().endsWith("TASK_ALERT") && i.getLongExtra("taskId", -1) == holiday.taskId) {
				alarm = a;
			}
		}
		assertEquals(holiday.startTime.longValue(), alarm.triggerAtTime);
		alarm.operation.send();
		Host.settle(100);
		Intent pop;
		do {
			pop = shadowOf(app).getNextStartedActivity();
		} while (pop != null && !MainFloatActivity.class.getName().equals(pop.getComponent().getClassName()));
		assertEquals(holiday.taskId, pop.getLongExtra("taskId", -1));

		// the status-bar notice showing it opens the holiday list on 元旦
		app.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_CLICKED_MAIN_NOTICE").putExtra("taskId", holiday.taskId));
		Host.settle(50);
		HolidayActivity opened = Robolectric.buildActivity(HolidayActivity.class, Host.nextStarted(HolidayActivity.class)).setup().get();
		long open = ((HolidayTaskListView) opened.findViewById(R.id.listview)).getEditId();
		ListAdapter openedRows = ((ListView) opened.findViewById(R.id.listview)).getAdapter();
		int code = -1;
		for (int i = 0; i < openedRows.getCount(); i++) {
			HolidayTask h = (HolidayTask) openedRows.getItem(i);
			code = h.id == open ? h.holidayCode : code;
		}
		assertEquals(1, code);
	}

	/** holiday_pro filled from assets/holiday.xml at the first start; a server push updates a holiday from the server. */
	@Test
	public void holidaysComeFromAssetsAndAServerPushUpdatesOne() {
		HolidayService holidays = new HolidayService(app);
		assertEquals(56, holidays.getHolidayList().size());
		for (Holiday h : holidays.getHolidayList()) {
			assertTrue(h.title, app.getResources().getIdentifier(h.title, "string", app.getPackageName()) != 0);
		}
		assertEquals(-1, holidays.getHolidayByCode(20).version);

		AppServer.start();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-" + UUID.randomUUID());
		long me = Long.valueOf(new DaJsonServiceImpl().createNewClient(DeviceUtil.getDeviceId(app)).t.getId());
		Setting.setServerId(app, me);
		FriendDBService friends = new FriendDBService(app);
		Friend self = friends.getFriendById(IFriendDBService.MEID);
		self.setServerId(String.valueOf(me));
		friends.updateFriend(self);
		ServiceController<AssistantService> service = Robolectric.buildService(AssistantService.class).create();
		try {
			AppServer.push("1 " + A + "INTENT_ACTION_UPDATE_HOLIDAY", me);
			AppServer.push("20 " + A + "INTENT_ACTION_UPDATE_HOLIDAY", me);
			for (int i = 0; i < 100 && (holidays.getHolidayByCode(20).version != 1 || holidays.getHolidayByCode(1).version != 1); i++) {
				Host.settle(50);
			}
			Holiday newYear = holidays.getHolidayByCode(1);
			assertEquals(1, newYear.version);
			assertEquals("元旦", newYear.serverTitle);
			assertEquals("新年快乐！", newYear.content);
			assertTrue(new File(newYear.imagePath).length() > 0);
			assertTrue(new File(newYear.welcomeImagePath).length() > 0);
			Holiday spring = holidays.getHolidayByCode(20);
			assertEquals(1, spring.version);
			assertEquals("春节快乐，阖家幸福！", spring.content);
		} finally {
			service.destroy();
		}
	}
}
