/*
 * Queries the Android MediaStore for audio that can serve as a reminder ring and wraps each row in
 * a RemindRing. Internal notification or alarm sounds are tagged System, external audio is tagged
 * Music, and a built-in AppResource ring is backed by a packaged raw sound. getRemindRing looks a
 * ring up again from its stored type, path and title, and falls back to the built-in ring when the
 * lookup finds nothing. ringIsExists checks whether a ring can still be played from disk. Cursors
 * are closed through DBUtil in finally blocks, and query failures are printed and give empty or
 * null results instead of exceptions.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.RemindRing.RingType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemindRingUtil {

    /**
     * Projection shared by both external-storage music queries below.
     */
    static String[] COLUMNS = new String[] {
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.DURATION
    };

    /**
     * 获取系统铃声列表
     */
    public static List<RemindRing> getSystemRings(Context context) {
        String[] colums = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };
        List<RemindRing> result = new ArrayList<RemindRing>();
        Cursor cursor = null;
        try {
            // Selects internal-storage rows flagged as notification or alarm sounds; the two "1"
            // arguments bind in order to the two placeholders, and with no sort order the rows
            // come back in provider order.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, colums, "is_notification = ? or is_alarm = ? ", new String[] {
                    "1",
                    "1"
            }, null);
            while (cursor.moveToNext()) {
                String ring_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String ring_path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long duration = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                RemindRing ring = new RemindRing();
                ring.type = RingType.System;
                ring.ringTitle = ring_name;
                ring.ringPath = ring_path;
                ring.duration = duration;
                result.add(ring);
            }
        } catch (Throwable e) {
            // A null cursor throws at moveToNext and lands here, so a failed query leaves only the
            // rows read so far.
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        // The built-in ring is appended last, so the list has at least this entry even when the
        // query fails.
        RemindRing resRing = getResourceRemindRing(context);
        result.add(resRing);
        return result;
    }

    /**
     * Finds one internal notification or alarm sound whose path and title both match exactly,
     * returning null on no match or on failure; the title stored is the caller's argument, not the
     * cursor's.
     */
    private static RemindRing getSystemRingByPath(Context context, String path, String ringTitle) {
        String[] colums = new String[] {
                MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.DATA,
                MediaStore.Audio.Media.DURATION
        };

        Cursor cursor = null;
        RemindRing remindRing = null;
        try {
            // The parentheses group the OR of the two flags before the path and title tests are
            // ANDed on.
            String where = "(" + MediaStore.Audio.Media.IS_NOTIFICATION + " = ? or " + MediaStore.Audio.Media.IS_ALARM + " = ? ) and " + MediaStore.Audio.Media.DATA + " = ? and "
                    + MediaStore.Audio.Media.TITLE + "=?";
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, colums, where, new String[] {
                    "1",
                    "1",
                    path,
                    ringTitle
            }, null);
            if (cursor != null && cursor.moveToFirst()) {
                String ring_path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                long duation = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                remindRing = new RemindRing();
                remindRing.type = RingType.System;
                remindRing.ringTitle = ringTitle;
                remindRing.ringPath = ring_path;
                remindRing.duration = duation;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return remindRing;
    }

    /**
     * 获取SD卡音乐列表
     */
    public static List<RemindRing> getAllMusicList(Context context) {
        List<RemindRing> list = new ArrayList<RemindRing>();
        Cursor cursor = null;
        try {
            // No selection is given, so every external audio row the provider lists becomes a
            // Music ring, sorted by display name.
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS, null, null, MediaStore.Audio.Media.DISPLAY_NAME);
            // Column indexes are resolved once, outside the row loop.
            int ring_path_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int ring_name_index = cursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int duration_index = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String ring_path = cursor.getString(ring_path_index);
                    String ring_name = cursor.getString(ring_name_index);
                    long duation = cursor.getLong(duration_index);
                    RemindRing remindRing = new RemindRing();
                    remindRing.type = RingType.Music;
                    remindRing.ringTitle = ring_name;
                    remindRing.ringPath = ring_path;
                    remindRing.duration = duation;

                    // pinyin holds the upper-cased cn2py form of the title; null or empty titles
                    // get an empty string instead of a converter call.
                    if (StringUtil.isNotNullOrEmpty(ring_name)) {
                        remindRing.pinyin = ChineseFCUtil.cn2py(ring_name).toUpperCase();
                    } else {
                        remindRing.pinyin = "";
                    }

                    list.add(remindRing);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }

        return list;
    }

    /**
     * Same exact path-and-title lookup against external audio, returning the first match as a
     * Music ring with pinyin filled in, or null.
     */
    private static RemindRing getMusicRemindRingByPath(Context context, String path, String ringTitle) {
        Cursor cursor = null;
        RemindRing remindRing = null;
        try {
            String where = MediaStore.Audio.Media.DATA + " = ?" + " and " + MediaStore.Audio.Media.TITLE + " = ?";
            cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, COLUMNS, where, new String[] {
                    path,
                    ringTitle
            }, MediaStore.Audio.Media.DISPLAY_NAME);
            int ring_path_index = cursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int duration_index = cursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            if (cursor != null && cursor.moveToFirst()) {
                String ring_path = cursor.getString(ring_path_index);
                long duation = cursor.getLong(duration_index);
                remindRing = new RemindRing();
                remindRing.type = RingType.Music;
                remindRing.ringTitle = ringTitle;
                remindRing.ringPath = ring_path;
                remindRing.duration = duation;
                if (StringUtil.isNotNullOrEmpty(ringTitle)) {
                    remindRing.pinyin = ChineseFCUtil.cn2py(ringTitle).toUpperCase();
                } else {
                    remindRing.pinyin = "";
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            DBUtil.close(cursor);
        }
        return remindRing;
    }

    /**
     * 根据铃声path获取RemindRing
     */
    public static RemindRing getRemindRing(Context context, RingType type, String path, String title) {
        RemindRing remindRing = null;
        if (type == RingType.System) {
            remindRing = getSystemRingByPath(context, path, title);
        } else if (type == RingType.Music) {
            remindRing = getMusicRemindRingByPath(context, path, title);
        }
        // AppResource or null type, no matching row and a failed query all reach here and get the
        // built-in ring.
        if (remindRing == null) {
            remindRing = getResourceRemindRing(context);
        }
        return remindRing;
    }

    /**
     * 目标铃声是否存在
     */
    public static boolean ringIsExists(RemindRing remindRing) {
        // A null ring or null type is not playable and gives false.
        if (remindRing != null && remindRing.type != null) {
            // Built-in rings carry an empty path, so they pass before the file check; System and
            // Music rings need a readable regular file at ringPath.
            if (remindRing.type == RingType.AppResource) {
                return true;
            }

            if (StringUtil.isNotNullOrEmpty(remindRing.ringPath)) {
                File file = new File(remindRing.ringPath);
                if (file.isFile() && file.exists() && file.canRead()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the built-in ring from raw resource remind_ring1: the title is its resource entry
     * name, the path is empty, and the duration is fixed at 1000 ms, the same length
     * RingsVibrating assumes when it plays an AppResource ring.
     */
    public static RemindRing getResourceRemindRing(Context context) {
        RemindRing resRing = new RemindRing();
        resRing.ringTitle = context.getResources().getResourceEntryName(R.raw.remind_ring1);
        resRing.type = RingType.AppResource;
        resRing.ringPath = "";
        resRing.duration = 1000;
        return resRing;
    }
}
