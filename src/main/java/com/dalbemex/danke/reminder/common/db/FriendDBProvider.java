package com.dalbemex.danke.reminder.common.db;

import android.net.Uri;

/** Content provider over the friend table of danke.db (FriendDBService; FriendListAdapter observes it). */
public class FriendDBProvider extends TableProvider {
    public static final String AUTHORITY = "com.dalbemex.danke.reminder.provider.friend";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/friend");

    public FriendDBProvider() {
        super(CONTENT_URI);
    }
}
