/*
 * Creates and migrates the app's SQLite database file "danke.db", currently schema version 23,
 * through one process-wide helper instance. On a fresh install, onCreate builds every table, the
 * task view and their indexes in a fixed order, then seeds default rows: groups, categories, this
 * app's package, two starter tasks, and data filled by the InitHoliday,
 * InitImportantSourceAndImportantType and InitXF import helpers. On an existing install, onUpgrade
 * first reruns several builders that are either guarded by IF NOT EXISTS or drop and recreate
 * their table. It then applies ALTER TABLE and data steps gated on oldVersion, and finishes with
 * cleanup steps that run on every upgrade. The private builders share one pattern: a StringBuilder
 * assembles a statement, execSQL runs it, and the buffer is cleared before the next statement
 * reuses it.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.InitHoliday;
import com.dalbemex.danke.reminder.common.InitImportantSourceAndImportantType;
import com.dalbemex.danke.reminder.common.InitXF;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.ResourceUtil;

import java.util.Calendar;

/**
 * SQLiteOpenHelper subclass that owns the full schema; SQLiteOpenHelper calls onCreate when the
 * file does not exist yet and onUpgrade when the stored user_version is below the number passed to
 * super.
 */
public class DBOpenHelper extends SQLiteOpenHelper{
    /**
     * Monitor used only while the singleton is first built, so two threads cannot each construct a
     * helper for the same file.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile so that a thread reading a non-null reference outside the lock also sees a fully
     * constructed helper; this is required for the double-checked locking in getInstance.
     */
    private static volatile DBOpenHelper instance;
    
    /**
     * The context from the first getInstance call, kept for the helper's lifetime. It supplies
     * string and drawable resources, the package name and the context argument for the import
     * helpers and TaskService.
     */
    private Context context;
    
    /**
     * Double-checked lazy singleton: the unsynchronized null test skips locking once the helper
     * exists, and the second test inside the lock stops a thread that was waiting from building
     * another one. Only the context of the very first call is kept; contexts passed later are
     * ignored.
     */
    public static DBOpenHelper getInstance(Context context) {
        if(instance == null) {
            synchronized (LOCK) {
                if(instance == null) {
                    instance = new DBOpenHelper(context);
                }
            }
        }
        return instance;
    }
    /**
     * Private so instances come only from getInstance; the helper does not open the database here,
     * which happens on the first getReadableDatabase or getWritableDatabase call.
     */
    private DBOpenHelper(Context context) {
        // Passing null uses the default cursor factory. Version 23 is the target that onUpgrade's
        // oldVersion checks are compared against, so any new migration step needs both a raised
        // number here and a matching oldVersion branch.
        super(context, "danke.db", null, 23);
        this.context = context;
    }

    /**
     * Builds a new database from nothing. Because a fresh file skips onUpgrade entirely, every
     * table and column added by the ALTER steps must also appear in the matching create method, or
     * fresh installs and upgraded installs will end up with different schemas.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        createProtectedAppTable(db);
        createGroupTable(db);
        // task must exist before the next line creates task_view over it, and before addInitTask
        // inserts into it.
        createTaskTable(db);
        // The view is a plain select of every column of task; onUpgrade never recreates it.
        createTaskViewTable(db);
        createAlarmTable(db);
        createPreferencesTable(db);
        createSyncMatchTable(db);
        // Runs before addInitTask so the category ids it relies on already exist: Default is
        // inserted first and gets _id 1, Guide gets 2 and Holiday gets 3 in this fresh table.
        createCategoriesTable(db);
        createTaskExtrasTable(db);
        createNotesTable(db);
        createAttendeeTable(db);
        createFriendTable(db);
        createTaskWithServerTable(db);
        createEventTable(db);
        // Also runs the holiday import, so holiday_pro is filled during onCreate as well as
        // created.
        createHolidayPro(db);
        // Inserts the second starter task through TaskService, handing it the db that is being
        // created here rather than letting it reopen the helper in the middle of onCreate.
        addInitTask(context, db);
        createRemindContactTable(db);
        createEventSourceTable(db);
        createEventTypeTable(db);
        createImportantTable(db);
        createGetupTable(db);
        createHolidayTask(db);
        createXFTable(db);
        createTempTable(db);
        createTaskPutOff(db);
        // Runs after createXFTable, which has already called the same importXF on this db.
        new InitXF().importXF(context, db);
    }
    
    /**
     * Builds the starter "invited" task from resources and stores it via TaskService.addTask with
     * the supplied database. Its start is ten minutes ahead with seconds zeroed, its category is 2
     * (Guide in the seeded order), its group is TODAY, and it is already marked as notified.
     */
    private void addInitTask(Context context, SQLiteDatabase db) {
        Task newTask = new Task();
        Calendar calendar = Calendar.getInstance();
        // Start time example: created at 09:52:37.415, adding 10 minutes gives 10:02:37.415, and
        // the next line zeroes the seconds to give 10:02:00.415; milliseconds are left as they
        // were.
        calendar.add(Calendar.MINUTE, 10);
        calendar.set(Calendar.SECOND, 0);
        newTask.subject= context.getString(R.string.task_subject_danke);
        newTask.status = TaskStatus.UNCHECKED.getValue();
        newTask.group = GroupMode.TODAY;
        newTask.creationTime = System.currentTimeMillis();
        newTask.categoryId = 2;
        newTask.molds = TaskMolds.INVITED.getValue();
        newTask.isNotifyed = true;
        newTask.stampType = TaskStampType.STAMP;
        newTask.stampValue = ResourceUtil.getResourceName(context, R.drawable.task_icon_a_06);
        newTask.place = context.getString(R.string.address_danke);
        // The longitude comes from the string resource address_longitude_latitude and the latitude
        // from address_latitude. Double.parseDouble throws NumberFormatException if either string
        // is not a number, which would abort onCreate.
        newTask.placeLongitude = Double.parseDouble(context.getString(R.string.address_longitude_latitude));
        newTask.placeLatitude = Double.parseDouble(context.getString(R.string.address_latitude));
        newTask.startTime = calendar.getTimeInMillis();
        new TaskService(context).addTask(newTask, db);
    }
    
    /**
     * Migrates from oldVersion to 23. Six builders run on every upgrade: five use IF NOT EXISTS
     * and the categories builder drops and recreates its table. After them come steps gated on
     * oldVersion, then cleanup that runs regardless of version. The checks are not in ascending
     * order, and their position matters; for example, holiday_pro is rebuilt by the under-20
     * branch before the under-9 branch creates holiday_task.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // These five builders use IF NOT EXISTS for their tables and indexes, so they create what
        // is missing on old databases and leave existing ones alone. The source and type builders
        // still run their import helpers on every upgrade.
        createRemindContactTable(db);
        createEventSourceTable(db);
        createEventTypeTable(db);
        createImportantTable(db);
        createGetupTable(db);
        // Drops and rebuilds categories on every upgrade, so the table ends up with exactly the
        // nine seeded rows and any other rows are removed.
        createCategoriesTable(db);
        // Only databases below version 3 still have the old holiday table and the specific column
        // that delOldHolidayTask depends on.
        if(oldVersion < 3){
            delOldHolidayTask(db);
        }
        // holiday_pro is dropped before being recreated, because createHolidayPro uses a plain
        // CREATE TABLE that would fail if the table already existed; the recreate also re-imports
        // the holiday data.
        if(oldVersion < 20){
            dropHolidayTable(db);
            createHolidayPro(db);
        }
        if(oldVersion < 5){
            updateFriendTable(db);
        }
        if(oldVersion < 6){
            alterAttendeeTableFromVersion5(db);
        }
        if(oldVersion < 7){
            alterNotesTable(db);
        }
        // Creates holiday_task, removes tasks in category 3 (Holiday), and adds the ring, solar
        // and lunar columns to task, all in one version step.
        if(oldVersion < 9){
            createHolidayTask(db);
            delOldHolidayTask2(db);
            alterTaskTable(db);
        }
        // This branch and the ones for 13, 14, 18 and 19 each add task columns that
        // createTaskTable already declares, so a database that has passed through all of them has
        // the same task columns as a fresh one.
        if(oldVersion < 11){
            alterTaskTableForVersion11(db);
        }
        // Builds the xfIntelligent table, which runs importXF inside createXFTable, and then calls
        // importXF again here.
        if(oldVersion < 12){
            createXFTable(db);
            new InitXF().importXF(context, db);
        }
        if(oldVersion < 13){
            alterTaskTableForVersion13(db);
        }
        if(oldVersion < 14){
            alterTaskTableForVersion14(db);
        }
        if(oldVersion < 15){
            createTempTable(db);
        }
        if(oldVersion < 17){
            createTaskPutOff(db);
        }
        if(oldVersion < 18){
            alterTaskTableForVersion18(db);
        }
        if(oldVersion < 19){
            alterTaskTableForVersion19(db);
        }
        // Runs on every upgrade. When createImportantTable has just created the table,
        // important_year already exists, so this ALTER fails and the caught exception is only
        // printed.
        alterImprtantTable(db);
        // These two cleanups run on every upgrade regardless of version: the first deletes every
        // task in category 3 and the second empties holiday_task.
        delAllHoliday(db);
        delAllHolidayTask(db);
        // Posts the deferred AddtionMonth step; it changes no schema on its own.
        if(oldVersion < 22) {
            alterTaskTableForVersion22(db);
        }
    }

    /**
     * Creates protected_app with an index on package_name and inserts this app's own package name
     * as its first row, passed as a bound argument.
     */
    private void createProtectedAppTable(SQLiteDatabase db){
        StringBuilder sql = new StringBuilder();
        sql.append("CREATE TABLE ").append("protected_app").append("( ");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
        sql.append("package_name").append(" text");
        sql.append(");");
        db.execSQL(sql.toString());
        // Clears the buffer so the index statement is not appended to the CREATE TABLE text
        // already in it.
        sql.setLength(0);
        sql.append("CREATE INDEX ").append("index__protected_task__package_name ")
        .append(" ON  ").append("protected_app").append("(").append("package_name").append(");");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("insert into ").append("protected_app").append("(")
        .append("package_name").append(")").append(" values(?)");
        db.execSQL(sql.toString(), new Object[]{context.getPackageName()});
    }
    
    /**
     * Creates groups and inserts one row per GroupMode constant, storing getValue() as text.
     * Because the enum is walked in declaration order, each row's _id follows that order starting
     * at 1 in a new table.
     */
    private void createGroupTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("groups").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("position").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("insert into ").append("groups").append("(").append("position").append(")").append(" values(?)");
        for(GroupMode obj : GroupMode.values()) {
            // Appending "" turns the value into a String for the bound argument array.
            db.execSQL(sql.toString(), new String[] {obj.getValue() + ""});    
        }
        
    }
    
    /**
     * Declares the complete current task schema plus indexes on group_id and task_molds, then
     * inserts a first message-type task. Any column added in a later version's ALTER step must
     * also be listed here so fresh installs get it.
     */
    private void createTaskTable(SQLiteDatabase db) {
        
    	StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("task").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("subject").append(" text");
        sql.append(",").append("place").append(" text");
        sql.append(",").append("start_time").append(" text");
        sql.append(",").append("status").append(" text");
        sql.append(",").append("invite_status").append(" text");
        sql.append(",").append("place_longitude").append(" text");
        sql.append(",").append("place_latitude").append(" text");
        sql.append(",").append("creation_time").append(" text");
        sql.append(",").append("alarm_id").append(" text");
        sql.append(",").append("group_id").append(" text");
        sql.append(",").append("gtask_data_hash").append(" text");
        sql.append(",").append("data_hash").append(" text");
        sql.append(",").append("category_id").append(" text");
        sql.append(",").append("repeat_type").append(" text");
        sql.append(",").append("repeat_rate").append(" Integer");
        sql.append(",").append("repeat_key").append(" text");
        sql.append(",").append("end_type").append(" Integer");
        sql.append(",").append("end_time").append(" text");
        sql.append(",").append("creator").append(" text");
        sql.append(",").append("server_id").append(" text");
        sql.append(",").append("stamp_type").append(" text");
        sql.append(",").append("stamp_value").append(" text");
        sql.append(",").append("due_time").append(" text");
        sql.append(",").append("lr_time").append(" text");
        sql.append(",").append("task_molds").append(" INTEGER");
        sql.append(",").append("is_notigyed").append(" INTEGER");
        sql.append(",").append("location_reminde").append(" text");
        sql.append(",").append("remind_ring_type").append(" INTEGER");
        sql.append(",").append("remind_ring_name").append(" text");
        sql.append(",").append("reming_ring_path").append(" text");
        sql.append(",").append("solar_year").append(" INTEGER");
        sql.append(",").append("solar_month").append(" INTEGER");
        sql.append(",").append("solar_day").append(" INTEGER");
        sql.append(",").append("lunar_year").append(" INTEGER");
        sql.append(",").append("lunar_month").append(" INTEGER");
        sql.append(",").append("lunar_day").append(" INTEGER");
        sql.append(",").append("lunar_is_leap").append(" INTEGER");
        sql.append(",").append("select_date_type").append(" INTEGER");
        sql.append(",").append("sleep_time_type").append(" INTEGER");
        sql.append(",").append("server_version").append(" INTEGER");
        sql.append(",").append("repeat_iscustom").append(" text");
        sql.append(",").append("pre_count").append(" INTEGER");
        sql.append(",").append("pre_unit").append(" INTEGER");
        sql.append(",").append("pre_iscustom").append(" INTEGER");
        sql.append(",").append("ring_way").append(" INTEGER");
        sql.append(",").append("is_vibrate").append(" INTEGER");
        sql.append(",").append("ring_is_rise").append(" INTEGER");
        sql.append(",").append("ring_in_silent").append(" INTEGER");
        sql.append(",").append("ring_volume").append(" INTEGER");
        sql.append(",").append("birth_ignore_year").append(" INTEGER");
        sql.append(",").append("field_task_is_important_day").append(" INTEGER");
        sql.append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        // These indexes are created only here; upgraded databases keep whatever indexes they
        // already had.
        sql.append("CREATE INDEX ").append("index_task_group_id").append(" on ").append("task")
            .append("(").append("group_id").append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX ").append("index_task_taskType").append(" on ").append("task")
            .append("(").append("task_molds").append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        //insert danke task
        ContentValues cv = new ContentValues();

        // The seed row takes its subject from a resource, is unchecked, belongs to the TODAY group
        // and category 1 (Default), and is stored with is_notigyed 0; columns not put here stay
        // NULL.
        cv.put("subject", context.getResources().getString(R.string.task_subject_english));
        cv.put("status", TaskStatus.UNCHECKED.getValue());
        cv.put("group_id", GroupMode.TODAY.getValue());
        cv.put("category_id", 1);
        cv.put("task_molds", TaskMolds.MESSAGE.getValue());
        cv.put("is_notigyed", 0);
        // SQLiteDatabase.insert reports failure by returning -1 rather than throwing, and the
        // result is not checked here.
        db.insert("task", null, cv);
        cv.clear();
    }
    
    
    /**
     * Adds the ring, solar date, lunar date and select_date_type columns to task for databases
     * below version 9. Each ALTER adds exactly one column, because SQLite's ALTER TABLE ADD COLUMN
     * accepts one column per statement.
     */
    private void alterTaskTable(SQLiteDatabase db) {
        
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("remind_ring_type").append(" INTEGER");
        db.execSQL(sql.toString());
        
        // delete(0, length) empties the builder exactly as setLength(0) does elsewhere in this
        // class.
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("remind_ring_name").append(" text");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("reming_ring_path").append(" text");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("solar_year").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("solar_month").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("solar_day").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("lunar_year").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("lunar_month").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("lunar_day").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("lunar_is_leap").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("select_date_type").append(" INTEGER");
        db.execSQL(sql.toString());
    }
    
    /**
     * Adds six task columns for databases below version 11, then schedules
     * TaskService.upgradeOldTask to run with the same db object.
     */
    private void alterTaskTableForVersion11(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("repeat_rate").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("repeat_key").append(" text");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("end_type").append(" Integer");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("sleep_time_type").append(" Integer");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("server_version").append(" Integer");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("repeat_iscustom").append(" text");
        db.execSQL(sql.toString());
        
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        // The runnable runs about 1000 ms later on that Looper, after onUpgrade has already
        // returned.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                TaskService.upgradeOldTask(context, db);
            }
            
        }, 1000 );
    }
    
    /**
     * Adds pre_count and pre_unit to task for databases below version 13, then schedules
     * TaskService.upgradeOldTaskForAlarm the same deferred way.
     */
    private void alterTaskTableForVersion13(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("pre_count").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("pre_unit").append(" INTEGER");
        db.execSQL(sql.toString());
        
        // Same one-second deferral on the caller's Looper as in the version 11 step, using the
        // context field and this db.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                TaskService.upgradeOldTaskForAlarm(context, db);
            }
            
        }, 1000 );
    }
    
    /**
     * Adds the single pre_iscustom column for databases below version 14.
     */
    private void alterTaskTableForVersion14(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("pre_iscustom").append(" INTEGER");
        db.execSQL(sql.toString());
    }
    
    /**
     * Creates task_view as select * over task; it is built only in onCreate, so upgrades keep
     * whatever view definition the database already has.
     */
    private void createTaskViewTable(SQLiteDatabase db) {
    	StringBuilder sql = new StringBuilder();
        sql.append("create view ").append("task_view")
        .append(" as select * from ").append("task");
        db.execSQL(sql.toString());
    }
    
    /**
     * Adds the five ring behaviour columns (ring_way through ring_volume) for databases below
     * version 18.
     */
    private void alterTaskTableForVersion18(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("ring_way").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("is_vibrate").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("ring_is_rise").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("ring_in_silent").append(" INTEGER");
        db.execSQL(sql.toString());
        
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("ring_volume").append(" INTEGER");
        db.execSQL(sql.toString());
    }
    
    /**
     * Adds birth_ignore_year and field_task_is_important_day for databases below version 19.
     */
    private void alterTaskTableForVersion19(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("birth_ignore_year").append(" INTEGER");
        db.execSQL(sql.toString());
        sql.delete(0, sql.length());
        sql.append("alter table ").append("task");
        sql.append(" add column ").append("field_task_is_important_day").append(" INTEGER");
        db.execSQL(sql.toString());
    }

    /**
     * Creates attendee, including the phone_id column that older databases get from
     * alterAttendeeTableFromVersion5, plus an index on task_id named index_attendee_task_id.
     */
    private void createAttendeeTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("attendee").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("type").append(" text");
        sql.append(",").append("task_id").append(" text");
        sql.append(",").append("friend_id").append(" text");
        sql.append(",").append("contact_id").append(" text");
        sql.append(",").append("phone_id").append(" text");
        sql.append(",").append("stamp").append(" text");
        sql.append(",").append("name").append(" text");
        sql.append(",").append("status").append(" text");
        sql.append(",").append("server_id").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());   
        sql.setLength(0);
        sql.append("CREATE INDEX index_").append("attendee")
        .append("_").append("task_id")
        .append(" on ").append("attendee")
        .append("(").append("task_id").append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Adds phone_id to attendee for databases below version 6.
     */
    private void alterAttendeeTableFromVersion5(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("attendee")
        .append(" add column ").append("phone_id")
        .append(" text");
        db.execSQL(sql.toString());
    }
    
    /**
     * Creates alarm with a type and offset column and no seed rows.
     */
    private void createAlarmTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("alarm").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("type").append(" text");
        sql.append(",").append("offset").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Creates sync_match, which pairs a local_id with a remote_id per type and service; no index
     * is defined on it.
     */
    private void createSyncMatchTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("sync_match").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("type").append(" text");
        sql.append(",").append("local_id").append(" text");
        sql.append(",").append("remote_id").append(" text");
        sql.append(",").append("service").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Creates task_extras as key and value rows tied to a remote_task_id and service.
     */
    private void createTaskExtrasTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("task_extras").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("key").append(" text");
        sql.append(",").append("value").append(" text");
        sql.append(",").append("remote_task_id").append(" text");
        sql.append(",").append("service").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Recreates categories from scratch and seeds nine rows. The insertion order sets the ids that
     * other code hard-codes: Default 1, Guide 2 and Holiday 3 in a fresh table.
     */
    private void createCategoriesTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        // IF EXISTS lets the same method run both in onCreate, where the table is absent, and on
        // each upgrade, where it is present.
        sql.append("drop table if exists ").append("categories");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("create table ").append("categories").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("name").append(" text");
        sql.append(",").append("is_default").append(" text");
        sql.append(",").append("is_show").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
        
        // One prepared INSERT text with three placeholders is reused for every row; the values are
        // name, is_default and is_show, all stored as text.
        StringBuilder sql1 = new StringBuilder();
        StringBuilder insert_columns = new StringBuilder();
        insert_columns.append("name").append(",");
        insert_columns.append("is_default").append(",");
        insert_columns.append("is_show");
        sql1.append("insert into ").append("categories").append("(")
        .append(insert_columns).append(") values(?,?,?)");
        db.execSQL(sql1.toString(),new String[]{"Default", "1", "1"});
        db.execSQL(sql1.toString(),new String[]{"Guide", "0", "1"});
        db.execSQL(sql1.toString(),new String[]{"Holiday", "0", "1"});
        db.execSQL(sql1.toString(),new String[]{"ImportantEvents", "0", "1"});
        // EndDayRemind and Temp are the only seeded rows with is_show set to 0; payOffRemind is
        // the second row with is_default set to 1.
        db.execSQL(sql1.toString(),new String[]{"EndDayRemind", "0", "0"});
        db.execSQL(sql1.toString(),new String[]{"Temp", "0", "0"});
        db.execSQL(sql1.toString(),new String[]{"SystemRemind", "0", "1"});
        db.execSQL(sql1.toString(),new String[]{"GetUpRemind", "0", "1"});
        db.execSQL(sql1.toString(),new String[]{"payOffRemind", "1", "1"});
    }
    
    /**
     * Creates notes, including create_time, which older databases get from alterNotesTable, plus
     * an index on task_id.
     */
    private void createNotesTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("notes").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("title").append(" text");
        sql.append(",").append("task_id").append(" text");
        sql.append(",").append("status").append(" text");
        sql.append(",").append("create_time").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX index_notes_task_id").append(" on ").append("notes")
        .append("(").append("task_id").append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Creates preferences as a simple key and value table with no uniqueness rule on key.
     */
    private void createPreferencesTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("preferences").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("key").append(" text");
        sql.append(",").append("value").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Creates friend with every current column, including weibo and qq, which older databases get
     * from updateFriendTable.
     */
    private void createFriendTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("friend").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("version").append(" integer");
        sql.append(",").append("server_id").append(" text");
        sql.append(",").append("name").append(" text");
        sql.append(",").append("phone_number").append(" text");
        sql.append(",").append("gender").append(" text");
        sql.append(",").append("photo_index").append(" text");
        sql.append(",").append("photo_uri").append(" text");
        sql.append(",").append("photo_local").append(" text");
        sql.append(",").append("online").append(" text");
        sql.append(",").append("placeLatitude").append(" text");
        sql.append(",").append("placeLongitude").append(" text");
        sql.append(",").append("last_location_time").append(" text");
        sql.append(",").append("gmail_account").append(" text");
        sql.append(",").append("sortkey").append(" text");
        sql.append(",").append("pinyin").append(" text");
        sql.append(",").append("isFriendRecommend").append(" text");
        sql.append(",").append("isRecommendFromGmail").append(" text");
        sql.append(",").append("weibo").append(" text");
        sql.append(",").append("qq").append(" text");
        sql.append(")");
        db.execSQL(sql.toString());
    }
    
    /**
     * Builds both statements first and then runs the weibo ALTER before the qq ALTER; if the first
     * one throws, the second never runs. SQLite accepts ADD without the COLUMN keyword.
     */
    private void updateFriendTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("alter table ").append("friend").append(" add ")
        .append("weibo").append(" text");
        StringBuilder sql2 = new StringBuilder();
        sql2.append("alter table ").append("friend").append(" add ")
        .append("qq").append(" text");
        db.execSQL(sql.toString());
        db.execSQL(sql2.toString());
    }
    
    /**
     * Adds create_time to notes for databases below version 7.
     */
    private void alterNotesTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("alter table ").append("notes").append(" add ")
        .append("create_time").append(" text");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Creates task_with_server, a table of records made of serialNumber, type, key, status and
     * content.
     */
    private void createTaskWithServerTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table ").append("task_with_server").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("serialNumber").append(" text");
        sql3.append(",").append("type").append(" integer");
        sql3.append(",").append("key").append(" text");
        sql3.append(",").append("status").append(" integer");
        sql3.append(",").append("content").append(" text");
        sql3.append(")");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Creates schedule_event and indexes four of its lookup columns: contact_id, friend_id, _state
     * and task_id.
     */
    private void createEventTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();
        sql.append("create table ").append("schedule_event").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("_title").append(" TEXT");
        sql.append(",").append("_userName").append(" TEXT");
        sql.append(",").append("friend_id").append(" INTEGER");
        sql.append(",").append("contact_id").append(" INTEGER");
        sql.append(",").append("_type").append(" INTEGER");
        sql.append(",").append("_state").append(" INTEGER");
        sql.append(",").append("des").append(" TEXT");
        sql.append(",").append("task_id").append(" INTEGER ");
        sql.append(",").append("photo_uri").append(" TEXT");
        sql.append(",").append("photo_local").append(" TEXT");
        sql.append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX ").append("index_event_contact_id").append(" on ").append("schedule_event")
            .append("(").append("contact_id").append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX ").append("index_event_friend_id").append(" on ").append("schedule_event")
            .append("(").append("friend_id").append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX ").append("index_event_state").append(" on ").append("schedule_event")
            .append("(").append("_state").append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
        sql.append("CREATE INDEX ").append("index_event_task_id").append(" on ").append("schedule_event")
            .append("(").append("task_id").append(")");
        db.execSQL(sql.toString());
        sql.setLength(0);
    }
    
    /**
     * Creates holiday_pro with an index on code, then fills it with InitHoliday.importHoliday.
     * Because the CREATE has no IF NOT EXISTS, callers must make sure the table is absent first,
     * as onUpgrade does by dropping it.
     */
    private void createHolidayPro(SQLiteDatabase db) {
        
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table ").append("holiday_pro").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("code").append(" INTEGER");
        sql3.append(",").append("title").append(" TEXT");
        sql3.append(",").append("type").append(" INTEGER");
        sql3.append(",").append("month").append(" INTEGER");
        sql3.append(",").append("date").append(" INTEGER");
        sql3.append(",").append("server_title").append(" TEXT");
        sql3.append(",").append("server_img_path").append(" TEXT");
        sql3.append(",").append("server_content").append(" TEXT");
        sql3.append(",").append("welcome_image").append(" TEXT");
        sql3.append(",").append("startTime").append(" TEXT");
        sql3.append(",").append("endTime").append(" TEXT");
        sql3.append(",").append("isPopup").append(" TEXT");
        sql3.append(",").append("version").append(" INTEGER");
        sql3.append(")");
        db.execSQL(sql3.toString());
        sql3.setLength(0);
        sql3.append("CREATE INDEX ").append("index_holidaypro_code").append(" on ").append("holiday_pro")
        .append("(").append("code").append(")");
        db.execSQL(sql3.toString());
        // The import runs inside the same open database, so it takes part in whatever transaction
        // the caller (onCreate or onUpgrade) is running.
        new InitHoliday().importHoliday(context, db);
    }
    
    /**
     * Plain DROP TABLE with no IF EXISTS, so it throws when holiday_pro is missing.
     */
    private void dropHolidayTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("drop table ").append("holiday_pro");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Creates holiday_task, which stores per-holiday solar and lunar dates and an is_show_in_main
     * flag; no index is defined on it.
     */
    private void createHolidayTask(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table ").append("holiday_task").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("holiday_code").append(" INTEGER");
        sql3.append(",").append("solar_year").append(" INTEGER");
        sql3.append(",").append("solar_month").append(" INTEGER");
        sql3.append(",").append("solar_day").append(" INTEGER");
        sql3.append(",").append("timestamp").append(" test");
        sql3.append(",").append("lunar_year").append(" INTEGER");
        sql3.append(",").append("lunar_month").append(" INTEGER");
        sql3.append(",").append("lunar_day").append(" INTEGER");
        sql3.append(",").append("lunar_is_leap").append(" INTEGER");
        sql3.append(",").append("is_show_in_main").append(" INTEGER");
        sql3.append(")");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Both the table and its index use IF NOT EXISTS, which is what allows onUpgrade to call this
     * on every version.
     */
    private void createRemindContactTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("remindContacts").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("name").append(" TEXT");
        sql3.append(",").append("phone").append(" TEXT");
        sql3.append(",").append("content").append(" TEXT");
        sql3.append(",").append("taskid").append(" INTEGER");
        sql3.append(")");
        db.execSQL(sql3.toString());
        sql3.setLength(0);
        sql3.append("CREATE INDEX IF NOT EXISTS ").append("index_remind_id").append(" on ").append("remindContacts")
        .append("(").append("_id").append(")");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Cleanup for databases below version 3: removes task rows with specific = 1, empties the old
     * holiday table and then drops it. Static because it uses no instance state.
     */
    private static void delOldHolidayTask(SQLiteDatabase db) {
        
        StringBuilder sql3 = new StringBuilder();
        sql3.append("delete from ").append("task");
        // The column specific is not part of the current task schema, so this statement only works
        // on databases old enough to still have it.
        sql3.append(" where specific = 1");
        db.execSQL(sql3.toString());
        
        StringBuilder sql4 = new StringBuilder();
        sql4.append("delete from ").append("holiday");
        db.execSQL(sql4.toString());
        
        StringBuilder sql5 = new StringBuilder();
        sql5.append("drop table ").append("holiday");
        db.execSQL(sql5.toString());
    }
    
    /**
     * Removes every task in category 3, which is Holiday in the seeded category order; it is run
     * once in the version 9 step.
     */
    private static void delOldHolidayTask2(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("delete from ").append("task");
        sql3.append(" where ").append("category_id").append(" = ").append(3);
        db.execSQL(sql3.toString());
    }
    
    /**
     * Creates the importantt_source table (name used as it stands) if it is missing, then runs
     * importSource. Because onUpgrade calls this on every upgrade, the import also runs against an
     * already-existing table.
     */
    private void createEventSourceTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("importantt_source").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("important_source_name").append(" TEXT");
        sql3.append(")");
        db.execSQL(sql3.toString());
        new InitImportantSourceAndImportantType().importSource(context, db);
    }
    
    /**
     * Same pattern as the source table: IF NOT EXISTS creation of important_type followed by
     * importType on every call.
     */
    private void createEventTypeTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("important_type").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("important_type_name").append(" TEXT");
        sql3.append(")");
        db.execSQL(sql3.toString());
        new InitImportantSourceAndImportantType().importType(context, db);
    }
    
    /**
     * Creates important with important_year already included; on older databases, where the table
     * already exists, that column comes from alterImprtantTable instead.
     */
    private void createImportantTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("important").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("important_friend_name").append(" TEXT");
        sql3.append(",").append("important_source_id").append(" INTEGER");
        sql3.append(",").append("important_type_id").append(" INTEGER");
        sql3.append(",").append("important_type_data_id").append(" TEXT");
        sql3.append(",").append("important_month").append(" INTEGER");
        sql3.append(",").append("important_date").append(" INTEGER");
        sql3.append(",").append("important_year").append(" INTEGER");
        sql3.append(",").append("important_raw_contact_id").append(" INTEGER");
        sql3.append(")");
        db.execSQL(sql3.toString());
        sql3.setLength(0);
        sql3.append("CREATE INDEX IF NOT EXISTS ").append("index_important_id").append(" on ").append("important")
        .append("(").append("_id").append(")");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Adds important_year to important and tolerates the statement failing, which lets onUpgrade
     * call it on every upgrade whether or not the column is already there.
     */
    private void alterImprtantTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("alter table ").append("important")
        .append(" add ").append("important_year").append(" INTEGER");
        // Only SQLiteException is caught, which covers the duplicate-column error; it is printed
        // and the upgrade goes on.
        try {
            db.execSQL(sql3.toString());
        }catch(SQLiteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Deletes every task in category 3 (Holiday) on each upgrade; any SQLiteException, such as a
     * missing task table, is printed and ignored.
     */
    private void delAllHoliday(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("delete from  ").append("task").append(" where ")
        .append("category_id").append(" = ").append(3);
        try {
            db.execSQL(sql3.toString());
        }catch(SQLiteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Empties holiday_task on each upgrade, ignoring an SQLiteException such as the table not
     * existing.
     */
    private void delAllHolidayTask(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("delete from  ").append("holiday_task");
        try {
            db.execSQL(sql3.toString());
        }catch(SQLiteException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Schema-free step for databases below version 22: it only posts TaskService.AddtionMonth to
     * the caller's Looper one second later, so it needs the same Looper-bearing thread as the
     * other deferred steps.
     */
    private void alterTaskTableForVersion22(SQLiteDatabase db) {
    	new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
            	TaskService.AddtionMonth(context, db);
            }
            
        }, 1000 );
    }
    
    /**
     * Creates getUpTask and an index on _id, both with IF NOT EXISTS, which lets onUpgrade rerun
     * it safely on every version.
     */
    private void createGetupTable(SQLiteDatabase db) {
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("getUpTask").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("getup_task_id").append(" TEXT");
        sql3.append(",").append("getup_recycle").append(" TEXT");
        sql3.append(",").append("getup_recycle_type").append(" INTEGER");
        sql3.append(",").append("getup_sleep_time").append(" TEXT");
        sql3.append(")");
        db.execSQL(sql3.toString());
        sql3.setLength(0);
        sql3.append("CREATE INDEX IF NOT EXISTS ").append("index_getup_id").append(" on ").append("getUpTask")
        .append("(").append("_id").append(")");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Creates xfIntelligent and its _id index if they are missing, then runs InitXF.importXF on
     * every call regardless of whether the table already existed.
     */
    private void createXFTable(SQLiteDatabase db){
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("xfIntelligent").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("xf_intelligent_name").append(" TEXT");
        sql3.append(",").append("xf_intelligent_norms").append(" INTEGER");
        sql3.append(",").append("xf_intelligent_category").append(" TEXT");
        sql3.append(",").append("xf_intelligent_plus").append(" INTEGER");
        sql3.append(")");
        db.execSQL(sql3.toString());
        sql3.setLength(0);
        sql3.append("CREATE INDEX IF NOT EXISTS ").append("index_xf_id").append(" on ").append("xfIntelligent")
        .append("(").append("_id").append(")");
        db.execSQL(sql3.toString());
        new InitXF().importXF(context, db);
    }
    /**
     * Creates dataTemp, where each row holds a BLOB in data alongside the class_name text stored
     * with it.
     */
    private void createTempTable(SQLiteDatabase db){
        StringBuilder sql3 = new StringBuilder();
        sql3.append("create table IF NOT EXISTS ").append("dataTemp").append("(");
        sql3.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql3.append(",").append("data").append(" BLOB");
        sql3.append(",").append("class_name").append(" text");
        sql3.append(")");
        db.execSQL(sql3.toString());
    }
    
    /**
     * Recreates task_putoff with taskId and INTEGER due and start times. In onUpgrade it runs only
     * for databases below version 17.
     */
    private void createTaskPutOff(SQLiteDatabase db) {
        
        StringBuilder sql = new StringBuilder();
        // Dropping first means any existing task_putoff rows are discarded, and the plain CREATE
        // that follows cannot collide with an older table.
        sql.append("drop table if exists ").append("task_putoff");
        db.execSQL(sql.toString());
        
        sql.setLength(0);
        sql.append("create table ").append("task_putoff").append("(");
        sql.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        sql.append(",").append("taskId").append(" INTEGER");
        sql.append(",").append("task_duetime").append(" INTEGER");
        sql.append(",").append("task_starttime").append(" INTEGER");
        sql.append(")");
        db.execSQL(sql.toString());
        
    }
    
}
