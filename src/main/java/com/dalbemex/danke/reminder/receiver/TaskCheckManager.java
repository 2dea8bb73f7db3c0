package com.dalbemex.danke.reminder.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.model.Task;

/**
 * Check of a task at its start time: the task is written again (TaskService.taskDoneTime), which
 * moves a repeating task to its next start and remind time, puts a passed one among the overdue
 * tasks and renews its registrations; then the lists, notice and widgets are refreshed.
 */
public class TaskCheckManager extends BroadcastReceiver {
	private static final String ACTION_CHECK = "com.dalbemex.danke.reminder.INTENT_ACTION_CHECK_TASK";

	public static void registerCheckTask(Context context, long taskId, Long startTime) {
		getAlarmManager(context).set(AlarmManager.RTC, startTime, getCheckIntent(context, taskId));
	}

	public static void removeCheckTask(Context context, long taskId) {
		PendingIntent sender = getCheckIntent(context, taskId);
		getAlarmManager(context).cancel(sender);
		sender.cancel();
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (ACTION_CHECK.equals(intent.getAction())) {
			TaskService taskService = new TaskService(context);
			Task task = taskService.getTaskById(intent.getLongExtra("taskId", -1));
			if (task != null) {
				taskService.taskDoneTime(task);
				TaskService.refreshTasks(context);
			}
		}
	}

	private static PendingIntent getCheckIntent(Context context, long taskId) {
		Intent intent = new Intent(context, TaskCheckManager.class);
		intent.setAction(ACTION_CHECK);
		intent.putExtra("taskId", taskId);
		return PendingIntent.getBroadcast(context, (int) taskId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}
}
