package com.dalbemex.danke.reminder.common.db;

import android.net.Uri;

/** Content provider over the task_with_server queue table of danke.db (TaskWithServerDBService). */
public class TaskWithServerDBProvider extends TableProvider {
    public static final String AUTHORITY = "com.dalbemex.danke.reminder.provider.taskwithserver";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/task_with_server");

    public TaskWithServerDBProvider() {
        super(CONTENT_URI);
    }
}
