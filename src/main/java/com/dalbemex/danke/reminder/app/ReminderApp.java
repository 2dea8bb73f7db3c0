/*
 * Startup routine that configures analytics debug mode from manifest meta-data, then opens the
 * database. It makes sure the friend row with id MEID exists, and finally registers the crash
 * handler with this Application.
 */
package com.dalbemex.danke.reminder.app;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.dalbemex.danke.reminder.common.db.DBOpenHelper;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.FlurryUtil;

public class ReminderApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            ApplicationInfo  applicationInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            // The flag is read from the application's meta-data bundle under the key isDebug, and
            // getBoolean returns false when the key is absent.
            boolean debug = applicationInfo.metaData.getBoolean("isDebug");
            FlurryUtil.setDebug(debug);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
   
        // Obtaining the writable database opens it before the friend lookup below reads from it.
        DBOpenHelper.getInstance(this).getWritableDatabase();
        
        IFriendDBService friendService = new FriendDBService(this);
        Friend me = friendService.getFriendById(IFriendDBService.MEID);
        // If no friend row with id MEID exists, createMe adds it, so later lookups of MEID such as
        // ReminderManager.getParticipators can find it.
        if (me == null) {
            friendService.createMe();
        }
        CrashHandler crash = CrashHandler.getInstance() ;
        //注册crash 
        crash.init(this);
    }
}
