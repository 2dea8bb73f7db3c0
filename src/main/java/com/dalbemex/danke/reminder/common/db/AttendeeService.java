/*
 * Reads and writes the attendee table, turning each row into an Attendee whose Friend is resolved
 * through FriendDBService. The bulk createOrUpdateAttendee deletes a task's attendees and re-adds
 * the given list in one transaction. For each entry it uses private finders that match by friend,
 * contact, phone or server id to choose between insert and update. getAttendeeByTaskId can also
 * append the task's creator, read from the task table.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class AttendeeService {
    private Context mContext;
    private IFriendDBService friendService;
    /**
     * This projection is used by the query calls, and convertCursorToAttendee looks columns up by
     * name, so any column it reads must appear here; stamp is selected but not read.
     */
    private String[] columns = new String[] { "_id", "type",
            "task_id", "friend_id", "contact_id",
            "stamp",
            "name", "status", "server_id", "phone_id", };

    public AttendeeService(Context context) {
        this.mContext = context;
        this.friendService = new FriendDBService(context);
    }

    /**
     * Turns every remaining cursor row into an Attendee, and a null cursor gives an empty list.
     * The cursor is left open; each caller closes it in its finally block.
     */
    private List<Attendee> convertCursorToAttendee(Cursor cursor) {
        List<Attendee> al = new ArrayList<Attendee>();
        if (cursor != null) {
            int indexId = cursor.getColumnIndex("_id");
            int indexType = cursor.getColumnIndex("type");
            int indexTaskId = cursor.getColumnIndex("task_id");
            int indexFriendId = cursor.getColumnIndex("friend_id");
            int indexContactId = cursor.getColumnIndex("contact_id");
            int indexName = cursor.getColumnIndex("name");
            int indexStatus = cursor.getColumnIndex("status");
            int indexServerId = cursor.getColumnIndex("server_id");
            int indexPhoneId = cursor.getColumnIndex("phone_id");

            while (cursor.moveToNext()) {
                long id = cursor.getLong(indexId);
                int type = cursor.getInt(indexType);
                long taskId = cursor.getLong(indexTaskId);
                int friendId = cursor.getInt(indexFriendId);
                long contactId = cursor.getLong(indexContactId);
                long serverId = cursor.getLong(indexServerId);
                int status = cursor.getInt(indexStatus);
                long phoneId = cursor.getLong(indexPhoneId);
                String name = cursor.getString(indexName);
                // Each row triggers a separate friend lookup by friend_id, so rows without a
                // matching friend get a null friend.
                Friend friend = friendService.getFriendById(friendId);
                AttendeeType at = AttendeeType.getAttendeeType(type);
                Attendee obj = new Attendee();
                obj.id = id;
                obj.type = at;
                obj.taskId = taskId;
                obj.friend = friend;
                // A stored 0 is mapped to null, so 0 is never treated as a real contact or phone
                // id.
                obj.contactId = contactId == 0 ? null : Long.valueOf(contactId);
                obj.phoneId = phoneId == 0 ? null : Long.valueOf(phoneId);
                AttendeeStatus as = AttendeeStatus.getAttendeeStatus(status);
                // Status codes that getAttendeeStatus does not recognise, for which it returns
                // null, fall back to NO_RESPONSE.
                if (as != null) {
                    obj.status = as;
                } else {
                    obj.status = AttendeeStatus.NO_RESPONSE;
                }
                obj.name = name;
                obj.serverId = serverId;

                al.add(obj);
            }
        }

        return al;
    }

    /**
     * 根据taskId获得参与人，addCreator 为 true 时包含创建人
     * 
     * @param taskId
     * @param addCreator
     * @return
     */
    public List<Attendee> getAttendeeByTaskId(long taskId, boolean addCreator) {
        // If the attendee query fails, the error is printed and the list stays empty, but the
        // creator can still be appended below.
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        StringBuilder selection = new StringBuilder();
        selection.append("task_id" + "=?");
        String[] selectionArgs = new String[] { taskId + "" };
        Cursor cursor = null;
        List<Attendee> al = new ArrayList<Attendee>();
        try {
            cursor = db.query("attendee", columns, selection.toString(), selectionArgs, null, null, null);
            al = convertCursorToAttendee(cursor);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        cursor = null;
        if (addCreator) {
            try {
                // The builder is reset and selectionArgs is reused, so the task row whose _id
                // equals taskId is read.
                selection.setLength(0);
                selection.append("_id" + "=?");
                cursor = db.query("task", new String[] { "creator" },
                        selection.toString(), selectionArgs, null,
                        null, "status");
                if (cursor.moveToNext()) {
                    int creator = cursor.getInt(0);
                    // The creator column holds a server id; 0 or a negative value means no creator
                    // is appended.
                    if (creator > 0) {
                        Attendee obj = new Attendee();
                        // The creator is matched to a friend by server id, and if no friend has
                        // it, nothing is appended.
                        Friend friend = friendService.getFriendByServerId(creator + "");
                        if (friend != null) {
                            obj.taskId = taskId;
                            obj.friend = friend;
                            obj.name = friend.getName();
                            // A non-numeric friend server id throws NumberFormatException here,
                            // which the Throwable catch absorbs, so the creator is left out.
                            obj.serverId = Integer.parseInt(friend.getServerId());

                            // The creator is appended after the attendee rows and is not checked
                            // against them for duplicates.
                            al.add(obj);
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DBUtil.close(cursor);
            }
        }
        return al;
    }

    /**
     * 根据taskId,服务器id获得
     * 
     * @param taskId
     * @param serverId
     * @return
     */
    public Attendee getAttendeeByServerIdAndTaskId(long taskId, long serverId) {
        // Builds a raw query on server_id and task_id, binding serverId then taskId in placeholder
        // order. It returns the first match, or null when nothing matches or the query fails.
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        sb.append("select * from ").append("attendee");
        sb.append(" where  ").append("server_id").append("=?");
        sb.append("  and ").append("task_id").append("=?");
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sb.toString(),
                    new String[] { new StringBuilder(String.valueOf(serverId)).toString(),
                            new StringBuilder(String.valueOf(taskId)).toString() });
            if (cursor == null) {
                return null;
            }
            List<Attendee> obj = convertCursorToAttendee(cursor);
            if (obj != null && obj.size() > 0) {
                return obj.get(0);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return null;
    }

    /**
     * Finds one attendee of the task with the given type, choosing the key column by type:
     * friend_id for FRIEND, contact_id for both contact types, and server_id otherwise. Only the
     * id argument for that branch is used, and the last branch needs a non-null serverId.
     */
    private Attendee getAttendee(SQLiteDatabase db, long taskId, AttendeeType type, Integer friendId, Long contactId, Long serverId) {
        StringBuilder selection = new StringBuilder();
        selection.append("task_id" + "=?").append(" and ");
        selection.append("type" + "=?").append(" and ");
        String[] selectionArgs = null;
        if (type == AttendeeType.FRIEND) {
            selection.append("friend_id" + "=?");
            selectionArgs = new String[] { taskId + "", type.getValue() + "", friendId + "" };
        } else if (type == AttendeeType.CONTACT || type == AttendeeType.CONTACT_PHONENUMBER)// 联系人
        {
            String id = "contact_id" + "=?";
            selection.append(id);
            selectionArgs = new String[] { taskId + "", type.getValue() + "", contactId + "" };
        } else {
            selection.append("server_id" + "=?");
            selectionArgs = new String[] { taskId + "", type.getValue() + "", serverId.toString() };
        }

        Cursor cursor = null;
        try {
            cursor = db.query("attendee", columns, selection.toString(), selectionArgs, null, null, null);
            List<Attendee> obj = convertCursorToAttendee(cursor);
            if (obj != null && obj.size() > 0) {
                return obj.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return null;
    }

    /**
     * Finds the task's CONTACT_PHONENUMBER attendee with this phone_id, returning the first match
     * or null.
     */
    private Attendee getAttendeeByPhoneId(SQLiteDatabase db, long taskId, Long phoneId) {
        StringBuilder selection = new StringBuilder();
        selection.append("task_id" + "=?").append(" and ");
        selection.append("type" + "=?").append(" and ");
        String phoneCol = "phone_id" + "=?";
        selection.append(phoneCol);
        String[] selectionArgs = new String[] {
                taskId + "", AttendeeType.CONTACT_PHONENUMBER.getValue() + "", phoneId + "" };
        Cursor cursor = null;
        try {
            cursor = db.query("attendee", columns, selection.toString(), selectionArgs, null, null, null);
            List<Attendee> obj = convertCursorToAttendee(cursor);
            if (obj != null && obj.size() > 0) {
                return obj.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return null;
    }

    /**
     * Decides between insert and update. FRIEND entries match by friend id, and contact entries
     * match by phone id first and then by contact id. OTHER entries with a positive server id
     * match by server id. Anything else, or no match, is inserted as a new row.
     */
    private void createOrUpdateAttendee(SQLiteDatabase db, Attendee obj) {
        Attendee old = null;
        if (obj.friend != null && obj.type == AttendeeType.FRIEND) {
            old = getAttendee(db, obj.taskId, AttendeeType.FRIEND, obj.friend.getId(), null, null);
        } else if (obj.contactId != null && (obj.type == AttendeeType.CONTACT || obj.type == AttendeeType.CONTACT_PHONENUMBER)) {
            if (obj.phoneId == null) {
                old = getAttendee(db, obj.taskId, AttendeeType.CONTACT, null, obj.contactId, null);
            } else {
                old = getAttendeeByPhoneId(db, obj.taskId, obj.phoneId);
                if (old == null) {
                    // This fallback searches type CONTACT even for a CONTACT_PHONENUMBER entry, so
                    // a matching contact row without a phone is rewritten with this entry's type
                    // and phone id.
                    old = getAttendee(db, obj.taskId, AttendeeType.CONTACT, null, obj.contactId, null);
                }
            }
        } else if (obj.type == AttendeeType.OTHER && obj.serverId > 0) {
            old = getAttendee(db, obj.taskId, AttendeeType.OTHER, null, null, obj.serverId);
        }
        if (old == null) {
            createAttendee(db, obj);
        } else {
            // Copying the existing row's id makes updateAttendee target that row instead of adding
            // one.
            obj.id = old.id;
            updateAttendee(db, obj);
        }
    }

    /**
     * All of the task's rows are deleted first inside the transaction, so the finders only see
     * attendees inserted earlier in this loop. A duplicate in objs therefore updates the earlier
     * row instead of adding a second one. A null list does nothing, and an empty list deletes
     * every attendee of the task.
     */
    public void createOrUpdateAttendee(long taskId, List<Attendee> objs) {
        if (objs != null) {
            SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
            db.beginTransaction();
            StringBuilder selection = new StringBuilder();
            selection.append("task_id" + "=?");
            String[] selectionArgs = new String[] { taskId + "" };
            try {
                db.delete("attendee", selection.toString(), selectionArgs);
                for (Attendee obj : objs) {
                    // Every entry's taskId is overwritten, so the values the list carried are
                    // ignored.
                    obj.taskId = taskId;
                    createOrUpdateAttendee(db, obj);
                }
                // Any exception skips this call, so endTransaction rolls back the delete and all
                // inserts, and the task's previous rows stay as they were.
                db.setTransactionSuccessful();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Inserts one row. A FRIEND entry needs a non-null friend, and server_id comes from the
     * friend's server id when a friend is set, otherwise from obj.serverId. A missing status is
     * stored as NO_RESPONSE.
     */
    private void createAttendee(SQLiteDatabase db, Attendee obj) {
        ContentValues initValues = new ContentValues();
        initValues.put("type", obj.type.getValue());
        initValues.put("task_id", obj.taskId);
        if (obj.type.getValue() == AttendeeType.FRIEND.getValue()) {
            initValues.put("friend_id", obj.friend.getId());
        } else {
            initValues.put("contact_id", obj.contactId);
            initValues.put("phone_id", obj.phoneId);
        }
        initValues.put("name", obj.name);
        if (obj.status != null) {
            initValues.put("status", obj.status.getValue());
        } else {
            initValues.put("status", AttendeeStatus.NO_RESPONSE.getValue());
        }
        if (obj.friend != null) {
            initValues.put("server_id", obj.friend.getServerId());
        } else {
            initValues.put("server_id", obj.serverId);
        }
        db.insert("attendee", null, initValues);
    }

    /**
     * Writes the same columns as createAttendee to the row whose _id equals obj.id.
     */
    private void updateAttendee(SQLiteDatabase db, Attendee obj) {
        ContentValues initValues = new ContentValues();
        initValues.put("type", obj.type.getValue());
        initValues.put("task_id", obj.taskId);
        if (obj.type.getValue() == AttendeeType.FRIEND.getValue()) {
            initValues.put("friend_id", obj.friend.getId());
        } else {
            initValues.put("contact_id", obj.contactId);
            initValues.put("phone_id", obj.phoneId);
        }
        initValues.put("name", obj.name);
        if (obj.status != null) {
            initValues.put("status", obj.status.getValue());
        } else {
            initValues.put("status", AttendeeStatus.NO_RESPONSE.getValue());
        }
        if (obj.friend != null) {
            initValues.put("server_id", obj.friend.getServerId());
        } else {
            initValues.put("server_id", obj.serverId);
        }
        StringBuilder selection = new StringBuilder();
        selection.append("_id" + "=?");
        String[] args = new String[] { obj.id + "" };
        db.update("attendee", initValues, selection.toString(), args);
    }

    /**
     * Updates one attendee by id on its own, outside any transaction.
     */
    public void updateAttendee(Attendee attendee) {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
        updateAttendee(db, attendee);
    }

    /**
     * 更新服务器id对应参与人的好友
     * 
     * @param serverId
     * @param friendId
     */
    public void updateAttendeeFriend(long serverId, long friendId) {
        // Sets friend_id on every attendee row, across all tasks, whose server_id equals serverId.
        // For example, after server id 42 is linked to friend 7, each task's row with server_id 42
        // points to friend 7.
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
        ContentValues initValues = new ContentValues();
        initValues.put("friend_id", friendId);
        StringBuilder selection = new StringBuilder();
        selection.append("server_id" + "=?");
        String[] args = new String[] { serverId + "" };
        db.update("attendee", initValues, selection.toString(), args);
    }
}
