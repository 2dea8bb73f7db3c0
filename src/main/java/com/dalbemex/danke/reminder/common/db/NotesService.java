/*
 * Reads and writes rows of the notes table through the shared DBOpenHelper database; each row is
 * linked to a task by task_id. Queries go through db.query with the NOTES_COLUMNS projection,
 * newest create_time first, and convertCursorToNotes turns the cursor into Notes objects.
 * generateWhereForChild supplies the per-task filter that hides rows with the DELETED status.
 * createOrUpdateNotes reconciles a caller's list against the stored notes by id. It inserts new
 * notes in one transaction through addNotes and removes the rest with a single IN delete.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NotesService
{
    private final String[] NOTES_COLUMNS = new String[]{
            "_id",
            "task_id",
            "title",
            "status",
            "create_time"
    };
    private Context mContext;

    public NotesService(Context context)
    {
        mContext = context;
    }

    /**
     * Reads the column indexes once, then walks from the cursor's current position to the end. A
     * stored create_time of 0, or NULL, which getLong reads as 0, becomes a null createTime. A
     * null cursor yields an empty list, and the cursor is not closed here.
     */
    private List<Notes> convertCursorToNotes(Cursor cursor)
    {
        List<Notes> list;

        if (cursor == null)
        {
            list = new ArrayList<Notes>();
        } else
        {
            list = new ArrayList<Notes>();
            int id = cursor.getColumnIndex("_id");
            int taskIdIndex = cursor.getColumnIndex("task_id");
            int titleIndex = cursor.getColumnIndex("title");
            int statusIndex = cursor.getColumnIndex("status");
            int createIndex = cursor.getColumnIndex("create_time");

            while (cursor.moveToNext())
            {
                long _id = cursor.getLong(id);
                long taskId = cursor.getLong(taskIdIndex);
                String title = cursor.getString(titleIndex);
                int status = cursor.getInt(statusIndex);
                long create = cursor.getLong(createIndex);

                Notes notes = new Notes();
                notes.id = _id;
                notes.taskId = taskId;
                notes.title = title;
                notes.status = status;
                notes.createTime = (create == 0L ? null : create);
                list.add(notes);
            }
        }

        return list;
    }

    /**
     * where and bind go straight to db.query, so a null where selects every row. The list is built
     * before the finally block closes the cursor. On an error an empty list is returned.
     */
    public List<Notes> getNotes(String where, String[] bind)
    {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        Cursor cursor = null;

        try
        {
            cursor = db.query("notes", NOTES_COLUMNS, where,
                    bind, null, null, "create_time DESC");


            return convertCursorToNotes(cursor);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            DBUtil.close(cursor);
        }

        return new ArrayList<Notes>();
    }

    /**
     * Appends "task_id=? and status!=?" and adds the two bind values in the same order as the
     * placeholders. It expects an empty builder, since it adds no leading "and". For eid 7 the
     * binds are "7" and the DELETED status value.
     */
    private void generateWhereForChild(StringBuilder where,
                                       ArrayList<String> list, long eid)
    {
        where.append("task_id").append("=? and ");
        where.append("status").append("!=?");
        list.add(eid + "");
        list.add(TaskStatus.DELETED.getValue() + "");
    }

    public List<Notes> getNotesByTaksId(long eid)
    {
        List<Notes> list = new ArrayList<Notes>();

        StringBuilder where = new StringBuilder();
        ArrayList<String> bind = new ArrayList<String>();
        generateWhereForChild(where, bind, eid);
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        Cursor cursor = null;

        try
        {
            cursor = db.query("notes", NOTES_COLUMNS, where
                            .toString(),
                    bind.toArray(new String[]{}), null, null,
                    "create_time DESC");

            list = convertCursorToNotes(cursor);
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            DBUtil.close(cursor);
        }

        return list;
    }

    /**
     * Uses the same filter and order as getNotesByTaksId but hands back the open cursor, which the
     * caller must close.
     */
    public Cursor getNotesCursor(long eid)
    {
        StringBuilder where = new StringBuilder();
        ArrayList<String> bind = new ArrayList<String>();
        generateWhereForChild(where, bind, eid);
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        Cursor cursor = db.query("notes", NOTES_COLUMNS, where
                        .toString(),
                bind.toArray(new String[]{}), null, null,
                "create_time DESC");
        return cursor;

    }

    public void addNotes(Notes notes)
    {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
        addNotes(db, notes);
    }

    /**
     * Inserts one row on the given handle, so the list overload can run it inside its transaction.
     * A null createTime is replaced with the current time in milliseconds.
     */
    private void addNotes(SQLiteDatabase db, Notes notes)
    {
        ContentValues cv = new ContentValues();
        cv.put("task_id", notes.taskId);
        cv.put("title", notes.title);
        cv.put("status", notes.status);

        if (notes.createTime != null)
        {
            cv.put("create_time", notes.createTime);
        } else
        {
            cv.put("create_time", System.currentTimeMillis());
        }

        db.insert("notes", null, cv);
    }

    /**
     * Sets each note's taskId to eid and inserts them all in one transaction. If any insert
     * throws, setTransactionSuccessful is skipped and endTransaction rolls back every insert. A
     * null list writes nothing.
     */
    public void addNotes(long eid, List<Notes> childList)
    {
        if (childList == null)
        {
            return;
        }

        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
        db.beginTransaction();

        try
        {
            for (Notes task : childList)
            {
                task.taskId = eid;
                addNotes(db, task);
            }

            db.setTransactionSuccessful();
        } catch (Throwable e)
        {
            e.printStackTrace();
        } finally
        {
            if (db != null)
            {
                db.endTransaction();
            }
        }

    }

    public void deleteNotes(Notes notes)
    {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
        StringBuilder where = new StringBuilder();
        where.append("_id").append("=?");

        String[] bind = new String[]{notes.id + ""};

        db.delete("notes", where.toString(), bind);
    }

    public Notes getNotesById(long id)
    {
        StringBuilder where = new StringBuilder();
        where.append("_id").append("=?");
        String[] bind = new String[]{id + ""};
        List<Notes> list = getNotes(where.toString(), bind);

        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * Builds one statement from the ids: 3, 8 and 12 give "_id in (3,8,12)", after deleteCharAt
     * drops the trailing comma. The empty check matters because zero ids would leave "_id in )",
     * which is not valid SQL.
     */
    private void deleteNotes(List<Notes> list)
    {
        if (list == null || list.size() == 0)
        {
            return;
        }

        StringBuilder where = new StringBuilder();
        where.append("_id").append(" in (");

        for (Notes notes : list)
        {
            where.append(notes.id).append(",");
        }

        where.deleteCharAt(where.length() - 1);

        where.append(")");
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
        db.delete("notes", where.toString(), null);
    }

    // 同步eid的notes：新增无id的，删除不在列表中的；列表为空时删除全部
    public void createOrUpdateNotes(long eid, List<Notes> childList)
    {
        // Changes the caller's list: every item it walks gets taskId set to eid, and items with id
        // 0 are removed from childList as they move to addList. A null or empty list deletes every
        // note of the task, including notes with the DELETED status.
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();

        if (childList == null || childList.size() == 0)
        {
            StringBuilder where = new StringBuilder();
            where.append("task_id").append("=?");
            String[] bind = new String[]{eid + ""};
            db.delete("notes", where.toString(), bind);
            return;
        }

        // The stored notes exclude the DELETED status, so those rows are never matched or deleted
        // here. Each incoming nonzero id removes its stored counterpart from notesList. Its stored
        // fields are not rewritten.
        List<Notes> notesList = getNotesByTaksId(eid);
        List<Notes> addList = new ArrayList<Notes>();
        List<Notes> deleteList = new ArrayList<Notes>();

        for (Iterator<Notes> it = childList.iterator(); it.hasNext(); )
        {
            Notes temp = it.next();
            temp.taskId = eid;

            if (temp.id == 0)
            {
                addList.add(temp);
                it.remove();
            } else
            {
                for (Iterator<Notes> itNote = notesList.iterator(); itNote
                        .hasNext(); )
                {
                    Notes noteTemp = itNote.next();
                    if (temp.id == noteTemp.id)
                    {
                        itNote.remove();
                        break;
                    }
                }
            }
        }

        for (Iterator<Notes> itNote = notesList.iterator(); itNote.hasNext(); )
        {
            Notes noteTemp = itNote.next();
            deleteList.add(noteTemp);
        }

        // Inserts run before deletes. The new rows get fresh ids, so they are never in deleteList.
        addNotes(eid, addList);
        deleteNotes(deleteList);
    }

    /**
     * Counts every row for the task with no status filter, so DELETED notes are counted even
     * though getNotesByTaksId hides them. Returns 0 on error.
     */
    public int getNotesCount(long eid)
    {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        StringBuilder sql = new StringBuilder();
        sql.append("select count(*) from ")
                .append("notes")
                .append(" where ").append("task_id")
                .append("=?");
        String[] bind = new String[]{eid + ""};
        Cursor cursor = null;
        int count = 0;

        try
        {
            cursor = db.rawQuery(sql.toString(), bind);

            if (cursor.moveToNext())
            {
                count = cursor.getInt(0);
            }
        } catch (Throwable e)
        {
            e.printStackTrace();

        } finally
        {
            DBUtil.close(cursor);
        }

        return count;
    }
}
