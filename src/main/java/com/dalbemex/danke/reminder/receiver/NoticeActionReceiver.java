package com.dalbemex.danke.reminder.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbemex.danke.reminder.activity.BirthdayActivity;
import com.dalbemex.danke.reminder.activity.HolidayActivity;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.common.db.HolidayTaskService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.Setting;

import java.util.List;

/**
 * Actions of the app's notices and of the main screen that must work with no screen listening:
 * notice clicks, the buttons of the status-bar notice, its refresh, the shake clean-ups of done
 * and overdue tasks, and the clean-up of a task's notice.
 */
public class NoticeActionReceiver extends BroadcastReceiver {
	private static final String PREFIX = "com.dalbemex.danke.reminder.";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if ("notice_has_clicked".equals(action)) {
			int notifyId = intent.getIntExtra("notifyId", 0);
			long taskId = intent.getLongExtra("taskId", -1);
			if (notifyId != 0) {
				NotificationUtil.removeNotification(context, notifyId);
			}
			context.sendBroadcast(new Intent("notice_has_clicked_return"));
			// Several new invitations: the main list shows them all, not only the last one.
			if (notifyId == 111102 && DalbemexService.getUnPopTaskCount() > 1) {
				taskId = -1;
			}
			openTask(context, taskId, notifyId);
		} else if ((PREFIX + "INTENT_ACTION_CLICK_TIMES_UP").equals(action)) {
			openTask(context, -1, 0);
		} else if ((PREFIX + "INTENT_ACTION_CLICKED_MAIN_NOTICE").equals(action)) {
			openTask(context, intent.getLongExtra("taskId", -1), intent.getIntExtra("notifyId", 0));
		} else if ((PREFIX + "INTENT_ACTION_WIDGET_SHOW_NEXT").equals(action)) {
			NotificationUtil.showRemindMainNotice(context, true);
		} else if ((PREFIX + "INTENT_ACTION_TURN_TO_ADDTION").equals(action)) {
			if (Global.getInstance().getMainActivity() != null) {
				context.sendBroadcast(new Intent(PREFIX + "INTENT_ACTION_OPEN_ADDTION_PANEL"));
			}
			Intent main = new Intent(context, MainActivity.class);
			main.putExtra("isAdd", true);
			main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			context.startActivity(main);
		} else if ((PREFIX + "INTENT_ACTION_TURN_TO_SETTING").equals(action)) {
			// the notice's voice button: spoken quick add, as from the widget
			Intent voice = new Intent(context, WidgetFloatActivity.class);
			voice.putExtra("isVoice", true);
			voice.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(voice);
		} else if ((PREFIX + "INTENT_ACTION_REFRESH_TASK_NOTICE").equals(action)) {
			if (Setting.getKeepInStatusBar(context)) {
				NotificationUtil.showRemindMainNotice(context, false);
			}
		} else if ((PREFIX + "INTENT_ACTION_DELETE_DONE_TASK").equals(action)) {
			deleteTasks(context, new TaskService(context).getTaskWithDone(context));
		} else if ((PREFIX + "INTENT_ACTION_DELETE_OVERDUE_TASK").equals(action)) {
			deleteTasks(context, new TaskService(context).getTaskWithOverdue(context));
		} else if ((PREFIX + "INTENT_ACTION_DELETE_DONE_OVERDUE_TASK").equals(action)) {
			deleteTasks(context, new TaskService(context).getTaskWithDondAndOverdue(context));
		} else if ("clean_notice_of_task".equals(action)) {
			NotificationUtil.removeNotification(context, (int) intent.getLongExtra("taskId", -1));
		}
	}

	/**
	 * Opens the task in its list: holidays and birthdays in their own screens, the rest in the
	 * main screen. A screen already open is brought to the front and told by broadcast; a new
	 * one reads the task id from its start intent. With no task the main screen just opens.
	 */
	private void openTask(Context context, long taskId, int notifyId) {
		Task task = taskId > 0 ? new TaskService(context).getTaskById(taskId) : null;
		Intent open;
		if (task != null && task.categoryId == 3) {
			taskId = task.gtaskDataHash; // the holiday screen finds its rows by their holiday_task id
			if (HolidayActivity.isCreated()) {
				Intent i = new Intent(PREFIX + "OPEN_CLICKED_TASK_HOLIDAY");
				i.putExtra("taskId", taskId);
				context.sendBroadcast(i);
			}
			open = new Intent(context, HolidayActivity.class);
		} else if (task != null && task.categoryId == 4) {
			if (BirthdayActivity.isCreated()) {
				Intent i = new Intent(PREFIX + "OPEN_CLICKED_TASK_BIRTHDAY");
				i.putExtra("taskId", taskId);
				context.sendBroadcast(i);
			}
			open = new Intent(context, BirthdayActivity.class);
			open.putExtra("fromNotice", true);
		} else {
			if (task != null && Global.getInstance().getMainActivity() != null) {
				Intent i = new Intent("open_clicked_task");
				i.putExtra("taskId", taskId);
				context.sendBroadcast(i);
			}
			open = new Intent(context, MainActivity.class);
		}
		if (task != null) {
			open.putExtra("taskId", taskId);
			open.putExtra("notifyId", notifyId);
		}
		open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		context.startActivity(open);
	}

	/**
	 * Moves the tasks to the recycle bin as a left swipe does: status DELETED, a holiday task's
	 * entry hidden from the main list, the server told, the task's notice removed.
	 */
	private void deleteTasks(Context context, List<Task> tasks) {
		if (tasks == null) {
			return;
		}
		TaskService taskService = new TaskService(context);
		Long serverId = Setting.getServerId(context);
		for (Task task : tasks) {
			if (task.status != null && task.status == TaskStatus.DELETED.getValue()) {
				continue;
			}
			if (task.molds != null && (task.molds == TaskMolds.MESSAGE.getValue()
					|| task.molds == TaskMolds.FBUNTREATED.getValue())) {
				continue;
			}
			task.status = TaskStatus.DELETED.getValue();
			taskService.updateTask(task);
			if (task.categoryId == 3) {
				HolidayTaskService holidayTaskService = new HolidayTaskService(context);
				HolidayTask holidayTask = holidayTaskService.getHolidayTaskById(task.gtaskDataHash);
				if (holidayTask != null) {
					holidayTask.isShowInMain = false;
					holidayTaskService.updateHolidayTask(holidayTask);
				}
			}
			if (serverId != null && serverId > 0) {
				AssistantService.getPushManager(context).updateScheduleStatus(task.taskId, false);
			}
			NotificationUtil.removeNotification(context, (int) task.taskId);
		}
		taskService.refreshTasks();
	}
}
