/*
 * Stores a due time and a start time for each task id in the task_putoff table. One instance is
 * created lazily on the application context, and each call opens the database through
 * DBOpenHelper. addTaskPutOff deletes any row for the id before inserting, so a repeated call
 * replaces the times rather than adding a row. getTaskPutOff reads every row back into TaskPutOff
 * objects, and deleteAll empties the table.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.model.TaskPutOff;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class TaskPutOffService {

    private static volatile TaskPutOffService instance = null;
    private Context context;

    private TaskPutOffService(Context _context) {
        context = _context;
    }

    private static final Object LOCK = new Object();

    private static final String[] COLUMNS;

    static {
        int count = Columns.values().length;
        COLUMNS = new String[count];
        // Builds the projection in enum declaration order, so each constant's ordinal is the index
        // of its column in a cursor queried with COLUMNS; getTaskPutOff relies on this when it
        // reads by ordinal().
        for (int i = 0; i < count; ++i) {
            COLUMNS[i] = Columns.values()[i].toString();
        }
    }

    private enum Columns {
        TaskId("taskId"), TaskDueTime("task_duetime"), TaskStartTime("task_starttime");

        String fieldName;

        Columns(String n) {
            fieldName = n;
        }

        @Override
        public String toString() {
            return fieldName;
        }
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first check see a fully
     * built instance, and the second check under LOCK stops two threads from each creating one.
     * Only the application context of the first caller is kept, and contexts passed by later
     * callers are ignored.
     */
    public static TaskPutOffService getInstance(Context appContext) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    instance = new TaskPutOffService(appContext.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void addTaskPutOff(long taskId, long task_duetime, long task_starttime) {
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        // Deleting first means this method leaves at most one row per taskId, so a second call
        // with new times replaces the first.
        delTaskPutOff(db, taskId);
        ContentValues cv = new ContentValues();
        cv.put(Columns.TaskId.toString(), taskId);
        cv.put(Columns.TaskDueTime.toString(), task_duetime);
        cv.put(Columns.TaskStartTime.toString(), task_starttime);
        db.insert("task_putoff", null, cv);
    }

    public void delTaskPutOff(long taskId) {
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        delTaskPutOff(db, taskId);
    }

    private void delTaskPutOff(SQLiteDatabase db, long taskId) {
        // String concatenation calls toString, giving the selection "taskId=?" with the id bound
        // as text.
        db.delete("task_putoff", Columns.TaskId + "=?", new String[]{String.valueOf(taskId)});
    }

    public List<TaskPutOff> getTaskPutOff() {
        Cursor cursor = null;
        List<TaskPutOff> resultList = null;
        try {
            SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
            cursor = db.query("task_putoff", COLUMNS, null, null, null, null, null);
            if (cursor != null) {
                resultList = new ArrayList<TaskPutOff>();
                while (cursor.moveToNext()) {
                    TaskPutOff put = new TaskPutOff();
                    put.taskId = cursor.getLong(Columns.TaskId.ordinal());
                    put.taskDueTime = cursor.getLong(Columns.TaskDueTime.ordinal());
                    put.taskStartTime = cursor.getLong(Columns.TaskStartTime.ordinal());
                    resultList.add(put);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }

        // Null if the query fails before the list exists or returns no cursor; if reading a row
        // fails, the rows read so far are returned.
        return resultList;
    }

    public void deleteAll() {
        DBOpenHelper db = DBOpenHelper.getInstance(context);
        SQLiteDatabase sd = db.getWritableDatabase();
        sd.delete("task_putoff", null, null);
    }
}
