package com.dalbemex.danke.reminder.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Setting;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SwipeTest {
	private Application app;
	private TaskService tasks;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		tasks = new TaskService(app);
	}

	private long addTask(String subject, Long start) {
		Task task = new Task();
		task.subject = subject;
		task.categoryId = 1;
		task.group = GroupMode.TODAY;
		task.molds = TaskMolds.INVITED.getValue();
		task.startTime = start;
		task.creationTime = System.currentTimeMillis();
		return tasks.addTask(task).taskId;
	}

	/** The shown view with this id in the task's row of the list (the rows tag these views with the task id). */
	private static View find(ListView list, int lineId, long taskId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View line = list.getChildAt(i).findViewById(lineId);
			if (line != null && line.isShown() && Long.valueOf(taskId).equals(line.getTag())) {
				return line;
			}
		}
		return null;
	}

	/** Lets the screen's clock run on: the swipe and move animations are all on the main thread. */
	private static void after(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A finger drawn sideways across the view by dx, handed to the screen's view tree at root (the list or window). */
	private static void swipe(View root, View view, float dx) {
		int[] at = new int[2];
		int[] rootAt = new int[2];
		view.getLocationInWindow(at);
		root.getLocationInWindow(rootAt);
		float x = at[0] - rootAt[0] + view.getWidth() / 2f;
		float y = at[1] - rootAt[1] + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		int steps = (int) Math.abs(dx / 4);
		for (int i = 1; i <= steps; i++) {
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 8, MotionEvent.ACTION_MOVE, x + dx * i / steps, y, 0));
		}
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + steps * 8 + 8, MotionEvent.ACTION_UP, x + dx, y, 0));
	}

	@Test
	public void swipeRightCompletesAndSwipeRightAgainUndoes() {
		long id = addTask("交电费", null);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		ListView list = main.returnList();
		View line = find(list, R.id.storkeLayout, id);
		swipe(list, line, list.getWidth() * 0.6f);
		after(1500);
		Task done = tasks.getTaskById(id);
		assertEquals(TaskStatus.DONE.getValue(), (int) done.status);
		assertEquals(GroupMode.DONE, done.group);

		swipe(list, find(list, R.id.storkeLayout, id), list.getWidth() * 0.6f);
		after(1500);
		Task undone = tasks.getTaskById(id);
		assertEquals(TaskStatus.UNCHECKED.getValue(), (int) undone.status);
		assertEquals(GroupMode.TODAY, undone.group);
	}

	@Test
	public void swipeLeftDeletesAndCrossSwipeClearsTheTime() {
		long gone = addTask("扔掉的提醒", null);
		long timed = addTask("看医生", System.currentTimeMillis() + 3 * 3600000L);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		ListView list = main.returnList();
		swipe(list, find(list, R.id.storkeLayout, gone), -list.getWidth() * 0.6f);
		Host.settle(600);
		assertEquals(TaskStatus.DELETED.getValue(), (int) tasks.getTaskById(gone).status);

		find(list, R.id.storkeLayout, timed).performClick();
		Host.settle(300);
		View time = find(list, R.id.txt_item_show_time, timed);
		swipe(list, time, -list.getWidth() * 0.6f);
		Host.settle(600);
		Task cleared = tasks.getTaskById(timed);
		assertNull(cleared.startTime);
		assertEquals(TaskStatus.UNCHECKED.getValue(), (int) cleared.status);
	}

	@Test
	public void crossSwipesPastTheThresholdClearPlaceAndPhoto() throws Exception {
		Task task = new Task();
		task.subject = "去公园拍照";
		task.categoryId = 1;
		task.group = GroupMode.TODAY;
		task.molds = TaskMolds.INVITED.getValue();
		task.place = "中山公园";
		task.placeLatitude = 39.91;
		task.placeLongitude = 116.39;
		task.locationReminde = true;
		task.lrTime = System.currentTimeMillis() + 86400000L;
		task.stampType = TaskStampType.PHOTO;
		task.stampValue = "park";
		task.creationTime = System.currentTimeMillis();
		long id = tasks.addTask(task).taskId;
		File photo = new File(Config.getStampTempPath(), "park");
		photo.getParentFile().mkdirs();
		new FileOutputStream(photo).close();
		// the picture's size follows the screen size the launch screen stores
		DisplayMetrics screen = app.getResources().getDisplayMetrics();
		Setting.setScreenSize(app, screen.widthPixels, screen.heightPixels);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		ListView list = main.returnList();
		find(list, R.id.storkeLayout, id).performClick();
		Host.settle(300);
		// a short swipe slides the place back and keeps it
		swipe(list, find(list, R.id.txt_item_show_placle, id), -list.getWidth() * 0.15f);
		Host.settle(400);
		assertEquals("中山公园", tasks.getTaskById(id).place);

		swipe(list, find(list, R.id.txt_item_show_placle, id), list.getWidth() * 0.6f);
		Host.settle(400);
		Task noPlace = tasks.getTaskById(id);
		assertNull(noPlace.place);
		assertNull(noPlace.placeLatitude);
		assertFalse(noPlace.locationReminde);
		assertNull(noPlace.lrTime);
		assertEquals(TaskStampType.PHOTO, noPlace.stampType);

		swipe(list, find(list, R.id.img_item_show_pic, id), -list.getWidth() * 0.6f);
		Host.settle(400);
		Task noPhoto = tasks.getTaskById(id);
		assertNull(noPhoto.stampType);
		assertNull(noPhoto.stampValue);
		assertFalse(photo.exists());
	}

	@Test
	public void crossSwipeInTheQuickAddClearsThePickedTime() {
		WidgetFloatActivity add = Robolectric.buildActivity(WidgetFloatActivity.class).setup().get();
		Host.settle(300);
		add.findViewById(R.id.linear_time_setting).performClick();
		ShadowActivity.IntentForResult toPicker = shadowOf(add).getNextStartedActivityForResult();
		AlarmDatePickerActivity picker = Robolectric.buildActivity(AlarmDatePickerActivity.class, toPicker.intent)
				.setup().get();
		picker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		ShadowDialog.getLatestDialog().findViewById(R.id.will_not_ring_i_know).performClick();
		// the dialog lets the picker save and close half a second later
		after(600);
		shadowOf(add).receiveResult(toPicker.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Host.settle(100);
		long id = toPicker.intent.getLongExtra("taskId", -1);
		assertNotNull(tasks.getEmptyTaskById(id).startTime);
		View time = add.findViewById(R.id.txt_show_time);
		assertTrue(time.isShown());

		swipe(add.getWindow().getDecorView(), time, -160);
		Host.settle(400);
		assertNull(tasks.getEmptyTaskById(id).startTime);
		assertFalse(add.findViewById(R.id.linear_time_content).isShown());
	}
}
