package com.dalbemex.danke.reminder.widget.service;

import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;
import java.util.List;

/**
 * Feeds the scrolling task list of the widgets (API 11 and up). BigWidget builds one row per
 * task from TaskService.getWidgetTasks and hands the rows over through setTasks before it asks
 * the list to reload.
 */
public class TaskRemoteAdapterService extends RemoteViewsService {

    private static List<RemoteViews> tasks = new ArrayList<RemoteViews>();

    public static void setTasks(List<RemoteViews> rows) {
        tasks = rows;
    }

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        return new TaskRemoteViewsFactory();
    }

    private static class TaskRemoteViewsFactory implements RemoteViewsFactory {
        private List<RemoteViews> rows = tasks;

        @Override
        public void onCreate() {
        }

        @Override
        public void onDataSetChanged() {
            rows = tasks;
        }

        @Override
        public void onDestroy() {
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            return rows.get(position);
        }

        @Override
        public RemoteViews getLoadingView() {
            return null;
        }

        @Override
        public int getViewTypeCount() {
            // every row is a widget_container
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }
    }
}
