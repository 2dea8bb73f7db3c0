/*
 * Keeps a local table of important dates, such as birthdays, anniversaries and other events, and
 * fills it from the device contacts. loadContact reads every contact event row through the
 * contacts provider and splits its yyyy-MM-dd value into year, month and day. It then maps the
 * event type and looks up a display name and contact id by raw contact id. It calls
 * isInImportantDB before addImportant, so a rerun adds no duplicate. The read methods open the
 * shared DBOpenHelper database and rebuild ImportantEntity objects from the columns array, matched
 * either by month and day or by the stored type data id.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.ContactsContract;

import com.dalbemex.danke.reminder.enums.ImportantSource;
import com.dalbemex.danke.reminder.enums.ImportantType;
import com.dalbemex.danke.reminder.model.ImportantEntity;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ImportantEventService {
    private Context mContext;

    /**
     * Projection shared by every query on the important table. The readers look columns up by
     * name, so the order here does not matter. A column read by name must still be listed, or
     * getColumnIndex returns -1 and the following get call fails.
     */
    private String[] columns = {
            "_id", "important_friend_name", "important_source_id", "important_type_id",
            "important_type_data_id", "important_month", "important_year", "important_date",
            "important_raw_contact_id"
    };

    public ImportantEventService(Context mContext) {
        this.mContext = mContext;
    }

    /**
     * Writes through the handle the caller passes in rather than through the shared helper, so it
     * can run on a database that is already open.
     */
    public void addSource(SQLiteDatabase db, String name) {
        ContentValues cv = new ContentValues();
        cv.put("important_source_name", name);
        db.insert("importantt_source", null, cv);
    }

    public void addType(SQLiteDatabase db, String name) {
        ContentValues cv = new ContentValues();
        cv.put("important_type_name", name);
        db.insert("important_type", null, cv);
    }

    /**
     * Opens the writable database from the shared helper on each call and maps every entity field
     * to its column. No duplicate check happens here, so loadContact calls isInImportantDB first.
     */
    public void addImportant(ImportantEntity entity) {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("important_friend_name", entity.getImFriendName());
        cv.put("important_source_id", entity.getSourceId());
        cv.put("important_type_id", entity.getTypeId());
        cv.put("important_type_data_id", entity.getType_data_id());
        cv.put("important_month", entity.getMonth());
        cv.put("important_year", entity.getYear());
        cv.put("important_date", entity.getDate());
        cv.put("important_raw_contact_id", entity.getRaw_contact_id());
        db.insert("important", null, cv);
    }

    /**
     * True only when the value is non-empty and SimpleDateFormat can parse a yyyy-MM-dd date from
     * its start. The default lenient format also accepts out-of-range parts, and trailing text
     * after the date does not make the parse fail. Parse failures are printed and yield false, so
     * the caller skips that event.
     */
    private boolean isCheckDate(String value) {
        boolean result = false;
        if (null != value && !value.equals("")) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            try {
                format.parse(value);
                result = true;
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public void loadContact() {
        Cursor cur = null;
        try {
            String mColumns[] = {ContactsContract.CommonDataKinds.Event._ID,
                    ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID,
                    ContactsContract.CommonDataKinds.Event.DATA,
                    ContactsContract.CommonDataKinds.Event.TYPE, ContactsContract.CommonDataKinds.Event.LABEL,};
            // Restricts the Data table to rows whose mimetype is the contact event item type, so
            // DATA holds the event date and TYPE holds the event kind.
            String where_fuzzy = ContactsContract.CommonDataKinds.Event.MIMETYPE
                    + "='"
                    + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE
                    + "'";
            cur = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, mColumns, where_fuzzy, null, null);
            if (null != cur) {
                // Each event row is handled on its own. Any exception thrown while processing, for
                // example from parseInt, jumps to the outer catch and ends the whole scan. Rows
                // already inserted stay in place.
                while (cur.moveToNext()) {
                    ImportantEntity importantEntity = new ImportantEntity();
                    importantEntity.setSourceId(ImportantSource.CONTACT.getValue());
                    String time = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.DATA));
                    if (isCheckDate(time)) {
                        // Splits on the first and last hyphen. For 1990-05-17 the parts are 1990,
                        // 05 and 17, which parseInt turns into 1990, 5 and 17.
                        String year = time.substring(0, time.indexOf("-"));
                        String month = time.substring(time.indexOf("-") + 1,
                                time.lastIndexOf("-"));
                        String date = time.substring(time.lastIndexOf("-") + 1,
                                time.length());
                        importantEntity.setMonth(Integer.parseInt(month));
                        importantEntity.setDate(Integer.parseInt(date));
                        importantEntity.setYear(Integer.parseInt(year));
                        int type = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE));
                        String rawContactId = cur.getString(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event.RAW_CONTACT_ID));
                        int raw_id = cur.getInt(cur.getColumnIndex(ContactsContract.CommonDataKinds.Event._ID));
                        // The Data row id is stored as text in important_type_data_id, and
                        // getEntiryByhash later matches on this value.
                        importantEntity.setType_data_id(raw_id + "");
                        // Only these three contact event types set a type id. Any other type
                        // leaves whatever the new ImportantEntity holds.
                        if (type == ContactsContract.CommonDataKinds.Event.TYPE_OTHER) {
                            importantEntity.setTypeId(ImportantType.OTHER
                                    .getValue());
                        } else if (type == ContactsContract.CommonDataKinds.Event.TYPE_ANNIVERSARY) {
                            importantEntity
                                    .setTypeId(ImportantType.MEMORIAL_DAY
                                            .getValue());
                        } else if (type == ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY) {
                            importantEntity.setTypeId(ImportantType.BIRTHDAY
                                    .getValue());
                        }
                        String[] mPhoneColumns = {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.CONTACT_ID};
                        // Reads the phone rows of the same raw contact to get a display name and
                        // contact id. If there are several rows, the last one read wins. If there
                        // are none, the name and id stay unset, and the duplicate check below
                        // takes its null branch.
                        Cursor phoneCursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, mPhoneColumns, ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID + "=?", new String[]{rawContactId}, null);
                        if (null != phoneCursor) {
                            while (phoneCursor.moveToNext()) {
                                String friendName = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                                String personId = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID)) + "";
                                importantEntity.setImFriendName(friendName);
                                // The value stored is the CONTACT_ID from the phone row, not the
                                // raw contact id used for the lookup.
                                importantEntity.setRaw_contact_id(personId + "");
                            }
                            DBUtil.close(phoneCursor);
                        }
                        // isInImportantDB returns true on a query error, so a failing check skips
                        // the insert.
                        if (!isInImportantDB(importantEntity)) {
                            addImportant(importantEntity);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cur);
        }
    }

    /**
     * Returns the entries whose stored month and day equal the arguments, across all years. Month
     * 5 and date 17 find both 1990-05-17 and 2001-05-17, but not 05-16. Errors are printed, and
     * whatever rows were read so far are returned.
     */
    public ArrayList<ImportantEntity> getAllImportantEventByBefore(int month,
                                                                   int date) {
        ArrayList<ImportantEntity> returnList = new ArrayList<ImportantEntity>();
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext)
                .getReadableDatabase();
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "important",
                    columns,
                    "important_month=? and important_date=?",
                    new String[]{String.valueOf(month),
                            String.valueOf(date)}, null, null, null);
            while (cursor.moveToNext()) {
                ImportantEntity entity = new ImportantEntity();
                entity.setDate(cursor.getInt(cursor
                        .getColumnIndex("important_date")));
                entity.setImFriendName(cursor
                        .getString(cursor
                                .getColumnIndex("important_friend_name")));
                entity.setImportantId(cursor.getInt(cursor
                        .getColumnIndex("_id")));
                entity.setMonth(cursor.getInt(cursor
                        .getColumnIndex("important_month")));
                entity.setYear(cursor.getInt(cursor
                        .getColumnIndex("important_year")));
                entity.setSourceId(cursor.getInt(cursor
                        .getColumnIndex("important_source_id")));
                entity.setType_data_id(cursor
                        .getString(cursor
                                .getColumnIndex("important_type_data_id")));
                entity.setTypeId(cursor.getInt(cursor
                        .getColumnIndex("important_type_id")));
                // Reads the column as an int and turns it back into text, so a NULL column comes
                // back as "0" rather than null.
                entity.setRaw_contact_id(cursor.getInt(cursor
                        .getColumnIndex("important_raw_contact_id"))
                        + "");
                returnList.add(entity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return returnList;
    }

    /**
     * First selects rows with the same source and contact id, using IS NULL when the entity has no
     * id, since "= ?" never matches NULL in SQL. It then compares the year, month, date and type
     * id of each candidate in Java, and any exact match makes the result true. A query error also
     * returns true.
     */
    public boolean isInImportantDB(ImportantEntity importantEntity) {
        boolean isHas = false;
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext)
                .getWritableDatabase();
        Cursor cursor = null;
        try {

            cursor = db
                    .query("important",
                            columns,
                            importantEntity.getRaw_contact_id() == null
                                    ? "important_source_id=? and important_raw_contact_id is null "
                                    : "important_source_id=? and important_raw_contact_id=? ",
                            importantEntity.getRaw_contact_id() == null
                                    ? new String[]{importantEntity.getSourceId() + ""}
                                    : new String[]{importantEntity.getSourceId()
                                    + "", importantEntity.getRaw_contact_id()
                                    + ""}, null, null, null);
            while (cursor.moveToNext()) {
                int year = cursor.getInt(cursor
                        .getColumnIndex("important_year"));
                int month = cursor.getInt(cursor
                        .getColumnIndex("important_month"));
                int date = cursor.getInt(cursor
                        .getColumnIndex("important_date"));
                int type_id = cursor.getInt(cursor
                        .getColumnIndex("important_type_id"));
                if (month == importantEntity.getMonth()
                        && date == importantEntity.getDate()
                        && type_id == importantEntity.getTypeId() && year == importantEntity.getYear()) {
                    isHas = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        } finally {
            DBUtil.close(cursor);
        }
        return isHas;
    }

    /**
     * Finds rows whose important_type_data_id equals the decimal text of the argument, so 42
     * matches "42". Returns null when nothing matches or the query fails.
     */
    public ImportantEntity getEntiryByhash(int hashcode) {
        SQLiteDatabase db = DBOpenHelper.getInstance(mContext)
                .getReadableDatabase();
        ImportantEntity entity = null;
        Cursor cursor = null;
        try {

            cursor = db
                    .query("important",
                            columns,
                            "important_type_data_id = ? ",
                            new String[]{hashcode + ""}, null, null, null);

            // Only the first matching row is read.
            if (cursor.moveToNext()) {
                entity = new ImportantEntity();
                entity.setDate(cursor.getInt(cursor
                        .getColumnIndex("important_date")));
                entity.setImFriendName(cursor
                        .getString(cursor
                                .getColumnIndex("important_friend_name")));
                entity.setImportantId(cursor.getInt(cursor
                        .getColumnIndex("_id")));
                entity.setMonth(cursor.getInt(cursor
                        .getColumnIndex("important_month")));
                entity.setYear(cursor.getInt(cursor
                        .getColumnIndex("important_year")));
                entity.setSourceId(cursor.getInt(cursor
                        .getColumnIndex("important_source_id")));
                entity.setType_data_id(cursor
                        .getString(cursor
                                .getColumnIndex("important_type_data_id")));
                entity.setTypeId(cursor.getInt(cursor
                        .getColumnIndex("important_type_id")));
                entity.setRaw_contact_id(cursor.getInt(cursor
                        .getColumnIndex("important_raw_contact_id"))
                        + "");

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return entity;
    }
}
