/*
 * Builds the RemoteViews for the large reminder widget: a header with today's date, lunar date and
 * Chinese weekday, three click targets, and one row per task. There are two builders.
 * createRemoteViews fills at most twelve fixed containers, with a row count estimated from screen
 * height and the column count clos. createRemoteViewsWithList builds a row for every task, hands
 * the rows to TaskRemoteAdapterService through a static setter and binds the task_list view to
 * that service. Both fill each row from the widget_container layout via fillTaskInfoToRemoteViews,
 * inherited from ReminderWidget; the shown subclasses pick the builder by SDK level and push the
 * result with updateAppWidget.
 */
package com.dalbemex.danke.reminder.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;
import android.widget.RemoteViews;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.activity.WidgetFloatActivity;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.widget.service.TaskRemoteAdapterService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The twelve container ids cap the fixed-row layout at twelve task rows, however many rows the
 * screen estimate allows.
 */
public abstract class BigWidget extends ReminderWidget{
    //任务行的容器
    private static final int containerIds[] = {R.id.task_container1,R.id.task_container2,
      R.id.task_container3,R.id.task_container4,R.id.task_container5,R.id.task_container6,
      R.id.task_container7,R.id.task_container8,R.id.task_container9,
      R.id.task_container10,R.id.task_container11,R.id.task_container12};

    /**
     * Returns a fresh view tree and does not push it; the caller must pass it to updateAppWidget.
     * clos only scales the estimated row count.
     */
    public final RemoteViews createRemoteViews(Context context,
            AppWidgetManager appWidgetManager, List<Task> tasks,int clos){
        String pkgName = context.getPackageName();

        Calendar calendar = Calendar.getInstance();
        String date = TaskUtil.getWidgetTaskTimeStr(calendar.getTimeInMillis(), context);
        String lunarDate = TaskUtil.getWidgetTaskLunarTimeStr(calendar.getTimeInMillis(),
          context);
        // The "E" pattern with Locale.CHINESE formats the weekday in Chinese whatever the device
        // locale is.
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.CHINESE);
        RemoteViews views = new RemoteViews(pkgName, R.layout.widget_l);
        views.setTextViewText(R.id.my_date,
          context.getString(R.string.today) + "  " + lunarDate);
        views.setTextViewText(R.id.weekday, date + "  " + sdf.format(new Date()));
        Intent intent = new Intent(context, MainActivity.class);
        // The request codes 1, 2 and 3 keep the three PendingIntents apart. The two
        // WidgetFloatActivity intents differ only in the isVoice extra, which PendingIntent
        // matching ignores. With a shared code, FLAG_UPDATE_CURRENT would overwrite that extra,
        // and the add and voice buttons would fire the same intent.
        PendingIntent pintent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.entry, pintent);

        intent = new Intent(context, WidgetFloatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isVoice", false);
        pintent = PendingIntent.getActivity(context, 2, intent,PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.add,pintent);

        Intent mIntent = new Intent(context,WidgetFloatActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("isVoice", true);
        pintent = PendingIntent.getActivity(context,
                                            3,
                                            mIntent,
                                            PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.my_voice,pintent);
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Worked example of the row estimate: if DimenUtil.px2dip turns the height into 640 and
        // clos is 2, then (640-250)*2/4 = 195, and 195/60 gives 3 rows with integer division. A
        // result of 250 or less gives zero or a negative count, so no container is filled.
        int height = wm.getDefaultDisplay().getHeight();
        //根据屏幕高度估算可显示的行数
        int rowsCount = ((DimenUtil.px2dip(context, height) - 250) * clos/4)/60;
        // empty_task is set GONE for an empty list and VISIBLE when there is at least one task.
        if(tasks.size() <= 0){
            views.setViewVisibility(R.id.empty_task, View.GONE);
        }else{
            views.setViewVisibility(R.id.empty_task, View.VISIBLE);
        }

        // The loop runs to the smaller of rowsCount and 12. Containers whose index is at or past
        // tasks.size() are emptied and left blank, so extra tasks beyond the limit are never
        // shown.
        for(int i = 0; i < rowsCount && i < containerIds.length;i++){
            //先移除原来的所有layout
            views.removeAllViews(containerIds[i]);
            if(i < tasks.size()){
                RemoteViews taskView = new RemoteViews(pkgName,R.layout.widget_container);
                // Only the last task row drops its separator, so no line trails below the final
                // row.
                if(i == tasks.size()-1){
                    taskView.setViewVisibility(R.id.task_separator, View.GONE);
                }else{
                    taskView.setViewVisibility(R.id.task_separator, View.VISIBLE);
                }

                Task t = tasks.get(i);
                fillTaskInfoToRemoteViews(context, appWidgetManager, taskView, t, false,true);
                views.addView(containerIds[i], taskView);
            }
        }
        return views;
    }

    /**
     * Unlike the fixed-row builder, this adds no row cap. ids must hold every instance of the
     * calling provider, because they are used to bind the adapter on old SDKs and to request the
     * data refresh.
     */
    public final RemoteViews createRemoteViewsWithList(Context context,
            AppWidgetManager appWidgetManager,List<Task> tasks,int[] ids){
        String pkgName = context.getPackageName();

        RemoteViews views = new RemoteViews(pkgName, R.layout.widget_l_sdk11);
        Calendar calendar = Calendar.getInstance();
        String date = TaskUtil.getWidgetTaskTimeStr(calendar.getTimeInMillis(), context);
        String lunarDate = TaskUtil.getWidgetTaskLunarTimeStr(calendar.getTimeInMillis(),
          context);
        SimpleDateFormat sdf = new SimpleDateFormat("E", Locale.CHINESE);
        views.setTextViewText(R.id.my_date,context.getString(R.string.today) + "  " + lunarDate);
        views.setTextViewText(R.id.weekday, date + "  " + sdf.format(new Date()));

        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pintent = PendingIntent.getActivity(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.entry, pintent);

        intent = new Intent(context, WidgetFloatActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("isVoice", false);
        pintent = PendingIntent.getActivity(context, 2, intent,
          PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.add,pintent);

        Intent mIntent = new Intent(context,WidgetFloatActivity.class);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mIntent.putExtra("isVoice", true);
        pintent = PendingIntent.getActivity(context,
          3,
          mIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.my_voice,pintent);


        List<RemoteViews> rvs = new ArrayList<>();
        // The whole list view is hidden when there are no tasks.
        if(tasks.size() <= 0){
            views.setViewVisibility(R.id.task_list, View.GONE);
        }else{
            views.setViewVisibility(R.id.task_list, View.VISIBLE);
        }

        for (int i = 0; i < tasks.size(); i++) {
            Task t = tasks.get(i);
            RemoteViews taskView = new RemoteViews(pkgName, R.layout.widget_container);

            if(i == tasks.size()-1){
                taskView.setViewVisibility(R.id.task_separator, View.GONE);
            }else{
                taskView.setViewVisibility(R.id.task_separator, View.VISIBLE);
            }

            fillTaskInfoToRemoteViews(context, appWidgetManager, taskView, t, false,true);
            rvs.add(taskView);
        }

        // The rows reach the list only through this static setter. It runs before the adapter is
        // bound and before the refresh is requested, so the refresh sees this call's rows.
        TaskRemoteAdapterService.setTasks(rvs);

        intent = new Intent(context,TaskRemoteAdapterService.class);
        // A random action makes each intent differ under Intent.filterEquals, so the list is not
        // tied to a factory cached for an earlier, identical intent.
        intent.setAction("resush_bigwidget"+new Random().nextInt());
        // setRemoteAdapter without a widget id exists only from API 14. Below that, the id-taking
        // overload is called once for each instance.
        if(Build.VERSION.SDK_INT < 14){
            for(int id : ids){
                views.setRemoteAdapter(id, R.id.task_list, intent);
            }
        }else{
            views.setRemoteAdapter(R.id.task_list,intent);
        }

        // Tells every instance that the list data changed, so the bound factory reloads the rows
        // just handed over.
        appWidgetManager.notifyAppWidgetViewDataChanged(ids, R.id.task_list);

        return views;
    }
}
