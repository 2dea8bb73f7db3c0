package com.dalbemex.danke.reminder.util;

import static com.dalbemex.danke.reminder.Host.alarmFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainFloatActivity;
import com.dalbemex.danke.reminder.common.db.TaskPutOffService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.XFService;
import com.dalbemex.danke.reminder.dialog.DelayDialog;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.SleepWhileType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.XFDate;
import com.dalbemex.danke.reminder.model.XFEntity;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.task.ReminderTaskView;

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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class ReminderRulesTest {
	private Application app;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private Task addTask(String subject, long start, int category) {
		Task task = new Task();
		task.subject = subject;
		task.group = GroupMode.LATER;
		task.startTime = start;
		task.dueTime = start;
		task.repeat = new Repeat(RepeatEnum.ONCE);
		task.creationTime = System.currentTimeMillis();
		task.molds = TaskMolds.INVITED.getValue();
		task.categoryId = category;
		return new TaskService(app).addTask(task);
	}

	private Intent nextPopUp() {
		Intent i;
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(MainFloatActivity.class.getName())) {
				return i;
			}
		}
		return null;
	}

	private static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Ring way, volume and vibration: a task's own way, rising volume, silent mode, the ring timeout's auto snooze; the old setting's migration. */
	@Test
	public void ringWayVolumeAndVibrationFollowTheTaskAndTheSettings() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
		Settings.System.putInt(app.getContentResolver(), "mode_ringer_streams_affected", 0xff);
		ReminderTaskView view = ReminderTaskView.getInstance(app);

		// way 3: a minute of ringing in a loop, vibrating, the volume rising from 2 to the task's 6
		Task task = addTask("起床", System.currentTimeMillis() + 3600000L, 1);
		task.ringWay = 3;
		task.ringVolume = 6;
		task.ringIsRise = true;
		task.isVibrate = true;
		task.sleepTimeType = SleepWhileType.FiveMinute.getValue();
		view.ringRing(task, app);
		assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(0, shadowOf(vibrator).getRepeat());
		idle(10);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		long before = System.currentTimeMillis();
		idle(51);
		// the minute is up: quiet, volume back, snoozed for five minutes
		assertEquals(ShadowMediaPlayer.State.END, players.get(players.size() - 1).getState());
		assertTrue(shadowOf(vibrator).isCancelled());
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		long putOff = alarmFor("TASK_PUT_OFF", task.taskId).triggerAtTime;
		assertTrue(putOff >= before + 300000L && putOff <= System.currentTimeMillis() + 300000L);

		// phone silenced: no sound unless the task rings in silent mode; the alarm stream is freed from the ringer mode meanwhile
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 0, 0);
		task.ringIsRise = false;
		view.ringRing(task, app);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		assertEquals(0xff & ~(1 << AudioManager.STREAM_ALARM), Settings.System.getInt(app.getContentResolver(), "mode_ringer_streams_affected"));
		view.stopRing(task.taskId);
		assertEquals(0xff, Settings.System.getInt(app.getContentResolver(), "mode_ringer_streams_affected"));
		task.ringInSilent = true;
		view.ringRing(task, app);
		assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_ALARM));
		view.stopRing(task.taskId);
		assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_ALARM));

		// no way of its own: the settings' way, migrated from the old "ring then vibrate off" (2) to way 3 without vibration
		audio.setStreamVolume(AudioManager.STREAM_SYSTEM, 5, 0);
		Setting.setRingVibrate(app, 2);
		Task plain = addTask("开会", System.currentTimeMillis() + 3600000L, 1);
		shadowOf(vibrator).reset();
		view.ringRing(plain, app);
		assertEquals(3, Setting.getNewRingWay(app));
		assertFalse(shadowOf(vibrator).isVibrating());
		idle(5);
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		view.stopRing(plain.taskId);
	}

	/** The queue of pending pop-ups: one window at a time, the next after it closes; with pop-ups off a notice whose click pops the task. */
	@Test
	public void dueTasksPopOneAtATimeAndWithPopUpsOffThroughTheirNotice() throws Exception {
		long a = addTask("第一件", System.currentTimeMillis() + 3600000L, 1).taskId;
		long b = addTask("第二件", System.currentTimeMillis() + 3600000L, 1).taskId;
		alarmFor("TASK_ALERT", a).operation.send();
		alarmFor("TASK_ALERT", b).operation.send();
		Host.settle(50);
		Intent first = nextPopUp();
		assertEquals(a, first.getLongExtra("taskId", 0));
		assertNull(nextPopUp());

		MainFloatActivity window = Robolectric.buildActivity(MainFloatActivity.class, first).setup().get();
		window.findViewById(R.id.text_iKonw).performClick();
		Intent[] next = new Intent[1];
		// the window asks for the next 500 ms after closing
		assertTrue(Host.waitFor(() -> next[0] != null || (next[0] = nextPopUp()) != null, 5000));
		Intent second = next[0];
		assertEquals(b, second.getLongExtra("taskId", 0));
		window = Robolectric.buildActivity(MainFloatActivity.class, second).setup().get();
		window.findViewById(R.id.text_iKonw).performClick();
		Host.settle(300);

		Setting.setRemind(app, false);
		long c = addTask("第三件", System.currentTimeMillis() + 3600000L, 1).taskId;
		alarmFor("TASK_ALERT", c).operation.send();
		Host.settle(50);
		assertNull(nextPopUp());
		Notification notice = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification((int) c);
		notice.contentIntent.send();
		Host.settle(50);
		assertEquals(c, nextPopUp().getLongExtra("taskId", 0));
	}

	/** Put-off arithmetic: the nine delays of the "later" list, the get-up alarm's snooze, the put-offs kept over a restart. */
	@Test
	public void putOffTimesAddTheChosenDelay() throws Exception {
		long[] minutes = { 5, 10, 15, 30, 60, 120, 180, 720, 1440 };
		final long[] chosen = new long[1];
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		DelayDialog dialog = new DelayDialog(screen, new Handler(Looper.getMainLooper()) {
			@Override
			public void dispatchMessage(Message msg) {
				chosen[0] = (Long) msg.obj;
			}
		});
		for (int i = 0; i < minutes.length; i++) {
			dialog.showDialog(false);
			ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.delay_list);
			long before = System.currentTimeMillis();
			list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
			Host.settle(0);
			idle(1);
			assertTrue("choice " + i, chosen[0] >= before + minutes[i] * 60000L && chosen[0] <= System.currentTimeMillis() + minutes[i] * 60000L);
		}

		// the get-up alarm's "a while later" snoozes by its sleep type
		Task getUp = addTask("起床", System.currentTimeMillis() + 3600000L, 8);
		getUp.sleepTimeType = SleepWhileType.FifTeen.getValue();
		new TaskService(app).updateTask(getUp);
		alarmFor("TASK_ALERT", getUp.taskId).operation.send();
		Host.settle(50);
		MainFloatActivity window = Robolectric.buildActivity(MainFloatActivity.class, nextPopUp()).setup().get();
		long before = System.currentTimeMillis();
		window.findViewById(R.id.getup_continue).performClick();
		long putOff = alarmFor("TASK_PUT_OFF", getUp.taskId).triggerAtTime;
		assertTrue(putOff >= before + 900000L && putOff <= System.currentTimeMillis() + 900000L);

		// after a restart the kept put-offs come back, except a done task's
		TaskService tasks = new TaskService(app);
		Task done = addTask("已完成", System.currentTimeMillis() + 3600000L, 1);
		tasks.registerPutOffRemind(done, System.currentTimeMillis() + 600000L);
		done.status = TaskStatus.DONE.getValue();
		tasks.updateTask(done);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(am).getScheduledAlarms()) {
			am.cancel(alarm.operation);
		}
		tasks.normalizeTaskPutOff();
		assertEquals(putOff, alarmFor("TASK_PUT_OFF", getUp.taskId).triggerAtTime);
		assertNull(alarmFor("TASK_PUT_OFF", done.taskId));
		assertTrue(TaskPutOffService.getInstance(app).getTaskPutOff().isEmpty());
	}

	private long parse(String words, XFDate date, String[] rest) {
		XFAnalyzeUtils utils = new XFAnalyzeUtils();
		String content = words;
		for (XFEntity xf : new XFService(app).getAllXFNorms()) {
			if (content.contains(xf.name)) {
				utils.changeToTimeByString(app, content, xf, date);
				content = utils.returnContent();
			}
		}
		rest[0] = content;
		return utils.returnTime(date, app, content);
	}

	private static Calendar at(int daysLater, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, daysLater);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	/** Spoken times (xfIntelligent norms and XFAnalyzeUtils): day words, morning and afternoon, Chinese numerals, "half", clock digits, repeats, "hours later", "days later" in digits. */
	@Test
	public void spokenTimesAreParsedIntoStartTimes() {
		String[] rest = new String[1];
		XFDate date = new XFDate();
		assertEquals(at(1, 15, 0).getTimeInMillis() / 60000, parse("明天下午三点开会", date, rest) / 60000);
		assertEquals("开会", rest[0]);

		date = new XFDate();
		assertEquals(at(2, 11, 30).getTimeInMillis() / 60000, parse("后天十一点半体检", date, rest) / 60000);
		assertEquals("体检", rest[0]);

		date = new XFDate();
		assertEquals(at(1, 9, 45).getTimeInMillis() / 60000, parse("明天上午9:45面试", date, rest) / 60000);
		assertEquals("面试", rest[0]);

		date = new XFDate();
		Calendar eight = at(0, 8, 0);
		if (eight.getTimeInMillis() < System.currentTimeMillis()) {
			eight.add(Calendar.DAY_OF_MONTH, 1);
		}
		assertEquals(eight.getTimeInMillis() / 60000, parse("每天早上八点吃药", date, rest) / 60000);
		assertTrue(date.isEveryDay);
		assertEquals("吃药", rest[0]);

		date = new XFDate();
		Calendar later = Calendar.getInstance();
		later.add(Calendar.HOUR_OF_DAY, 2);
		assertEquals(later.getTimeInMillis() / 60000, parse("两个小时后给妈妈打电话", date, rest) / 60000, 1);
		assertEquals("给妈妈打电话", rest[0]);

		// a count of days in digits, as the recogniser writes it
		date = new XFDate();
		Calendar parsed = Calendar.getInstance();
		parsed.setTimeInMillis(parse("3天后开会", date, rest));
		assertEquals(at(3, 10, 0).get(Calendar.DAY_OF_YEAR), parsed.get(Calendar.DAY_OF_YEAR));
		assertEquals(10, parsed.get(Calendar.HOUR_OF_DAY));
		assertEquals("开会", rest[0]);

		date = new XFDate();
		assertEquals(0, parse("记得买牛奶", date, rest));
		assertEquals("记得买牛奶", rest[0]);
	}

	/** The incoming-call window opens where the user last dragged it. */
	@Test
	public void callWindowOpensWhereItWasLeft() {
		Setting.setViewPosition(app, 40, 600);
		DalbemexService service = Robolectric.buildService(DalbemexService.class).create().get();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setCallState(TelephonyManager.CALL_STATE_RINGING, "13800138000");
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) windows.get(windows.size() - 1).getLayoutParams();
		assertEquals(40, params.x);
		assertEquals(600, params.y);
	}
}
