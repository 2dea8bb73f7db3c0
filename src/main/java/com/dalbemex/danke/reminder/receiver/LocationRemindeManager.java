package com.dalbemex.danke.reminder.receiver;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.RemindStatus;
import com.dalbemex.danke.reminder.model.Task;

/**
 * Location reminders: a proximity alert around the task's place, alive until lrTime. Entering
 * the area pops the task with remind type AddressRemind.
 */
public class LocationRemindeManager extends BroadcastReceiver {
	private static final String ACTION_LOCATION_REMIND = "com.dalbemex.danke.reminder.INTENT_ACTION_LOCATION_REMIND";
	// metres around the place
	private static final float RADIUS = 500f;

	public static void addTaskLocationReminde(Context context, Double latitude, Double longitude,
			long taskId, Long lrTime) {
		long expiration = lrTime - System.currentTimeMillis();
		if (expiration <= 0) {
			return;
		}
		getLocationManager(context).addProximityAlert(latitude, longitude, RADIUS, expiration,
				getRemindIntent(context, taskId));
	}

	public static void removeTaskLocationReminde(Context context, long taskId) {
		PendingIntent sender = getRemindIntent(context, taskId);
		getLocationManager(context).removeProximityAlert(sender);
		sender.cancel();
	}

	public static boolean isHaveProvider(Context context) {
		LocationManager lm = getLocationManager(context);
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
				|| lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!ACTION_LOCATION_REMIND.equals(intent.getAction())
				|| !intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false)) {
			return;
		}
		long taskId = intent.getLongExtra("taskId", -1);
		Task task = new TaskService(context).getTaskById(taskId);
		if (task == null || AlertManager.isFinished(task) || !task.locationReminde) {
			removeTaskLocationReminde(context, taskId);
			return;
		}
		task.remind_type = RemindStatus.AddressRemind.getValue();
		task.tmpStartTime = task.startTime != null ? task.startTime : 0;
		AlertManager.popTask(context, task);
	}

	private static PendingIntent getRemindIntent(Context context, long taskId) {
		Intent intent = new Intent(context, LocationRemindeManager.class);
		intent.setAction(ACTION_LOCATION_REMIND);
		intent.putExtra("taskId", taskId);
		return PendingIntent.getBroadcast(context, (int) taskId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static LocationManager getLocationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
}
