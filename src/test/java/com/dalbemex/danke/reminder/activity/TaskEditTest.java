package com.dalbemex.danke.reminder.activity;

import static com.dalbemex.danke.reminder.Host.rowOf;
import static com.dalbemex.danke.reminder.Host.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.TaskPutOffService;
import com.dalbemex.danke.reminder.enums.AlarmPreType;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.receiver.AlertManager;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.ui.NormalTimePicker;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** The get-up alarm; a task's time, date, lunar date, repeat, advance and ring; notes. */
@RunWith(RobolectricTestRunner.class)
public class TaskEditTest {

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		com.dalbemex.danke.reminder.activity.MainListTest.noGuideShowing();
	}

	@Test
	public void addGetUpAlarmAndEditItsTimeCycleAndSnooze() {
		Setting.setServerId(app, 77);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(100);
		a.findViewById(R.id.add).performClick();
		Host.settle(150);
		a.findViewById(R.id.text_get_up_remind).performClick();
		Host.settle(150);
		long id = Setting.getEmptyTaskId(app);
		Task t = new TaskService(app).getEmptyTaskById(id);
		assertEquals(8, t.categoryId);
		assertEquals(RepeatEnum.ONCEPERDAY, t.repeat.getType());
		assertEquals(254, (int) t.repeat.getRepeatKey());
		assertEquals(TaskStampType.STAMP, t.stampType);
		assertEquals("stamp_getup", t.stampValue);
		assertEquals(Setting.getAutoSleep(app), (int) t.sleepTimeType);
		Calendar eight = Calendar.getInstance();
		eight.setTimeInMillis(t.startTime);
		assertEquals(8, eight.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, eight.get(Calendar.MINUTE));
		assertTrue(t.startTime > System.currentTimeMillis() && t.startTime <= System.currentTimeMillis() + 86400000L);

		View row = rowOf(a, id);
		assertEquals("起床闹钟", ((EditText) row.findViewById(R.id.et_title)).getText().toString());
		row.findViewById(R.id.task_edit).performClick();
		Host.settle(250);
		assertEquals(List.of(Type.PushScheduleAdd + " " + id), queue());

		rowOf(a, id).findViewById(R.id.setAlarm).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(GetupTimeSettingActivity.class.getName(), started.getComponent().getClassName());
		GetupTimeSettingActivity g = Robolectric.buildActivity(GetupTimeSettingActivity.class, started).setup().get();
		NormalTimePicker picker = g.findViewById(R.id.getup_timePicker);
		picker.setCurrentHour(6);
		picker.setCurrentMinute(30);

		g.findViewById(R.id.cycle_linear).performClick();
		Intent cycleIntent = shadowOf(g).getNextStartedActivity();
		GetupCycleSettingActivity cycle = Robolectric.buildActivity(GetupCycleSettingActivity.class, cycleIntent).setup().get();
		cycle.findViewById(R.id.select_workday).performClick();
		cycle.findViewById(R.id.img_about_back).performClick();
		shadowOf(g).receiveResult(cycleIntent, shadowOf(cycle).getResultCode(), shadowOf(cycle).getResultIntent());
		assertEquals("工作日", ((TextView) g.findViewById(R.id.cycle_value)).getText().toString());

		g.findViewById(R.id.continue_sleep_linear).performClick();
		Dialog snooze = ShadowDialog.getLatestDialog();
		Host.settle(50);
		ListView times = snooze.findViewById(R.id.holiday_list);
		times.performItemClick(times.getChildAt(2), 2, 2);
		assertFalse(snooze.isShowing());

		// leaving warns once that a silent phone will not ring; "don't show again" saves
		g.findViewById(R.id.img_getup_back).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.will_not_ring_no_more).performClick();
		idle(600);
		assertTrue(g.isFinishing());
		assertFalse(Setting.getWillNotRing(app));
		Task saved = new TaskService(app).getTaskById(id);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(saved.startTime);
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, at.get(Calendar.MINUTE));
		int dow = at.get(Calendar.DAY_OF_WEEK);
		assertTrue(dow != Calendar.SATURDAY && dow != Calendar.SUNDAY);
		assertEquals(RepeatEnum.ONCEPERWEEK, saved.repeat.getType());
		assertEquals(SleepWhileType.FifTeen.getValue(), (int) saved.sleepTimeType);
		assertEquals(saved.startTime, alertAt(id));
		assertEquals(List.of(Type.PushScheduleAdd + " " + id, Type.UpdateScheduleTimeAndRing + " " + id), queue());
	}

	@Test
	public void setTimeDateLunarRepeatAdvanceAndRing() {
		Setting.setServerId(app, 77);
		Setting.setWillNotRing(app, false);
		Task t = new Task();
		t.subject = "开会";
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		t.startTime = MainListTest.noonIn(1);
		long id = new TaskService(app).addTask(t).taskId;
		AlertManager.registerPutOffAlert(app, new TaskService(app).getTaskById(id), System.currentTimeMillis() + 600000L);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(100);
		rowOf(a, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(100);
		rowOf(a, id).findViewById(R.id.setAlarm).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(AlarmDatePickerActivity.class.getName(), started.getComponent().getClassName());
		AlarmDatePickerActivity p = Robolectric.buildActivity(AlarmDatePickerActivity.class, started).setup().get();

		// repeat: weekly, from the simple list
		p.findViewById(R.id.layout_repeat).performClick();
		Intent repeatIntent = shadowOf(p).getNextStartedActivity();
		CustomRepeatActivity repeat = Robolectric.buildActivity(CustomRepeatActivity.class, repeatIntent).setup().get();
		ListView simple = repeat.findViewById(R.id.repeat_simple_setting);
		Host.settle(50);
		simple.performItemClick(simple.getChildAt(2), 2, 2);
		shadowOf(p).receiveResult(repeatIntent, shadowOf(repeat).getResultCode(), shadowOf(repeat).getResultIntent());

		// advance warning: 15 minutes
		p.findViewById(R.id.linear_before_offset).performClick();
		Intent preIntent = shadowOf(p).getNextStartedActivity();
		CustomPreActivity pre = Robolectric.buildActivity(CustomPreActivity.class, preIntent).setup().get();
		ListView presets = pre.findViewById(R.id.pre_simple_setting);
		Host.settle(50);
		presets.performItemClick(presets.getChildAt(2), 2, 2);
		shadowOf(p).receiveResult(preIntent, shadowOf(pre).getResultCode(), shadowOf(pre).getResultIntent());
		assertEquals("提前15分钟", ((TextView) p.findViewById(R.id.text_before)).getText().toString());

		// ring: the first system ring, tried and then taken
		p.findViewById(R.id.layout_set_ring).performClick();
		Intent ringIntent = shadowOf(p).getNextStartedActivity();
		RingSelectActivity ring = Robolectric.buildActivity(RingSelectActivity.class, ringIntent).setup().get();
		Host.settle(50);
		ListView rings = firstListIn(ring.findViewById(R.id.frame_content));
		rings.performItemClick(rings.getChildAt(0), 0, 0);
		Host.settle(50);
		String ringTitle = ((TextView) rings.getChildAt(0).findViewById(R.id.txt_item_view)).getText().toString();
		rings.getChildAt(0).findViewById(R.id.item_check_view).performClick();
		ring.findViewById(R.id.head_back).performClick();
		shadowOf(p).receiveResult(ringIntent, shadowOf(ring).getResultCode(), shadowOf(ring).getResultIntent());

		// date: back to today in the calendar; time 23:59; lunar
		p.findViewById(R.id.layout_time).performClick();
		Dialog calendar = ShadowDialog.getLatestDialog();
		calendar.findViewById(R.id.text_to_today).performClick();
		clickButton(calendar.getWindow().getDecorView(), "确定");
		((android.widget.NumberPicker) p.findViewById(R.id.time_hour_picker)).setValue(23);
		((android.widget.NumberPicker) p.findViewById(R.id.time_minute_picker)).setValue(59);
		p.findViewById(R.id.layout_choice_type).performClick();
		p.findViewById(R.id.head_back).performClick();
		assertTrue(p.isFinishing());

		Calendar when = Calendar.getInstance();
		when.set(Calendar.HOUR_OF_DAY, 23);
		when.set(Calendar.MINUTE, 59);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		if (when.getTimeInMillis() < System.currentTimeMillis()) {
			when.add(Calendar.DAY_OF_YEAR, 7); // the last minute of today is gone: next week
		}
		Task saved = new TaskService(app).getTaskById(id);
		assertEquals(when.getTimeInMillis(), (long) saved.startTime);
		assertEquals(RepeatEnum.ONCEPERWEEK, saved.repeat.getType());
		assertEquals(15, (int) saved.preCount);
		assertEquals(AlarmPreType.MINUTE.getValue(), (int) saved.preUnit);
		assertTrue(saved.isLunar);
		ChineseCalendar.LunarCal lunar = ChineseCalendar.sCalendarSolarToLundar(when.get(Calendar.YEAR),
				when.get(Calendar.MONTH) + 1, when.get(Calendar.DAY_OF_MONTH));
		assertEquals(lunar.month, (int) saved.lunarMonth);
		assertEquals(lunar.day, (int) saved.lunarDay);
		assertEquals(ringTitle, saved.remindRing.ringTitle);
		assertEquals(Long.valueOf(saved.startTime - 15 * 60000L), alertAt(id));
		assertEquals(saved.startTime, alarmOf("com.dalbemex.danke.reminder.INTENT_ACTION_CHECK_TASK", id));
		assertTrue(TaskPutOffService.getInstance(app).getTaskPutOff().isEmpty());
		assertNull(alarmOf("com.dalbemex.danke.reminder.INTENT_ACTION_TASK_PUT_OFF", id));
		assertEquals(List.of(Type.UpdateScheduleTimeAndRing + " " + id), queue());
	}

	/** Advanced repeat: a date end left without a date keeps the old end; a count taken again after a date is the count. */
	@Test
	public void customRepeatEndByDateOrCount() {
		Task t = new Task();
		t.subject = "周会";
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		t.startTime = MainListTest.noonIn(1);
		long id = new TaskService(app).addTask(t).taskId;
		Intent open = new Intent(app, CustomRepeatActivity.class).putExtra("taskId", id).putExtra("tempTime", t.startTime)
				.putExtra("repeat", new TaskService(app).getTaskById(id).repeat);
		CustomRepeatActivity r = Robolectric.buildActivity(CustomRepeatActivity.class, open).setup().get();
		r.findViewById(R.id.text_send).performClick(); // advanced settings
		r.findViewById(R.id.linear_appoint_time).performClick();
		clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消");
		r.findViewById(R.id.select_weeked).performClick(); // any other choice rebuilds the summary

		((EditText) r.findViewById(R.id.repeat_occur_after_time)).setText("3");
		r.findViewById(R.id.repeat_occur_after_radio).performClick();
		r.findViewById(R.id.linear_appoint_time).performClick();
		clickButton(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定");
		r.findViewById(R.id.repeat_occur_after_radio).performClick();
		r.findViewById(R.id.img_setting).performClick(); // hides the keyboard
		r.findViewById(R.id.img_setting).performClick();
		Repeat repeat = shadowOf(r).getResultIntent().getParcelableExtra("repeat");
		assertEquals(EndType.Times, repeat.getEndType());
		assertEquals(3L, (long) repeat.getEndKey());
	}

	@Test
	public void writeNotesByHandAndByVoice() {
		Setting.setServerId(app, 77);
		Task t = new Task();
		t.subject = "出差";
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		long id = new TaskService(app).addTask(t).taskId;
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(100);
		rowOf(a, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(100);
		rowOf(a, id).findViewById(R.id.setNotes).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(NotesActivity.class.getName(), started.getComponent().getClassName());
		org.robolectric.android.controller.ActivityController<NotesActivity> nc =
				Robolectric.buildActivity(NotesActivity.class, started).setup();
		NotesActivity n = nc.get();
		EditText edit = n.findViewById(R.id.edit_add_notes);

		edit.setText("带身份证");
		n.findViewById(R.id.save_add_notes).performClick();
		edit.setText("  ");
		n.findViewById(R.id.save_add_notes).performClick(); // blank: refused
		System.setProperty("iflytek.speech.text", "记得带雨伞。");
		try {
			n.findViewById(R.id.img_voice_edit_input).performClick();
			idle(100);
		} finally {
			System.clearProperty("iflytek.speech.text");
		}
		assertEquals("记得带雨伞", edit.getText().toString());
		n.findViewById(R.id.save_add_notes).performClick();
		Host.settle(50);
		assertEquals(2, ((ListView) n.findViewById(R.id.lv_events)).getAdapter().getCount());

		nc.pause().stop().destroy();
		List<String> titles = new ArrayList<>();
		for (com.dalbemex.danke.reminder.model.Notes note : new com.dalbemex.danke.reminder.common.db.NotesService(app).getNotesByTaksId(id)) {
			titles.add(note.title);
		}
		assertEquals(List.of("记得带雨伞", "带身份证"), titles); // newest first
		assertEquals(List.of(Type.PushScheduleItemChange + " " + id), queue());

		// the read-only list of the pop-up shows them too
		Intent read = new Intent(app, NoteActivity.class).putExtra("taskId", id);
		NoteActivity view = Robolectric.buildActivity(NoteActivity.class, read).setup().get();
		assertEquals(2, ((ListView) view.findViewById(R.id.notes_listview)).getAdapter().getCount());
	}

	@Test
	public void aPastTimeOrAnAdvanceAsLongAsTheRepeatIsQueried() {
		Setting.setWillNotRing(app, false);
		Task t = new Task();
		t.subject = "昨天的会";
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		t.startTime = MainListTest.noonIn(-1);
		long past = new TaskService(app).addTask(t).taskId;
		AlarmDatePickerActivity p = Robolectric.buildActivity(AlarmDatePickerActivity.class,
				new Intent(app, AlarmDatePickerActivity.class).putExtra("taskId", past)).setup().get();
		p.findViewById(R.id.head_back).performClick();
		Dialog check = ShadowDialog.getLatestDialog();
		assertTrue(check.isShowing());
		assertEquals(app.getString(R.string.check_alarm_time_tio_late), ((TextView) check.findViewById(R.id.delay_reminder_for)).getText().toString());
		check.findViewById(R.id.time_setting_cancel).performClick();
		assertFalse(p.isFinishing());

		t = new Task();
		t.subject = "每天吃药";
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		t.startTime = MainListTest.noonIn(2);
		t.repeat = new com.dalbemex.danke.reminder.model.Repeat(RepeatEnum.ONCEPERDAY);
		t.preCount = 1;
		t.preUnit = AlarmPreType.DAY.getValue();
		long daily = new TaskService(app).addTask(t).taskId;
		p = Robolectric.buildActivity(AlarmDatePickerActivity.class,
				new Intent(app, AlarmDatePickerActivity.class).putExtra("taskId", daily)).setup().get();
		p.findViewById(R.id.head_back).performClick();
		check = ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.check_alarm_time_tio_late_100), ((TextView) check.findViewById(R.id.delay_reminder_for)).getText().toString());
		check.findViewById(R.id.time_setting_continue).performClick(); // save it anyway
		idle(600);
		assertTrue(p.isFinishing());
		assertEquals(Long.valueOf(MainListTest.noonIn(1)), alertAt(daily)); // a day before
	}

	@Test
	public void rules_nextOccurrenceOfARepeat() {
		com.dalbemex.danke.reminder.model.Repeat monWed = new com.dalbemex.danke.reminder.model.Repeat(RepeatEnum.ONCEPERWEEK);
		monWed.setIsCustom(true);
		monWed.setRepeatKeyWithDayOfWeek(Calendar.MONDAY, true);
		monWed.setRepeatKeyWithDayOfWeek(Calendar.WEDNESDAY, true);
		assertEquals(day(2024, 3, 6, 8), next(day(2024, 3, 4, 8), monWed)); // Monday -> Wednesday
		monWed.setRate(2);
		assertEquals(day(2024, 3, 18, 8), next(day(2024, 3, 6, 8), monWed)); // every other week

		com.dalbemex.danke.reminder.model.Repeat monthly = new com.dalbemex.danke.reminder.model.Repeat(RepeatEnum.ONCEPERMONTH);
		monthly.setIsCustom(true);
		assertEquals(day(2024, 2, 29, 9), next(day(2024, 1, 31, 9), monthly)); // to the month's last day

		com.dalbemex.danke.reminder.model.Repeat times = new com.dalbemex.danke.reminder.model.Repeat(RepeatEnum.ONCEPERDAY);
		times.setEndType(com.dalbemex.danke.reminder.enums.EndType.Times);
		times.setEndKey(3L);
		assertEquals(day(2024, 5, 2, 7), next(day(2024, 5, 1, 7), times));
		assertEquals(2L, (long) times.getEndKey());
		times.setEndKey(1L);
		assertEquals(day(2024, 5, 1, 7), next(day(2024, 5, 1, 7), times)); // the last time: no next one

		com.dalbemex.danke.reminder.model.Repeat until = new com.dalbemex.danke.reminder.model.Repeat(RepeatEnum.ONCEPERWEEK);
		until.setEndType(com.dalbemex.danke.reminder.enums.EndType.DateTime);
		until.setEndKey(day(2024, 5, 5, 0));
		assertEquals(day(2024, 5, 1, 7), next(day(2024, 5, 1, 7), until)); // past the end date

		Task moon = new Task();
		moon.repeat = new com.dalbemex.danke.reminder.model.Repeat(RepeatEnum.ONCEPERYEAR);
		moon.startTime = day(2023, 9, 29, 9); // 八月十五
		moon.isLunar = true;
		moon.lunarYear = 2023;
		moon.lunarMonth = 8;
		moon.lunarDay = 15;
		moon.lunarIsLeap = false;
		assertEquals(day(2024, 9, 17, 9), (long) TaskUtil.getTaskNextStartTimeEx(moon, false));
	}

	@Test
	public void rules_lunarDates() {
		ChineseCalendar.LunarCal newYear = ChineseCalendar.sCalendarSolarToLundar(2024, 2, 10);
		assertEquals(List.of(2024, 1, 1), List.of(newYear.year, newYear.month, newYear.day));
		assertFalse(newYear.isLeap);
		ChineseCalendar.LunarCal leap = ChineseCalendar.sCalendarSolarToLundar(2023, 3, 22); // 闰二月初一
		assertEquals(List.of(2023, 2, 1), List.of(leap.year, leap.month, leap.day));
		assertTrue(leap.isLeap);
		assertEquals(2, com.dalbemex.danke.reminder.util.Lunar.leapMonth(2023));
		Calendar back = ChineseCalendar.sCalendarLundarTointSolar(2023, 2, 1, true);
		assertEquals(List.of(2023, Calendar.MARCH, 22), List.of(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH)));
		back = ChineseCalendar.sCalendarLundarTointSolar(2023, 2, 1, false);
		assertEquals(List.of(2023, Calendar.FEBRUARY, 20), List.of(back.get(Calendar.YEAR), back.get(Calendar.MONTH), back.get(Calendar.DAY_OF_MONTH)));
	}

	private static long next(long start, com.dalbemex.danke.reminder.model.Repeat repeat) {
		Task t = new Task();
		t.startTime = start;
		t.repeat = repeat;
		return TaskUtil.getTaskNextStartTimeEx(t, false);
	}

	private static long day(int y, int m, int d, int hour) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(y, m - 1, d, hour, 0);
		return c.getTimeInMillis();
	}

	private static ListView firstListIn(View v) {
		if (v instanceof ListView) {
			return (ListView) v;
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = firstListIn(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) {
					return l;
				}
			}
		}
		return null;
	}

	private static boolean clickButton(View v, String text) {
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
			return v.performClick();
		}
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				if (clickButton(((android.view.ViewGroup) v).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void idle(long ms) {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
	}

	/** When the alert of a task is set to go off, or null. */
	private Long alertAt(long taskId) {
		return alarmOf("com.dalbemex.danke.reminder.INTENT_ACTION_TASK_ALERT", taskId);
	}

	private Long alarmOf(String action, long taskId) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			Intent i = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(i.getAction()) && i.getLongExtra("taskId", -1) == taskId) {
				return alarm.getTriggerAtMs();
			}
		}
		return null;
	}
}
