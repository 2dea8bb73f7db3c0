/*
 * Turns app actions meant for the server into TaskWithServer rows written through
 * ITaskWithServerDBService, and does not send anything itself. These actions include friend
 * requests and their answers, user info and error uploads, schedule edits, config, holiday,
 * feedback and download requests. Each request method fills a record with a Type ordinal, the
 * Status.New ordinal, an optional string key and optional string content. It then hands the record
 * to addTaskToDb, which stamps a fresh random UUID serial number before storing it. Schedule add,
 * full update, item and partner changes first ask taskIsSyncToServer, which reads the local Task,
 * and return silently when the task is not eligible. The connection and lifecycle methods do
 * nothing, and the single process-wide instance comes from getInstance.
 */
package com.dalbemex.danke.reminder.service.impl;

import android.content.Context;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Status;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.NoticeStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.UserErrorUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;

import java.util.UUID;

/**
 * 
 * 用于系统其它类代理PushManager，用于同步到服务端的任务<br>
 * 
 */
public class PushManagerProxy implements IPushManager {

	/**
	 * Only one instance exists per process. It keeps the application Context of the first caller.
	 */
	private static PushManagerProxy instance = null;

	/**
	 * Application context from getInstance; used to resolve the failure description string in
	 * addMsgSendFailedSystemMessage.
	 */
	private Context context;
	/**
	 * Store for queued server tasks; addTaskToDb is the only place in this class that writes to
	 * it.
	 */
	private ITaskWithServerDBService taskWithServerService;
	/**
	 * Receives locally created system-message events from addMsgSendFailedSystemMessage.
	 */
	private ISchedulingEvent eventService;
	/**
	 * Looks up local tasks for the sync eligibility check and refreshes task state after a system
	 * message is added.
	 */
	private TaskService taskService;

	/**
	 * All three services are built once from the same context, so they live as long as the
	 * singleton does.
	 */
	private PushManagerProxy(Context context) {
		this.context = context;
		this.taskWithServerService = new TaskWithServerDBService(context);
		this.eventService = new SchedulingEventDBService(context);
		this.taskService = new TaskService(context);
	}

	/**
	 * The first caller's application context is kept. Any context passed on later calls is ignored.
	 * Synchronization prevents two threads from each building an instance.
	 */
	public synchronized static IPushManager getInstance(Context context) {

		if (instance == null) {
			// Storing the application context rather than the caller's keeps a short-lived
			// Activity from being held by the process-wide instance; a null context on the first
			// call throws NullPointerException here.
			instance = new PushManagerProxy(context.getApplicationContext());
		}
		
		return instance;
	}

	@Override
	public void addFriendRequestTask(Long fid, String msg) {
		// The key holds the friend id as a decimal string and the content holds the request
		// message, e.g. fid 42 gives key "42"; a null fid throws before anything is stored.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.RequestFriend.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		taskWithServer.setContent(msg);
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void addFriendAcceptTask(Long fid) {
		// Accepting queues two records with the same key, AcceptFriend then AcceptFriendForSync;
		// each gets its own serial number, so they are stored as separate tasks.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.AcceptFriend.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		this.addTaskToDb(taskWithServer);

		taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.AcceptFriendForSync.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void addFriendRejectTask(Long fid, String reason) {
		// Same two-record pattern as accepting, but only the first record carries the reason as
		// content.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.RejectFriend.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		taskWithServer.setContent(reason);
		this.addTaskToDb(taskWithServer);

		taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.RejectFriendForSycn.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void addFriendDeleteTask(Long fid) {
		// Deletion also queues two records, DeleteFriend then DeleteFriendForSync, both keyed by
		// the friend id.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.DeleteFriend.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		this.addTaskToDb(taskWithServer);

		taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.DeleteFriendForSync.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(fid.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void addUpdateUserInfoTask() {
		// No key or content is set; the record only marks that user info is to be sent.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UserInfoUpdate.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void scheduleHasReaded(Long taskServerId) {
		// Keyed by taskServerId as a decimal string, with no eligibility check, unlike
		// addSchedule.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.ScheduleHasReaded.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(taskServerId.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void scheduleHasReminde(Long taskServerId) {
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.ScheduleHasReminde.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(taskServerId.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void uploadUserErrorToServer(String errorInfo) {
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UploadUserError.ordinal());
		// The key comes from UserErrorUtil.getNextErrorKey rather than from the caller, and the
		// error text goes into content.
		taskWithServer.setKey(UserErrorUtil.getNextErrorKey());
		taskWithServer.setContent(errorInfo);
		taskWithServer.setStatus(Status.New.ordinal());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void addMsgSendFailedSystemMessage(
			Context mCotext, String name) {
		// 增加系统消息
		SchedulingEvent schedulingEvent = new SchedulingEvent();
		// The event is written only to the local event store; no TaskWithServer record is created
		// for it.
		schedulingEvent.type = SchedulingType.SYSTEM_MSG_LOCAL.getValue(); // 本地添加的系统消息
		schedulingEvent.state = SchedulingState.DEFAULT.getValue();
		schedulingEvent.userName = name;
		// The description is resolved with the stored application context, with name filling the
		// resource's format argument, while the notification below uses the mCotext parameter.
		schedulingEvent.des = context.getString(R.string.msg_send_fail_des, name);
		// Order here is: event stored, then task state refreshed, then a notice shown with
		// NoticeStatus.MsgSendFail.
		this.eventService.addEvent(schedulingEvent);
		// 刷新任务状态
		this.taskService.refreshTasks();
		// 提醒用户
		NotificationUtil.showSystemNotice(mCotext,
				NoticeStatus.MsgSendFail.getValue());// 消息发送失败
	}

	// ========================================同步日程========================================

	/**
	 * 判断id对应的任务，是否是需要同步到服务端的任务
	 * 
	 * @param taskid
	 * @return true:需要，反之false
	 */
	private boolean taskIsSyncToServer(Long taskid) {

		// Stays false when getTaskById returns null for an unknown id, or when the task's group is
		// GroupMode.EDIT.
		boolean flag = false;

		Task task = this.taskService.getTaskById(taskid);
		if (task != null && task.group != GroupMode.EDIT) {

			// 只有三种类型的任务需要同步到服务端
			// 1.日程(一次性，自定义）；4.生日提醒；8.周年提醒
			if (task.categoryId == 1
					|| task.categoryId == 8
					|| task.categoryId == 4) {

				// Example: a task with categoryId 4 in a non-EDIT group passes, while categoryId 2
				// does not.
				flag = true;
			}
		}

		return flag;
	}

	@Override
	public void addSchedule(Long localScheduleId) {

		// An ineligible or unknown task is dropped with no record and no error.
		if (this.taskIsSyncToServer(localScheduleId) == false) {
			return;
		}

		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.PushScheduleAdd.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		this.addTaskToDb(taskWithServer);

	}

	@Override
	public void updateScheduleSubject(Long localScheduleId, Boolean isSendNotify) {

		// Unlike updateSchedule, the field-specific updates skip taskIsSyncToServer, so they queue
		// a record for any id; the content is "true" or "false" from isSendNotify.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UpdateScheduleSubject.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		// A null isSendNotify throws NullPointerException here, before addTaskToDb runs, so
		// nothing is stored.
		taskWithServer.setContent(isSendNotify.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void updateScheduleTimeAndRing(Long localScheduleId,
			Boolean isSendNotify) {
		
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UpdateScheduleTimeAndRing.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		taskWithServer.setContent(isSendNotify.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void updateScheduleStatus(Long localScheduleId, Boolean isSendNotify) {
	
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UpdateScheduleStatus.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		taskWithServer.setContent(isSendNotify.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void updateScheduleLocation(Long localScheduleId,
			Boolean isSendNotify) {
		
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UpdateScheduleLocation.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		taskWithServer.setContent(isSendNotify.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void updateScheduleImage(Long localScheduleId, Boolean isSendNotify) {
		
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UpdateScheduleImage.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		taskWithServer.setContent(isSendNotify.toString());
		this.addTaskToDb(taskWithServer);
	}

	/**
	 * Delegates with isSendNotify set to true, so callers without a flag get the notification
	 * request.
	 */
	@Override
	public void updateSchedule(Long localScheduleId) {
		// 默认发送通知
		this.updateSchedule(localScheduleId, true);

	}

	@Override
	public void updateSchedule(Long localScheduleId, Boolean isSendNotify) {

		// The same eligibility filter as addSchedule, applied before the full-update record is
		// built.
		if (this.taskIsSyncToServer(localScheduleId) == false) {
			return;
		}

		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.PushScheduleUpdate.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		taskWithServer.setContent(isSendNotify.toString());
		this.addTaskToDb(taskWithServer);

	}

	@Override
	public void deleteSchedule(String serverId, Boolean isOwner) {

		// Deletion is keyed by the server id string rather than a local id and has no eligibility
		// check; the content stores isOwner as "true" or "false".
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.PushScheduleDelete.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setContent(isOwner.toString());
		taskWithServer.setKey(serverId);
		this.addTaskToDb(taskWithServer);

	}

	@Override
	public void changeItem(Long localScheduleId) {

		// Item changes carry no content; only the local id is queued, after the eligibility check.
		if (this.taskIsSyncToServer(localScheduleId) == false) {
			return;
		}

		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.PushScheduleItemChange.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void changePartner(Long localScheduleId) {

		if (this.taskIsSyncToServer(localScheduleId) == false) {
			return;
		}

		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.PushSchedulePartnerChange.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(localScheduleId.toString());
		this.addTaskToDb(taskWithServer);
	}

	// ========================================核心代码========================================
	private void addTaskToDb(TaskWithServer task) {
		// A new random UUID per record lets two records with the same type and key, such as the
		// accept pair, carry distinct serial numbers.
		String serialNumber = UUID.randomUUID().toString();
		task.setSerialNumber(serialNumber);
		// The serial number is set before addTask, so the stored row carries it.
		this.taskWithServerService.addTask(task);
	}

	/**
	 * No-op: this class holds no connection, so the client is discarded.
	 */
	@Override
	public void setXmppClient(IClient client) {

	}

	@Override
	public int getFailCount() {
		// Reports zero failures in every case, since no sending happens in this class.
		return 0;
	}

	/**
	 * These lifecycle hooks and the two below are empty; the proxy has no thread or connection of
	 * its own to start or stop.
	 */
	@Override
	public void onNetworkConnected() {

	}

	@Override
	public void stopMe() {

	}

	@Override
	public void destroy() {

	}

	@Override
	public void syncConfig() {

		// The config sync record has neither key nor content.
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.SyncConfig.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void updateHoliday(String holidayCode) {
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.UpdateHoliday.ordinal());
		// The holiday code becomes the key as given.
		taskWithServer.setKey(holidayCode);
		taskWithServer.setStatus(Status.New.ordinal());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void createDownAttachemnt(String taskServerId) {
		TaskWithServer taskWithServer = new TaskWithServer();
		// Attachment download requests use the Wifi_Download_Attachment type, keyed by the
		// caller's id string.
		taskWithServer.setType(Type.Wifi_Download_Attachment.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		taskWithServer.setKey(taskServerId);
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void addSendFeedbackToServer(String content) {
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.FeedbackToServer.ordinal());
		// The feedback text goes into the key field rather than content, unlike the error upload
		// above.
		taskWithServer.setKey(content);
		taskWithServer.setStatus(Status.New.ordinal());
		this.addTaskToDb(taskWithServer);
	}

	@Override
	public void downloadTaskNotFriendPhoto(long clientServerId) {
		TaskWithServer taskWithServer = new TaskWithServer();
		taskWithServer.setType(Type.Wifi_DownloadNotFriendPhoto.ordinal());
		taskWithServer.setStatus(Status.New.ordinal());
		// The primitive long is converted to its decimal string, so no null case can arise from
		// this argument.
		taskWithServer.setKey(String.valueOf(clientServerId));
		this.addTaskToDb(taskWithServer);
	}

}
