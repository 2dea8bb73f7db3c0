/*
 * Reads rows of the categories table into Category objects and looks up the default category. The
 * converter maps the integer is_default and is_show columns to booleans. getDefault queries rows
 * with is_default equal to 1 and returns the first one, or null when none exists or the query
 * fails.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.model.Category;
import com.dalbemex.danke.reminder.util.DBUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryService {
    private Context mContext;
    private String[] columns = new String[] { "_id", "is_default", "name", "is_show" };

    public CategoryService(Context context) {
        this.mContext = context;
    }

    /**
     * Rows are read by column index looked up by name, and a null cursor yields an empty list.
     */
    private ArrayList<Category> converCursorToCategory(Cursor cursor) {
        ArrayList<Category> al = new ArrayList<Category>();
        if (cursor != null) {
            int idx = cursor.getColumnIndex("_id");
            int idxName = cursor.getColumnIndex("name");
            int idxIsDefault = cursor.getColumnIndex("is_default");
            int idxIsShow = cursor.getColumnIndex("is_show");

            while (cursor.moveToNext()) {
                int id = cursor.getInt(idx);
                String name = cursor.getString(idxName);
                int isDefault = cursor.getInt(idxIsDefault);
                int isShow = cursor.getInt(idxIsShow);
                Category obj = new Category();
                obj.id = id;
                obj.name = name;
                // Only the value 1 counts as true; for example, an is_show of 2 gives false.
                obj.isDefault = isDefault == 1;
                obj.isShow = isShow == 1;
                al.add(obj);
            }
        }
        return al;
    }

    /**
     * 获得默认分类
     * 
     * @param context
     * @return
     */
    public Category getDefault(Context context) {
        // The database is taken from the context argument, not from the stored mContext.
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        StringBuilder selection = new StringBuilder();
        selection.append("is_default" + "=?");
        String[] selectionArgs = new String[] { 1 + "" };
        try {
            // There is no ORDER BY, so if several rows are marked default, which one comes first
            // is not defined.
            cursor = db.query("categories", columns, selection.toString(), selectionArgs, null, null, null);
            List<Category> obj = converCursorToCategory(cursor);
            if (obj != null && obj.size() > 0) {
                return obj.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The cursor is closed in finally, which also runs after the early return above.
            DBUtil.close(cursor);
        }
        return null;
    }
}
