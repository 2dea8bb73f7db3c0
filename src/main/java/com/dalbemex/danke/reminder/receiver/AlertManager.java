package com.dalbemex.danke.reminder.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.common.db.TaskPutOffService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.RemindStatus;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.task.ReminderTaskView;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.Setting;

/**
 * Time reminders. Registers the alarm at a task's remind (due) time, the put-off alarm and the
 * alarm that brings back an unfinished first-run initialisation, and receives them: a due task is
 * popped through ReminderTaskView, or only announced by a notice when pop-up reminders are off
 * (clicking that notice sends INTENT_ACTION_SIMPLE_TASK_REMIND back here with "pop").
 * The alarms use explicit intents; the request code is the task id, the action tells them apart.
 */
public class AlertManager extends BroadcastReceiver {
	private static final String ACTION_ALERT = "com.dalbemex.danke.reminder.INTENT_ACTION_TASK_ALERT";
	private static final String ACTION_PUT_OFF = "com.dalbemex.danke.reminder.INTENT_ACTION_TASK_PUT_OFF";
	private static final String ACTION_INIT = "com.dalbemex.danke.reminder.INTENT_ACTION_INIT_ALERT";
	private static final String ACTION_SIMPLE_TASK_REMIND = "com.dalbemex.danke.reminder.INTENT_ACTION_SIMPLE_TASK_REMIND";

	public static void registerAlert(Context context, Task task) {
		// A remind time already past is not registered again.
		if (task.dueTime == null || task.dueTime < System.currentTimeMillis()) {
			return;
		}
		long startTime = task.startTime != null ? task.startTime : 0;
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, task.dueTime,
				getAlertIntent(context, ACTION_ALERT, task.taskId, startTime));
	}

	public static void removeAlert(Context context, Task task) {
		cancel(context, getAlertIntent(context, ACTION_ALERT, task.taskId, 0));
	}

	public static void registerPutOffAlert(Context context, Task task, long putOffTime) {
		registerPutOffAlert(context, task, putOffTime, true);
	}

	/**
	 * save keeps the put-off in task_putoff, from where TaskService.normalizeTaskPutOff registers
	 * it again after a restart. The start time the reminder fired for travels with the alarm.
	 */
	public static void registerPutOffAlert(Context context, Task task, long putOffTime, boolean save) {
		long startTime = task.tmpStartTime;
		if (startTime == 0 && task.startTime != null) {
			startTime = task.startTime;
		}
		if (save) {
			TaskPutOffService.getInstance(context).addTaskPutOff(task.taskId, putOffTime, startTime);
		}
		getAlarmManager(context).set(AlarmManager.RTC_WAKEUP, putOffTime,
				getAlertIntent(context, ACTION_PUT_OFF, task.taskId, startTime));
	}

	public static void unRegisterPutOffAlert(Context context, long taskId) {
		cancel(context, getAlertIntent(context, ACTION_PUT_OFF, taskId, 0));
		TaskPutOffService.getInstance(context).delTaskPutOff(taskId);
	}

	public static void unRegisterPutOffAlert(Context context, Task task) {
		unRegisterPutOffAlert(context, task.taskId);
	}

	/**
	 * The first-run load was cut short: half an hour later the main screen is asked to start the
	 * initialisation again, once the network is there and the screen is shown.
	 */
	public static void registerInitAlert(Context context) {
		Intent intent = new Intent(context, AlertManager.class);
		intent.setAction(ACTION_INIT);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		getAlarmManager(context).set(AlarmManager.RTC,
				System.currentTimeMillis() + AlarmManager.INTERVAL_HALF_HOUR, sender);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ACTION_INIT.equals(action)) {
			checkInit(context);
			return;
		}
		long taskId;
		if (ACTION_SIMPLE_TASK_REMIND.equals(action)) {
			if (!intent.getBooleanExtra("pop", false)) {
				// Sent by ReminderTaskView for a task still waiting in its queue.
				ReminderTaskView.getInstance(context).popLeaveWindow(context, intent);
				return;
			}
			taskId = intent.getLongExtra("id", -1);
		} else {
			taskId = intent.getLongExtra("taskId", -1);
		}
		if (ACTION_PUT_OFF.equals(action)) {
			TaskPutOffService.getInstance(context).delTaskPutOff(taskId);
		}
		Task task = new TaskService(context).getTaskById(taskId);
		if (task == null || isFinished(task)) {
			return;
		}
		if (ACTION_ALERT.equals(action)) {
			task.remind_type = RemindStatus.TimeRemind.getValue();
		} else if (ACTION_PUT_OFF.equals(action)) {
			task.remind_type = RemindStatus.putOffRemind.getValue();
		} else {
			task.remind_type = intent.getIntExtra("remind_type", RemindStatus.TimeRemind.getValue());
		}
		task.tmpStartTime = intent.getLongExtra("startTime", task.startTime != null ? task.startTime : 0);

		if (ACTION_ALERT.equals(action)) {
			// The task's remind contacts get their text messages (MessageSendService).
			Intent send = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_SEND_MESSAGE_BY_TASK");
			send.putExtra("taskId", task.taskId);
			context.sendBroadcast(send);
			// The creator of a shared task hears that it reminded here.
			if (!task.isOwner && task.serverId != null) {
				AssistantService.getPushManager(context).scheduleHasReminde(task.serverId);
			}
		}

		if (ACTION_SIMPLE_TASK_REMIND.equals(action)) {
			showTask(context, task);
		} else {
			popTask(context, task);
		}
	}

	/**
	 * Pops the task's reminder window when pop-up reminders are on; otherwise a notice is shown
	 * whose click pops it.
	 */
	static void popTask(Context context, Task task) {
		if (ReminderTaskView.getInstance(context).isSettingPop(context)) {
			showTask(context, task);
		} else {
			Intent intent = new Intent(context, AlertManager.class);
			intent.setAction(ACTION_SIMPLE_TASK_REMIND);
			intent.putExtra("id", task.taskId);
			intent.putExtra("remind_type", task.remind_type);
			intent.putExtra("startTime", task.tmpStartTime);
			NotificationUtil.showNotice(task, context, intent);
		}
	}

	private static void showTask(Context context, Task task) {
		ReminderTaskView view = ReminderTaskView.getInstance(context);
		view.addInTaskQueue(task);
		view.popLeaveWindow(context, null);
	}

	static boolean isFinished(Task task) {
		return task.status != null && (task.status == TaskStatus.DONE.getValue()
				|| task.status == TaskStatus.DELETED.getValue());
	}

	private void checkInit(Context context) {
		// -1: the initialisation has finished meanwhile.
		if (Setting.getIsOverTimeState(context) == -1) {
			return;
		}
		MainActivity main = Global.getInstance().getMainActivity();
		if (main != null && Global.getInstance().isMainActivityIsShow()
				&& ConnectionTools.isNetworkAvailable(context)) {
			main.isNetFromWrongToOkToInit();
		} else {
			registerInitAlert(context);
		}
	}

	private static PendingIntent getAlertIntent(Context context, String action, long taskId, long startTime) {
		Intent intent = new Intent(context, AlertManager.class);
		intent.setAction(action);
		intent.putExtra("taskId", taskId);
		intent.putExtra("startTime", startTime);
		return PendingIntent.getBroadcast(context, (int) taskId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static void cancel(Context context, PendingIntent sender) {
		getAlarmManager(context).cancel(sender);
		sender.cancel();
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
