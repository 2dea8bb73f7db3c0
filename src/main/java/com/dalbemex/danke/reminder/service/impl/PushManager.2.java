package com.dalbemex.danke.reminder.service.impl;
import android.content.Context;

import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Status;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.NoticeStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.UserErrorUtil;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Turns local changes and incoming pushes into TaskWithServer records, all created with status
 * New, and hands them to addTaskToQueue. Type and status are stored as enum ordinals, so
 * reordering the constants of Type or Status changes the stored numbers.
 */
public class PushManager extends Thread implements ConvertCallback, IPushManager {
	private Context context;
	private IFriendDBService friendService;
	private AttendeeService attendeeService;
	private TaskService taskService;
	private ISchedulingEvent eventService;
	/**
	 * Maps a local schedule id to the ids returned by addTaskToQueue, in the order they were
	 * queued. The value queues are ConcurrentLinkedQueue, but the map itself is only ever read and
	 * written through get, put and remove.
	 */
	private Map<Long, Queue<Integer>> scheduleSequence = null;
	
	@Override
	public void addFriendRejectTask(Long fid, String reason) {
		
		// The reject task carries the reason and is queued before the sync task, which carries
		// only the friend id. fid must be non-null, because toString is called on it.
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.RejectFriend.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(fid.toString());
		task.setContent(reason);
		
		addTaskToQueue(task);
		
		TaskWithServer synctask = new TaskWithServer();
		synctask.setType(Type.RejectFriendForSycn.ordinal());
		synctask.setStatus(Status.New.ordinal());
		synctask.setKey(fid.toString());
		
		addTaskToQueue(synctask);
	}

	@Override
	public void addFriendDeleteTask(Long fid) {
		// As with reject, the delete task is queued first and then a sync task for the same friend
		// id.
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.DeleteFriend.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(fid.toString());
		
		addTaskToQueue(task);
		
		TaskWithServer synctask = new TaskWithServer();
		synctask.setType(Type.DeleteFriendForSync.ordinal());
		synctask.setStatus(Status.New.ordinal());
		synctask.setKey(fid.toString());
		
		addTaskToQueue(synctask);
	}

	@Override
	public void addUpdateUserInfoTask() {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UserInfoUpdate.ordinal());
		task.setStatus(Status.New.ordinal());
		addTaskToQueue(task);
	}

	private void addUpdateFriendInfoTask(String fid) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UpdateFriendInfo.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(fid);
		addTaskToQueue(task);		
	}

	private void scheduleHasReceived(Long taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleHasReceived.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(taskServerId.toString());
		addTaskToQueue(task);
	}

	private void scheduleHasReceivedFeedback(Long taskServerId, Long oppositeId) {
		// taskServerId is a server id, while the attendee lookup further down uses the local
		// taskId. If either the task or the friend is missing locally, the feedback is dropped
		// with no event and no notice.
		Task t = taskService.getByServerId(taskServerId);
		Friend f = friendService.getFriendByServerId(oppositeId.toString());
		
		if(t != null
				&& f != null){
			//删除所有上次返回的提醒，附加本次提醒
			eventService.isExistsDeleteEvent(Long.valueOf(t.taskId).intValue(),Integer.valueOf(f.getServerId()));
			
			SchedulingEvent event= new SchedulingEvent();
			if(f.getServerId() != null
					&& !f.getServerId().equals("")){
				event.friendId = Integer.valueOf(f.getServerId());
			}
			// The long taskId is narrowed to int, so ids above Integer.MAX_VALUE wrap. For
			// example, 2147483648 becomes -2147483648.
			event.taskId = Long.valueOf(t.taskId).intValue();
			event.type = SchedulingType.TASKFB.getValue();
			event.state = SchedulingState.Receiver.getValue();
			event.userName = f.getName();
			event.photoLocal = f.getPhotoLocal();
			event.photoUri = f.getPhotoUri();
			eventService.addEvent(event);
			
			// Of the three feedback kinds, only the received feedback also updates the attendee's
			// status.
			Attendee attendee = attendeeService.getAttendeeByServerIdAndTaskId(t.taskId,oppositeId);
			if(attendee != null){
				attendee.status = AttendeeStatus.HASRECEIVED;
				attendeeService.updateAttendee(attendee);
			}
			// The task list is refreshed before the notice is shown, so the notice is posted after
			// the event and attendee changes are stored.
			taskService.refreshTasks();
			NotificationUtil.showTaskStatusNotice(context, f, event.state,t);
		}
	}

	@Override
	public void scheduleHasReaded(Long taskServerId) {
		TaskWithServer t = new TaskWithServer();
		t.setType(Type.ScheduleHasReaded.ordinal());
		t.setStatus(Status.New.ordinal());
		t.setKey(taskServerId.toString());
		addTaskToQueue(t);
	}

	@Override
	public void scheduleHasReminde(Long taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleHasReminde.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(taskServerId.toString());
		addTaskToQueue(task);
	}
	
	/**
	 * This follows the same steps as the received feedback, but records the Readed state and
	 * leaves the attendee untouched.
	 */
	private void scheduleHasReadedFeedback(Long taskServerId, Long oppositeId) {
		Task t = taskService.getByServerId(taskServerId);
		Friend f = friendService.getFriendByServerId(oppositeId.toString());
		
		if(t != null
				&& f != null){
			//删除所有上次返回的提醒，附加本次提醒
			eventService.isExistsDeleteEvent(Long.valueOf(t.taskId).intValue(),Integer.valueOf(f.getServerId()));
			
			SchedulingEvent event= new SchedulingEvent();
			if(f.getServerId() != null
					&& !f.getServerId().equals("")){
				event.friendId = Integer.valueOf(f.getServerId());
			}
			event.taskId = Long.valueOf(t.taskId).intValue();
			event.type = SchedulingType.TASKFB.getValue();
			event.state = SchedulingState.Readed.getValue();
			event.userName = f.getName();
			event.photoLocal = f.getPhotoLocal();
			event.photoUri = f.getPhotoUri();
			eventService.addEvent(event);
			
			taskService.refreshTasks();
			NotificationUtil.showTaskStatusNotice(context, f, event.state,t);
		}
	}
	
	/**
	 * This follows the same steps as the received feedback, but records the Reminded state and
	 * leaves the attendee untouched.
	 */
	private void scheduleHasRemindedFeedback(Long taskServerId, Long oppositeId) {
		Task t = taskService.getByServerId(taskServerId);
		Friend f = friendService.getFriendByServerId(oppositeId.toString());
		
		if(t != null
				&& f != null){
			//删除所有上次返回的提醒，附加本次提醒
			eventService.isExistsDeleteEvent(Long.valueOf(t.taskId).intValue(),Integer.valueOf(f.getServerId()));
			
			SchedulingEvent event= new SchedulingEvent();
			if(f.getServerId() != null
					&& !f.getServerId().equals("")){
				event.friendId = Integer.valueOf(f.getServerId());
			}
			event.taskId = Long.valueOf(t.taskId).intValue();
			event.type = SchedulingType.TASKFB.getValue();
			event.state = SchedulingState.Reminded.getValue();
			event.userName = f.getName();
			event.photoLocal = f.getPhotoLocal();
			event.photoUri = f.getPhotoUri();
			eventService.addEvent(event);
			
			taskService.refreshTasks();
			NotificationUtil.showTaskStatusNotice(context, f, event.state,t);
		}
	}
	
	private void addSystemMessage(String key) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.SystemMessageFromServer.ordinal());
		task.setKey(key);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}

	@Override
	public void updateHoliday(String holidayCode) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UpdateHoliday.ordinal());
		task.setKey(holidayCode);
		task.setStatus(Status.New.ordinal());
		
		// Holiday updates are the only tasks here sent to the Wi-Fi queue. Every other task uses
		// addTaskToQueue.
		addTaskToWifiQueue(task);
	}
	
	private void systemRemindByPush(String remindId){
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.SystemRemindByPush.ordinal());
		task.setKey(remindId);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}

	@Override
	public void uploadUserErrorToServer(String errorInfo) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UploadUserError.ordinal());
		// The key comes from UserErrorUtil.getNextErrorKey, and the error text goes into content.
		task.setKey(UserErrorUtil.getNextErrorKey());
		task.setContent(errorInfo);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}
	
	@Override
	public void addSendFeedbackToServer(String content){
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.FeedbackToServer.ordinal());
		// The feedback text is stored as the key, not as the content.
		task.setKey(content);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}
	
	@Override
	public void addMsgSendFailedSystemMessage(Context mCotext, String name) {
		// This is a local system event with no friendId or taskId. It is stored and shown without
		// queuing anything for the server.
		SchedulingEvent event= new SchedulingEvent();
		event.type = SchedulingType.SYSTEM_MSG_LOCAL.getValue();
		event.state = SchedulingState.DEFAULT.getValue();
		event.userName = name;
		// string resource for the "message send failed" text
		event.des = context.getString(2131427800, name);
		eventService.addEvent(event);
		
		taskService.refreshTasks();
		NotificationUtil.showSystemNotice(mCotext, NoticeStatus.MsgSendFail.getValue());
	}

	/**
	 * This returns the stored queue, or a fresh empty one that is not stored. Every caller must
	 * put the result into scheduleSequence, or the ids it adds are lost.
	 */
	private Queue<Integer> getScheduleQueue(Long localScheduleId) {
		Queue<Integer> queue = scheduleSequence.get(localScheduleId);
		if (queue == null) {
			queue = new ConcurrentLinkedQueue<Integer>();
		}
		
		return queue;
	}

	// only tasks of these categories, not in edit mode, are synced to the server
	private boolean taskIsSyncToServer(Long taskid) {
		// An unknown id yields false, so the schedule methods below then queue nothing and create
		// no sequence entry.
		Task t = taskService.getTaskById(taskid);
		return t != null
				&& t.group != GroupMode.EDIT
				&& (t.categoryId == 1
						|| (t.categoryId == 8)
						|| (t.categoryId == 4)
						|| (t.categoryId == 9));
	}

	@Override
	public void addSchedule(Long localScheduleId) {
		if (taskIsSyncToServer(localScheduleId)) {
			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.PushScheduleAdd.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			
			// If the add task could not be queued, the whole entry for this schedule is dropped,
			// including ids queued earlier.
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} else {
				scheduleSequence.remove(localScheduleId);
			}
		}
	}

	@Override
	public void updateSchedule(Long localScheduleId) {
		// By default, an update also notifies the other side.
		updateSchedule(localScheduleId, Boolean.TRUE);
	}

	@Override
	public void updateSchedule(Long localScheduleId, Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {
			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.PushScheduleUpdate.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			// The notify flag travels as the text "true" or "false". A null flag throws on
			// toString.
			task.setContent(isSendNotify.toString());
			
			// Unlike addSchedule, a null id here keeps the entry in scheduleSequence.
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			}
		}
	}
	
	@Override
	public void updateScheduleImage(Long localScheduleId ,Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {

			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.UpdateScheduleImage.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			task.setContent(isSendNotify.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} 
		}
	}
	
	@Override
	public void updateScheduleLocation(Long localScheduleId ,Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {

			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.UpdateScheduleLocation.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			task.setContent(isSendNotify.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} 
		}
	}
	@Override
	public void updateScheduleStatus(Long localScheduleId ,Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {

			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.UpdateScheduleStatus.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			task.setContent(isSendNotify.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} 
		}
	}

	@Override
	public void updateScheduleSubject(Long localScheduleId ,Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {

			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.UpdateScheduleSubject.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			task.setContent(isSendNotify.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} 
		}
	}
	
	@Override
	public void updateScheduleTimeAndRing(Long localScheduleId ,Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {

			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.UpdateScheduleTimeAndRing.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			task.setContent(isSendNotify.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} 
		}
	}
	
	/**
	 * The invite-side updates are keyed by the schedule id as received. They skip the sync check
	 * and do not touch scheduleSequence.
	 */
	private void updateScheduleImageFromInvite(String scheduleId ,Boolean isOtherDevice) {
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.ScheduleInviteUpdateImage.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(scheduleId);
			task.setContent(isOtherDevice.toString());
			addTaskToQueue(task);
	}
	
	private void updateScheduleLocationFromInvite(String scheduleId ,Boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteUpdateLocation.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(scheduleId);
		task.setContent(isOtherDevice.toString());
		addTaskToQueue(task);
}
	private void updateScheduleStatusFromInvite(String scheduleId ,Boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteUpdateStatus.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(scheduleId);
		task.setContent(isOtherDevice.toString());
		addTaskToQueue(task);
	}

	private void updateScheduleSubjectFromInvite(String scheduleId ,Boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteUpdateSubject.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(scheduleId);
		task.setContent(isOtherDevice.toString());
		addTaskToQueue(task);
	}

	private void updateScheduleTimeAndRingFromInvite(String scheduleId ,Boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteUpdateTimeAndRing.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(scheduleId);
		task.setContent(isOtherDevice.toString());
		addTaskToQueue(task);
	}
	
	@Override
	public void deleteSchedule(String serverId,Boolean isOwner) {
		// Deletion is keyed by server id and is not filtered by taskIsSyncToServer, so it is
		// queued for any task. isOwner must be non-null.
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.PushScheduleDelete.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setContent(isOwner.toString());
		task.setKey(serverId);

		addTaskToQueue(task);
	}

	@Override
	public void changeItem(Long localScheduleId) {
		// Item changes are tracked in scheduleSequence in the same way as updates, and carry no
		// content.
		if (taskIsSyncToServer(localScheduleId)) {
			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.PushScheduleItemChange.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			}
		}
	}

	@Override
	public void changePartner(Long localScheduleId) {
		// Partner changes are tracked in the same way as item changes.
		if (taskIsSyncToServer(localScheduleId)) {
			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.PushSchedulePartnerChange.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			}
		}
	}
	
	@Override
	public void syncConfig() {
		// The config sync carries neither a key nor content.
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.SyncConfig.ordinal());
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}
	
	private void receiveScheduleAddFromOtherDevice(String key) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleAddFromOtherDevice.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
		
		addTaskToQueue(task);
	}

	private void receiveScheduleUpdate(String key, boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteUpdate.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
		// String.valueOf on a primitive boolean always gives "true" or "false", so this content is
		// never null.
		task.setContent(String.valueOf(isOtherDevice));
		
		addTaskToQueue(task);
	}

	private void receiveScheduleDelete(String key, boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteDelete.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
		task.setContent(String.valueOf(isOtherDevice));
		
		addTaskToQueue(task);
	}
	
	private void receiveScheduleItemChange(String key, boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteItemChange.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
		task.setContent(String.valueOf(isOtherDevice));
		
		addTaskToQueue(task);
	}
	
	private void receiveSchedulePartnerChange(String key, boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInvitePartnerChange.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
		task.setContent(String.valueOf(isOtherDevice));
		
		addTaskToQueue(task);
	}
}
