/*
 * Storage contract for work items exchanged with a server. Each TaskWithServer can be added,
 * updated, deleted, fetched by id or serial number, or listed. Status names the delivery stages a
 * task passes through, and Type names what kind of work it carries, such as schedule pushes,
 * friend requests, invite changes, attachment transfers and sync messages.
 */
package com.dalbemex.danke.reminder.common.db;

import com.dalbemex.danke.reminder.model.TaskWithServer;

import java.util.List;

public interface ITaskWithServerDBService {
	/**
	 * Reordering or renaming these constants changes their ordinal() and name() values, so any
	 * stored value would then map to a different stage.
	 */
	public static enum Status {
		New,        // 新建
		PushedToJsonServer,  // 已经成功上传到json server
		PushedToXmppServer,  // 已经成功上传到xmpp server
		PushedToTarget,  // 已经被确认收到了
	}

	/**
	 * The constants fall into groups: user and friend info, schedule pushes, friend requests and
	 * their sync variants, invite changes and replies, attachment upload and download, and server
	 * messages, config sync and feedback. As with Status, reordering or renaming them changes
	 * ordinal() and name().
	 */
	public static enum Type {
		UserInfoUpdate,
		SyncFriendInfo,
		PushScheduleAdd,
		PushScheduleUpdate,
		PushScheduleDelete,
		PushScheduleItemChange,
		PushSchedulePartnerChange,
		PushScheduleAttachment,
		FeedBack,
		RequestFriend,
		AcceptFriend,
		RejectFriend,
		DeleteFriend,
		ScheduleInviteUpdate,
		ScheduleInviteDelete,
		ScheduleInvitePartnerChange,
		ScheduleInviteItemChange,
		ScheduleInviteAccept,
		ScheduleInviteReject,
		ScheduleAcceptFeedback,
		ScheduleRejectFeedback,
		Wifi_Upload_Attachment, //上传附件
		Wifi_Download_Attachment, //下载附件
		ScheduleHasReceived,
		ScheduleHasReaded,
		DownloadMySchedule,
		UpdateFriendInfo,
		ScheduleHasReminde,
		SystemMessageFromServer,
		UpdateHoliday,
		UploadUserError,
		SystemRemindByPush,
		NormalUploadAttachement,
		SyncConfig,//同步配置
		ScheduleAddFromOtherDevice,//从其它设备上添加日程
		FeedbackToServer,


        /**
         * These friend-request variants carry the ForSync suffix (one spelled ForSycn), apart from
         * the plain AcceptFriend, RejectFriend and DeleteFriend above.
         */
        DeleteFriendForSync,
        Wifi_DownloadNotFriendPhoto,
        AcceptFriendForSync,
        RejectFriendForSycn,


        /**
         * The schedule update kinds are split per field (image, location, status, subject, time
         * and ring). The invite kinds below repeat the same fields.
         */
        UpdateScheduleImage,
        UpdateScheduleLocation,
        UpdateScheduleStatus,
        UpdateScheduleSubject,
        UpdateScheduleTimeAndRing,

        ScheduleInviteUpdateImage,
        ScheduleInviteUpdateLocation,
        ScheduleInviteUpdateStatus,
        ScheduleInviteUpdateSubject,
        ScheduleInviteUpdateTimeAndRing,
	}
	
	public void addTask(TaskWithServer task);

	public void updateTask(TaskWithServer task);

	public void deleteTask(Integer id);

	public TaskWithServer getTaskById(Integer id);
	
	public TaskWithServer getTaskBySerialNumber(String serialNumber);

	public List<TaskWithServer> getAllTasks();

}
