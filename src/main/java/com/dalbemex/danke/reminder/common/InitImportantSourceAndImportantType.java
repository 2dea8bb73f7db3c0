/*
 * Seeds the important-event sources and types from two string-array resources, adding each entry
 * in array order through ImportantEventService on the database the caller passes in.
 */
package com.dalbemex.danke.reminder.common;

import android.content.Context;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.ImportantEventService;

public class InitImportantSourceAndImportantType {
    public void importSource(Context mContext, SQLiteDatabase mSQLiteDatabase){
        ImportantEventService ies = new ImportantEventService(mContext);
        Resources resource = mContext.getResources();
        // Entries are added without checking here whether they already exist.
        String[] import_source = resource.getStringArray(R.array.impom_event_source);
        for(int i=0; i<import_source.length; i++){
            ies.addSource(mSQLiteDatabase, import_source[i]);
        }
    }
    
    public void importType(Context mContext, SQLiteDatabase mSQLiteDatabase){
        ImportantEventService iet = new ImportantEventService(mContext);
        Resources resource = mContext.getResources();
        // The type list is read from a separate array, impom_event_type, even though the local
        // variable keeps the name import_source.
        String[] import_source = resource.getStringArray(R.array.impom_event_type);
        for(int i=0; i< import_source.length; i++){
            iet.addType(mSQLiteDatabase, import_source[i]);
        }
    }
    
}
