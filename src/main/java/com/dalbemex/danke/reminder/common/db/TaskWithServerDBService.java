/*
 * Stores and looks up TaskWithServer records through the content resolver. It addresses
 * TaskWithServerDBProvider.CONTENT_URI and appends a task id to the path for single-row
 * operations. Writes copy the object's fields into ContentValues by reflection, using the names in
 * TASK_COLUMNS as both column and field names. Reads pass the cursor to cursorToTask, which builds
 * objects back the same way. Renaming a field in TaskWithServer therefore stops that column from
 * being read or written, and the error is only printed.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskWithServerDBService implements ITaskWithServerDBService {
    private Context context;
    /**
     * Index 0 is the row id, which is read with getInt and set through setId; the reflective loops
     * start at 1, so the id is never written as a column.
     */
    private static final String[] TASK_COLUMNS = {"_id", "key", "serialNumber", "status", "type",
            "content"};

    public TaskWithServerDBService(Context appContext) {
        this.context = appContext;

    }

    @Override
    public void addTask(TaskWithServer task) {
        if (task == null) {
            return;
        }
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        ContentValues cv = new ContentValues();
        // Each value is stored as its toString() text, and null fields are left out of cv; a
        // missing field is printed and skipped, and the insert still runs with the remaining
        // columns.
        for (int i = 1; i < TASK_COLUMNS.length; ++i) {
            String fieldName = TASK_COLUMNS[i];
            try {
                Field f = task.getClass().getDeclaredField(fieldName);
                f.setAccessible(true);
                Object value = f.get(task);
                if (null != value) {
                    cv.put(fieldName, value.toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        context.getContentResolver().insert(uri, cv);
    }

    @Override
    public void deleteTask(Integer taskId) {
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        // For example, id 7 addresses CONTENT_URI/7; a null taskId throws a NullPointerException
        // here.
        uri = Uri.withAppendedPath(uri, taskId.toString());
        context.getContentResolver().delete(uri, null, null);
    }

    public void deleteAll() {
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        context.getContentResolver().delete(uri, null, null);
    }

    @Override
    public void updateTask(TaskWithServer task) {
        if (task == null) {
            return;
        }
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        // The task needs a non-null id, which selects the row by path, so no selection string is
        // passed.
        uri = Uri.withAppendedPath(uri, task.getId().toString());

        ContentValues cv = new ContentValues();
        for (int i = 1; i < TASK_COLUMNS.length; ++i) {
            String fieldName = TASK_COLUMNS[i];
            try {
                Field f = task.getClass().getDeclaredField(fieldName);
                f.setAccessible(true);
                Object value = f.get(task);
                // Null fields are left out of cv, so the update carries only the non-null fields.
                if (null != value) {
                    cv.put(fieldName, value.toString());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        context.getContentResolver().update(uri, cv, null, null);
    }

    @Override
    public TaskWithServer getTaskById(Integer id) {
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        uri = Uri.withAppendedPath(uri, id.toString());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, TASK_COLUMNS, null, null, null);
            List<TaskWithServer> tasks = cursorToTask(cursor);
            // Exactly one row is required; zero or several rows, or any error in the query, fall
            // through to null.
            if (tasks.size() == 1) {
                return tasks.get(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return null;
    }

    @Override
    public List<TaskWithServer> getAllTasks() {
        List<TaskWithServer> allTasks = null;
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, TASK_COLUMNS, null, null, null);
            allTasks = cursorToTask(cursor);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        // Null if the query or the conversion throws; an empty list if the resolver returns no
        // cursor.
        return allTasks;
    }

    @Override
    public TaskWithServer getTaskBySerialNumber(String serialNumber) {
        Uri uri = TaskWithServerDBProvider.CONTENT_URI;
        StringBuilder sb = new StringBuilder();
        // The serial number is bound as an argument rather than joined into the selection text.
        sb.append("serialNumber").append(" = ? ");
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, TASK_COLUMNS, sb.toString(),
                    new String[]{serialNumber}, null);
            List<TaskWithServer> tasks = cursorToTask(cursor);
            if (tasks.size() == 1) {
                return tasks.get(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return null;
    }

    // Fills TaskWithServer fields by reflection from the columns of the cursor
    private List<TaskWithServer> cursorToTask(Cursor cursor) {
        List<TaskWithServer> result = new ArrayList<TaskWithServer>();
        if (cursor != null) {
            Map<String, Integer> cursorIndexs = new HashMap<String, Integer>();
            // Looks up each column's index once before the row loop; a column missing from the
            // cursor maps to -1.
            for (int i = 0; i < TASK_COLUMNS.length; ++i) {
                String fieldName = TASK_COLUMNS[i];
                Integer columnIndex = cursor.getColumnIndex(fieldName);
                cursorIndexs.put(fieldName, columnIndex);
            }

            while (cursor.moveToNext()) {
                int taskIdIdx = cursorIndexs.get("_id");
                TaskWithServer task = new TaskWithServer();
                task.setId(cursor.getInt(taskIdIdx));
                for (int i = 1; i < TASK_COLUMNS.length; ++i) {
                    String fieldName = TASK_COLUMNS[i];
                    Integer columnIdx = cursorIndexs.get(fieldName);
                    String columnValue = cursor.getString(columnIdx);
                    try {
                        Field f = task.getClass().getDeclaredField(fieldName);
                        f.setAccessible(true);
                        // The text "null" in any letter case is treated like a database null, and
                        // the field keeps its default.
                        if (null != columnValue && !columnValue.equalsIgnoreCase("null")) {
                            if (f.getType().equals(String.class)) {
                                f.set(task, columnValue);
                            } else if (f.getType().getName().startsWith("java.lang")) {
                                // Other java.lang types are converted with their own static
                                // valueOf(String): the text "3" in an Integer field becomes
                                // Integer.valueOf("3"). Primitive fields have type names such as
                                // "int", so they fail this test and stay unset, as do types
                                // outside java.lang.
                                Method m = f.getType().getDeclaredMethod("valueOf", String.class);
                                Object value = m.invoke(f.getType(), columnValue);
                                f.set(task, value);
                            }
                        }
                    } catch (Throwable e) {
                        // A failed lookup or conversion leaves only this field unset, and the task
                        // is still added.
                        e.printStackTrace();
                    }
                }
                result.add(task);
            }
        }
        return result;
    }
}
