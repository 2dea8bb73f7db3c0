package com.dalbemex.danke.reminder.receiver;

import static com.dalbemex.danke.reminder.Host.alarmFor;
import static com.dalbemex.danke.reminder.Host.nextStarted;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.android.internal.telephony.ISmsImplBase;
import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.MainFloatActivity;
import com.dalbemex.danke.reminder.common.db.RemindContactService;
import com.dalbemex.danke.reminder.common.db.TaskPutOffService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.RemindStatus;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;
import com.dalbemex.danke.reminder.model.RemindContact;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.service.impl.MessageSendService;
import com.dalbemex.danke.reminder.task.ReminderTaskView;
import com.dalbemex.danke.reminder.util.Setting;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReminderFiringTest {
	private Application app;
	private final List<ShadowMediaPlayer> players = new ArrayList<>();

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
		// the ring file plays for a second
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private Task addTask(String subject, long start) {
		Task task = new Task();
		task.subject = subject;
		task.group = GroupMode.LATER;
		task.startTime = start;
		task.dueTime = start;
		task.creationTime = System.currentTimeMillis();
		task.isOwner = true;
		return new TaskService(app).addTask(task);
	}

	/** The alarm at the remind time pops the window, rings, vibrates, shows the times-up notice; "I know" closes it. */
	@Test
	public void timeReminderPopsWindowRingsAndIKnowFinishesIt() throws Exception {
		long start = System.currentTimeMillis() + 3600000L;
		long id = addTask("开会", start).taskId;

		ShadowAlarmManager.ScheduledAlarm alarm = alarmFor("TASK_ALERT", id);
		assertEquals(start, alarm.triggerAtTime);
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
		alarm.operation.send();
		Host.settle(100);

		Intent pop = nextStarted(MainFloatActivity.class);
		assertEquals(id, pop.getLongExtra("taskId", 0));
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(players.size() - 1).getState());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notice = shadowOf(nm).getNotification((int) id);
		assertTrue(notice.tickerText.toString().contains("开会"));
		notice.contentIntent.send();
		Host.settle(50);
		assertNotNull(nextStarted(MainActivity.class));

		MainFloatActivity window = Robolectric.buildActivity(MainFloatActivity.class, pop).setup().get();
		assertEquals("开会", ((TextView) window.findViewById(R.id.remind_subject)).getText().toString());
		window.findViewById(R.id.text_iKonw).performClick();
		Host.settle(300);
		assertEquals(TaskStatus.DONE.getValue(), (int) new TaskService(app).getTaskById(id).status);
		assertNull(shadowOf(nm).getNotification((int) id));
		assertTrue(window.isFinishing());
	}

	/** A reminder past its time says so; "I know" tapped while the window still slides in closes it. */
	@Test
	public void lateReminderSaysSoAndIKnowClosesItDuringTheSlideIn() {
		Calendar due = Calendar.getInstance();
		due.add(Calendar.DAY_OF_YEAR, -1);
		due.set(Calendar.MINUTE, 59);
		long id = addTask("交房租", due.getTimeInMillis()).taskId;
		Intent pop = new Intent(app, MainFloatActivity.class).putExtra("taskId", id)
				.putExtra("remind_type", RemindStatus.TimeRemind.getValue());
		ShadowChoreographer.setPaused(true); // frames follow the clock only: 100 ms in, the 400 ms slide-in still runs
		MainFloatActivity window = Robolectric.buildActivity(MainFloatActivity.class, pop).setup().get();
		assertEquals(app.getString(R.string.reminder_time_pass_tip),
				((TextView) window.findViewById(R.id.pop_message_tip)).getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		window.findViewById(R.id.text_iKonw).performClick();
		Host.settle(600);
		assertTrue(window.isFinishing());
	}

	/** The window of a reminder whose task was deleted before it opened just closes. */
	@Test
	public void windowOfATaskDeletedMeanwhileJustCloses() throws Exception {
		long id = addTask("退房", System.currentTimeMillis() + 3600000L).taskId;
		alarmFor("TASK_ALERT", id).operation.send();
		Host.settle(100);
		Intent pop = nextStarted(MainFloatActivity.class);
		new TaskService(app).deleteTaskReally(id);
		assertTrue(Robolectric.buildActivity(MainFloatActivity.class, pop).setup().destroy().get().isFinishing());
	}

	/** When a call ends, the phone is not held up; two seconds later the next waiting reminder shows, and only that one. */
	@Test
	public void afterACallTheWaitingRemindersShowOneAtATime() throws Exception {
		Setting.setNewRingWay(app, 1); // rings until stopped, so no ring's end shows the next
		ReminderTaskView.getInstance(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // past the call state the listener is told at once
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++) {
			ids[i] = addTask("会议" + i, System.currentTimeMillis() + 3600000L).taskId;
			alarmFor("TASK_ALERT", ids[i]).operation.send();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ids[0], nextStarted(MainFloatActivity.class).getLongExtra("taskId", 0));
		assertNull(nextStarted(MainFloatActivity.class)); // the others wait behind the shown one

		org.robolectric.shadows.ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		long before = System.nanoTime();
		phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertTrue(System.nanoTime() - before < 1000000000L);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertEquals(ids[1], nextStarted(MainFloatActivity.class).getLongExtra("taskId", 0));
		assertNull(nextStarted(MainFloatActivity.class));
	}

	/** "later" picks five minutes: a put-off alarm and task_putoff row; it fires as a put-off reminder; "I know" clears it. */
	@Test
	public void putOffRemindsAgainAfterTheChosenDelay() throws Exception {
		long id = addTask("交电费", System.currentTimeMillis() + 3600000L).taskId;
		alarmFor("TASK_ALERT", id).operation.send();
		Host.settle(100);
		MainFloatActivity window = Robolectric.buildActivity(MainFloatActivity.class, nextStarted(MainFloatActivity.class)).setup().get();

		window.findViewById(R.id.text_delay).performClick();
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.delay_list);
		long before = System.currentTimeMillis();
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Host.settle(300);
		assertTrue(window.isFinishing());

		ShadowAlarmManager.ScheduledAlarm putOff = alarmFor("TASK_PUT_OFF", id);
		assertTrue(putOff.triggerAtTime >= before + 300000L && putOff.triggerAtTime <= System.currentTimeMillis() + 300000L);
		assertEquals(1, TaskPutOffService.getInstance(app).getTaskPutOff().size());

		putOff.operation.send();
		Host.settle(100);
		Intent again = nextStarted(MainFloatActivity.class);
		assertEquals(RemindStatus.putOffRemind.getValue(), again.getIntExtra("remind_type", 0));
		assertTrue(TaskPutOffService.getInstance(app).getTaskPutOff().isEmpty());
		window = Robolectric.buildActivity(MainFloatActivity.class, again).setup().get();
		window.findViewById(R.id.text_iKonw).performClick();
		Host.settle(300);
		assertEquals(TaskStatus.DONE.getValue(), (int) new TaskService(app).getTaskById(id).status);
	}
	/** Entering the place's proximity area pops the task as an address reminder; "I know" closes it. */
	@Test
	public void locationReminderPopsNearItsPlace() throws Exception {
		Task task = new Task();
		task.subject = "取快递";
		task.group = GroupMode.LATER;
		task.creationTime = System.currentTimeMillis();
		task.place = "国贸";
		task.placeLatitude = 39.9087;
		task.placeLongitude = 116.4605;
		task.locationReminde = true;
		task.lrTime = System.currentTimeMillis() + 86400000L;
		long id = new TaskService(app).addTask(task).taskId;

		// the proximity alert registered for the task, as the location service fires it on entering
		Intent alert = new Intent(app, LocationRemindeManager.class)
				.setAction("com.dalbemex.danke.reminder.INTENT_ACTION_LOCATION_REMIND").putExtra("taskId", id);
		PendingIntent registered = PendingIntent.getBroadcast(app, (int) id, alert, PendingIntent.FLAG_NO_CREATE);
		assertNotNull(registered);
		registered.send(app, 0, new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
		Host.settle(100);

		Intent pop = nextStarted(MainFloatActivity.class);
		assertEquals(RemindStatus.AddressRemind.getValue(), pop.getIntExtra("remind_type", 0));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getNotification((int) id).tickerText.toString().contains("国贸"));
		MainFloatActivity window = Robolectric.buildActivity(MainFloatActivity.class, pop).setup().get();
		assertEquals("国贸", ((TextView) window.findViewById(R.id.remind_address)).getText().toString());
		window.findViewById(R.id.remind_mapping).performClick();
		Intent map = nextStarted(BaiduMapActivity.class);
		assertArrayEquals(new int[] { 39908700, 116460500 }, map.getIntArrayExtra("target"));
		window.findViewById(R.id.response_addresee_know).performClick();
		Host.settle(300);
		assertTrue(window.isFinishing());
	}

	/** When the task fires, the running message service texts each remind-contact; the sent report gives the success toast. */
	@Test
	public void remindContactsGetTheirTextWhenTheTaskFires() throws Exception {
		// a phone with a SIM that sends text messages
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
		Robolectric.buildService(DalbemexService.class).create();
		Intent started;
		while ((started = shadowOf(app).getNextStartedService()) != null
				&& !started.getComponent().getClassName().equals(MessageSendService.class.getName())) {
		}
		Robolectric.buildService(MessageSendService.class, started).create();

		long id = addTask("看牙", System.currentTimeMillis() + 3600000L).taskId;
		RemindContact contact = new RemindContact();
		contact.remind_task_id = id;
		contact.remind_contact_name = "妈妈";
		contact.remind_contact_phone = "13800138000";
		contact.remind_contact_content = "记得去看牙";
		RemindContactService.replaceContact(Collections.singletonList(contact), app, id);

		ShadowSmsManager smsManager = shadowOf(SmsManager.getDefault());
		smsManager.clearLastSentTextMessageParams();
		alarmFor("TASK_ALERT", id).operation.send();
		for (int i = 0; i < 100 && smsManager.getLastSentTextMessageParams() == null; i++) {
			Host.settle(50);
		}
		ShadowSmsManager.TextSmsParams sms = smsManager.getLastSentTextMessageParams();
		assertEquals("13800138000", sms.getDestinationAddress());
		assertEquals("记得去看牙", sms.getText());
		sms.getSentIntent().send(Activity.RESULT_OK);
		Host.settle(100);
		assertEquals("已向妈妈发送短信", ShadowToast.getTextOfLatestToast());
	}
}
