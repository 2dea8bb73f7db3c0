package com.dalbemex.danke.reminder.common.db;

import android.net.Uri;

/** Content provider over the task table of danke.db (TaskService queries and updates tasks through it). */
public class TaskProvider extends TableProvider {
    public static final String AUTHORITY = "com.dalbemex.danke.reminder.provider.task";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/task");

    public TaskProvider() {
        super(CONTENT_URI);
    }
}
