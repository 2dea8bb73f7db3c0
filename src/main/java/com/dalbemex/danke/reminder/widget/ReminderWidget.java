package com.dalbemex.danke.reminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.receiver.NoticeActionReceiver;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the home-screen widgets. The widget is drawn again on every update and whenever the
 * tasks change (INTENT_ACTION_REFRESH_TASK_NOTICE, sent by TaskService.refreshTasks), from the
 * tasks of TaskService.getWidgetTasks.
 */
public abstract class ReminderWidget extends AppWidgetProvider {

    private static final String ACTION_REFRESH = "com.dalbemex.danke.reminder.INTENT_ACTION_REFRESH_TASK_NOTICE";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (ACTION_REFRESH.equals(intent.getAction())) {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Only a widget placed on the home screen is drawn.
            if (appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass())).length > 0) {
                refushWidget(context, appWidgetManager);
            }
        } else {
            super.onReceive(context, intent);
        }
    }

    public void refushWidget(Context context, AppWidgetManager appWidgetManager) {
        List<Task> tasks = new TaskService(context).getWidgetTasks();
        if (tasks == null) {
            tasks = new ArrayList<Task>();
        }
        refushWidget(context, appWidgetManager, tasks);
    }

    protected abstract void refushWidget(Context context, AppWidgetManager appWidgetManager, List<Task> tasks);

    /**
     * One task row (layout widget_container): type icon, subject and time. fullTime shows the
     * whole date and lunar date instead of month-day and hour; clickable opens the task in its
     * list, as a click on the status-bar notice does.
     */
    public void fillTaskInfoToRemoteViews(Context context, AppWidgetManager appWidgetManager,
            RemoteViews views, Task task, boolean fullTime, boolean clickable) {
        if (task.typeIconId != 0) {
            views.setImageViewResource(R.id.task_icon, task.typeIconId);
        }
        views.setTextViewText(R.id.task_subject, task.subject);
        String time = "";
        if (task.startTime != null && (task.molds == null || task.molds != TaskMolds.MESSAGE.getValue())) {
            if (fullTime) {
                time = TaskUtil.getTaskTimeStrLine(task.startTime, context);
            } else {
                time = task.currentDay + " " + TaskUtil.getTaskTimeStrHour(task.startTime, context);
            }
        }
        views.setTextViewText(R.id.task_time, time);
        views.setTextColor(R.id.task_time, task.textColorId);
        views.setViewVisibility(R.id.task_time, time.length() > 0 ? View.VISIBLE : View.GONE);
        if (clickable) {
            Intent intent = new Intent(context, NoticeActionReceiver.class);
            intent.setAction("com.dalbemex.danke.reminder.INTENT_ACTION_CLICKED_MAIN_NOTICE");
            intent.putExtra("taskId", task.taskId);
            PendingIntent pintent = PendingIntent.getBroadcast(context, (int) task.taskId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.task_item, pintent);
        }
    }
}
