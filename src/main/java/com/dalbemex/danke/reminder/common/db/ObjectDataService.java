/*
 * Stores any Java object as a serialized byte blob in the "dataTemp" table, tagged with the
 * object's runtime class name, and reads it back by row id or by class name. saveObject serializes
 * through objectToByte and then inserts the row. The two getters query the row, check that the
 * stored class name equals the requested class, and deserialize it through byteToObject. One
 * shared instance, bound to the application context, serves all callers, and each operation gets
 * its database from DBOpenHelper.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.util.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjectDataService {
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile ObjectDataService instance;
    private static final String COLUMN_DATA = "data";
    private static final String COLUMN_CLASS_NAME = "class_name";
    /**
     * The order is fixed because the getters read index 0 as the blob and index 1 as the class
     * name.
     */
    private static final String[] COLUMNS = new String[] {COLUMN_DATA, COLUMN_CLASS_NAME};

    private Context context;

    private static final Object LOCK = new Object();

    private ObjectDataService(Context context) {
        this.context = context;
    }

    public static ObjectDataService getInstance(Context context) {
        if (instance == null) {
            synchronized (LOCK) {
                if (instance == null) {
                    // The application context is kept rather than the caller's, so the shared
                    // instance does not hold an Activity; the context passed on any later call is
                    // ignored.
                    instance = new ObjectDataService(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns the new row id, or -1 when object is null or serialization gives no bytes (for
     * example a non-Serializable object, whose IOException objectToByte swallows).
     */
    public long saveObject(Object object) {
    	if (object == null) {
    		return -1;
    	}
    	
    	byte[] bytes = objectToByte(object);
    	if (bytes == null || bytes.length <= 0) {
    		return -1;
    	}
    	
    	SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_DATA, bytes);
        // Stores the exact runtime class, so a subclass instance is found only by querying with
        // that subclass, never with its parent class.
        cv.put(COLUMN_CLASS_NAME, object.getClass().getName());

        return db.insert("dataTemp", null, cv);
    }

    public void deleteAllObjectByType(Class<?> clazz) {
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();

        // Removes every row stored under exactly this class name.
        db.delete("dataTemp", COLUMN_CLASS_NAME + "=?", new String[]{clazz.getName()});
    }

    @SuppressWarnings("unchecked")
	public <T> T getObjectByType(Class<T> clazz) {
        T object = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
            String where = COLUMN_CLASS_NAME + "=?";
            cursor = db.query("dataTemp", COLUMNS, where,
                    new String[]{clazz.getName()}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String className = cursor.getString(1);

                if (className != null && className.equals(clazz.getName())) {
                    byte[] bytes = cursor.getBlob(0);
                    object = (T)byteToObject(bytes);
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }

        return object;
    }
    
    @SuppressWarnings("unchecked")
	public <T> T getObject(long rowid, Class<T> clazz) {
        T object = null;
        Cursor cursor = null;

        try {
            SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();
            String where = "_id=?";
            cursor = db.query("dataTemp", COLUMNS, where,
                    new String[]{String.valueOf(rowid)}, null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                String className = cursor.getString(1);

                if (className != null && className.equals(clazz.getName())) {
                    byte[] bytes = cursor.getBlob(0);
                    object = (T)byteToObject(bytes);
                }
            }

        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }

        return object;
    }

    public void deleteObject(long rowid) {
        SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();

        db.delete("dataTemp", "_id=?", new String[]{String.valueOf(rowid)});
    }

    @SuppressWarnings("unchecked")
    private static <T> T byteToObject(byte[] bytes) {
        T object = null;

        if (bytes != null && bytes.length > 0) {
            ByteArrayInputStream bais = null;
            ObjectInputStream ois = null;

            try {
                bais = new ByteArrayInputStream(bytes);
                ois = new ObjectInputStream(bais);

                object = (T)ois.readObject();
            } catch (Throwable ex) {
                ex.printStackTrace();
            } finally {
                // Each stream is closed on its own so that a failure closing one still lets the
                // other be closed.
                if (ois != null) {
                    try {
                        ois.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                if (bais != null) {
                    try {
                        bais.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return object;
    }

    /**
     * Returns null when writing fails, such as a NotSerializableException from the object or one
     * of its fields; the caller treats that as a failed save.
     */
    private static byte[] objectToByte(Object object) {
        byte[] bytes = null;

        if (object != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = null;

            try {
                oos = new ObjectOutputStream(baos);
                oos.writeObject(object);

                bytes = baos.toByteArray();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (oos != null) {
                    try {
                        oos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                try {
                    baos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return bytes;
    }
}
