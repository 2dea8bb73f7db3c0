package com.dalbemex.danke.reminder.receiver;

import static com.dalbemex.danke.reminder.Host.alarmFor;
import static com.dalbemex.danke.reminder.Host.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.EndCallPutoffRemindActivity;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.SettingActivity;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.common.db.CategoryService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.ui.ReminderFloatView;

import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** A phone with a SIM that sends text messages. */
	private void simReady() {
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		ShadowServiceManager.addBinderService("isms", ISms.class, new ISmsImplBase() {
			@Override
			public int getPreferredSmsSubscription() {
				return 1;
			}

			@Override
			public boolean isImsSmsSupportedForSubscriber(int subId) {
				return false;
			}
		});
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_READY);
	}

	/** A ringing call shows the floating window; a tap opens the call-back screen, which texts the caller and adds the task. */
	@Test
	public void incomingCallWindowAddsACallBackTask() throws Exception {
		simReady();
		DalbemexService service = Robolectric.buildService(DalbemexService.class).create().get();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
		List<View> windows = windowManager.getViews();
		View floating = windows.get(windows.size() - 1);
		assertTrue(floating instanceof ReminderFloatView);

		long t = SystemClock.uptimeMillis();
		floating.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		floating.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		assertFalse(windowManager.getViews().contains(floating));
		Intent callBack = shadowOf(app).getNextStartedActivity();
		assertEquals(EndCallPutoffRemindActivity.class.getName(), callBack.getComponent().getClassName());

		EndCallPutoffRemindActivity screen = Robolectric.buildActivity(EndCallPutoffRemindActivity.class, callBack).setup().get();
		ListView options = screen.findViewById(R.id.putoff_options);
		long before = System.currentTimeMillis();
		options.performItemClick(options.getAdapter().getView(0, null, options), 0, 0);
		assertEquals("13800138000", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		Task task = null;
		for (int i = 0; i < 40 && task == null; i++) {
			Host.settle(50);
			for (Task each : new TaskService(app).getAllTasks()) {
				if (each.subject.contains("13800138000")) {
					task = each;
				}
			}
		}
		assertTrue(task.startTime >= before + 15 * 60000L && task.startTime <= System.currentTimeMillis() + 15 * 60000L);
		assertEquals(task.startTime, task.dueTime);
	}
	private Task addTask(String subject, long start, RepeatEnum repeat) {
		Task task = new Task();
		task.subject = subject;
		task.group = GroupMode.LATER;
		task.startTime = start;
		task.dueTime = start;
		task.repeat = new Repeat(repeat);
		task.molds = TaskMolds.INVITED.getValue();
		task.categoryId = new CategoryService(app).getDefault(app).id;
		task.creationTime = System.currentTimeMillis();
		return new TaskService(app).addTask(task);
	}

	private ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	/** At its start time a daily task moves to the next day, a new day regroups a passed task, a boot sets the alarms again. */
	@Test
	public void startTimeDayStartAndBootKeepTasksAndAlarmsInLine() throws Exception {
		long start = System.currentTimeMillis() + 300;
		long daily = addTask("吃药", start, RepeatEnum.ONCEPERDAY).taskId;
		long once = addTask("取票", start, RepeatEnum.ONCE).taskId;
		assertEquals(start, alarmFor("CHECK_TASK", daily).triggerAtTime);
		Thread.sleep(400);

		alarmFor("CHECK_TASK", daily).operation.send();
		Host.settle(50);
		TaskService tasks = new TaskService(app);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis(start);
		next.add(Calendar.DAY_OF_MONTH, 1);
		long tomorrow = next.getTimeInMillis();
		assertEquals(tomorrow, (long) tasks.getTaskById(daily).startTime);
		assertEquals(tomorrow, alarmFor("TASK_ALERT", daily).triggerAtTime);

		app.sendBroadcast(new Intent(Intent.ACTION_DATE_CHANGED));
		Host.settle(50);
		assertEquals(GroupMode.OVERDUE, tasks.getTaskById(once).group);

		tasks.registerPutOffRemind(tasks.getTaskById(daily), start + 600000L);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) {
			am.cancel(a.operation);
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Host.settle(50);
		assertEquals(tomorrow, alarmFor("TASK_ALERT", daily).triggerAtTime);
		assertEquals(tomorrow, alarmFor("CHECK_TASK", daily).triggerAtTime);
		assertEquals(start + 600000L, alarmFor("TASK_PUT_OFF", daily).triggerAtTime);
		assertNull(alarmFor("TASK_ALERT", once));
		assertEquals(DalbemexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/** The status-bar notice switched on in the settings shows the next task; its buttons step, add, speak and open. */
	@Test
	public void statusBarNoticeShowsNextTaskAndItsButtonsWork() throws Exception {
		// the user has done the welcome task
		TaskService tasks = new TaskService(app);
		for (Task welcome : tasks.getAllTasks()) {
			welcome.status = TaskStatus.DONE.getValue();
			tasks.updateTask(welcome);
		}
		long first = addTask("晨跑", System.currentTimeMillis() + 3600000L, RepeatEnum.ONCE).taskId;
		long second = addTask("午饭", System.currentTimeMillis() + 7200000L, RepeatEnum.ONCE).taskId;
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		settings.findViewById(R.id.keep_in_status_bar).performClick();
		assertEquals("晨跑", noticeTitle());

		noticeView().findViewById(R.id.widget_next_btn).performClick();
		Host.settle(50);
		assertEquals("午饭", noticeTitle());

		noticeView().findViewById(R.id.widget_sheduling_btn).performClick();
		Host.settle(50);
		assertTrue(nextStarted(MainActivity.class).getBooleanExtra("isAdd", false));
		noticeView().findViewById(R.id.widget_voice_btn).performClick();
		Host.settle(50);
		assertTrue(nextStarted(WidgetFloatActivity.class).getBooleanExtra("isVoice", false));
		notice().contentIntent.send();
		Host.settle(50);
		assertEquals(second, nextStarted(MainActivity.class).getLongExtra("taskId", -1));

		// a new earlier task refreshes the notice
		addTask("买菜", System.currentTimeMillis() + 1800000L, RepeatEnum.ONCE);
		tasks.refreshTasks();
		Host.settle(50);
		assertEquals("买菜", noticeTitle());
	}

	private Notification notice() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(111100);
	}

	private View noticeView() {
		return notice().contentView.apply(app, null);
	}

	private String noticeTitle() {
		return ((TextView) noticeView().findViewById(R.id.notice_main_content_title)).getText().toString();
	}
}
