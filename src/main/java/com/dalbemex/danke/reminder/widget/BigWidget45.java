/*
 * Provider for one size of the large reminder widget, and it differs from its siblings only in
 * passing a column count of 5 to the fixed-row builder. On each update it rebuilds the view from
 * the given tasks: on API 11 and later as a list over all its instances, otherwise as fixed rows.
 */
package com.dalbemex.danke.reminder.widget;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

import com.dalbemex.danke.reminder.model.Task;

import java.util.List;

public class BigWidget45 extends BigWidget {

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The view is rebuilt before the superclass handles the update.
        refushWidget(context, appWidgetManager);
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    protected void refushWidget(Context context, AppWidgetManager appWidgetManager, List<Task> tasks) {
        // The ComponentName covers every placed instance of this provider, so one updateAppWidget
        // call refreshes them all, whatever appWidgetIds onUpdate received.
        ComponentName cName = new ComponentName(context, getClass());
        RemoteViews remoteViews = null;
        if(Build.VERSION.SDK_INT > 10){
            //sdk11以上使用列表显示任务
            int[] ids = appWidgetManager.getAppWidgetIds(cName);
            remoteViews = createRemoteViewsWithList(context,appWidgetManager,tasks,ids);
        }else{
            // With a height of 640 from px2dip, (640-250)*5/4/60 gives 8 rows, still under the
            // twelve-container cap.
            remoteViews = createRemoteViews(context,appWidgetManager,tasks,5);
        }
        appWidgetManager.updateAppWidget(cName,remoteViews);
    }
}
