package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.InviteStatus;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class RecycleAndInviteTest {
	private Application app;
	private TaskService tasks;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		tasks = new TaskService(app);
	}

	private long addTask(String subject, Long start, Integer status, long creator) {
		Task task = new Task();
		task.subject = subject;
		task.categoryId = 1;
		task.group = GroupMode.TODAY;
		task.molds = TaskMolds.INVITED.getValue();
		task.startTime = start;
		task.status = status;
		task.creator = creator;
		task.creationTime = System.currentTimeMillis();
		return tasks.addTask(task).taskId;
	}

	private static View row(ListView list, int viewId, long taskId) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View v = list.getChildAt(i).findViewById(viewId);
			if (v != null && Long.valueOf(taskId).equals(v.getTag())) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void twoShakesClearDoneAndOverdueTasks() throws Exception {
		long done = addTask("已办完", null, TaskStatus.DONE.getValue(), 0);
		long overdue = addTask("过期了", System.currentTimeMillis() - 2 * 86400000L, null, 0);
		long open = addTask("还要做", null, null, 0);
		assertEquals(GroupMode.OVERDUE, tasks.getTaskById(overdue).group);
		Setting.setShakeOverdueTask(app, true);
		SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);

		Robolectric.buildActivity(MainActivity.class).setup();
		Host.settle(200);
		// rest, then two jerks of the phone a little apart (the detector compares samples >= 70 ms apart)
		float[][] readings = { {0, 0, 9.8f}, {60, 0, 9.8f}, {-60, 0, 9.8f} };
		for (float[] values : readings) {
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder().setSensor(accelerometer).setValues(values).build());
			Thread.sleep(80);
		}
		Host.settle(200);
		assertEquals(TaskStatus.DELETED.getValue(), (int) tasks.getTaskById(done).status);
		assertEquals(TaskStatus.DELETED.getValue(), (int) tasks.getTaskById(overdue).status);
		assertEquals(TaskStatus.UNCHECKED.getValue(), (int) tasks.getTaskById(open).status);
	}

	@Test
	public void recycleBinRestoresDeletesAndEmpties() {
		long restored = addTask("找回来", null, TaskStatus.DELETED.getValue(), 0);
		long removed = addTask("删掉它", null, TaskStatus.DELETED.getValue(), 0);
		long emptied = addTask("清空它", null, TaskStatus.DELETED.getValue(), 0);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(200);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		ShadowDialog.getLatestDialog().findViewById(R.id.layout_menu_recycle).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(RecoveryActivity.class.getName(), started.getComponent().getClassName());

		RecoveryActivity bin = Robolectric.buildActivity(RecoveryActivity.class, started).setup().get();
		Host.settle(200);
		ListView list = (ListView) bin.findViewById(R.id.lv_events);
		assertEquals(3, list.getCount());
		row(list, R.id.revoke, restored).findViewById(R.id.revoke).performClick();
		Host.settle(200);
		row(list, R.id.real_delete, removed).findViewById(R.id.real_delete).performClick();
		Host.settle(200);
		assertEquals(TaskStatus.UNCHECKED.getValue(), (int) tasks.getTaskById(restored).status);
		assertNull(tasks.getTaskById(removed));
		assertEquals(1, list.getCount());

		bin.findViewById(R.id.text_clear).performClick();
		Host.settle(200);
		assertNull(tasks.getTaskById(emptied));
		assertNotNull(tasks.getTaskById(restored));
		assertEquals(0, list.getCount());
	}

	@Test
	public void openingAnInvitationMarksItReadAndFeedbackIsReviewed() {
		Task invite = new Task();
		invite.subject = "周末爬山";
		invite.categoryId = 1;
		invite.group = GroupMode.TODAY;
		invite.molds = TaskMolds.INVITED.getValue();
		invite.creator = 900L;
		invite.serverId = 7001L;
		invite.creationTime = System.currentTimeMillis();
		long invited = tasks.addTask(invite).taskId;
		assertEquals(InviteStatus.NoResponding, tasks.getTaskById(invited).inviteStatus);
		long mine = addTask("我发起的聚会", null, null, 0);
		SchedulingEventDBService events = new SchedulingEventDBService(app);
		SchedulingEvent reply = new SchedulingEvent();
		reply.type = SchedulingType.TASKFB.getValue();
		reply.taskId = (int) mine;
		reply.userName = "小张";
		reply.title = "我会准时到";
		reply.state = 0;
		events.addEvent(reply);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(200);
		ListView list = main.returnList();
		row(list, R.id.storkeLayout, invited).findViewById(R.id.storkeLayout).performClick();
		Host.settle(200);
		assertEquals(InviteStatus.Readed, tasks.getTaskById(invited).inviteStatus);

		View feedback = row(list, R.id.storkeLayout, mine).findViewById(R.id.execBtn);
		assertTrue(feedback.isShown());
		feedback.performClick();
		Host.settle(200);
		ListView replies = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_dlg_content);
		assertEquals(1, replies.getAdapter().getCount());
		ShadowDialog.getLatestDialog().findViewById(R.id.txt_dlg_sure).performClick();
		Host.settle(200);
		assertEquals(0, events.getEventByTaskIdWithType((int) mine, SchedulingType.TASKFB.getValue()).size());
	}
}
