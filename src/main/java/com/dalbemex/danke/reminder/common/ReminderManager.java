/*
 * Static helpers that front the task, attendee and notes services for callers that only hold a
 * Context. They cover fetching a task, saving the location-reminder flag, listing a task's
 * participants without the current user, and clearing a task's notified flag. Each call builds
 * fresh service objects from the given Context.
 */
package com.dalbemex.danke.reminder.common;

import android.content.Context;

import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.NotesService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.Setting;

import java.util.Collections;
import java.util.List;

public class ReminderManager {

    public static Task getTaskById(Context mContext, long taskId) {
        TaskService ts = new TaskService(mContext);
        return ts.getTaskById(taskId);
    }

    /**
     * Steps run in order: the task is saved with the new flag, then the push manager is asked to
     * update the schedule location for this task id, and finally refreshTasks is called.
     */
    public static void updateAddressData(Context context, Task task, boolean locationReminde) {
        task.locationReminde = locationReminde;
        TaskService ts = new TaskService(context);
        ts.updateTask(task);
        AssistantService.getPushManager(context).updateScheduleLocation(task.taskId, true);
        ts.refreshTasks();
    }

    /**
     * Returns the task's attendee rows plus its creator, with the current user's entry removed and
     * the rest sorted by Attendee's natural order.
     */
    public static List<Attendee> getParticipators(Context context, long taskId) {
        AttendeeService as = new AttendeeService(context);
        List<Attendee> attendees = as.getAttendeeByTaskId(taskId, true);
        IFriendDBService s = new FriendDBService(context);
        Friend me = s.getFriendById(IFriendDBService.MEID);
        String myServerId = me.getServerId();
        // When the stored me row has no server id, the value kept in Setting is used; for example,
        // a stored 42 becomes the string 42.
        if (myServerId == null) {
            myServerId = String.valueOf(Setting.getServerId(context));
        }
        if (!attendees.isEmpty()) {
            boolean isFind = false;
            int index = 0;
            for (int i = 0; i < attendees.size(); i++) {
                if (myServerId != null) {
                    // Long.parseLong throws NumberFormatException if the server id text is not
                    // numeric.
                    if (attendees.get(i).serverId == Long.parseLong(myServerId)) {
                        index = i;
                        isFind = true;
                        break;
                    }
                }
            }
            if (isFind) {
                // Only the first attendee whose server id matches is removed, so a second entry
                // with the same id, such as the appended creator, would stay.
                attendees.remove(index);
            }
        }
        if (!attendees.isEmpty()) {
            Collections.sort(attendees);
        }
        return attendees;
    }

    public static List<Notes> getNotes(Context context, long taskId) {
        NotesService as = new NotesService(context);
        List<Notes> notes = as.getNotesByTaksId(taskId);
        return notes;
    }

    public static void updateToOld(Context context, long id) {
        TaskService ts = new TaskService(context);
        Task task = ts.getTaskById(id);
        // Only a task that exists and is flagged as notified is written back, so an unknown id or
        // an already-cleared task changes nothing.
        if (task != null && task.isNotifyed) {
            task.isNotifyed = false;
            ts.updateNotify(task);
            ts.refreshTasks();
        }
    }
}
