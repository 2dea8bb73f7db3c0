package com.dalbemex.danke.reminder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.upgrade.UpgradeService;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.util.List;

/**
 * System and schedule events: after a boot every alarm, put-off and location reminder is set
 * again and the background service started; a new day or a changed clock regroups the tasks;
 * the night-mode alarms switch airplane mode; the upgrade alarm (or its push) checks for a new
 * version.
 */
public class SystemEventReceiver extends BroadcastReceiver {
	private static final String PREFIX = "com.dalbemex.danke.reminder.";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
			TaskService taskService = new TaskService(context);
			taskService.normalizeTasksDueDateForDayStart();
			taskService.normalizeTasksDueDate();
			taskService.normalizeTaskPutOff();
			List<Task> tasks = taskService.getAllTasks();
			if (tasks != null) {
				for (Task t : tasks) {
					if (t.locationReminde && !AlertManager.isFinished(t) && t.placeLatitude != null
							&& t.placeLongitude != null && t.lrTime != null) {
						LocationRemindeManager.addTaskLocationReminde(context, t.placeLatitude,
								t.placeLongitude, t.taskId, t.lrTime);
					}
				}
			}
			if (Setting.getAirplaneMode(context)) {
				TaskUtil.registerAirPlaneMode(context);
			}
			if (Setting.getUpgradeAuto(context)) {
				TaskUtil.registerUpgradeAlarm(context, true);
			}
			context.startService(new Intent(context, DalbemexService.class));
			TaskService.refreshTasks(context);
		} else if (Intent.ACTION_DATE_CHANGED.equals(action)
				|| Intent.ACTION_TIME_CHANGED.equals(action)
				|| Intent.ACTION_TIMEZONE_CHANGED.equals(action)) {
			new TaskService(context).normalizeTasksDueDateForDayStart();
			TaskService.refreshTasks(context);
		} else if ((PREFIX + "TURN_ON_AIRPLANE_MODEL").equals(action)) {
			TaskUtil.refreshAirPlane(context);
		} else if ((PREFIX + "TURN_OFF_AIRPLANE_MODEL").equals(action)) {
			TaskUtil.airPlaneTurnOff(context);
		} else if ((PREFIX + "INTENT_ACTION_CAN_UPGRADE").equals(action)) {
			new UpgradeService(context.getApplicationContext()).checkUpgrade();
		}
	}
}
