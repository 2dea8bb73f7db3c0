package com.dalbemex.danke.reminder.activity;

import static com.dalbemex.danke.reminder.Host.queue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.MenuDialog;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Setting;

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
import org.robolectric.shadows.ShadowToast;

/** Browsing the main list and its menu, adding a regular reminder, editing the title inline and copying a task. */
@RunWith(RobolectricTestRunner.class)
public class MainListTest {

	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		noGuideShowing();
	}

	@Test
	public void listIsGroupedByDayAndMenuOpensTheRecycleBin() {
		long later = noonIn(5);
		add("明天开会", noonIn(1), null);
		add("交房租", later, null);
		add("昨天的事", noonIn(-1), null);
		add("已办完", noonIn(-2), TaskStatus.DONE.getValue());
		add("今天买菜", null, null);
		Task birthday = task("远处的生日", noonIn(20), null);
		birthday.categoryId = 4;
		new TaskService(app).addTask(birthday);

		MainActivity a = launch();
		List<String> rows = new ArrayList<>();
		List<String> days = new ArrayList<>();
		for (int i = 1; i < a.returnList().getChildCount(); i++) {
			View row = a.returnList().getChildAt(i);
			rows.add(((TextView) row.findViewById(R.id.task_subject)).getText().toString());
			days.add(((TextView) row.findViewById(R.id.text_also_day_num)).getText().toString());
		}
		// today (no time, newest first), tomorrow, later, then overdue and done; the birthday lies beyond its window
		assertEquals(List.of("今天买菜", "欢迎使用贴心提醒，左右滑动可以完成或删除提醒", "明天开会", "交房租", "昨天的事", "已办完"), rows);
		assertTrue(days.remove(1).matches("\\d\\d:\\d\\d")); // the welcome task shows its time of day
		assertEquals(List.of("今天", "明天", "5", "已过期", "已完成"), days);
		assertEquals("(未注册)", ((TextView) a.findViewById(R.id.txt_home_account)).getText().toString());

		// a tap on a row opens its quick-edit panel
		View row = rowOf(a, "明天开会");
		row.findViewById(R.id.storkeLayout).performClick();
		Host.settle(100);
		assertEquals(View.VISIBLE, rowOf(a, "明天开会").findViewById(R.id.quickEditLayout).getVisibility());

		// MENU opens the menu across the screen; its recycle-bin entry opens the recycle bin
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Dialog menu = ShadowDialog.getLatestDialog();
		assertTrue(menu instanceof MenuDialog && menu.isShowing());
		Host.settle(50);
		assertEquals(a.getWindow().getDecorView().getWidth(), menu.getWindow().getDecorView().getWidth());
		menu.findViewById(R.id.layout_menu_recycle).performClick();
		assertEquals(RecoveryActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertFalse(menu.isShowing());
	}

	@Test
	public void secondRunRefreshGuideAndBackTwiceExits() {
		Setting.setSecondRunMainOpen(app, 2); // the main screen was closed once before
		AlarmSetActivity entry = Robolectric.buildActivity(AlarmSetActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		MainActivity a = launch();
		assertEquals("com.dalbemex.danke.reminder.service.DalbemexService",
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		add("新来的提醒", noonIn(1), null);
		app.sendBroadcast(new Intent(AbstractListActivity.INTENT_REFRESH_TASKS_IN_APP));
		Host.settle(200);
		rowOf(a, "新来的提醒").findViewById(R.id.storkeLayout).performClick();
		Host.settle(150);
		// the first opened task of the second run is framed by the detail guide
		Intent guide = shadowOf(a).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		assertFalse(Setting.getAndSetFirstMainDetail(app));
		dismiss(guide);

		back(a); // closes the open task first
		assertEquals(-1, a.returnList().getEditId());
		assertNull(ShadowToast.getTextOfLatestToast());
		back(a);
		assertEquals("再按一次退出贴心提醒", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		back(a);
		assertTrue(a.isFinishing());
	}

	@Test
	public void addRegularReminderSavesItAndQueuesItForTheServer() {
		Setting.setServerId(app, 77);
		MainActivity a = launch();
		a.findViewById(R.id.add).performClick();
		Host.settle(150);
		a.findViewById(R.id.text_regular_remind).performClick();
		Host.settle(150);
		long id = Setting.getEmptyTaskId(app);
		View row = rowOf(a, id);
		EditText title = (EditText) row.findViewById(R.id.et_title);
		assertEquals(View.VISIBLE, title.getVisibility());
		title.setText("买牛奶");
		row.findViewById(R.id.task_edit).performClick();
		Host.settle(250);

		Task saved = new TaskService(app).getTaskById(id);
		assertEquals("买牛奶", saved.subject);
		assertEquals(GroupMode.TODAY, saved.group);
		assertEquals(1, saved.categoryId);
		assertEquals(List.of(Type.PushScheduleAdd + " " + id), queue());
		// a fresh empty task waits for the next add
		assertTrue(Setting.getEmptyTaskId(app) != id);
		assertNotNull(rowOf(a, "买牛奶"));
	}

	@Test
	public void pullingTheListDownAddsOneWithoutServerIdNothingIsQueued() {
		MainActivity a = launch();
		pull(a, 60); // a short pull only shows the header
		assertFalse(com.dalbemex.danke.reminder.util.Global.getInstance().isTaskEdit());
		pull(a, 200);
		assertTrue(com.dalbemex.danke.reminder.util.Global.getInstance().isTaskEdit());
		long id = Setting.getEmptyTaskId(app);
		View row = rowOf(a, id);
		EditText title = (EditText) row.findViewById(R.id.et_title);
		title.setText("   ");
		row.findViewById(R.id.task_edit).performClick();
		Host.settle(150);
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(" ", new TaskService(app).getEmptyTaskById(id).subject);

		title.setText("取快递");
		row.findViewById(R.id.task_edit).performClick();
		Host.settle(250);
		assertEquals("取快递", new TaskService(app).getTaskById(id).subject);
		assertEquals(List.of(), queue());
	}

	@Test
	public void editTitleInlineAndCopyTheTask() {
		Setting.setServerId(app, 77);
		Task t = task("买牛奶", noonIn(1), null);
		t.place = "超市";
		t.placeLatitude = 39.9;
		t.placeLongitude = 116.4;
		t.notes = new ArrayList<>();
		for (String title : new String[] { "全脂", "两盒" }) {
			Notes n = new Notes();
			n.title = title;
			n.createTime = 2000L - t.notes.size(); // newest first
			t.notes.add(n);
		}
		long id = new TaskService(app).addTask(t).taskId;
		MainActivity a = launch();

		rowOf(a, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(150);
		// first run: a task with a place is opened with the route guide over it
		Intent guide = shadowOf(a).getNextStartedActivity();
		assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
		dismiss(guide);
		View row = rowOf(a, id);
		row.findViewById(R.id.task_edit).performClick();
		Host.settle(150);
		EditText title = (EditText) row.findViewById(R.id.et_title);
		assertEquals("买牛奶", title.getText().toString());
		title.setText("买面包");
		row.findViewById(R.id.task_edit).performClick();
		Host.settle(250);
		assertEquals("买面包", new TaskService(app).getTaskById(id).subject);
		assertEquals(List.of(Type.UpdateScheduleSubject + " " + id), queue());

		rowOf(a, id).findViewById(R.id.storkeLayout).performLongClick();
		String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(noonIn(1));
		String day = String.format("%1$tY年%1$tm月%1$td日 12:00", c);
		assertTrue(clip, clip.endsWith("提醒：买面包\n时间：" + day + "\n地点：超市\n备注：1、全脂\n2、两盒\n"));
		assertEquals(50L, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void rules_groupByDayAgainstNow() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(2024, Calendar.MARCH, 10, 20, 0);
		long now = c.getTimeInMillis();
		c.set(2024, Calendar.MARCH, 11, 0, 0);
		long tomorrow = c.getTimeInMillis();
		c.set(2024, Calendar.MARCH, 12, 0, 0);
		long dayAfter = c.getTimeInMillis();
		assertEquals(GroupMode.OVERDUE, group(now - 60000, null, now));
		assertEquals(GroupMode.TODAY, group(now, null, now));
		assertEquals(GroupMode.TODAY, group(tomorrow - 1, null, now));
		assertEquals(GroupMode.TOMORROW, group(tomorrow, null, now));
		assertEquals(GroupMode.TOMORROW, group(dayAfter - 1, null, now));
		assertEquals(GroupMode.LATER, group(dayAfter, null, now));
		assertEquals(GroupMode.TODAY, group(null, null, now)); // no time: today's list
		assertEquals(GroupMode.DONE, group(dayAfter, TaskStatus.DONE.getValue(), now));
	}

	private static GroupMode group(Long start, Integer status, long now) {
		Task t = task("x", start, status);
		return com.dalbemex.danke.reminder.util.TaskUtil.getTaskGroupMode(t, now);
	}

	/** A tap anywhere on a guide overlay closes it. */
	private static void dismiss(Intent guide) {
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
		g.findViewById(R.id.rela).performClick();
		assertTrue(g.isFinishing());
	}

	/** GuideActivity shows one guide at a time through a static flag that a guide left open by another test would keep set. */
	public static void noGuideShowing() {
		try {
			java.lang.reflect.Field f = GuideActivity.class.getDeclaredField("isShown");
			f.setAccessible(true);
			f.set(null, false);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private MainActivity launch() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(100);
		return a;
	}

	/** Drags the list down by {@code dy} pixels from its top and lets go. */
	private static void pull(MainActivity a, int dy) {
		android.widget.ListView list = a.returnList();
		long t = android.os.SystemClock.uptimeMillis();
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 100, 20, 0));
		for (int y = 10; y <= dy; y += 10) {
			list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 100, 20 + y, 0));
		}
		list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + dy + 10, android.view.MotionEvent.ACTION_UP, 100, 20 + dy, 0));
		Host.settle(150);
	}

	private static void back(MainActivity a) {
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	private static View rowOf(MainActivity a, Object key) {
		for (int i = 0; i < a.returnList().getChildCount(); i++) {
			View row = a.returnList().getChildAt(i);
			View s0 = row.findViewById(R.id.storkeLayout);
			TextView subject = row.findViewById(R.id.task_subject);
			if (s0 != null && (key.equals(s0.getTag()) || key.equals(subject.getText().toString()))) {
				return row;
			}
		}
		return null;
	}

	private long add(String subject, Long start, Integer status) {
		return new TaskService(app).addTask(task(subject, start, status)).taskId;
	}

	private static Task task(String subject, Long start, Integer status) {
		Task t = new Task();
		t.subject = subject;
		t.startTime = start;
		t.status = status;
		t.categoryId = 1;
		t.molds = TaskMolds.INVITED.getValue();
		t.creationTime = System.currentTimeMillis();
		return t;
	}

	/** Noon, {@code days} days from today. */
	static long noonIn(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_YEAR, days);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
