package com.dalbemex.danke.reminder.service.impl;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.NotesService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.WifiUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.IXmppCommandCallback;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForItems;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForPartners;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/*
 * Inner worker threads that process schedule push commands, both against the
 * server (JSON) and over XMPP.
 */
public class PushManager extends Thread implements ConvertCallback,
        IPushManager {
    private NotesService notesService;
    private TaskService taskService;
    private ITaskWithServerDBService taskWithServerService;
    private IClient xmppClient;
    private IDaJsonService jsonService;
    private AttendeeService attendeeService;
    private IFriendDBService friendService;

    private Context context;

    private Long meId;

    /**
     * This lock guards the check-then-insert of invited schedules, so two threads cannot insert
     * the same serverId.
     */
    private Object TASKINSERTLOCK = new Object();

    /**
     * Keyed by local task id. Each queue holds the command ids for that task in the order they
     * must run.
     */
    private Map<Long, Queue<Integer>> scheduleSequence;

    private DownloadMyTasksImages downloadMyTaskImages;

    /**
     * Uploads a locally created schedule with its stamp photo, notes and partners, then announces
     * it over XMPP.
     */
    private class ProcessScheduleAddTaskThread extends ProcessBaseThread {

        public ProcessScheduleAddTaskThread(TaskWithServer task) {
            super(task);
            setPriority(MIN_PRIORITY);
        }

        @Override
        protected boolean processJson() {

            String key = task.getKey();
            Long tid = Long.valueOf(key);
            Task t = taskService.getTaskById(tid, true, true);
            boolean result;
            // A positive serverId means the schedule already exists on the server. The command
            // then counts as done, so repeating it never creates a second server copy.
            if (t.serverId != null && t.serverId.longValue() > 0) {
                result = true;
            } else {
                ScheduleVO vo = convertTaskToScheduleVO(t, meId);
                // A null reply makes processJson return false, and nothing else is written locally
                // or sent.
                vo = jsonService.addSchedule(vo);
                if (vo != null) {
                    t.serverId = Long.valueOf(vo.getId());
                    // 更新ID到本地
                    taskService.updateServerAndCreator(t.taskId,
                            Long.valueOf(vo.getId()), meId);
                    if (t.stampType != null
                            && t.stampType == TaskStampType.PHOTO
                            && StringUtil.isNotNullOrEmpty(t.stampValue)) {
                        // If photos may only sync over wifi and wifi is off, the upload goes into
                        // a wifi-bound job. Otherwise it uploads now.
                        if (Setting.getSyncPhotos(context)
                                && !WifiUtil.isWifiConnected(context)) {
                            createUploadAttachemntWithWifi(vo.getId());
                        } else {
                            createUploadAttachemnt(vo.getId());
                        }
                    }
                    // 修改notes到服务器
                    if (t.notes != null && t.notes.size() > 0) {
                        List<Notes> ns = t.notes;
                        ScheduleVOForItems svo = new ScheduleVOForItems();
                        svo.setId(t.serverId);
                        List<ScheduleVOForItems.ScheduleItemVO> vos = new ArrayList<ScheduleVOForItems.ScheduleItemVO>();
                        if (ns != null && ns.size() > 0) {
                            for (Notes n : ns) {
                                ScheduleVOForItems.ScheduleItemVO ssvo = new ScheduleVOForItems.ScheduleItemVO();
                                ssvo.setContent(n.title);
                                ssvo.setCreateTime(n.createTime);
                                vos.add(ssvo);
                            }
                            svo.setItems(vos);
                        }
                        jsonService.updateScheduleItems(svo);
                    }
                    // 修改partners到服务器
                    if (t.attendees != null && t.attendees.size() > 0) {
                        List<Attendee> atts = t.attendees;
                        ScheduleVOForPartners nsvp = new ScheduleVOForPartners();
                        nsvp.setId(t.serverId);
                        List<ScheduleVOForPartners.SchedulePartnerVO> nPartners = new ArrayList<ScheduleVOForPartners.SchedulePartnerVO>();
                        if (atts != null && atts.size() > 0) {
                            for (Attendee att : atts) {
                                ScheduleVOForPartners.SchedulePartnerVO partner = new ScheduleVOForPartners.SchedulePartnerVO();
                                partner.setName(att.name);
                                // Only attendees linked to a local friend get a partner id. Others
                                // are sent by name alone.
                                if (att.friend != null) {
                                    partner.setPartnerId(Long.valueOf(att.friend
                                            .getServerId()));
                                }
                                if (att.status != null) {
                                    partner.setStatus(att.status.getValue());
                                }
                                nPartners.add(partner);
                            }
                            nsvp.setPartners(nPartners);
                        }
                        jsonService.updateSchedulePartners(nsvp);
                    }
                    result = true;
                } else {
                    result = false;
                }
            }
            return result;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            String key = task.getKey();
            Long tid = Long.valueOf(key);
            List<Long> toList = new ArrayList<Long>();
            toList.add(meId);
            Task t = taskService.getTaskById(tid, false, true);
            // The add notice goes only to meId, which reaches this user's other clients. Partners
            // are told separately through a partner-change command.
            xmppClient
                    .broadcastCommand(task.getSerialNumber(),
                            toList,
                            t.serverId
                                    + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_ADD_SCHEDULE",
                            callback);
            toList = getToList(t);
            // meId is removed so this user does not get a partner-change notice on top of the add
            // notice above.
            toList.remove(meId);
            if (toList.size() > 0) {
                xmppClient
                        .broadcastCommand(
                                task.getSerialNumber(),
                                toList,
                                t.serverId
                                        + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_PARTNER_CHANGE",
                                callback);
            }

            // The queue for a task holds the ids of its pending commands in order. The add command
            // has to be at the head, so it is polled here. If another command is ahead of it, this
            // throws instead of letting that command run against a schedule the server may not
            // have yet. With no queue for the task, no order is checked.
            Queue<Integer> queue = scheduleSequence.get(tid);
            if (queue != null) {
                if (task.getId().equals(queue.peek())) {
                    queue.poll();
                } else {
                    throw new RuntimeException("create schedule is not first;");
                }
            }
        }
    }

    /**
     * Applies a partner-list change pushed for a schedule. It also downloads the schedule when it
     * does not exist locally yet.
     */
    private class ProcessScheduleInvitePartnerChangeTaskThread extends
            ProcessBaseThread {

        public ProcessScheduleInvitePartnerChangeTaskThread(TaskWithServer task) {
            super(task);
            setPriority(MIN_PRIORITY);
        }

        @Override
        protected boolean processJson() {
            String key = task.getKey();
            Long scheduleId = Long.valueOf(key);
            Task t = taskService.getByServerId(scheduleId, false, true);
            if (t != null) {
                final Task ct = t;
                boolean updateRemind = true;
                // 假如没有在服务器找到我对应的partner，则删除本地的schedule
                if (!t.isOwner) {
                    SchedulePartnerVO partnerMe = jsonService
                            .getPartnerByScheduleIdAndParnterId(scheduleId,
                                    meId);

                    // With no partner record for me, the attendee refresh below is skipped. The
                    // local task is then deleted on the main looper, using ct because the Runnable
                    // needs a final reference.
                    if (partnerMe == null) {
                        updateRemind = false;
                        new Handler(context.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        taskService.deleteTaskReally(ct.taskId);
                                        taskService.refreshTasks();
                                        // A task already marked deleted is removed without a
                                        // notification.
                                        if (ct.status != TaskStatus.DELETED
                                                .getValue()) {
                                            NotificationUtil.showYouHasDelete(
                                                    context, ct);
                                        }

                                    }
                                });
                    }
                }
                if (updateRemind) {

                    List<Attendee> attendees = new ArrayList<Attendee>();
                    ScheduleVOForPartners svp = jsonService
                            .getSchedulePartners(scheduleId);
                    if (svp != null) {
                        List<ScheduleVOForPartners.SchedulePartnerVO> parts = svp.getPartners();
                        if (parts != null && parts.size() > 0) {
                            for (ScheduleVOForPartners.SchedulePartnerVO part : parts) {
                                Attendee attendee = new Attendee();
                                attendee.name = part.getName();
                                if (part.getPartnerId() != null) {
                                    Friend f = friendService
                                            .getFriendByServerId(part
                                                    .getPartnerId().toString());
                                    // 没有找到Friend时，也要设置好ServerId
                                    if (f != null) {
                                        attendee.friend = f;
                                    } else {
                                        downloadTaskNotFriendPhoto(part
                                                .getPartnerId());
                                    }
                                    // serverId is kept even when no local friend matches, so the
                                    // attendee can be linked later. Its photo is fetched through
                                    // downloadTaskNotFriendPhoto.
                                    attendee.serverId = part.getPartnerId();
                                }
                                // The type is FRIEND only when a local Friend was found. A partner
                                // id alone gives OTHER.
                                if (attendee.friend != null) {
                                    attendee.type = AttendeeType.FRIEND;
                                } else {
                                    attendee.type = AttendeeType.OTHER;
                                }
                                if (part.getStatus() != null) {
                                    attendee.status = AttendeeStatus
                                            .getAttendeeStatus(part.getStatus());
                                }
                                attendees.add(attendee);
                            }
                        }
                    }
                    t.isNotifyed = true;
                    taskService.updateTask(t);
                    // The attendee list is rebuilt from the server's partners. If the server
                    // returns none, an empty list is passed.
                    attendeeService.createOrUpdateAttendee(t.taskId, attendees);
                    taskService.refreshTasks();
                    if (t.status != TaskStatus.DELETED.getValue()) {
                        NotificationUtil.showRemindHasChanged(context, t.taskId);
                    }
                }
            } else {
                // 下载专属日程
                ScheduleVO sv = jsonService.getSchedule(scheduleId);
                t = convertScheduleVOToTask(context, taskService, friendService,
                        PushManager.this, meId, sv, false);
                t.molds = TaskMolds.INVITED.getValue();
                // 同步检查与插入，避免同一日程被重复添加
                synchronized (TASKINSERTLOCK) {
                    List<Task> ts = taskService.getTaskByServerId(t.serverId);
                    // An existing copy, or a null lookup, ends the command as done without adding
                    // the task, sending the receipt or sending the broadcast.
                    if (ts == null || ts.size() != 0) {
                        return true;
                    }
                    t.isNotifyed = true;
                    taskService.addTask(t);
                    taskService.refreshTasks();
                }
                // Receipt is reported to the server only after the task is stored locally.
                scheduleHasReceived(t.serverId);
                if (t != null) {
                    NotificationUtil.showNotifications(t, context);
                }
                Intent intent = new Intent();
                intent.putExtra("id", t.taskId);
                intent.setAction("com.dalbemex.danke.reminder.INTENT_MESSAGE_ADD_SCHEDULE_ACTION");
                context.sendBroadcast(intent);
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            // The server already sent this push, so nothing goes out over XMPP. The command is
            // only marked as sent.
            callback.commandSendedToServer();
        }
    }

    /**
     * Marks this user's partner entry as HASRECEIVED on the server and tells the creator over
     * XMPP.
     */
    private class ProcessScheduleHasReceived extends ProcessBaseThread {

        public ProcessScheduleHasReceived(TaskWithServer task) {
            super(task);
        }

        @Override
        protected boolean processJson() {
            // Any failure while setting HASRECEIVED is printed and swallowed. The method returns
            // true either way, so it never reports a failure.
            try {
                Long tid = Long.valueOf(task.getKey());
                SchedulePartnerVO vo = jsonService
                        .getPartnerByScheduleIdAndParnterId(tid, meId);
                if (vo != null) {
                    vo.setPartnerStatus(String
                            .valueOf(AttendeeStatus.HASRECEIVED.getValue()));
                    jsonService.updatePartner(vo);
                }
                return true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            Long tid = Long.valueOf(task.getKey());
            Task t = taskService.getByServerId(tid);
            List<Long> toList = new ArrayList<Long>();
            // The status goes only to the schedule's creator. With no local task there is no
            // creator to address, and the command is just marked as sent.
            if (t != null) {
                toList.add(t.creator);
                xmppClient.broadcastCommand(
                        task.getSerialNumber(),
                        toList,
                        tid
                                + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_HAS_RECEIVED",
                        callback);
            } else {
                callback.commandSendedToServer();
            }
        }
    }

    private class ProcessScheduleHasReaded extends ProcessBaseThread {

        public ProcessScheduleHasReaded(TaskWithServer task) {
            super(task);
        }

        @Override
        protected boolean processJson() {
            // This state has nothing to record on the server. Only the XMPP notice to the creator
            // is sent.
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            Long tid = Long.valueOf(task.getKey());
            Task t = taskService.getByServerId(tid);
            List<Long> toList = new ArrayList<Long>();
            if (t != null) {
                toList.add(t.creator);
                xmppClient.broadcastCommand(task.getSerialNumber(), toList,
                        tid + " com.dalbemex.danke.reminder.INTENT_SCHEUDLE_HAS_READED",
                        callback);
            } else {
                callback.commandSendedToServer();
            }
        }

    }

    private class ProcessScheduleHasReminded extends ProcessBaseThread {

        public ProcessScheduleHasReminded(TaskWithServer task) {
            super(task);
        }

        @Override
        protected boolean processJson() {
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            Long tid = Long.valueOf(task.getKey());
            Task t = taskService.getByServerId(tid);
            List<Long> toList = new ArrayList<Long>();
            if (t != null) {
                toList.add(t.creator);
                xmppClient
                        .broadcastCommand(
                                task.getSerialNumber(),
                                toList,
                                tid
                                        + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_HAS_REMINDED",
                                callback);
            } else {
                callback.commandSendedToServer();
            }
        }

    }

    /**
     * Deletes a schedule locally after the server reports it deleted.
     */
    private class ProcessScheduleInviteDeleteTaskThread extends
            ProcessBaseThread {

        public ProcessScheduleInviteDeleteTaskThread(TaskWithServer task) {
            super(task);
            setPriority(MIN_PRIORITY);
        }

        @Override
        protected boolean processJson() {
            String key = task.getKey();
            Long scheduleId = Long.valueOf(key);
            // A schedule that is not stored locally needs nothing deleted. It still counts as
            // done.
            Task t = taskService.getByServerId(scheduleId);
            if (t != null) {
                taskService.deleteTaskReally(t.taskId);
                taskService.refreshTasks();
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            callback.commandSendedToServer();
        }

    }

    /**
     * Replaces a schedule's local notes with the server's item list.
     */
    private class ProcessScheduleInviteItemChangeTaskThread extends
            ProcessBaseThread {

        public ProcessScheduleInviteItemChangeTaskThread(TaskWithServer task) {
            super(task);
            setPriority(MIN_PRIORITY);
        }

        @Override
        protected boolean processJson() {
            String key = task.getKey();
            Long scheduleId = Long.valueOf(key);
            Task t = taskService.getByServerId(scheduleId, true, false);
            ScheduleVOForItems svi = jsonService.getScheduleItems(scheduleId);

            if (t != null) {

                t.isNotifyed = true;
                taskService.updateTask(t);
                // 保存notes
                List<ScheduleVOForItems.ScheduleItemVO> items = svi.getItems();
                if (items != null) {
                    List<Notes> notes = new ArrayList<Notes>();
                    for (ScheduleVOForItems.ScheduleItemVO item : items) {
                        Notes note = new Notes();
                        note.taskId = t.serverId;
                        note.title = item.getContent();
                        note.createTime = item.getCreateTime();
                        notes.add(note);
                    }
                    t.notes = notes;
                } else {
                    t.notes = null;
                }
                notesService.createOrUpdateNotes(t.taskId, t.notes);
                taskService.refreshTasks();
                if (t.status != TaskStatus.DELETED.getValue()) {
                    NotificationUtil.showRemindHasChanged(context, t.taskId);
                }
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            callback.commandSendedToServer();
        }

    }

    /**
     * Syncs a schedule's stamp type and value, and its image, from the server.
     */
    private class ProcessScheduleInviteUpdateImage extends ProcessBaseThread {

        public ProcessScheduleInviteUpdateImage(TaskWithServer task) {
            super(task);
            setPriority(MIN_PRIORITY);
        }

        @Override
        protected boolean processJson() {
            String key = task.getKey();

            Long scheduleId = Long.valueOf(key);
            Task t = taskService.getByServerId(scheduleId);
            if (t != null) {
                ScheduleVOForImage vo = jsonService
                        .getScheduleImage(scheduleId);
                // The old stamp is deleted only when a new one must be downloaded. If photos sync
                // over wifi only and wifi is off, the download is queued under the schedule key.
                if (isNeedDownloadStamp(vo, t)) {
                    deleteOldStame(t);
                    // 仅限wifi同步且当前不在wifi时，延后下载
                    if (Setting.getSyncPhotos(context)
                            && !WifiUtil.isWifiConnected(context)) {
                        createDownAttachemnt(key);
                    } else {
                        downloadTaskTheme(t, vo);
                    }
                }
                // A null stamp type on the server clears the local stamp type.
                if (vo.getStampType() != null) {
                    t.stampType = TaskStampType.getTaskStamp(vo.getStampType());
                } else {
                    t.stampType = null;
                }
                t.stampValue = vo.getStampValue();
                boolean isFromOtherDevice = false;
                // The content carries a boolean as text. Boolean.valueOf returns true only for
                // "true", ignoring case. When it is true, isNotifyed is left as it was.
                if (StringUtil.isNotNullOrEmpty(task.getContent())) {
                    isFromOtherDevice = Boolean.valueOf(task.getContent());
                }
                if (!isFromOtherDevice) {
                    t.isNotifyed = true;
                }
                taskService.updateTask(t);
                taskService.refreshTasks();
                if (t.status != TaskStatus.DELETED.getValue()) {
                    NotificationUtil.showRemindHasChanged(context, t.taskId);
                }
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            callback.commandSendedToServer();
        }

    }

    /**
     * Downloads all of this user's schedules and adds the ones missing locally.
     */
    private class ProcessScheduleDownloadSchedule extends ProcessBaseThread {

        public ProcessScheduleDownloadSchedule(TaskWithServer task) {
            super(task);
        }

        @Override
        protected boolean processJson() {
            List<ScheduleVO> vos = jsonService.getMySchedule(meId);
            if (vos != null) {
                // The field is replaced on every run. Its images start downloading only after all
                // new tasks are added, due dates normalized and the list refreshed.
                downloadMyTaskImages = new DownloadMyTasksImages();
                for (ScheduleVO vo : vos) {
                    Task t = taskService.getByServerId(Long.valueOf(
                            vo.getId()));
                    // Only schedules missing locally are added. Existing local tasks are left
                    // untouched.
                    if (t == null) {
                        t = convertScheduleVOToTask(context, taskService,
                                friendService, PushManager.this, meId, vo, true);
                        t.molds = TaskMolds.INVITED.getValue();
                        // Bulk-downloaded schedules are stored with isNotifyed false. Pushes for a
                        // single schedule set it true.
                        t.isNotifyed = false;
                        taskService.addTask(t);
                    }
                }
                taskService.normalizeTasksDueDate();
                taskService.refreshTasks();
                downloadMyTaskImages.start();
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            callback.commandSendedToServer();
        }
    }

    /**
     * Deletes a schedule on the server, or withdraws this user from it when they are not the
     * owner.
     */
    private class ProcessScheduleDeleteTaskThread extends ProcessBaseThread {

        public ProcessScheduleDeleteTaskThread(TaskWithServer task) {
            super(task);
            setPriority(MIN_PRIORITY);
        }

        @Override
        protected boolean processJson() {
            String isOwnerStr = task.getContent();
            String key = task.getKey();
            Long scheduleId = Long.valueOf(key);
            // Content "true" marks the owner. The owner deletes the whole schedule, and the
            // server's reply becomes the result. Anyone else only records "delete" feedback on
            // their own partner entry and always returns true.
            if ("true".equals(isOwnerStr)) {
                // The command row is written back before the server delete is attempted.
                taskWithServerService.updateTask(task);
                return jsonService.deleteSchedule(scheduleId);
            } else {
                SchedulePartnerVO spv = jsonService
                        .getPartnerByScheduleIdAndParnterId(scheduleId, meId);
                if (spv != null) {
                    spv.setFeedback("delete");
                    jsonService.updatePartner(spv);
                }
            }
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            // The delete goes only to meId, which reaches this user's other clients. Partners are
            // not told here.
            List<Long> tl = new ArrayList<Long>();
            tl.add(meId);
            xmppClient.broadcastCommand(task.getSerialNumber(), tl, task.getKey()
                    + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_DELETE_SCHEDULE",
                    callback);
        }
    }
}
