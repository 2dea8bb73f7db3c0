/*
 * Reads, writes and deletes reminder tasks in the local SQLite "task" table, partly through the
 * database helper and partly through TaskProvider's content URI. It also registers or removes
 * alarms, start-time checks and location reminders with their managers as tasks are added, updated
 * and deleted. Rows become Task objects through cursorToTask, which reads columns by position, so
 * every full read selects TASK_COLUMNS or TASK_COLUMNS_STR in the order Column_Index counts them.
 * Writes pass through addEvent or updateTask, which first normalize start time, due time, group
 * and status with TaskUtil and then decide which reminders to register. Batch helpers rebuild list
 * groups, imported important days, holidays, put-off alarms and the blank placeholder task, and
 * static helpers rewrite older rows through a passed-in database.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AbstractListActivity;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.AlarmPreType;
import com.dalbemex.danke.reminder.enums.AlertType;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.ImportantType;
import com.dalbemex.danke.reminder.enums.InviteStatus;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Alarm;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.GetupObj;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.HolidayTask;
import com.dalbemex.danke.reminder.model.ImportantEntity;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskPutOff;
import com.dalbemex.danke.reminder.receiver.AlertManager;
import com.dalbemex.danke.reminder.receiver.LocationRemindeManager;
import com.dalbemex.danke.reminder.receiver.TaskCheckManager;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Each instance holds its own Context and helper services and caches no tasks, so every read goes
 * back to the database.
 */
public class TaskService {
  /**
   * Notes and attendees live in their own services keyed by task id; the add, get and delete paths
   * here call them once the task row id is known.
   */
  private NotesService mNotesService;
  private AttendeeService mAttendeeService;
  private Context mContext;

  /**
   * Length of a day in milliseconds (24 × 60 × 60 × 1000), used only to turn a
   * midnight-to-midnight difference into a day count for LATER tasks.
   */
  private long MILLIS_OF_ONE_DAY = 86400000;

  /**
   * Projection for every full task read. Its order must match Column_Index, since cursorToTask
   * reads by position: status is position 4 and due_time is position 22. Adding a column means
   * adding it here and adding an index field at the same place.
   */
  private static final String[] TASK_COLUMNS = {
      "_id", "subject", "place", "start_time", "status", "place_longitude", "place_latitude",
      "creation_time", "alarm_id", "stamp_type", "stamp_value", "group_id", "gtask_data_hash", "data_hash", "category_id",
      "repeat_type", "repeat_rate", "repeat_key", "end_type", "end_time", "creator", "server_id", "due_time", "task_molds",
      "invite_status", "is_notigyed", "location_reminde", "lr_time", "remind_ring_type", "remind_ring_name", "reming_ring_path",
      "select_date_type", "solar_year", "solar_month", "solar_day", "lunar_year", "lunar_month", "lunar_day", "lunar_is_leap",
      "sleep_time_type", "server_version", "repeat_iscustom", "pre_count", "pre_unit", "pre_iscustom", "ring_way", "is_vibrate", "ring_is_rise",
      "ring_in_silent", "ring_volume", "birth_ignore_year", "field_task_is_important_day"
  };

  // next column position handed out while Column_Index is initialized
  private static int Column_Start = 0;

  /**
   * Interface fields are implicitly static. These are not compile-time constants, so they are
   * initialized in declaration order on first use, each taking the next value of Column_Start:
   * idIndex is 0, subjectIndex is 1, and so on up to isBirthdayIndex at 51 for the 52nd column.
   * Some names differ from their columns: alertIdIndex reads alarm_id, is_notifyed_index reads
   * is_notigyed and isBirthdayIndex reads field_task_is_important_day.
   */
  private static interface Column_Index {
    int idIndex = Column_Start++;
    int subjectIndex = Column_Start++;
    int placeIndex = Column_Start++;
    int startTimeIndex = Column_Start++;
    int statusIndex = Column_Start++;
    int longitudeIndex = Column_Start++;
    int latitudeIndex = Column_Start++;
    int creationTimeIndex = Column_Start++;
    int alertIdIndex = Column_Start++;
    int stampTypeIndex = Column_Start++;
    int stampValueIndex = Column_Start++;
    int groupIdIndex = Column_Start++;
    int gtaskDataHashIndex = Column_Start++;
    int dataHashIndex = Column_Start++;
    int categoryIdIndex = Column_Start++;
    int repeatTypeIndex = Column_Start++;
    int repeatRateIndex = Column_Start++;
    int repeatKeyIndex = Column_Start++;
    int endTypeIndex = Column_Start++;
    int endTimeIndex = Column_Start++;
    int creatorIndex = Column_Start++;
    int serverIdIndex = Column_Start++;
    int dueTimeIndex = Column_Start++;
    int taskMoldsIndex = Column_Start++;
    int inviteStatusIndex = Column_Start++;
    int is_notifyed_index = Column_Start++;
    int locationRemindeIndex = Column_Start++;
    int lrTimeIndex = Column_Start++;
    int remindRingTypeIndex = Column_Start++;
    int remindRingNameIndex = Column_Start++;
    int remindRingPathIndex = Column_Start++;
    int selectDateTypeIndex = Column_Start++;
    int solarYearIndex = Column_Start++;
    int solarMonthIndex = Column_Start++;
    int solarDayIndex = Column_Start++;
    int lunarYearIndex = Column_Start++;
    int lunarMonthIndex = Column_Start++;
    int lunarDayIndex = Column_Start++;
    int lunarIsLeapIndex = Column_Start++;
    int sleepTimeTypeIndex = Column_Start++;
    int serverVersionIndex = Column_Start++;
    int repeatIsCustomIndex = Column_Start++;
    int preCountIndex = Column_Start++;
    int preUnitIndex = Column_Start++;
    int preIsCustomIndex = Column_Start++;
    int ringWayIndex = Column_Start++;
    int isVibrateIndex = Column_Start++;
    int ringIsRiseIndex = Column_Start++;
    int ringInSilentIndex = Column_Start++;
    int ringVolumeIndex = Column_Start++;
    int birthIgnoreIndex = Column_Start++;
    int isBirthdayIndex = Column_Start++;
  }

  /**
   * Projection for the alarm table. cursorToAlarms looks its columns up by name, so this order is
   * not relied upon.
   */
  private final String[] ALARM_COLUMNS = {
      "_id", "type", "offset"
  };

  /**
   * TASK_COLUMNS joined with commas ("_id,subject,place,..."), built once in the static block for
   * the raw SELECT statements, which therefore keep the column order cursorToTask expects.
   */
  private static final String TASK_COLUMNS_STR;
  /**
   * Used when a holiday task is deleted, to hide the matching holiday entry.
   */
  private HolidayTaskService holidayTaskService;

  static {
    // No separator goes before the first name and one comma goes before each later name.
    StringBuilder columnsBuilder = new StringBuilder();
    for (int i = 0; i < TASK_COLUMNS.length; i++) {
      if (i > 0) {
        columnsBuilder.append(",");
      }
      columnsBuilder.append(TASK_COLUMNS[i]);
    }
    TASK_COLUMNS_STR = columnsBuilder.toString();
  }

  /**
   * Each instance creates its own notes, attendee and holiday-task services from the same context.
   */
  public TaskService(Context context) {
    mContext = context;
    mNotesService = new NotesService(context);
    mAttendeeService = new AttendeeService(context);
    holidayTaskService = new HolidayTaskService(mContext);
  }

  public void refreshTasks() {
    refreshTasks(mContext);
  }

  /**
   * Sends two broadcasts, the in-app list refresh action and the task-notice refresh action, so
   * listeners can reload. Nothing is queried here.
   */
  public static void refreshTasks(Context context) {
    Intent intent = new Intent(AbstractListActivity.INTENT_REFRESH_TASKS_IN_APP);
    context.sendBroadcast(intent);

    context.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_REFRESH_TASK_NOTICE"));
  }

  /**
   * Queries through TaskProvider and returns every row with that server id, keeping blank subjects
   * only while Global reports task editing. Returns null when the resolver gives no cursor or the
   * read throws. The cursor is closed in every case.
   */
  public List<Task> getTaskByServerId(long serverId) {
    Cursor currentCursor = null;
    try {
      String selection = "server_id=?";
      Uri uri = TaskProvider.CONTENT_URI;
      currentCursor = mContext.getContentResolver().query(uri, TASK_COLUMNS, selection, new String[] {serverId + ""}, null);
      if (currentCursor == null) {
        return null;
      }
      return cursorToTasks(currentCursor, Global.getInstance().isTaskEdit());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(currentCursor);
    }

    return null;
  }

  /**
   * Only ids are read from the provider. Each task is then reloaded through getTaskById with notes
   * and attendees, which costs one query per row plus the notes and attendee lookups. MESSAGE-mold
   * tasks and tasks with a null or empty subject are left out.
   */
  public List<Task> getAllTasks() {
    Cursor currentCursor = null;
    try {
      Uri uri = TaskProvider.CONTENT_URI;
      // Only _id is projected; the full rows come from getTaskById below.
      currentCursor = mContext.getContentResolver().query(uri, new String[] {"_id"}, null, null, null);
      if (currentCursor != null) {
        List<Task> list = new ArrayList<Task>();
        while (currentCursor.moveToNext()) {
          long taskId = currentCursor.getLong(0);
          Task obj = getTaskById(taskId, true, true);
          if (obj != null && (obj.molds == null || obj.molds != TaskMolds.MESSAGE.getValue())
            && StringUtil.isNotNullOrEmpty(obj.subject)) {
            list.add(obj);
          }
        }
        return list;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(currentCursor);
    }
    return null;
  }

  /**
   * Inserts the task through addEvent, which changes the event's start time, due time, group and
   * status before storing it, then saves notes and attendees under the new id. If the insert
   * fails, event.taskId becomes -1. Alarms and the start-time check are registered only for tasks
   * that are not overdue, deleted or done. A location reminder is added when
   * checkLocationRemindeIsActive passes.
   */
  public Task addTask(Task event) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    long taskId = addEvent(db, event, false);
    event.taskId = taskId;
    mNotesService.addNotes(taskId, event.notes);
    mAttendeeService.createOrUpdateAttendee(taskId, event.attendees);

    // The only case that skips all registration is group EDIT together with category 6. A
    // category-6 task created in EDIT gets no alarm, while a category-1 task in EDIT still goes on
    // to the checks below.
    if (event.group != GroupMode.EDIT || event.categoryId != 6) {
      if (!IsTimeOver(event) && !IsDelete(event) && !IsDone(event)) {
        registerAllInfo(event);
      }

      // add location reminder
      if (checkLocationRemindeIsActive(event)) {
        LocationRemindeManager.addTaskLocationReminde(mContext, event.placeLatitude, event.placeLongitude, event.taskId, event.lrTime);
      }
    }
    return event;
  }

  /**
   * Duplicate check for category-4 rows. A row that is neither DELETED nor DONE, with the same
   * start_time and data_hash, counts as present. Also returns false when the query throws.
   */
  public boolean isBirthdayInDB(Task event) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    try {
      StringBuilder whereBuilder = new StringBuilder();
      whereBuilder.append("category_id").append(" =? ");
      whereBuilder.append(" and ").append("start_time").append(" =? ");
      whereBuilder.append(" and ").append("data_hash").append(" =? ");
      whereBuilder.append(" and ").append("status").append(" not in(?,?)");
      String[] selectionArgs = {String.valueOf(4),
          String.valueOf(event.startTime), String.valueOf(event.dataHash), String.valueOf(TaskStatus.DELETED.getValue()),
          String.valueOf(TaskStatus.DONE.getValue())
      };
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      // Any matching row counts; the row contents are not read.
      if (cursor.getCount() > 0) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return false;
  }

  /**
   * Same as addTask, except that addEvent is told the task came from the server, so the next start
   * time comes from TaskUtil.getTaskNextStartTimeByDown.
   */
  public Task addTaskByDown(Task event) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    long taskId = addEvent(db, event, true);
    event.taskId = taskId;
    mNotesService.addNotes(taskId, event.notes);
    mAttendeeService.createOrUpdateAttendee(taskId, event.attendees);

    if (event.group != GroupMode.EDIT || event.categoryId != 6) {
      if (!IsTimeOver(event) && !IsDelete(event) && !IsDone(event)) {
        registerAllInfo(event);
      }

      // add location reminder
      if (checkLocationRemindeIsActive(event)) {
        LocationRemindeManager.addTaskLocationReminde(mContext, event.placeLatitude, event.placeLongitude, event.taskId, event.lrTime);
      }
    }
    return event;
  }

  /**
   * Decided by group alone: only GroupMode.OVERDUE counts, whatever the status.
   */
  private boolean IsTimeOver(Task event) {
    return event.group == GroupMode.OVERDUE;
  }

  /**
   * Decided by status alone, unlike the group-based checks beside it.
   */
  private boolean IsDelete(Task event) {
    return event.status == TaskStatus.DELETED.getValue();
  }

  /**
   * A task counts as done when either its group or its status says so.
   */
  private boolean IsDone(Task event) {
    return event.group == GroupMode.DONE || event.status == TaskStatus.DONE.getValue();
  }

  private void registerRemind(Task event) {
    AlertManager.registerAlert(mContext, event);
  }

  /**
   * The check is tied to the start time, so a task without one gets only the alarm from
   * registerRemind.
   */
  private void registerRemindTime(Task event) {
    if (event.startTime != null) {
      TaskCheckManager.registerCheckTask(mContext, event.taskId, event.startTime);
    }
  }

  /**
   * Registers a put-off alarm for putOffTime without changing the stored task.
   */
  public void registerPutOffRemind(final Task event, final long putOffTime) {
    AlertManager.registerPutOffAlert(mContext, event, putOffTime);
  }

  /**
   * The id is a task id; deleteAllRegister passes event.taskId to the same call.
   */
  public void deletePutOffRemind(long id) {
    AlertManager.unRegisterPutOffAlert(mContext, id);
  }

  /**
   * Removes the alarm, the start-time check and any put-off alarm. Callers handle the location
   * reminder separately.
   */
  private void deleteAllRegister(Task event) {
    AlertManager.removeAlert(mContext, event);
    TaskCheckManager.removeCheckTask(mContext, event.taskId);
    AlertManager.unRegisterPutOffAlert(mContext, event.taskId);
  }

  private void registerAllInfo(Task event) {
    registerRemind(event);
    registerRemindTime(event);
  }

  /**
   * Removing before registering keeps an edited task from holding its previous alarm next to the
   * new one.
   */
  private void updateTaskRegister(Task event) {
    deleteAllRegister(event);
    registerAllInfo(event);
  }

  /**
   * Advances event to its next start time and decides whether it is finished. When event2 has no
   * start time, or the next start equals event2's start, event becomes DONE and its due time is
   * cleared. Otherwise the status is kept and the due time is recomputed for the new start.
   * Nothing is written to the database, and event2 is only read.
   */
  public Task changeTaskToDone(Task event, Task event2) {
    Long nextStartTime = TaskUtil.getTaskNextStartTimeEx(event, false);
    event.startTime = nextStartTime;
    if (event2.startTime == null || (event2.startTime != null && nextStartTime != null && nextStartTime.equals(event2.startTime))) {
      event.status = TaskStatus.DONE.getValue();
      event.dueTime = null;
    } else {
      event.dueTime = TaskUtil.getTaskDueTime(event);
    }
    return event;
  }

  /**
   * Makes the same decision as changeTaskToDone, but the DONE branch keeps the existing dueTime
   * instead of clearing it.
   */
  public Task changeTaskState(Task event, Task event2) {
    Long nextStartTime = TaskUtil.getTaskNextStartTimeEx(event, false);
    event.startTime = nextStartTime;
    if (event2.startTime == null || (event2.startTime != null && nextStartTime != null && nextStartTime.equals(event2.startTime))) {
      event.status = TaskStatus.DONE.getValue();
    } else {
      event.dueTime = TaskUtil.getTaskDueTime(event);
    }
    return event;
  }

  /**
   * Only UNCHECKED tasks are rewritten. isDoneTimeOver is set, so a future due time from TaskUtil
   * replaces the stored one.
   */
  public void taskDoneTime(Task empty) {
    if (empty.status == TaskStatus.UNCHECKED.getValue()) {
      updateTask(empty, true);
    }
  }

  /**
   * Variant that inserts through a database handle supplied by the caller. The registration rules
   * match addTask(Task), with the same EDIT-plus-category-6 exception written with its operands
   * reversed.
   */
  public Task addTask(Task event, SQLiteDatabase db) {
    long taskId = addEvent(db, event, false);
    event.taskId = taskId;
    mNotesService.addNotes(taskId, event.notes);
    mAttendeeService.createOrUpdateAttendee(taskId, event.attendees);

    if (event.categoryId != 6 || event.group != GroupMode.EDIT) {
      if (!IsTimeOver(event) && !IsDelete(event) && !IsDone(event)) {
        registerAllInfo(event);
      }

      // add location reminder
      if (checkLocationRemindeIsActive(event)) {
        LocationRemindeManager.addTaskLocationReminde(mContext, event.placeLatitude, event.placeLongitude, event.taskId, event.lrTime);
      }
    }
    return event;
  }

  /**
   * Returns the first row with that mold value in the provider's order. Returns null when none
   * matches, the cursor is null or the read throws.
   */
  public Task getTaskByTaskMolds(int molds) {
    Cursor currentCursor = null;
    try {
      String selection = "task_molds=?";
      Uri uri = TaskProvider.CONTENT_URI;
      currentCursor = mContext.getContentResolver().query(uri, TASK_COLUMNS, selection, new String[] {molds + ""}, null);
      if (currentCursor == null) {
        return null;
      }
      List<Task> mTasks = cursorToTasks(currentCursor, Global.getInstance().isTaskEdit());
      if (mTasks != null && mTasks.size() > 0) {
        return mTasks.get(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(currentCursor);
    }
    return null;
  }

  /**
   * Normalizes the event in place and inserts it into the task table, returning the new row id, or
   * -1 when the insert fails or throws. Callers register reminders from the same object, so they
   * rely on its changed start time, due time, group and status.
   */
  private long addEvent(SQLiteDatabase db, Task event, boolean isDownFromService) {
    // One timestamp is taken up front so the next start time and the group are computed against
    // the same instant.
    long nowTimeMilliSeconds = new Date().getTime();
    ContentValues taskValues = new ContentValues();
    // repeat start
    if (event.startTime != null) {
      // A start time forces a Repeat object, so the repeat columns below are filled from it.
      // Without a start time, repeat may stay null and the ONCE/Never defaults are written.
      if (event.repeat == null) {
        event.repeat = new Repeat();
      }

      Calendar startTaskCal = Calendar.getInstance();
      startTaskCal.setTimeInMillis(event.startTime);
      // Locally created tasks and tasks downloaded from the server use different TaskUtil rules to
      // roll the start time forward from now.
      if (!isDownFromService) {
        event.startTime = TaskUtil.getTaskNextStartTime(event, nowTimeMilliSeconds);
      } else {
        event.startTime = TaskUtil.getTaskNextStartTimeByDown(event, nowTimeMilliSeconds);
      }

      // A missing due time defaults to the normalized start, so a new one-off task at 09:00 also
      // gets a dueTime of 09:00.
      if (event.dueTime == null) {
        event.dueTime = event.startTime;
      }
    }
    // Covers a task created without a start time and one whose next start came back null from
    // TaskUtil: without a start there is no due time.
    if (event.startTime == null) {
      event.dueTime = null;
    }

    // if task is created in group EDIT, prevent the group changed after editing ;
    if (event.group != GroupMode.EDIT) {
      event.group = TaskUtil.getTaskGroupMode(event, nowTimeMilliSeconds);
    }
    // repeat end
    taskValues.put("lr_time", event.lrTime);
    taskValues.put("subject", event.subject);
    taskValues.put("start_time", event.startTime);
    taskValues.put("due_time", event.dueTime);
    // The place text and both coordinates are written only when a longitude is set; otherwise all
    // three columns keep their defaults.
    if (event.placeLongitude != null) {
      taskValues.put("place", event.place);
      taskValues.put("place_longitude", event.placeLongitude);
      taskValues.put("place_latitude", event.placeLatitude);
    }

    // A creationTime of 0 or less means it was never set, so the insert time is used instead.
    if (event.creationTime > 0) {
      taskValues.put("creation_time", event.creationTime);
    } else {
      taskValues.put("creation_time", nowTimeMilliSeconds);
    }

    if (event.repeat != null) {
      taskValues.put("repeat_type", event.repeat.getType().getValue());
      taskValues.put("repeat_rate", event.repeat.getRate());
      taskValues.put("repeat_key", event.repeat.getRepeatKey());
      taskValues.put("end_type", event.repeat.getEndType().getValue());
      taskValues.put("end_time", event.repeat.getEndKey());
      taskValues.put("repeat_iscustom", event.repeat.getIsCustom() ? 1 : 0);
    } else {
      taskValues.put("repeat_type", RepeatEnum.ONCE.getValue());
      taskValues.put("end_type", EndType.Never.getValue());
      taskValues.put("repeat_iscustom", 0);
    }
    taskValues.put("pre_count", event.preCount);
    taskValues.put("pre_unit", event.preUnit);
    taskValues.put("pre_iscustom", event.preIsCustom ? 1 : 0);
    taskValues.put("ring_way", event.ringWay);
    taskValues.put("is_vibrate", event.isVibrate ? 1 : 0);
    taskValues.put("ring_is_rise", event.ringIsRise ? 1 : 0);
    taskValues.put("ring_in_silent", event.ringInSilent ? 1 : 0);
    taskValues.put("ring_volume", event.ringVolume);

    // A null stamp type is stored as 0, which cursorToTask maps back through
    // TaskStampType.getTaskStamp.
    taskValues.put("stamp_type", event.stampType == null ? 0 : event.stampType.getValue());
    taskValues.put("stamp_value", event.stampValue);

    // A DONE one-off task (no repeat, or ONCE) is filed in the DONE group. Every other status is
    // rewritten: DELETED stays DELETED, and anything else, including DONE on a repeating task, is
    // stored as UNCHECKED. A weekly task passed in as DONE is therefore inserted as UNCHECKED in
    // the group computed above.
    if (event.status != null && event.status == TaskStatus.DONE.getValue()
      && (event.repeat == null || event.repeat.getType() == RepeatEnum.ONCE)) {
      taskValues.put("group_id", GroupMode.DONE.getValue());
      event.status = TaskStatus.DONE.getValue();
    } else {
      // If the group is still null here, group_id is left out of the insert.
      if (event.group != null) {
        taskValues.put("group_id", event.group.getValue());
      }
      if (event.status != null && event.status == TaskStatus.DELETED.getValue()) {
        event.status = TaskStatus.DELETED.getValue();
      } else {
        event.status = TaskStatus.UNCHECKED.getValue();
      }
    }
    taskValues.put("status", event.status);
    taskValues.put("category_id", event.categoryId);

    taskValues.put("data_hash", event.dataHash);
    taskValues.put("gtask_data_hash", event.gtaskDataHash);
    taskValues.put("creator", event.creator);
    taskValues.put("is_notigyed", event.isNotifyed ? 1 : 0);
    if (event.serverId != null) {
      taskValues.put("server_id", event.serverId);
    }
    taskValues.put("task_molds", event.molds);
    // Stored as the text "true" or "false"; cursorToTask reads it back with Boolean.valueOf.
    taskValues.put("location_reminde", event.locationReminde ? "true" : "false");
    // The ring type is stored by ordinal, so reordering RemindRing.RingType would change what
    // existing rows decode to.
    if (event.remindRing != null) {
      taskValues.put("remind_ring_type", event.remindRing.type.ordinal());
      taskValues.put("remind_ring_name", event.remindRing.ringTitle);
      taskValues.put("reming_ring_path", event.remindRing.ringPath);
    } else {
      // A String-typed null selects the ContentValues.put(String, String) overload and stores SQL
      // NULL.
      String nullString = null;
      taskValues.put("remind_ring_type", nullString);
      taskValues.put("remind_ring_name", nullString);
      taskValues.put("reming_ring_path", nullString);
    }
    taskValues.put("solar_year", event.solarYear);
    taskValues.put("solar_month", event.solarMonth);
    taskValues.put("solar_day", event.solarDay);
    taskValues.put("lunar_year", event.lunarYear);
    taskValues.put("lunar_month", event.lunarMonth);
    taskValues.put("lunar_day", event.lunarDay);
    // A null lunarIsLeap is stored as 0.
    taskValues.put("lunar_is_leap", event.lunarIsLeap != null && event.lunarIsLeap ? 1 : 0);
    taskValues.put("birth_ignore_year", event.birthIgnore ? 1 : 0);
    taskValues.put("field_task_is_important_day", event.isImportantDay ? 1 : 0);
    taskValues.put("select_date_type", event.isLunar ? 1 : 0);
    taskValues.put("sleep_time_type", event.sleepTimeType);
    long newEventId = -1;
    try {
      // SQLiteDatabase.insert returns -1 when the insert fails, and the catch keeps -1 for
      // anything thrown.
      newEventId = db.insert("task", null, taskValues);
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return newEventId;
  }

  /**
   * Maps every remaining row through cursorToTask. Rows whose trimmed subject is empty are kept
   * only when showEmpty is true. The cursor is advanced but not closed; callers close it.
   */
  private List<Task> cursorToTasks(Cursor c, boolean showEmpty) {
    List<Task> taskList = new ArrayList<Task>();

    while (c.moveToNext()) {
      Task obj = cursorToTask(c);
      if (StringUtil.isNullOrEmpty(obj.subject.trim())) {
        if (showEmpty) {
          taskList.add(obj);
        }
      } else {
        taskList.add(obj);
      }
    }
    return taskList;
  }

  /**
   * Same walk as cursorToTasks, except blank subjects are always dropped.
   */
  private List<Task> cursorToTasksWidget(Cursor c) {
    List<Task> taskList = new ArrayList<Task>();

    while (c.moveToNext()) {
      Task obj = cursorToTask(c);
      if (StringUtil.isNotNullOrEmpty(obj.subject.trim())) {
        taskList.add(obj);
      }
    }
    return taskList;
  }

  /**
   * Loads every category-9 task into a map keyed by subject. When two rows share a subject, the
   * later row in cursor order replaces the earlier one.
   */
  public HashMap<String, Task> getAllPayOffTask() {
    HashMap<String, Task> maps = new HashMap<String, Task>();
    Cursor c = fetchTasksPayoff(mContext);
    try {
      while (c.moveToNext()) {
        Task obj = cursorToTask(c);
        maps.put(obj.subject, obj);
      }
    } finally {
      DBUtil.close(c);
    }
    return maps;
  }

  /**
   * Reads the merged main-list cursor from fetchTasks. Blank subjects appear only while Global
   * reports editing.
   */
  public List<Task> returnAllTask() {
    Cursor currentCursor = fetchTasks();
    try {
      return cursorToTasks(currentCursor, Global.getInstance().isTaskEdit());
    } finally {
      DBUtil.close(currentCursor);
    }
  }

  /**
   * Same query as returnAllTask, with the caller choosing whether blank subjects are kept.
   */
  public List<Task> returnAllEmptyTask(boolean showEmpty) {
    Cursor currentCursor = fetchTasks();
    try {
      return cursorToTasks(currentCursor, showEmpty);
    } finally {
      DBUtil.close(currentCursor);
    }
  }

  /**
   * Category-4 rows from fetchTasksByCategory, with MESSAGE molds excluded by the query itself.
   */
  public List<Task> returnAllBirthdayTask() {
    Cursor currentCursor = fetchImportantDayTasks();
    try {
      return cursorToTasks(currentCursor, Global.getInstance().isTaskEdit());
    } finally {
      DBUtil.close(currentCursor);
    }
  }

  /**
   * Same as returnAllBirthdayTask, but blank subjects are kept.
   */
  public List<Task> returnAllEmptyBirthdayTask() {
    Cursor currentCursor = fetchImportantDayTasks();
    try {
      return cursorToTasks(currentCursor, true);
    } finally {
      DBUtil.close(currentCursor);
    }
  }

  /**
   * Builds a Task from the current row by column position, then fills in display fields: icon, day
   * label, colors, left bar drawable and text size. Most nullable columns are read as strings
   * first, so a NULL or empty value becomes a null field instead of 0. The group is recomputed
   * from the start time for date-based groups, so a row stored as TOMORROW reads back as TODAY
   * once the day has turned.
   */
  private Task cursorToTask(Cursor c) {
    long id;
    String subject;
    String place;
    String tempStartTime;
    Long startTime = null;
    String tempDueTime;
    Long dueTime = null;
    String tempLrTime;
    Long lrTime = null;

    String tempDataStatus;
    Integer status = null;
    String tempLongitude;
    Double longitude = null;
    String tempLatitude;
    Double latitude = null;
    long creationTime;
    String tempRepeatType;
    Repeat repeat;
    Integer preCount;
    Integer preUnit;
    String tempRingWay;
    Integer ringWay = null;
    Integer ringVolume;
    TaskStampType stampType;
    String stampValue;
    String tempgtaskDataStatus;
    Integer gtaskDataHash = null;
    int categoryId;
    int dataHash;
    String tempServerId;
    Long serverId = null;
    int task_Molds;
    String remindRingTypeStr;
    String remindRingName;
    RemindRing remindRing = null;
    String remindRingPath;
    long creator;
    InviteStatus inviteStatus;
    boolean isOwner = false, isNotifyed;
    // The user's own server id, compared with the creator below to set isOwner.
    long selfServerId = Setting.getServerId(mContext);

    id = c.getLong(Column_Index.idIndex);
    subject = c.getString(Column_Index.subjectIndex);
    place = c.getString(Column_Index.placeIndex);
    tempStartTime = c.getString(Column_Index.startTimeIndex);
    if (StringUtil.isNotNullOrEmpty(tempStartTime)) {
      startTime = Long.valueOf(tempStartTime);
    }
    tempDueTime = c.getString(Column_Index.dueTimeIndex);
    if (StringUtil.isNotNullOrEmpty(tempDueTime)) {
      dueTime = Long.valueOf(tempDueTime);
    }
    tempLrTime = c.getString(Column_Index.lrTimeIndex);
    if (StringUtil.isNotNullOrEmpty(tempLrTime)) {
      lrTime = Long.valueOf(tempLrTime);
    }
    tempDataStatus = c.getString(Column_Index.statusIndex);
    if (StringUtil.isNotNullOrEmpty(tempDataStatus)) {
      status = Integer.valueOf(tempDataStatus);
    }
    tempLongitude = c.getString(Column_Index.longitudeIndex);
    if (StringUtil.isNotNullOrEmpty(tempLongitude)) {
      longitude = Double.valueOf(tempLongitude);
    }
    tempLatitude = c.getString(Column_Index.latitudeIndex);
    if (StringUtil.isNotNullOrEmpty(tempLatitude)) {
      latitude = Double.valueOf(tempLatitude);
    }
    creationTime = c.getLong(Column_Index.creationTimeIndex);
    // Without a repeat_type the task gets a default Repeat. With one, rate, key, end type and end
    // time are read only when repeat_iscustom is 1, so a non-custom repeat keeps Repeat's defaults
    // for those fields.
    tempRepeatType = c.getString(Column_Index.repeatTypeIndex);
    if (StringUtil.isNotNullOrEmpty(tempRepeatType)) {
      repeat = new Repeat();
      RepeatEnum temptype = RepeatEnum.getRepeat(Integer.valueOf(tempRepeatType));
      repeat.setType(temptype);
      int repeatIsCustom = c.getInt(Column_Index.repeatIsCustomIndex);
      if (repeatIsCustom == 1) {
        repeat.setIsCustom(true);
        String rate = c.getString(Column_Index.repeatRateIndex);
        if (StringUtil.isNotNullOrEmpty(rate)) {
          repeat.setRate(Integer.valueOf(rate));
        }
        String repeatKey = c.getString(Column_Index.repeatKeyIndex);
        if (StringUtil.isNotNullOrEmpty(repeatKey)) {
          repeat.setRepeatKey(Integer.valueOf(repeatKey));
        }
        // The end time is read only when an end type is present.
        String endType = c.getString(Column_Index.endTypeIndex);
        if (StringUtil.isNotNullOrEmpty(endType)) {
          EndType type = EndType.getEndType(Integer.valueOf(endType));
          repeat.setEndType(type);
          String endTime = c.getString(Column_Index.endTimeIndex);
          if (StringUtil.isNotNullOrEmpty(endTime)) {
            repeat.setEndKey(Long.valueOf(endTime));
          }
        }
      } else {
        repeat.setIsCustom(false);
      }
    } else {
      repeat = new Repeat();
    }

    preCount = c.getInt(Column_Index.preCountIndex);
    preUnit = c.getInt(Column_Index.preUnitIndex);
    boolean preIsCustom = false;
    int preIsCustomInt = c.getInt(Column_Index.preIsCustomIndex);
    if (preIsCustomInt == 1) {
      preIsCustom = true;
    }

    // ring_way is parsed only when present, otherwise ringWay stays null. The ring flags below are
    // true only for the value 1.
    tempRingWay = c.getString(Column_Index.ringWayIndex);
    if (StringUtil.isNotNullOrEmpty(tempRingWay)) {
      ringWay = Integer.parseInt(tempRingWay);
    }

    boolean isVibrate = false;
    if (c.getInt(Column_Index.isVibrateIndex) == 1) {
      isVibrate = true;
    }

    boolean ringIsRise = false;
    if (c.getInt(Column_Index.ringIsRiseIndex) == 1) {
      ringIsRise = true;
    }

    boolean ringInSilent = false;
    if (c.getInt(Column_Index.ringInSilentIndex) == 1) {
      ringInSilent = true;
    }

    ringVolume = c.getInt(Column_Index.ringVolumeIndex);

    // stampType
    int _stampType = c.getInt(Column_Index.stampTypeIndex);
    // Maps the stored int back through TaskStampType.getTaskStamp, mirroring the 0 that addEvent
    // writes for a null stamp type.
    stampType = TaskStampType.getTaskStamp(_stampType);
    stampValue = c.getString(Column_Index.stampValueIndex);

    tempgtaskDataStatus = c.getString(Column_Index.gtaskDataHashIndex);
    if (StringUtil.isNotNullOrEmpty(tempgtaskDataStatus)) {
      gtaskDataHash = Integer.valueOf(tempgtaskDataStatus);
    }
    categoryId = c.getInt(Column_Index.categoryIdIndex);
    dataHash = c.getInt(Column_Index.dataHashIndex);

    creator = c.getLong(Column_Index.creatorIndex);
    tempServerId = c.getString(Column_Index.serverIdIndex);
    if (StringUtil.isNotNullOrEmpty(tempServerId)) {
      serverId = Long.valueOf(tempServerId);
    }

    // 如果是发布的任务，则该任务的私有者是当前登录者
    if (creator == 0 || creator == -1 || creator == selfServerId) {
      isOwner = true;
    }

    task_Molds = c.getInt(Column_Index.taskMoldsIndex);

    isNotifyed = false;
    if (c.getInt(Column_Index.is_notifyed_index) == 1) {
      isNotifyed = true;
    }

    int inviteStatusid = c.getInt(Column_Index.inviteStatusIndex);
    inviteStatus = InviteStatus.getInviteStatus(inviteStatusid);

    String tempLocationRemide = c.getString(Column_Index.locationRemindeIndex);

    remindRingTypeStr = c.getString(Column_Index.remindRingTypeIndex);
    remindRingName = c.getString(Column_Index.remindRingNameIndex);
    remindRingPath = c.getString(Column_Index.remindRingPathIndex);
    // A ring is rebuilt only when both type and name are present. The stored ordinal indexes
    // RingType.values(), so "0" selects the first constant.
    if (StringUtil.isNotNullOrEmpty(remindRingTypeStr) && StringUtil.isNotNullOrEmpty(remindRingName)) {
      int typeValue = Integer.valueOf(remindRingTypeStr);
      RemindRing.RingType ringType = RemindRing.RingType.values()[typeValue];
      String ringId = remindRingName;
      String ringPath = remindRingPath;
      remindRing = RemindRingUtil.getRemindRing(mContext, ringType, ringPath, ringId);
    }

    String tempSolarYear = c.getString(Column_Index.solarYearIndex);
    Integer solarYear = null;
    if (StringUtil.isNotNullOrEmpty(tempSolarYear)) {
      solarYear = Integer.valueOf(tempSolarYear);
    }
    String tempSolarMonth = c.getString(Column_Index.solarMonthIndex);
    Integer solarMonth = null;
    if (StringUtil.isNotNullOrEmpty(tempSolarMonth)) {
      solarMonth = Integer.valueOf(tempSolarMonth);
    }

    String tempSolarDay = c.getString(Column_Index.solarDayIndex);
    Integer solarDay = null;
    if (StringUtil.isNotNullOrEmpty(tempSolarDay)) {
      solarDay = Integer.valueOf(tempSolarDay);
    }
    String tempLunarYear = c.getString(Column_Index.lunarYearIndex);
    Integer lunarYear = null;
    if (StringUtil.isNotNullOrEmpty(tempLunarYear)) {
      lunarYear = Integer.valueOf(tempLunarYear);
    }
    String tempLunarMonth = c.getString(Column_Index.lunarMonthIndex);
    Integer lunarMonth = null;
    if (StringUtil.isNotNullOrEmpty(tempLunarMonth)) {
      lunarMonth = Integer.valueOf(tempLunarMonth);
    }
    String tempLunarDay = c.getString(Column_Index.lunarDayIndex);
    Integer lunarDay = null;
    if (StringUtil.isNotNullOrEmpty(tempLunarDay)) {
      lunarDay = Integer.valueOf(tempLunarDay);
    }
    String tempLunarIsLeap = c.getString(Column_Index.lunarIsLeapIndex);
    Boolean lunarIsLeapBoolean = false;
    if (StringUtil.isNotNullOrEmpty(tempLunarIsLeap)) {
      lunarIsLeapBoolean = Integer.valueOf(tempLunarIsLeap) == 1 ? true : false;
    }
    boolean isBirthIgnore = false;
    String birthIgnoreStr = c.getString(Column_Index.birthIgnoreIndex);
    if (StringUtil.isNotNullOrEmpty(birthIgnoreStr)) {
      isBirthIgnore = Integer.valueOf(birthIgnoreStr) == 1 ? true : false;
    }

    // Unlike the other flags, isImportantDay defaults to true when its column is NULL or empty.
    boolean isBirthday = true;
    String isBirthdayStr = c.getString(Column_Index.isBirthdayIndex);
    if (StringUtil.isNotNullOrEmpty(isBirthdayStr)) {
      isBirthday = Integer.valueOf(isBirthdayStr) == 1 ? true : false;
    }

    String selectDateTypeStr = c.getString(Column_Index.selectDateTypeIndex);
    boolean selectDateType = false;
    if (StringUtil.isNotNullOrEmpty(selectDateTypeStr)) {
      selectDateType = Integer.valueOf(selectDateTypeStr) == 1 ? true : false;
    }

    // DONE, OVERDUE and EDIT keep their stored values. Any other group with a start time is
    // recomputed from the current day by getGroup.
    int tempGroup = c.getInt(Column_Index.groupIdIndex);
    GroupMode mode = GroupMode.getGroupMode(tempGroup);
    if (mode != GroupMode.DONE && mode != GroupMode.OVERDUE && startTime != null && mode != GroupMode.EDIT) {
      mode = getGroup(startTime);
    }
    String sleeptimeStr = c.getString(Column_Index.sleepTimeTypeIndex);
    Integer sleeptimetype = null;
    if (StringUtil.isNotNullOrEmpty(sleeptimeStr)) {
      sleeptimetype = Integer.valueOf(sleeptimeStr);
    }
    String tempServerVersion = c.getString(Column_Index.serverVersionIndex);
    int serverVersion = 0;
    if (StringUtil.isNotNullOrEmpty(tempServerVersion)) {
      serverVersion = Integer.valueOf(tempServerVersion);
    }

    // Create Obj
    Task obj = new Task();
    obj.taskId = id;
    obj.subject = subject;
    obj.place = place;
    obj.startTime = startTime;
    obj.status = status;
    obj.placeLatitude = latitude;
    obj.placeLongitude = longitude;
    obj.creationTime = creationTime;
    obj.repeat = repeat;

    obj.preCount = preCount;
    obj.preUnit = preUnit;
    obj.preIsCustom = preIsCustom;

    obj.ringWay = ringWay;
    obj.isVibrate = isVibrate;
    obj.ringIsRise = ringIsRise;
    obj.ringInSilent = ringInSilent;
    obj.ringVolume = ringVolume;

    obj.stampType = stampType;
    obj.stampValue = stampValue;
    obj.group = mode;
    obj.gtaskDataHash = gtaskDataHash;
    obj.dataHash = dataHash;
    obj.categoryId = categoryId;
    obj.molds = task_Molds;
    obj.isNotifyed = isNotifyed;
    obj.creator = creator;
    obj.serverId = serverId;
    obj.isOwner = isOwner;
    obj.inviteStatus = inviteStatus;
    obj.dueTime = dueTime;
    obj.lrTime = lrTime;
    // Boolean.valueOf returns true only for "true", ignoring case, so a NULL column reads as
    // false.
    obj.locationReminde = Boolean.valueOf(tempLocationRemide);
    obj.remindRing = remindRing;

    obj.solarYear = solarYear;
    obj.solarMonth = solarMonth;
    obj.solarDay = solarDay;
    obj.lunarYear = lunarYear;
    obj.lunarMonth = lunarMonth;
    obj.lunarDay = lunarDay;
    obj.lunarIsLeap = lunarIsLeapBoolean;
    obj.birthIgnore = isBirthIgnore;
    obj.isImportantDay = isBirthday;
    obj.isLunar = selectDateType;
    obj.sleepTimeType = sleeptimetype;
    obj.serverVersion = serverVersion;
    // Set icon & text color
    String afterDayName = mContext.getString(R.string.day_today);
    int textColorId = mContext.getResources().getColor(R.color.day_today);
    int leftTypeId = R.drawable.group_left_today;
    int rightDayTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.holiday_task_right_day_size_big);
    // The icon is chosen from the category and the recomputed group before the branches. Message
    // tasks replace it below.
    int typeIconId = getTaskIcon(obj, mode);
    // Done and overdue tasks share the done color and left drawable but get different labels.
    if (mode == GroupMode.OVERDUE || mode == GroupMode.DONE) {
      textColorId = mContext.getResources().getColor(R.color.task_text_done_color);
      if (mode == GroupMode.OVERDUE) {
        afterDayName = mContext.getString(R.string.has_expired);
      }
      if (mode == GroupMode.DONE) {
        afterDayName = mContext.getString(R.string.completed_task_done);
      }
      leftTypeId = R.drawable.group_left_done;
    } else if (mode == GroupMode.TODAY || mode == GroupMode.EDIT) {
      // MESSAGE-mold tasks in TODAY or EDIT get the message look instead of a time label.
      if (task_Molds == TaskMolds.MESSAGE.getValue()) {
        leftTypeId = R.drawable.group_left_message;
        textColorId = mContext.getResources().getColor(R.color.msg_task_color);
        typeIconId = R.drawable.msg_task_type_icon;
        afterDayName = "R.drawable.msg_task_day_icon";
      } else {
        leftTypeId = R.drawable.group_left_today;
        textColorId = mContext.getResources().getColor(R.color.day_today);
        // A today task with a start time shows its hour text in the smaller time size; without one
        // it shows the today label.
        if (startTime != null) {
          afterDayName = TaskUtil.getTaskTimeStrHour(startTime, mContext);
          rightDayTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.task_right_time_text_size);
        } else {
          afterDayName = mContext.getResources().getString(R.string.day_today);
        }
      }
    } else if (mode == GroupMode.TOMORROW) {
      leftTypeId = R.drawable.group_left_tomorrow;
      textColorId = mContext.getResources().getColor(R.color.day_tomorrow);
      afterDayName = mContext.getString(R.string.day_tomorrow);
    } else if (mode == GroupMode.LATER) {
      rightDayTextSize = mContext.getResources().getDimensionPixelSize(R.dimen.holiday_task_right_day_size_common);
      leftTypeId = R.drawable.group_left_later;
      textColorId = mContext.getResources().getColor(R.color.day_after);
      // Both calendars are truncated to midnight so the difference counts calendar days, and
      // Math.round absorbs a 23- or 25-hour day at a daylight-saving change. A start two days
      // ahead at 15:00 gives exactly 2 × 86400000 and the label "2"; across a 23-hour day it is
      // 1.958 days, which rounds to 2.
      Calendar c1 = Calendar.getInstance();
      Calendar c2 = Calendar.getInstance();
      c2.setTimeInMillis(startTime);

      c1.set(Calendar.HOUR_OF_DAY, 0);
      c1.set(Calendar.MINUTE, 0);
      c1.set(Calendar.SECOND, 0);
      c1.set(Calendar.MILLISECOND, 0);

      c2.set(Calendar.HOUR_OF_DAY, 0);
      c2.set(Calendar.MINUTE, 0);
      c2.set(Calendar.SECOND, 0);
      c2.set(Calendar.MILLISECOND, 0);

      long day = Math.round((c2.getTimeInMillis() - c1.getTimeInMillis()) / (double) (MILLIS_OF_ONE_DAY));

      afterDayName = day + "";
    }
    // The date text comes from TaskUtil after all task fields are set, because it is computed from
    // obj.
    String date_text = TaskUtil.getTaskDateStr(obj, mContext);

    obj.typeIconId = typeIconId;
    obj.afterDayName = afterDayName;
    obj.currentDay = date_text;
    obj.textColorId = textColorId;
    obj.leftTypeId = leftTypeId;
    obj.rightDayTextSize = rightDayTextSize;
    return obj;
  }

  /**
   * Splits time into three bands counted from local midnight today. Anything before tomorrow's
   * midnight is TODAY, past times included; anything before the following midnight is TOMORROW;
   * anything later is LATER. So 23:00 today gives TODAY, 00:00 tomorrow gives TOMORROW and 00:00
   * two days on gives LATER. It never returns OVERDUE or DONE.
   */
  private GroupMode getGroup(long reminderTime) {
    Calendar calendarMMdd;
    Calendar calendarMMdd1;
    Calendar calendarMMdd2;
    Calendar calendarNow = Calendar.getInstance();
    calendarNow.set(Calendar.HOUR_OF_DAY, 0);
    calendarNow.set(Calendar.MINUTE, 0);
    calendarNow.set(Calendar.SECOND, 0);
    calendarNow.set(Calendar.MILLISECOND, 0);

    calendarMMdd = Calendar.getInstance();
    calendarMMdd.setTimeInMillis(calendarNow.getTimeInMillis());
    GroupMode mode = GroupMode.TODAY;

    calendarMMdd1 = Calendar.getInstance();
    calendarMMdd1.setTimeInMillis(calendarMMdd.getTimeInMillis());
    // Adding by DAY_OF_YEAR keeps both bounds on local midnights, even across a daylight-saving
    // change.
    calendarMMdd1.add(Calendar.DAY_OF_YEAR, 1);
    calendarMMdd2 = Calendar.getInstance();
    calendarMMdd2.setTimeInMillis(calendarMMdd.getTimeInMillis());
    calendarMMdd2.add(Calendar.DAY_OF_YEAR, 2);
    long mmdTimestamp = calendarMMdd1.getTimeInMillis();
    long mmddTimestamp2 = calendarMMdd2.getTimeInMillis();
    if (reminderTime < mmddTimestamp2) {
      if (reminderTime >= mmdTimestamp) {
        mode = GroupMode.TOMORROW;
      } else {
        mode = GroupMode.TODAY;
      }
    } else {
      mode = GroupMode.LATER;
    }
    return mode;

  }

  /**
   * @return task icon
   */
  private int getTaskIcon(Task task, GroupMode groupMode) {
    // Builds the drawable name "icon_<type>_<group>" and resolves it by name. Category 4 in
    // TOMORROW looks up icon_birthday_tomorrow, and an unlisted category in LATER looks up
    // icon_normal_later. Resources.getIdentifier returns 0 when no drawable has that name.
    String icon_type_name = "normal";
    switch (task.categoryId) {
      case 3:
        icon_type_name = "holiday";
        break;
      case 4:
        icon_type_name = "birthday";
        break;
      case 8:
        icon_type_name = "getup";
        break;
    }
    String icon_group_name = "today";
    switch (groupMode) {
      case EDIT:
        icon_group_name = "today";
        break;
      case TODAY:
        icon_group_name = "today";
        break;
      case TOMORROW:
        icon_group_name = "tomorrow";
        break;
      case LATER:
        icon_group_name = "later";
        break;
      // DONE, OVERDUE and any other group use the "delete" variant.
      default:
        icon_group_name = "delete";
        break;
    }
    String icon_name = "icon_" + icon_type_name + "_" + icon_group_name;
    int icon = 0;
    try {
      icon = mContext.getResources().getIdentifier(icon_name, "drawable", mContext.getPackageName());
    } catch (Throwable e) {
      e.printStackTrace();
    }
    return icon;
  }

  /**
   * Looks columns up by name, so any projection with _id, type and offset works. An empty or NULL
   * offset leaves offset null.
   */
  private List<Alarm> cursorToAlarms(Cursor c) {
    List<Alarm> list = new ArrayList<Alarm>();
    int idIndex = c.getColumnIndex("_id");
    int type = c.getColumnIndex("type");
    int offset = c.getColumnIndex("offset");
    for (; c.moveToNext();) {
      long id = c.getLong(idIndex);
      int typeInt = c.getInt(type);
      String tmpOffset = c.getString(offset);
      Integer timeOffset = null;
      if (StringUtil.isNotNullOrEmpty(tmpOffset)) {
        timeOffset = Integer.valueOf(tmpOffset);
      }

      Alarm alert = new Alarm();
      alert.alarmId = id;
      alert.type = typeInt;
      alert.offset = timeOffset;
      list.add(alert);
    }
    return list;
  }

  /**
   * Returns the first alarm row with that id, or null when there is none or the query throws.
   */
  private Alarm getAlarm(long id) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    Alarm alert = null;
    try {
      cursor = db.query("alarm", ALARM_COLUMNS, "_id=?", new String[] {id + ""}, null, null, null);
      List<Alarm> list = cursorToAlarms(cursor);
      if (list != null && list.size() > 0) {
        alert = list.get(0);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return alert;
  }

  /**
   * Returns the rows of one group whose status column is 1, ordered by status. Returns an empty
   * list if the query throws.
   */
  private List<Task> getTasks(GroupMode groupMode) {
    List<Task> list = new ArrayList<Task>();
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("group_id").append("=?");
    whereBuilder.append(" and ");
    whereBuilder.append("status").append("=1");
    String[] selectionArgs = {String.valueOf(groupMode.getValue())};
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, "status");
      return cursorToTasks(cursor, Global.getInstance().isTaskEdit());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return list;
  }

  /**
   * Loads the task without its notes or attendees.
   */
  public Task getTaskById(long tid) {
    return getTaskById(tid, false, false);
  }

  /**
   * Reads the row for tid and converts it directly, so a task with a blank subject is returned
   * too, unlike the list helpers. Notes and attendees are loaded only after the cursor is closed,
   * and only when the task exists. Null means there is no row or the query failed.
   */
  public Task getTaskById(long tid, boolean queryNotes, boolean queryAttendee) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    Task obj = null;
    try {
      StringBuilder whereBuilder = new StringBuilder();
      whereBuilder.append("_id").append("=?");
      String[] selectionArgs = {tid + ""};
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      // Only the first row is used.
      if (cursor.moveToNext()) {
        obj = cursorToTask(cursor);
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    if (obj != null) {
      if (queryNotes) {
        List<Notes> temp = mNotesService.getNotesByTaksId(tid);
        obj.notes = temp;
      }
      if (queryAttendee) {
        List<Attendee> temp = mAttendeeService.getAttendeeByTaskId(tid, false);
        obj.attendees = temp;
      }
    }

    return obj;
  }

  /**
   * Same lookup as getTaskById(tid), but through cursorToTasks with showEmpty set, so
   * blank-subject tasks are returned as well.
   */
  public Task getEmptyTaskById(long tid) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    List<Task> list = null;
    Task obj = null;
    try {
      StringBuilder whereBuilder = new StringBuilder();
      whereBuilder.append("_id").append("=?");
      String[] selectionArgs = {tid + ""};
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      list = cursorToTasks(cursor, true);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    if (list != null && list.size() > 0) {
      obj = list.get(0);
    }
    return obj;
  }

  /**
   * Lookup that includes blank subjects and can also fill in notes and attendees.
   */
  public Task getEmptyTaskById(long tid, boolean queryNotes, boolean queryAttendee) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    List<Task> list = null;
    Task obj = null;
    try {
      StringBuilder whereBuilder = new StringBuilder();
      whereBuilder.append("_id").append("=?");
      String[] selectionArgs = {tid + ""};
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      list = cursorToTasks(cursor, true);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    if (list != null && list.size() > 0) {
      obj = list.get(0);
    }
    if (obj != null) {
      if (queryNotes) {
        List<Notes> temp = mNotesService.getNotesByTaksId(tid);
        obj.notes = temp;
      }
      if (queryAttendee) {
        List<Attendee> temp = mAttendeeService.getAttendeeByTaskId(tid, false);
        obj.attendees = temp;
      }
    }

    return obj;
  }

  /**
   * Deletes the task row and its related rows in one transaction, then drops its alarm, location
   * reminder and start-time check. The task is read first so AlertManager still has its data once
   * the row is gone. An unknown id does nothing.
   */
  public void deleteTaskReally(long taskId) {
    Task task = getTaskById(taskId);
    if (task != null) {
      SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
      // setTransactionSuccessful is reached only if every step succeeds. The endTransaction after
      // the finally then commits; otherwise it rolls all of them back.
      db.beginTransaction();
      Cursor cursor = null;
      try {

        StringBuilder whereBuilder = new StringBuilder();
        whereBuilder.append("_id").append("=?");
        String[] selectionArgs = {taskId + ""};
        // Only the columns deleteEventWithRelation needs are selected, and it finds them by name.
        cursor = db.query("task", new String[] {"_id", "alarm_id", "stamp_type", "stamp_value", "gtask_data_hash",
            "category_id"}, whereBuilder.toString(), selectionArgs, null, null, null);
        // Related rows are removed before the task row, inside the same transaction.
        deleteEventWithRelation(db, cursor);
        db.delete("task", whereBuilder.toString(), selectionArgs);
        // delete remind contact
        RemindContactService.deleteByTaskId(mContext, taskId);
        db.setTransactionSuccessful();
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        DBUtil.close(cursor);
      }
      db.endTransaction();
      // These calls run after the transaction whatever its outcome, using the task loaded before
      // the delete.
      AlertManager.removeAlert(mContext, task);
      LocationRemindeManager.removeTaskLocationReminde(mContext, taskId);
      TaskCheckManager.removeCheckTask(mContext, taskId);
    }
  }

  /**
   * Collects the ids first, then deletes them one at a time through deleteTaskReally, so each
   * task's related rows and reminders are removed too. The filter _id > 1 keeps the row with id 1
   * and any lower id.
   */
  public void deleteAllTaskReally() {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", new String[] {"_id"}, "_id > ?", new String[] {"1"}, null, null, null);
      List<Long> taskIds = new ArrayList<Long>();
      if (cursor != null) {
        while (cursor.moveToNext()) {
          long tempId = cursor.getLong(0);
          taskIds.add(tempId);
        }
        for (Long id : taskIds) {
          deleteTaskReally(id);
        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
  }

  /**
   * For each selected row, deletes its notes and attendees by task id, the alarm row named by
   * alarm_id, and the remindContacts row whose _id equals the task id. A photo stamp also has its
   * file removed from the stamp folder.
   */
  private void deleteEventWithRelation(SQLiteDatabase db, Cursor cursor) {

    int eventIdIndex = cursor.getColumnIndex("_id");
    int eventalertIdIndex = cursor.getColumnIndex("alarm_id");
    int stampTypeIndex = cursor.getColumnIndex("stamp_type");
    int stampValueIndex = cursor.getColumnIndex("stamp_value");
    int natividIndex = cursor.getColumnIndex("gtask_data_hash");
    int categoryIdIndex = cursor.getColumnIndex("category_id");
    for (; cursor.moveToNext();) {
      long taskId = cursor.getLong(eventIdIndex);
      long alertId = cursor.getLong(eventalertIdIndex);
      int stampType = cursor.getInt(stampTypeIndex);
      String stampValue = cursor.getString(stampValueIndex);
      db.delete("notes", "task_id=?", new String[] { taskId + "" });
      db.delete("alarm", "_id=?", new String[] {alertId + ""});
      db.delete("attendee", "task_id=?", new String[] {taskId + ""});
      db.delete("remindContacts", "_id=?", new String[] {taskId + ""});

      // delete stamp

      if (stampType == TaskStampType.PHOTO.getValue()) {
        FileUtil.deleteFile(Config.getStampTempPath() + File.separator + stampValue);
      }
      // For category 3, gtask_data_hash holds the holiday task id. Marking that entry hidden stops
      // normalizeHoliday, which handles only entries shown in main, from creating the task again.
      int categoryId = cursor.getInt(categoryIdIndex);
      if (categoryId == 3) {
        int nationTaskId = cursor.getInt(natividIndex);
        HolidayTask nt = holidayTaskService.getHolidayTaskById(nationTaskId);
        if (nt != null) {
          nt.isShowInMain = false;
          holidayTaskService.updateHolidayTask(nt);
        }
      }
    }
  }

  /**
   * Single-column writes go through TaskProvider with the id appended to the URI, so no selection
   * is needed. Reminders are not touched.
   */
  public void updateDueTime(Task task) {
    ContentValues values = new ContentValues();
    values.put("due_time", task.dueTime);
    Uri uri = Uri.withAppendedPath(TaskProvider.CONTENT_URI, "" + task.taskId);
    mContext.getContentResolver().update(uri, values, null, null);
  }

  public void updateSubject(Task task) {
    ContentValues values = new ContentValues();
    values.put("subject", task.subject);
    Uri uri = Uri.withAppendedPath(TaskProvider.CONTENT_URI, "" + task.taskId);
    mContext.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Stored as 1 or 0 in the is_notigyed column.
   */
  public void updateNotify(Task task) {
    ContentValues values = new ContentValues();
    values.put("is_notigyed", task.isNotifyed ? 1 : 0);

    Uri uri = Uri.withAppendedPath(TaskProvider.CONTENT_URI, "" + task.taskId);
    mContext.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Full rewrite without the done-time due update.
   */
  public void updateTask(Task event) {
    updateTask(event, false);
  }

  /**
   * Rewrites every editable column of an existing task and keeps its reminders in step. It runs
   * only if the row exists (a blank subject is allowed) or the task is in EDIT. Start time and
   * group are recomputed as in addEvent, and the event object keeps the new values.
   */
  private void updateTask(Task event, boolean isDoneTimeOver) {
    Task localEvent = getEmptyTaskById(event.taskId);
    // Outside EDIT, this guarantees that localEvent is non-null in the location checks further
    // down.
    if (localEvent != null || event.group == GroupMode.EDIT) {
      long nowTimeMilliSeconds = new Date().getTime();
      // Always uses the local TaskUtil rule, never the download variant.
      event.startTime = TaskUtil.getTaskNextStartTime(event, nowTimeMilliSeconds);
      if (event.group != GroupMode.EDIT) {
        event.group = TaskUtil.getTaskGroupMode(event, nowTimeMilliSeconds);
      }
      // A recomputed due time replaces the current one only when it is still in the future: one
      // due an hour ahead is applied, one an hour ago is ignored.
      if (isDoneTimeOver) {
        long temp = TaskUtil.getTaskDueTime(event);
        if (temp > System.currentTimeMillis()) {
          event.dueTime = temp;
        }
      }
      if (event.startTime == null) {
        event.dueTime = null;
      }
      ContentValues values = new ContentValues();
      Uri uri = Uri.withAppendedPath(TaskProvider.CONTENT_URI, "" + event.taskId);
      values.clear();
      values.put("subject", event.subject);
      values.put("place", event.place);
      values.put("start_time", event.startTime);
      values.put("due_time", event.dueTime);
      values.put("lr_time", event.lrTime);
      values.put("place_latitude", event.placeLatitude);
      values.put("place_longitude", event.placeLongitude);

      values.put("pre_count", event.preCount);
      values.put("pre_unit", event.preUnit);
      values.put("pre_iscustom", event.preIsCustom ? 1 : 0);

      values.put("ring_way", event.ringWay);
      values.put("is_vibrate", event.isVibrate ? 1 : 0);
      values.put("ring_is_rise", event.ringIsRise ? 1 : 0);
      values.put("ring_in_silent", event.ringInSilent ? 1 : 0);
      values.put("ring_volume", event.ringVolume);

      if (event.repeat != null) {
        values.put("repeat_type", event.repeat.getType().getValue());
        values.put("repeat_rate", event.repeat.getRate());
        values.put("repeat_key", event.repeat.getRepeatKey());

        values.put("end_time", event.repeat.getEndKey());
        values.put("end_type", event.repeat.getEndType().getValue());
        values.put("repeat_iscustom", event.repeat.getIsCustom() ? 1 : 0);
      } else {
        values.put("repeat_type", RepeatEnum.ONCE.getValue());
        values.put("end_type", EndType.Never.getValue());
        values.put("repeat_iscustom", 0);
      }
      values.put("stamp_type", event.stampType == null ? 0 : event.stampType.getValue());
      values.put("stamp_value", event.stampValue);
      values.put("category_id", event.categoryId);
      values.put("gtask_data_hash", event.gtaskDataHash);
      values.put("is_notigyed", event.isNotifyed ? 1 : 0);
      values.put("group_id", event.group.getValue());
      // The status is stored as given, so DONE on a repeating task stays DONE here. Only a null
      // status becomes UNCHECKED.
      if (event.status != null) {
        values.put("status", event.status);
      } else {
        values.put("status", TaskStatus.UNCHECKED.getValue());
      }
      // A null invite status is written as an empty string.
      if (event.inviteStatus == null) {
        values.put("invite_status", "");
      } else {
        values.put("invite_status", event.inviteStatus.getValue());
      }

      // The mold is written only when it is set and is not MESSAGE, so this update never changes a
      // stored mold to MESSAGE.
      if (event.molds != null && event.molds != TaskMolds.MESSAGE.getValue()) {
        values.put("task_molds", event.molds);
      }
      values.put("location_reminde", event.locationReminde ? "true" : "false");

      if (event.remindRing != null) {
        values.put("remind_ring_type", event.remindRing.type.ordinal());
        values.put("remind_ring_name", event.remindRing.ringTitle);
        values.put("reming_ring_path", event.remindRing.ringPath);
      } else {
        String nullString = null;
        values.put("remind_ring_type", nullString);
        values.put("remind_ring_name", nullString);
        values.put("reming_ring_path", nullString);
      }

      values.put("solar_year", event.solarYear);
      values.put("solar_month", event.solarMonth);
      values.put("solar_day", event.solarDay);
      values.put("lunar_year", event.lunarYear);
      values.put("lunar_month", event.lunarMonth);
      values.put("lunar_day", event.lunarDay);
      values.put("lunar_is_leap", event.lunarIsLeap != null && event.lunarIsLeap ? 1 : 0);
      values.put("birth_ignore_year", event.birthIgnore ? 1 : 0);
      values.put("field_task_is_important_day", event.isImportantDay ? 1 : 0);
      values.put("select_date_type", event.isLunar ? 1 : 0);
      values.put("sleep_time_type", event.sleepTimeType);
      // The update goes through TaskProvider, and the returned row count is not checked.
      mContext.getContentResolver().update(uri, values, null, null);

      // re-register or remove reminders
      if (event.group != GroupMode.EDIT) {
        // Live tasks get their alarm and check replaced. Done, deleted or overdue tasks have all
        // three registrations removed.
        if (!IsDone(event) && !IsDelete(event) && !IsTimeOver(event)) {
          updateTaskRegister(event);
        } else {
          deleteAllRegister(event);
        }


        // edit locationRemind
        if (checkLocationRemindeIsActive(localEvent) && !checkLocationRemindeIsActive(event)) {
          // Only a change in active state adds or removes the location reminder: active before and
          // inactive now removes it, and inactive before and active now adds it.
          LocationRemindeManager.removeTaskLocationReminde(mContext, event.taskId);
        } else if (!checkLocationRemindeIsActive(localEvent) && checkLocationRemindeIsActive(event)) {
          LocationRemindeManager.addTaskLocationReminde(mContext, event.placeLatitude, event.placeLongitude, event.taskId, event.lrTime);
        }
      }

    }
  }

  /**
   * A location reminder is active only for a task that is not deleted, has the flag set, and has
   * latitude, longitude and lr time all present.
   */
  private boolean checkLocationRemindeIsActive(Task task) {
    if (task.status != null && task.status == TaskStatus.DELETED.getValue()) {
      return false;
    }
    if (task.locationReminde && task.placeLatitude != null && task.placeLongitude != null && task.lrTime != null) {
      return true;
    }
    return false;
  }

  /**
   * Writes invite_status directly with execSQL in its own transaction, through ctx's database
   * helper rather than mContext's. A failure is printed and the transaction rolled back.
   */
  public void updateTaskInviteState(long id, int state, Context ctx) {
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getWritableDatabase();
    try {
      db.beginTransaction();
      StringBuilder builder = new StringBuilder();
      builder.append("update ").append("task");
      builder.append(" set ").append("invite_status").append("=?");
      builder.append(" where ").append("_id").append("=?");
      db.execSQL(builder.toString(), new String[] {state + "", id + ""});
      db.setTransactionSuccessful();
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns an open cursor over all category-9 rows; the caller closes it.
   */
  private Cursor fetchTasksPayoff(Context ctx) {
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("category_id").append(" = ? ");
    String[] selectionArgs = {"9"};
    Cursor cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
    return cursor;
  }

  /**
   * Deletes category-9 rows directly, without touching reminders or related rows.
   */
  public void deleteAllPayoff() {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("category_id").append(" = ? ");
    String[] selectionArgs = {"9"};
    db.delete("task", whereBuilder.toString(), selectionArgs);
  }

  /**
   * Builds the main-list query for groups 0 to 3. A row must not be deleted and its category must
   * be shown in the categories table. It must also be a category-4 task before the important-day
   * horizon, a category-3 task before the holiday horizon (only when holidays are enabled), or a
   * task in categories 1, 8, 7, 9, plus 2 when insertAutoTask is set. While there are no unread
   * scheduling events, task_molds > MESSAGE also drops message tasks.
   */
  private Cursor fetchTasks_with_Insert(Context ctx, boolean insertAutoTask) {
    ISchedulingEvent eventService = new SchedulingEventDBService(ctx);
    int unreadCount = eventService.getUnreadCount();
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    StringBuilder SQL = new StringBuilder();

    long importantDayVisableDays = Setting.getVisableImportantDayRemindDays(ctx);
    long holidayDayVisableDays = Setting.getVisableHolidayRemindDays(ctx);
    Calendar mCalendar = Calendar.getInstance();
    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
    mCalendar.set(Calendar.MINUTE, 0);
    mCalendar.set(Calendar.SECOND, 0);
    mCalendar.set(Calendar.MILLISECOND, 0);
    // Each horizon is local midnight today plus (1 + visible days) days, computed in long
    // arithmetic. With 3 visible days it is midnight four days on, which covers today and the next
    // three days.
    long importantEndDate = mCalendar.getTimeInMillis() + (1 + importantDayVisableDays) * 1000 * 60 * 60 * 24;
    long holiEndDate = mCalendar.getTimeInMillis() + (1 + holidayDayVisableDays) * 1000 * 60 * 60 * 24;

    SQL.append("SELECT ").append(TASK_COLUMNS_STR).append(" FROM ").append("task");
    SQL.append(" WHERE ").append("status").append(" not in(?) ");
    // This extra placeholder shifts every later argument, which is why selectionArgs below has six
    // entries here and five otherwise. The two must be changed together.
    if (unreadCount == 0) {
      SQL.append(" and ").append("task_molds").append(" >? ");
    }
    SQL.append(" and ").append("group_id").append(" in(?,?,?,?)");
    // The outer parentheses make the category alternatives a single condition, so they stay inside
    // the status and group filters.
    SQL.append(" and ((").append("category_id").append(" = ").append(4);
    SQL.append(" and ").append("start_time").append(" <= ").append(importantEndDate).append(")");
    if (Setting.getHolidayEnabled(mContext)) {
      SQL.append(" or (").append("category_id").append(" = ").append(3);
      SQL.append(" and ").append("start_time").append(" <= ").append(holiEndDate).append(")");
    }
    SQL.append(" or ").append("category_id").append(" in (").append(1);
    SQL.append(",").append(8).append(",").append(7).append(",").append(9);
    if (insertAutoTask) {
      SQL.append(",").append(2);
    }
    SQL.append("))");
    // A task is listed only while its category row has is_show = 1.
    SQL.append(" and exists (select 1 from ").append("categories").append(" as t1");
    SQL.append(" where t1._ID = ").append("category_id");
    SQL.append(" and ").append("is_show").append(" = 1)");
    // Sorted by mold, then group, then start time ascending, with creation_time DESC breaking
    // ties.
    SQL.append(" order by ").append("task_molds").append(",").append("group_id").append(",").append("start_time");
    SQL.append(",").append("creation_time").append(" DESC");
    String[] selectionArgs;
    if (unreadCount == 0) {
      selectionArgs = new String[] {
          TaskStatus.DELETED.getValue() + "", TaskMolds.MESSAGE.getValue() + "", "0", "1",
          "2", "3"
      };
    } else {
      selectionArgs = new String[] {
          TaskStatus.DELETED.getValue() + "", "0", "1", "2", "3"
      };
    }
    return db.rawQuery(SQL.toString(), selectionArgs);
  }

  /**
   * Main-list variant that includes category 2.
   */
  private Cursor fetchTasks_new(Context ctx) {
    return fetchTasks_with_Insert(ctx, true);
  }

  /**
   * Second half of the main list: groups 4 and 5 in any shown category, with holidays (category 3)
   * excluded when they are disabled, newest start first. It has the same unread-dependent MESSAGE
   * filter and matching argument count as fetchTasks_with_Insert.
   */
  private Cursor fetchTasks_old(Context ctx) {
    ISchedulingEvent eventService = new SchedulingEventDBService(ctx);
    int unreadCount = eventService.getUnreadCount();
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    StringBuilder SQL = new StringBuilder();
    SQL.append("SELECT ").append(TASK_COLUMNS_STR).append(" FROM ").append("task");
    SQL.append(" WHERE ").append("status").append(" not in(?) ");
    if (unreadCount == 0) {
      SQL.append(" and ").append("task_molds").append(" >? ");
    }
    SQL.append(" and ").append("group_id").append(" in(?,?) ");
    SQL.append(" and exists (select 1 from ").append("categories").append(" as t1");
    SQL.append(" where t1._ID = ").append("category_id");
    if (!Setting.getHolidayEnabled(mContext)) {
      SQL.append(" and t1._ID <> ").append(3);
    }
    SQL.append(" and ").append("is_show").append(" = 1)");
    SQL.append(" order by ").append("task_molds").append(",").append("group_id").append(",").append("start_time").append(" DESC");
    SQL.append(",").append("creation_time").append(" DESC");
    String[] selectionArgs;
    if (unreadCount == 0) {
      selectionArgs = new String[] {
          TaskStatus.DELETED.getValue() + "", TaskMolds.MESSAGE.getValue() + "", "4", "5"
      };
    } else {
      selectionArgs = new String[] {TaskStatus.DELETED.getValue() + "", "4", "5"};
    }
    return db.rawQuery(SQL.toString(), selectionArgs);
  }

  /**
   * Uses the main-list query without category 2 and drops blank subjects. Returns null if reading
   * fails.
   */
  public List<Task> getWidgetTasks() {
    Cursor cursor = null;
    try {
      cursor = fetchTasks_with_Insert(mContext, false);
      return cursorToTasksWidget(cursor);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return null;
  }

  /**
   * Joins the two queries with MergeCursor: all rows of groups 0 to 3 come first, then groups 4
   * and 5. Closing the merged cursor closes both.
   */
  private Cursor fetchTasks() {
    Cursor cursor_new = fetchTasks_new(mContext);
    Cursor cursor_old = fetchTasks_old(mContext);
    Cursor[] cursors = new Cursor[] {cursor_new, cursor_old};
    Cursor cursor = new MergeCursor(cursors);
    return cursor;
  }

  private Cursor fetchImportantDayTasks() {
    return fetchTasksByCategory(4);
  }

  /**
   * Non-deleted, non-MESSAGE rows of one category in groups 0 to 3, ordered like the main list.
   * The caller closes the cursor.
   */
  private Cursor fetchTasksByCategory(int category) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    StringBuilder SQL = new StringBuilder();
    SQL.append("SELECT ").append(TASK_COLUMNS_STR).append(" FROM ").append("task");
    SQL.append(" WHERE ").append("status").append(" not in(?) and ").append("task_molds").append(" >?");
    SQL.append(" and ").append("group_id").append(" in(?,?,?,?)");
    SQL.append(" and ").append("category_id").append(" = ?");
    SQL.append(" order by ").append("task_molds").append(",").append("group_id").append(",").append("start_time");
    SQL.append(",").append("creation_time").append(" DESC");
    String[] selectionArgs = new String[] {
        TaskStatus.DELETED.getValue() + "", TaskMolds.MESSAGE.getValue() + "", "0", "1", "2",
        "3", category + ""
    };

    return db.rawQuery(SQL.toString(), selectionArgs);
  }

  /**
   * Deleted tasks, newest start first. MESSAGE molds are left out only while there are no unread
   * scheduling events. Returns an open cursor for the caller to close.
   */
  public Cursor fetchTasksByRecovery(Context ctx) {
    ISchedulingEvent eventService = new SchedulingEventDBService(ctx);
    int unreadCount = eventService.getUnreadCount();
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    String sortOrder = new StringBuilder().append("start_time").append(" DESC").toString();
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("status").append(" in(?)");
    String[] selectionArgs;
    if (unreadCount == 0) {
      whereBuilder.append(" and ").append("task_molds").append(">?");
      selectionArgs = new String[] {TaskStatus.DELETED.getValue() + "", TaskMolds.MESSAGE.getValue() + ""};
    } else {
      selectionArgs = new String[] {TaskStatus.DELETED.getValue() + ""};
    }
    Cursor cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, sortOrder);
    return cursor;
  }

  /**
   * Registers the alarm and start-time check again for UNCHECKED tasks in TODAY, TOMORROW and
   * LATER, drawn from the rows getTasks returns with status column 1.
   */
  public void normalizeTasksDueDate() {
    // today task
    Calendar today = Calendar.getInstance();
    today.add(Calendar.DAY_OF_MONTH, 1);// 让日期加1
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 0);
    today.set(Calendar.MILLISECOND, 0);
    Calendar tomo = Calendar.getInstance();
    tomo.setTimeInMillis(today.getTimeInMillis());
    tomo.add(Calendar.DAY_OF_MONTH, 1);// 让日期加1
    GroupMode[] groups = {GroupMode.TODAY, GroupMode.TOMORROW, GroupMode.LATER};

    List<Task> tasks;
    for (GroupMode gm : groups) {
      tasks = getTasks(gm);
      for (Task t : tasks) {
        if (t.status == TaskStatus.UNCHECKED.getValue()) {
          registerAllInfo(t);
        }
      }
    }
  }

  /**
   * cursorToTask has already recomputed t.group with getGroup. A row's group_id is written only
   * where TaskUtil's group for the current time differs from that value. Reminders are left alone.
   */
  public void normalizeTasksDueDateForDayStart() {
    GroupMode[] groups = {GroupMode.TODAY, GroupMode.TOMORROW, GroupMode.LATER};
    List<Task> tasks;
    for (GroupMode gm : groups) {
      tasks = getTasks(gm);
      for (Task t : tasks) {
        // Calendar.getInstance() is called for each task, so every check uses the current time.
        GroupMode ng = TaskUtil.getTaskGroupMode(t, Calendar.getInstance().getTimeInMillis());
        if (t.group != ng) {
          ContentValues values = new ContentValues();
          values.put("group_id", ng.getValue());
          Uri uri = Uri.withAppendedPath(TaskProvider.CONTENT_URI, "" + t.taskId);
          mContext.getContentResolver().update(uri, values, null, null);
        }
      }
    }

  }

  /**
   * Gives each task returned by returnAllTask outside categories 3 and 7 that has no creator
   * (null, -1 or 0) the current server id as its creator.
   */
  public void updateTaskCreator() {
    List<Task> list = returnAllTask();
    for (Task task : list) {
      if (task.categoryId != 3 && task.categoryId != 7) {
        // Empty branch: a task with a real creator is left as it is.
        if (task.creator != null && task.creator != -1 && task.creator != 0) {

        } else {
          task.creator = Setting.getServerId(mContext);
          updateTaskCreator(task);
        }
      }
    }
  }

  /**
   * Replays stored put-off records. Each record with a positive due time whose task still exists
   * and is neither DONE nor DELETED gets its put-off alarm registered again with the saved start
   * time. Every record is then deleted, whether it was replayed or not.
   */
  public void normalizeTaskPutOff() {
    TaskPutOffService tpoService = TaskPutOffService.getInstance(mContext);
    List<TaskPutOff> temp = tpoService.getTaskPutOff();

    if (temp != null) {
      for (TaskPutOff tpo : temp) {
        if (tpo.taskDueTime > 0) {
          Task task = getTaskById(tpo.taskId);
          if (task != null) {
            if (task.status != TaskStatus.DONE.getValue() && task.status != TaskStatus.DELETED.getValue()) {
              task.tmpStartTime = tpo.taskStartTime;
              AlertManager.registerPutOffAlert(mContext, task, tpo.taskDueTime, false);
            }
          }
        }
        tpoService.delTaskPutOff(tpo.taskId);
      }
    }
  }

  /**
   * Writes only the creator column.
   */
  private void updateTaskCreator(Task task) {
    ContentValues values = new ContentValues();
    values.put("creator", task.creator);
    Uri uri = Uri.withAppendedPath(TaskProvider.CONTENT_URI, "" + task.taskId);
    mContext.getContentResolver().update(uri, values, null, null);
  }

  /**
   * Finds the newest category-3 task made for a holiday entry, whose id is stored in
   * gtask_data_hash. Returns null when there is none.
   */
  private Task getTaskByHolidayTaskId(int nationTaskId) {
    Cursor currentCursor = null;
    try {
      String selection = "category_id=? and gtask_data_hash=?";
      Uri uri = TaskProvider.CONTENT_URI;
      currentCursor = mContext.getContentResolver().query(uri, TASK_COLUMNS, selection, new String[] {"3", nationTaskId + ""},
        "creation_time desc");
      if (currentCursor != null && currentCursor.moveToNext()) {
        return cursorToTask(currentCursor);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(currentCursor);
    }
    return null;
  }

  /**
   * Newest category-7 task whose data_hash equals the remind id, subject to the usual
   * blank-subject rule.
   */
  public Task getSystemPushTaskBySystemRemindId(long systemRemindId) {
    Cursor currentCursor = null;
    try {
      String selection = "category_id=? and data_hash=?";
      Uri uri = TaskProvider.CONTENT_URI;
      currentCursor = mContext.getContentResolver().query(uri, TASK_COLUMNS, selection, new String[] {"7", systemRemindId + ""},
        "creation_time desc");
      if (currentCursor == null) {
        return null;
      }
      List<Task> mTasks = cursorToTasks(currentCursor, Global.getInstance().isTaskEdit());
      if (mTasks != null && mTasks.size() > 0) {
        return mTasks.get(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(currentCursor);
    }
    return null;
  }

  /**
   * @param calendar
   * @param entity
   */
  private void addImportantEventTask(ImportantEntity entity, Calendar calendar) {
    // Creates a yearly category-4 task at 10:00 on the given day for one imported important date,
    // then schedules it with the push manager. The 10:00 start must match isEventInDB, which looks
    // for exactly this start time.
    Task task = new Task();
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(calendar.getTime());
    // Only the hour is set. Minutes and seconds come from the calendar, which
    // normalizeImportantEvents passes at midnight, giving 10:00:00.000.
    startCal.set(Calendar.HOUR_OF_DAY, 10);
    task.categoryId = 4;

    // get import event subject
    String subject = "";
    String label = "";
    // Birthdays get isImportantDay false, and memorial and other days get true. Any other type
    // leaves isImportantDay at the Task default and takes its label from the contact event row.
    if (ImportantType.getSource(entity.getTypeId()) == ImportantType.BIRTHDAY) {
      label = mContext.getString(R.string.important_day_birthday);
      task.isImportantDay = false;
    } else if (ImportantType.getSource(entity.getTypeId()) == ImportantType.MEMORIAL_DAY) {
      label = mContext.getString(R.string.important_day_memorial);
      task.isImportantDay = true;
    } else if (ImportantType.getSource(entity.getTypeId()) == ImportantType.OTHER) {
      label = mContext.getString(R.string.important_day_other);
      task.isImportantDay = true;
    } else {
      // Reads the data3 column of the contacts data row with that id, limited to contact events.
      // The label stays empty if no row is found.
      String[] projection = {"data3"};
      String selection = "mimetype='vnd.android.cursor.item/contact_event' and _id=?";
      Cursor cursor = null;
      try {
        cursor = mContext.getContentResolver().query(ContactsContract.Data.CONTENT_URI, projection, selection,
          new String[] {entity.getType_data_id()}, null);
        if (cursor.moveToNext()) {
          label = cursor.getString(cursor.getColumnIndex("data3"));
        }
      } catch (Throwable e) {
        e.printStackTrace();
      } finally {
        DBUtil.close(cursor);
      }
    }
    subject = mContext.getString(R.string.important_day_subject, entity.getImFriendName(), label);
    task.repeat = new Repeat(RepeatEnum.ONCEPERYEAR);
    task.subject = subject;
    // type_data_id links the task back to its source entry; isEventInDB matches on it through
    // data_hash.
    task.dataHash = Integer.parseInt(entity.getType_data_id());
    task.startTime = startCal.getTimeInMillis();
    task.dueTime = startCal.getTimeInMillis();
    task.stampType = TaskStampType.STAMP;
    task.stampValue = ResourceUtil.getResourceName(mContext, R.drawable.stamp_birthday);
    task.isNotifyed = true;
    task.molds = TaskMolds.INVITED.getValue();
    task.solarDay = entity.getDate();
    task.solarMonth = entity.getMonth();
    task.solarYear = entity.getYear();
    task.lunarIsLeap = false;
    task.creator = Setting.getServerId(mContext);
    Task resultTask = addTask(task);
    AssistantService.getPushManager(mContext).addSchedule(resultTask.taskId);
  }

  /**
   * import some contact's important dates
   */
  public void normalizeSystemContact() {
    new ImportantEventService(mContext).loadContact();
  }

  /**
   * Walks 365 consecutive days from today. For every important date on that month and day, it adds
   * a task unless a live one with the same entry and 10:00 start already exists. The month is
   * Calendar.MONTH + 1, so January is passed as 1.
   */
  public void normalizeImportantEvents() {
    Calendar cal = Calendar.getInstance();
    cal.set(Calendar.HOUR_OF_DAY, 0);
    cal.set(Calendar.MINUTE, 0);
    cal.set(Calendar.SECOND, 0);
    cal.set(Calendar.MILLISECOND, 0);

    ImportantEventService service = new ImportantEventService(mContext);

    ArrayList<ImportantEntity> list = new ArrayList<ImportantEntity>();
    for (int i = 0; i < 365; i++) {
      // Day 0 is today itself and each later pass moves one day, so the last pass is 364 days
      // ahead.
      if (i != 0) {
        cal.add(Calendar.DAY_OF_MONTH, 1);// 让日期加1
      }
      int beforemonth = cal.get(Calendar.MONTH) + 1;
      int beforedate = cal.get(Calendar.DAY_OF_MONTH);
      list = service.getAllImportantEventByBefore(beforemonth, beforedate);
      if (list.size() > 0) {
        for (ImportantEntity entity : list) {
          if (!isEventInDB(cal, entity)) {
            addImportantEventTask(entity, cal);
          }
        }
      }
    }
  }

  /**
   * Returns true when a task that is neither DELETED nor DONE has the same 10:00 start on that day
   * and a data_hash equal to the entry's type_data_id. Returns false when there is none or the
   * query throws.
   */
  private boolean isEventInDB(Calendar calendar, ImportantEntity entity) {
    Calendar startCal = Calendar.getInstance();
    startCal.setTime(calendar.getTime());
    startCal.set(Calendar.HOUR_OF_DAY, 10);
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    try {
      StringBuilder whereBuilder = new StringBuilder();
      whereBuilder.append("start_time").append(" =? ");
      whereBuilder.append(" and ").append("data_hash").append(" =? ");
      whereBuilder.append(" and ").append("status").append(" not in(?,?)");
      String[] selectionArgs = {startCal.getTimeInMillis() + "", String.valueOf(entity.getType_data_id()), TaskStatus.DELETED.getValue() + "",
          TaskStatus.DONE.getValue() + ""
      };
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      if (cursor.getCount() > 0) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
      cursor = null;
    }
    return false;
  }

  // task 国家法定假日
  public void normalizeHoliday(List<HolidayTask> task) {
    // For each holiday entry shown in main that has no task yet and whose holiday is marked for
    // popup, builds a category-3 task. A null list does nothing.
    if (task != null) {

      HolidayService holidayService = new HolidayService(mContext);
      for (HolidayTask ht : task) {
        if (ht.isShowInMain) {
          Task obj = getTaskByHolidayTaskId(ht.id);
          Holiday curentHoliday = holidayService.getHolidayByCode(ht.holidayCode);
          if (curentHoliday != null && obj == null && curentHoliday.isPopup) {
            Task holidayTask = new Task();
            // The holiday title is the name of a string resource, resolved at runtime.
            int sid = mContext.getResources().getIdentifier(curentHoliday.title, "string", mContext.getPackageName());
            holidayTask.categoryId = 3;
            holidayTask.subject = mContext.getString(sid);
            holidayTask.dataHash = curentHoliday.code;
            holidayTask.gtaskDataHash = ht.id;

            holidayTask.startTime = ht.solarTimeStamp;
            holidayTask.dueTime = ht.solarTimeStamp;
            holidayTask.isNotifyed = true;
            holidayTask.molds = TaskMolds.INVITED.getValue();
            holidayTask.stampType = TaskStampType.STAMP;
            holidayTask.stampValue = ResourceUtil.getResourceName(mContext, R.drawable.stamp_holiday);

            // Type 1 fills in the lunar date; any other type fills in the solar date.
            if (curentHoliday.type == 1) {// 农历
              holidayTask.isLunar = true;// 农历
              holidayTask.lunarYear = ht.lunarYear;
              holidayTask.lunarMonth = ht.lunarMonth;
              holidayTask.lunarDay = ht.lunarDay;
              holidayTask.lunarIsLeap = false;
            } else {
              holidayTask.isLunar = false;// 公历
              holidayTask.solarYear = ht.solarYear;
              holidayTask.solarMonth = ht.solarMonth;
              holidayTask.solarDay = ht.solarDay;
            }
            holidayTask.repeat = new Repeat();
            // A holiday whose solar timestamp is not after now is not added.
            if (holidayTask.startTime > System.currentTimeMillis()) {
              addTask(holidayTask);
            }
          }
        }
      }
    }
  }

  /**
   * Sets both server_id and creator, where a null clears the column, and returns the number of
   * rows updated, 0 when the id is unknown.
   */
  public int updateServerAndCreator(long taskId, Long serverId, Long creatorId) {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("server_id", serverId);
    values.put("creator", creatorId);
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("_id").append("=?");
    String[] selectionArgs = {taskId + ""};
    int result = db.update("task", values, whereBuilder.toString(), selectionArgs);
    return result;
  }

  /**
   * First row with that server id, or null.
   */
  public Task getByServerId(long serverid) {
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("server_id").append("=?");
    String[] selectionArgs = {serverid + ""};
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      List<Task> list = cursorToTasks(cursor, Global.getInstance().isTaskEdit());
      if (list == null || list.size() <= 0) {
        return null;
      }
      return list.get(0);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return null;
  }

  /**
   * Like getByServerId(long), but can also load notes and attendees using the found task's id.
   */
  public Task getByServerId(long serverid, boolean readNotes, boolean readAttendees) {
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("server_id").append("=?");
    String[] selectionArgs = {serverid + ""};
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    Task obj = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      List<Task> list = cursorToTasks(cursor, Global.getInstance().isTaskEdit());
      if (list != null && list.size() > 0) {
        obj = list.get(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    if (obj != null) {
      if (readNotes) {
        List<Notes> temp = mNotesService.getNotesByTaksId(obj.taskId);
        obj.notes = temp;
      }
      if (readAttendees) {
        List<Attendee> temp = mAttendeeService.getAttendeeByTaskId(obj.taskId, false);
        obj.attendees = temp;
      }
    }

    return obj;
  }

  /**
   * Selects rows that match either side of an OR. The first side takes TODAY, TOMORROW or LATER
   * tasks that are not MESSAGE, not DONE or DELETED, and not in categories 6, 4 or 3. The second
   * side takes category-4 tasks up to the important-day horizon, and category-3 tasks up to the
   * holiday horizon when holidays are enabled, if not DONE or DELETED. Because AND binds tighter
   * than OR, the second side has no group or mold filter. Rows are ordered by start time, then
   * newest created.
   */
  public List<Task> getTaskForMainNotice(Context ctx) {
    List<Task> taskList = null;
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    StringBuilder SQL = new StringBuilder();

    long importantDayVisableDays = Setting.getVisableImportantDayRemindDays(ctx);
    long holidayDayVisableDays = Setting.getVisableHolidayRemindDays(ctx);
    Calendar mCalendar = Calendar.getInstance();
    mCalendar.set(Calendar.HOUR_OF_DAY, 0);
    mCalendar.set(Calendar.MINUTE, 0);
    mCalendar.set(Calendar.SECOND, 0);
    mCalendar.set(Calendar.MILLISECOND, 0);
    long importantEndDate = mCalendar.getTimeInMillis() + (1 + importantDayVisableDays) * 1000 * 60 * 60 * 24;
    long holiEndDate = mCalendar.getTimeInMillis() + (1 + holidayDayVisableDays) * 1000 * 60 * 60 * 24;

    SQL.append("SELECT ").append(TASK_COLUMNS_STR).append(" FROM ").append("task");
    SQL.append(" WHERE ").append("group_id").append(" in(?,?,?) ");
    SQL.append(" and ").append("task_molds").append(" !=? ");
    SQL.append(" and ").append("status").append(" not in(?,?)");
    SQL.append(" and ").append("category_id").append(" not in(?,?,?) ");
    SQL.append(" or (((").append("category_id").append(" = ").append(4);
    SQL.append(" and ").append("start_time").append(" <= ").append(importantEndDate).append(")");
    if (Setting.getHolidayEnabled(ctx)) {
      SQL.append(" or (").append("category_id").append(" = ").append(3);
      SQL.append(" and ").append("start_time").append(" <= ").append(holiEndDate).append(" ) ");
    }
    SQL.append(" ) and ").append("status").append(" not in(?,?)").append(" )");
    SQL.append(" order by ").append("start_time").append(" , ").append("creation_time").append(" DESC ");
    // Eleven arguments in placeholder order: three groups, the mold, two statuses and three
    // categories, then the two statuses for the second side.
    String[] selectionArgs = {GroupMode.TODAY.getValue() + "", GroupMode.TOMORROW.getValue() + "", GroupMode.LATER.getValue() + "",
        TaskMolds.MESSAGE.getValue() + "", TaskStatus.DONE.getValue() + "", TaskStatus.DELETED.getValue() + "", "6", "4",
        "3", TaskStatus.DONE.getValue() + "", TaskStatus.DELETED.getValue() + ""
    };
    Cursor cursor = db.rawQuery(SQL.toString(), selectionArgs);
    if (cursor != null) {
      try {
        taskList = cursorToTasks(cursor, Global.getInstance().isTaskEdit());
      } finally {
        DBUtil.close(cursor);
      }
    }
    return taskList;
  }

  /**
   * All rows in group DONE, whatever their status. Returns null if the query throws.
   */
  public List<Task> getTaskWithDone(Context ctx) {
    List<Task> list = null;
    String selection = "group_id=?";
    String[] selectionArgs = {GroupMode.DONE.getValue() + ""};
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, selection, selectionArgs, null, null, null);
      list = cursorToTasks(cursor, Global.getInstance().isTaskEdit());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return list;
  }

  /**
   * All rows in group OVERDUE, whatever their status. Returns null if the query throws.
   */
  public List<Task> getTaskWithOverdue(Context ctx) {
    List<Task> list = null;
    String selection = "group_id=?";
    String[] selectionArgs = {GroupMode.OVERDUE.getValue() + ""};
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, selection, selectionArgs, null, null, null);
      list = cursorToTasks(cursor, Global.getInstance().isTaskEdit());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return list;
  }

  /**
   * Rows in either DONE or OVERDUE, in a single query.
   */
  public List<Task> getTaskWithDondAndOverdue(Context ctx) {
    List<Task> list = null;
    String selection = "group_id" + " =? " + "or" + " " + "group_id" + " =? ";
    String[] selectionArgs = new String[] {GroupMode.DONE.getValue() + "", GroupMode.OVERDUE.getValue() + ""};
    SQLiteDatabase db = DBOpenHelper.getInstance(ctx).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, selection, selectionArgs, null, null, null);
      list = cursorToTasks(cursor, Global.getInstance().isTaskEdit());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return list;
  }

  /**
   * Converts every category-8 task to the repeat columns using its getup record. The cycle string
   * becomes a weekday key: an empty key means ONCE, all seven days (127) becomes ONCEPERDAY with
   * key 254, and anything else becomes ONCEPERWEEK. A task without a record is reset to ONCE, and
   * sleep_time_type is copied only when a record exists.
   */
  public static void upgradeOldTask(Context context, SQLiteDatabase db) {
    String selection = "category_id = ?";
    String[] selectionArgs = {"8"};
    GetUpService getUpService = new GetUpService(context);
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, selection, selectionArgs, null, null, null);
      // selection and selectionArgs are reused for the per-row update by id once the query has
      // run.
      selection = "_id = ?";
      if (cursor != null) {
        while (cursor.moveToNext()) {
          GetupObj gobj = getUpService.selectByTaskId(cursor.getLong(cursor.getColumnIndex("_id")));
          Repeat repeat = new Repeat(RepeatEnum.ONCE);
          ContentValues values = new ContentValues();
          if (gobj != null) {
            if (gobj.cycle != null) {
              int repeatKey = cycleToRepeatKey(gobj.cycle);
              repeat.setRepeatKey(repeatKey);

              if (repeat.getRepeatKey() == 0) {
                repeat.setType(RepeatEnum.ONCE);
              } else if (repeat.getRepeatKey() == 127) {
                repeat.setType(RepeatEnum.ONCEPERDAY);
                repeat.setRepeatKey(254);
              } else {
                repeat.setType(RepeatEnum.ONCEPERWEEK);
              }
            }
            values.put("sleep_time_type", gobj.sleeptimeType);
          }
          values.put("repeat_type", repeat.getType().getValue());
          values.put("repeat_rate", repeat.getRate());
          values.put("repeat_key", repeat.getRepeatKey());
          values.put("end_type", repeat.getEndType().getValue());
          values.put("end_time", repeat.getEndKey());
          selectionArgs[0] = cursor.getString(cursor.getColumnIndex("_id"));
          db.update("task", values, selection, selectionArgs);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
  }

  /**
   * Adds 1 to solar_month and lunar_month in every category-4 row where the value read is not 0,
   * as two separate updates, so solar_month 4 becomes 5. Running it twice adds 2.
   */
  public static void AddtionMonth(Context context, SQLiteDatabase db) {
    String selection = "category_id = ?";
    String[] selectionArgs = {"4"};
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, selection, selectionArgs, null, null, null);
      selection = "_id = ?";
      if (cursor != null) {
        while (cursor.moveToNext()) {
          int solar_month = cursor.getInt(cursor.getColumnIndex("solar_month"));
          selectionArgs[0] = cursor.getString(cursor.getColumnIndex("_id"));
          if (solar_month != 0) {
            ContentValues values = new ContentValues();
            values.put("solar_month", ++solar_month);
            db.update("task", values, selection, selectionArgs);
          }
          int lunar_month = cursor.getInt(cursor.getColumnIndex("lunar_month"));
          if (lunar_month != 0) {
            ContentValues values = new ContentValues();
            values.put("lunar_month", ++lunar_month);
            db.update("task", values, selection, selectionArgs);
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
  }

  /**
   * For every task outside category 1, turns the linked alarm's offset into pre_count and
   * pre_unit. Offsets 5 and 15 become that many minutes; 60, 180 and 360 become 1, 3 and 6 hours;
   * 1440, 4320 and 10080 become 1, 3 and 7 days. No alarm, an alarm of type NONE, or any other
   * offset writes 0 and 0.
   */
  public static void upgradeOldTaskForAlarm(Context context, SQLiteDatabase db) {
    String selection = "category_id != ?";
    String[] selectionArgs = {"1"};
    Cursor cursor = null;
    int preCount = 0, preUnit = 0;
    // The instance is needed to call the private getAlarm, which reads through its own helper
    // rather than through db.
    TaskService taskService = new TaskService(context);
    try {
      cursor = db.query("task", TASK_COLUMNS, selection, selectionArgs, null, null, null);
      selection = "_id = ?";
      if (cursor != null) {
        while (cursor.moveToNext()) {
          preCount = 0;
          preUnit = 0;
          int alarmId = cursor.getInt(cursor.getColumnIndex("alarm_id"));
          if (alarmId != 0) {
            Alarm alarm = taskService.getAlarm(alarmId);
            if (alarm != null && alarm.type != AlertType.NONE.getValue()) {
              if (alarm.offset == 5 || alarm.offset == 15) {
                preCount = alarm.offset;
                preUnit = AlarmPreType.MINUTE.getValue();
              } else if (alarm.offset == 60) {
                preCount = 1;
                preUnit = AlarmPreType.HOUR.getValue();
              } else if (alarm.offset == 180) {
                preUnit = AlarmPreType.HOUR.getValue();
                preCount = 3;
              } else if (alarm.offset == 360) {
                preUnit = AlarmPreType.HOUR.getValue();
                preCount = 6;
              } else if (alarm.offset == 1440) {
                preCount = 1;
                preUnit = AlarmPreType.DAY.getValue();
              } else if (alarm.offset == 4320) {
                preCount = 3;
                preUnit = AlarmPreType.DAY.getValue();
              } else if (alarm.offset == 10080) {
                preCount = 7;
                preUnit = AlarmPreType.DAY.getValue();
              }
            }
          }
          ContentValues values = new ContentValues();
          values.put("pre_count", preCount);
          values.put("pre_unit", preUnit);
          selectionArgs[0] = cursor.getString(cursor.getColumnIndex("_id"));
          db.update("task", values, selection, selectionArgs);
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
  }

  /**
   * Turns a seven-part comma string into a bit mask: the first six parts set bits 1 to 6 and the
   * seventh sets bit 0. Only an exact "1" counts, and a null string or one without exactly seven
   * parts gives 0. So "1,0,0,0,0,0,1" gives 2 + 1 = 3, and all ones give 127.
   */
  private static int cycleToRepeatKey(String cycleStr) {
    int o = 0;
    if (cycleStr != null) {
      String[] ss = cycleStr.split(",");
      if (ss.length == 7) {
        int i1;
        for (int i = 0; i < 7; i++) {
          i1 = i < 6 ? i + 1 : 0;
          if (ss[i].equals("1")) {
            o = o | (1 << i1);
          }
        }
        return o;
      } else {
        return o;
      }
    } else {
      return o;
    }
  }

  /**
   * Returns true only if the id appears in the merged main-list query, so a row left out by those
   * filters, such as a deleted task or a hidden category, counts as absent.
   */
  public boolean exsistTask(long taskId) {
    long tempTaskId;
    boolean exsist = false;
    Cursor currentCursor = fetchTasks();
    try {
      while (currentCursor.moveToNext()) {
        tempTaskId = currentCursor.getLong(Column_Index.idIndex);
        if (tempTaskId == taskId) {
          exsist = true;
          break;
        }
      }
    } finally {
      DBUtil.close(currentCursor);
    }
    return exsist;
  }

  /**
   * All category-4 rows, whatever their status or group.
   */
  private List<Task> getTasksImportantDay() {
    List<Task> list = new ArrayList<Task>();
    StringBuilder whereBuilder = new StringBuilder();
    whereBuilder.append("category_id").append("=?");
    String[] selectionArgs = {"4"};
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    try {
      cursor = db.query("task", TASK_COLUMNS, whereBuilder.toString(), selectionArgs, null, null, null);
      return cursorToTasks(cursor, Global.getInstance().isTaskEdit());
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
    }
    return list;
  }

  /**
   * update important day value
   * 
   * @param mContext
   */
  public void sysncImportantDay(Context mContext) {
    // The method parameter hides the field, and only ImportantEventService receives it. Each
    // category-4 task is matched to an entity by task.hashCode(). A match of type 3 sets
    // isImportantDay false, and any other match or no match sets it true. updateTask then rewrites
    // the whole task and re-registers its reminders.
    ImportantEventService eventService = new ImportantEventService(mContext);
    List<Task> lists = getTasksImportantDay();
    ImportantEntity entity;
    for (Task task : lists) {
      entity = eventService.getEntiryByhash(task.hashCode());
      if (entity != null) {
        if (entity.getTypeId() == 3) {
          task.isImportantDay = false;
        } else {
          task.isImportantDay = true;
        }
      } else {
        task.isImportantDay = true;
      }
      updateTask(task);
    }
  }

  /**
   * Keeps one placeholder task in the EDIT group whose subject is a single space. deleteEmptyTask
   * runs first, then getEmptyTaskById(). If blank rows still exist it keeps the last one and adds
   * nothing; otherwise it inserts a new placeholder and stores its id in Setting.
   */
  public void addEmptyTask() {
    deleteEmptyTask();
    if (getEmptyTaskById()) {
    } else {
      Task initTask = new Task();
      // A subject of a single space is what the blank-task queries match with subject = ' '.
      initTask.subject = " ";
      initTask.status = TaskStatus.UNCHECKED.getValue();
      initTask.group = GroupMode.EDIT;
      initTask.creationTime = System.currentTimeMillis();
      initTask.preCount = 0;
      initTask.preUnit = 0;
      initTask.categoryId = 1;
      initTask.molds = TaskMolds.INVITED.getValue();
      initTask.isNotifyed = true;
      Task task = addTask(initTask);
      Setting.setEmptyTaskId(mContext, task.taskId);
    }

  }

  /**
   * Besides returning a boolean, it prunes: every matching row except the last in query order is
   * deleted through deleteTaskReally. Returns true when at least one row was found.
   */
  private boolean getEmptyTaskById() {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getReadableDatabase();
    Cursor cursor = null;
    List<Task> list = null;
    try {
      StringBuilder sb = new StringBuilder("subject").append(" is null or ").append("subject").append(" =' '");
      cursor = db.query("task", TASK_COLUMNS, sb.toString(), null, null, null, null);
      list = cursorToTasks(cursor, true);
    } catch (Throwable e) {
      e.printStackTrace();
    } finally {
      DBUtil.close(cursor);
      cursor = null;
    }
    if (list != null && list.size() > 0) {
      for (int i = 0; i < list.size() - 1; i++) {
        Task task = list.get(i);
        deleteTaskReally(task.taskId);
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Deletes rows whose subject is NULL or exactly one space straight from the table, without
   * removing their reminders or related rows, and returns how many were deleted.
   */
  public int deleteEmptyTask() {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    int num = 0;
    try {
      num = db.delete("task", new StringBuilder("subject").append(" is null or ").append("subject").append(" =' '").toString(),
        null);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return num;
  }

  /**
   * Deletes every category-6 row directly and returns how many were deleted.
   */
  public int deleteWidgetTask() {
    SQLiteDatabase db = DBOpenHelper.getInstance(mContext).getWritableDatabase();
    int num = 0;
    try {
      num = db.delete("task", new StringBuilder("category_id").append(" =?").toString(), new String[] {"6"});
    } catch (Exception e) {
      e.printStackTrace();
    }
    return num;
  }

}
