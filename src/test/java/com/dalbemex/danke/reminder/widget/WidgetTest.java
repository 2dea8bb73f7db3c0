package com.dalbemex.danke.reminder.widget;

import static com.dalbemex.danke.reminder.Host.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.widget.service.TaskRemoteAdapterService;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.LauncherWidgetManager.class)
public class WidgetTest {

	/** The launcher's side of AppWidgetManager.updateAppWidget(ComponentName, views), which Robolectric leaves out: every widget of the provider gets the views. */
	@Implements(AppWidgetManager.class)
	public static class LauncherWidgetManager extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		System.clearProperty("iflytek.speech.text");
	}

	private Task taskWithSubject(String subject) {
		for (Task t : new TaskService(app).getAllTasks()) {
			if (subject.equals(t.subject)) {
				return t;
			}
		}
		return null;
	}

	/** Typed: "+" opens the quick-add window; its time button opens the picker; the typed text is saved as a task of today. */
	@Test
	public void typedQuickAddSavesTheTask() throws Exception {
		WidgetFloatActivity window = Robolectric.buildActivity(WidgetFloatActivity.class,
				new Intent(app, WidgetFloatActivity.class).putExtra("isVoice", false)).setup().get();
		Host.settle(200);
		window.findViewById(R.id.linear_time_setting).performClick();
		Intent picker = shadowOf(window).getNextStartedActivity();
		assertEquals(AlarmDatePickerActivity.class.getName(), picker.getComponent().getClassName());
		assertTrue(picker.getBooleanExtra("widget", false));

		((EditText) window.findViewById(R.id.edit_voice)).setText("给花浇水");
		window.findViewById(R.id.linear_remind_save).performClick();
		Host.settle(300);
		Task task = taskWithSubject("给花浇水");
		assertEquals(picker.getLongExtra("taskId", 0), task.taskId);
		assertEquals(1, task.categoryId);
		assertTrue(window.isFinishing());
	}

	/** Spoken: the mic opens the speech dialog; the words' time becomes the task's start. */
	@Test
	public void spokenQuickAddTakesTheTimeFromTheWords() throws Exception {
		System.setProperty("iflytek.speech.text", "明天下午三点开会");
		// the stand-in hears the words at once; a speaker takes longer than the window's placeholder insert
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		WidgetFloatActivity window = Robolectric.buildActivity(WidgetFloatActivity.class,
				new Intent(app, WidgetFloatActivity.class).putExtra("isVoice", true)).setup().get();
		Host.settle(300);
		EditText text = window.findViewById(R.id.edit_voice);
		window.findViewById(R.id.linear_remind_save).performClick();
		Host.settle(300);
		Task task = taskWithSubject(text.getText().toString());
		Calendar expected = Calendar.getInstance();
		expected.add(Calendar.DAY_OF_MONTH, 1);
		expected.set(Calendar.HOUR_OF_DAY, 15);
		expected.set(Calendar.MINUTE, 0);
		expected.set(Calendar.SECOND, 0);
		expected.set(Calendar.MILLISECOND, 0);
		assertEquals(expected.getTimeInMillis() / 60000, task.startTime / 60000);
	}

	/** Each of the four widgets shows today's date, weekday and lunar date, and lists the tasks; its buttons open the app and the quick add. */
	@Test
	public void widgetsShowDateLunarDateAndTasks() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		String today = new SimpleDateFormat("yyyy-MM-dd  E", Locale.CHINESE).format(new Date());
		View widget = null;
		for (Class<? extends AppWidgetProvider> type : Arrays.asList(BigWidget42.class, BigWidget43.class, BigWidget44.class, BigWidget45.class)) {
			widget = widgets.getViewFor(widgets.createWidget(type, R.layout.widget_l_sdk11));
			assertEquals(today, ((TextView) widget.findViewById(R.id.weekday)).getText().toString());
			assertTrue(((TextView) widget.findViewById(R.id.my_date)).getText().toString().matches("今天  +\\S+月\\S+"));
		}
		widget.findViewById(R.id.add).performClick();
		assertFalse(nextStarted(WidgetFloatActivity.class).getBooleanExtra("isVoice", true));
		widget.findViewById(R.id.my_voice).performClick();
		assertTrue(nextStarted(WidgetFloatActivity.class).getBooleanExtra("isVoice", false));

		// a task added in the app reaches the widget list
		Task task = new Task();
		task.subject = "看电影";
		task.group = GroupMode.LATER;
		task.startTime = task.dueTime = System.currentTimeMillis() + 3600000L;
		task.creationTime = System.currentTimeMillis();
		task.molds = TaskMolds.INVITED.getValue();
		task.categoryId = 1;
		TaskService tasks = new TaskService(app);
		long id = tasks.addTask(task).taskId;
		tasks.refreshTasks();
		Host.settle(50);

		// the list rows, as the launcher asks the adapter service for them
		RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(TaskRemoteAdapterService.class).create().get()
				.onGetViewFactory(new Intent(app, TaskRemoteAdapterService.class));
		rows.onCreate();
		rows.onDataSetChanged();
		View row = null;
		for (int i = 0; i < rows.getCount(); i++) {
			View each = rows.getViewAt(i).apply(app, null);
			if ("看电影".equals(((TextView) each.findViewById(R.id.task_subject)).getText().toString())) {
				row = each;
			}
		}
		row.findViewById(R.id.task_item).performClick();
		Host.settle(50);
		assertEquals(id, nextStarted(MainActivity.class).getLongExtra("taskId", -1));
	}
}
