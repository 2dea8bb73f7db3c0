/*
 * Runs a background sync loop that turns local edits and incoming push broadcasts into persisted
 * TaskWithServer records, queues their database ids, and runs one handler per record type on a
 * five-thread pool. Each handler first talks to the JSON server (processJson) and then sends an
 * XMPP command (processXmpp). The record's status moves from New to PushedToJsonServer to
 * PushedToXmppServer, and a failed phase puts the id back on a queue. The run loop drains the main
 * queue while the XMPP client is logged in, and drains the Wi-Fi queue only while Wi-Fi and
 * internet are both up; otherwise it waits on LOCK. Per-schedule queues in scheduleSequence keep
 * edits of one schedule in the order they were submitted, and taskMap drops a second pending
 * record with the same type and key.
 */
package com.dalbemex.danke.reminder.service.impl;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.CategoryService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.NotesService;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.UserFeedbackUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.IXmppCommandCallback;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Status;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.NoticeStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.UserErrorUtil;
import android.content.IntentFilter;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.util.DigestUtils;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.NetworkUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.WifiUtil;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForPartners;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleAttachmentVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleItemVO;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.SystemScheduleVO;
import java.io.IOException;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;
import android.os.Handler;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForItems;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForLocation;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForStatus;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForSubject;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForTimeAndRing;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.dankeassistant.server.json.vo.FriendVO;
import com.dalbemex.dankeassistant.server.json.vo.HolidayVO;
import com.dalbemex.dankeassistant.server.json.vo.UserErrorVO;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * PushManager is both the queue owner and the ConvertCallback passed into convertScheduleVOToTask,
 * so converting a server schedule can queue photo downloads back into this same manager. The
 * thread has to be started by its owner, and setXmppClient has to be called before the main queue
 * can drain, because the run loop skips both queues while xmppClient is null.
 */
public class PushManager extends Thread implements ConvertCallback, IPushManager {
	private static final String EMPTY = "";
	private static final String SEPARATE = " ";
	private static final String TRUE = "true";
	/**
	 * Set from outside through setXmppClient and nulled by destroy. While it is null, run leaves
	 * both queues alone and addTaskToQueue skips its reconnect check, so records only pile up in
	 * the queues and in the database.
	 */
	private IClient xmppClient;
	/**
	 * Once true, run leaves its loop at the next check and addTask and addWifiTask stop accepting
	 * ids. Nothing in this class sets it back to false, so a stopped manager does not resume.
	 */
	private boolean isStop = false;
	/**
	 * Server id of the signed-in user. It is sent as the owner id of new schedules, compared with
	 * a schedule's creator to decide who gets notices, and used as the recipient of commands meant
	 * only for the user's own account. It is assigned last in the constructor.
	 */
	private Long meId;
	/**
	 * Monitor the run loop waits on. addTask, addWifiTask, onNetworkConnected and destroy all call
	 * notifyAll on it so a sleeping loop takes another pass.
	 */
	private Object LOCK = new Object();
	/**
	 * Ids of TaskWithServer rows to hand to a handler as soon as the XMPP client reports it is
	 * logged in. Handlers that fail also put their id back here.
	 */
	private Queue<Integer> taskQueue;
	/**
	 * Ids of rows that are only handled while Wi-Fi and internet are both available: attachment
	 * transfers, photos of non-friends and holiday updates.
	 */
	private Queue<Integer> wifiTaskQueue;
	private Context context;
	/**
	 * Keyed by the ordinal of ITaskWithServerDBService.Type; each value is the reflected
	 * constructor of the handler class for that type, filled once by initProcessMap and read by
	 * processTask.
	 */
	private SparseArray<Constructor<? extends ProcessBaseThread>> processMap;
	private ITaskWithServerDBService taskWithServerService;
	/**
	 * Five worker threads. Each handler object is passed to execute, so its run method runs on a
	 * pool thread and the handler's own Thread is never started.
	 */
	private ExecutorService executorService;
	private IDaJsonService jsonService;
	private IFriendDBService friendService;
	private AttendeeService attendeeService;
	private TaskService taskService;
	private NotesService notesService;
	private HolidayService holidayService;
	private ISchedulingEvent eventService;
	private UserMessageFeedbackReceiver receiver;
	/**
	 * Non-null only from the start of a DownloadMySchedule handler until the image thread it
	 * starts finishes. While set, downloadTaskTheme called with the asynchronous flag queues
	 * attachments here instead of downloading them at once.
	 */
	private DownloadMyTasksImages downloadMyTaskImages;

	/**
	 * Counts XMPP phases that were not confirmed within the wait in ProcessBaseThread.run.
	 * setXmppClient resets it to zero, and getFailCount lets the owner read it.
	 */
	private int failCount = 0;

	/**
	 * For each local schedule id, the ids of its pending records in the order they were queued.
	 * Schedule handlers act only when their own id is at the head of this queue and poll it after
	 * their XMPP send, which serializes edits of one schedule across the pool threads.
	 */
	private Map<Long, Queue<Integer>> scheduleSequence;
	/**
	 * Checked in processTask so a record whose handler with the same key and type is still
	 * unfinished is not started twice; each handler removes its entry in the finally block of run.
	 */
	private Map<ProcessObject, ProcessBaseThread> taskHash;
	/**
	 * Type ordinal mapped to a map of key to record id, for records that are still pending.
	 * addTaskToQueue refuses a second record with the same type and key, and ProcessBaseThread.run
	 * removes the key once the XMPP phase succeeds.
	 */
	private Map<Integer, Map<String, Integer>> taskMap;
	// 是否在任务队列中
	private AtomicBoolean syncFriendTaskIsInQueue = new AtomicBoolean(false);
	/**
	 * Guards the check-then-insert of an invited schedule so two handlers that fetched the same
	 * server schedule cannot both add a local row for it.
	 */
	private Object TASKINSERTLOCK = new Object();

	/**
	 * Static, so it holds across instances for the life of the process: the last error text handed
	 * to the upload, used to skip an identical upload that follows straight after.
	 */
	private static String lastErrorInfo = null;
	/**
	 * Static monitor that serializes system-remind handlers, so the lookup by remind id and the
	 * insert or update of its task happen as one step.
	 */
	private static Object SystemRemindLock = new Object();

	// 通知被点击后取消对应的通知
	private BroadcastReceiver noticeClickReceiver = new BroadcastReceiver() {
		// Notification id cancelled when the click-return broadcast arrives; cancel only removes a
		// notification that was posted under this same id.
		private int notifyId = 111102;

		@Override
		public void onReceive(Context context, Intent intent) {
			// This receiver is registered only for this one action in registerFedbackReceiver, so
			// the check just guards against any other intent reaching it.
			if (intent.getAction().equals("notice_has_clicked_return")) {
				NotificationManager manager = (NotificationManager) context
						.getSystemService("notification");
				manager.cancel(notifyId);
			}
		}
	};

	/**
	 * Builds every database service, queue and map, registers the handler table and both broadcast
	 * receivers, and then reloads unfinished records from the database through initTask. It does
	 * not start the thread: records only move once the owner calls start and supplies an XMPP
	 * client.
	 */
	public PushManager(Context context, Long clientId) {
		super("PushManager");
		this.context = context;
		this.taskQueue = new ConcurrentLinkedQueue<Integer>();
		this.wifiTaskQueue = new ConcurrentLinkedQueue<Integer>();
		this.taskMap = new ConcurrentHashMap<Integer, Map<String, Integer>>();
		this.taskWithServerService = new TaskWithServerDBService(context);
		// At most five handlers run at once. A handler that fails its JSON phase sleeps 30 seconds
		// on its pool thread before requeueing, so several failing records at once can hold
		// several workers for that long.
		executorService = Executors.newFixedThreadPool(5);
		this.jsonService = new DaJsonServiceImpl();
		this.friendService = new FriendDBService(context);
		this.attendeeService = new AttendeeService(context);
		this.taskService = new TaskService(context);
		this.notesService = new NotesService(context);
		this.holidayService = new HolidayService(context);
		this.eventService = new SchedulingEventDBService(context);
		scheduleSequence = new ConcurrentHashMap<Long, Queue<Integer>>();
		taskHash = new ConcurrentHashMap<ProcessObject, ProcessBaseThread>();
		initProcessMap();
		registerFedbackReceiver();
		// initTask only fills the queues and inserts the message task; no record is handled before
		// run starts and the client logs in. meId is assigned after it, and initTask does not read
		// meId.
		initTask();
		meId = clientId;
	}

	@Override
	public void setXmppClient(IClient xmppClient) {
		// A new client starts a fresh failure count. This does not wake the run loop; the next
		// notify on LOCK, such as a new record or onNetworkConnected, makes it use the new client.
		this.xmppClient = xmppClient;
		this.failCount = 0;
	}

	@Override
	public int getFailCount() {
		return failCount;
	}

	@Override
	public void stopMe() {
		// Only sets the flag. A run loop already waiting on LOCK stays asleep until something
		// notifies it, which destroy does right after calling this.
		this.isStop = true;
	}

	/**
	 * Every handler is a non-static inner class, so its reflected constructor takes the enclosing
	 * PushManager as its first parameter and processTask passes this together with the record. All
	 * registrations share one try block: if any getConstructor call throws, the types after it
	 * stay unregistered and processTask drops their records without retry.
	 */
	private void initProcessMap() {
		this.processMap = new SparseArray<Constructor<? extends ProcessBaseThread>>();
		try {
			this.processMap.put(
					ITaskWithServerDBService.Type.UserInfoUpdate.ordinal(),
					ProcessUpdateUserInfoThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.RequestFriend.ordinal(),
					ProcessFriendRequestTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.AcceptFriend.ordinal(),
					ProcessFriendAcceptTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.RejectFriend.ordinal(),
					ProcessFriendRejectTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.DeleteFriend.ordinal(),
					ProcessFriendDeleteTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.PushScheduleAdd.ordinal(),
					ProcessScheduleAddTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.PushScheduleUpdate.ordinal(),
					ProcessScheduleUpdateTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.PushScheduleDelete.ordinal(),
					ProcessScheduleDeleteTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.PushScheduleItemChange
							.ordinal(),
					ProcessScheduleItemChangeTaskThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.PushSchedulePartnerChange
							.ordinal(),
					ProcessSchedulePartnerChangeTaskThread.class
							.getConstructor(PushManager.class,
									TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.SyncFriendInfo.ordinal(),
							ProcessSyncFriendInfoTaskThread.class.getConstructor(
									PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteUpdate
							.ordinal(),
							ProcessScheduleInviteUpdateTaskThread.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteDelete
							.ordinal(),
							ProcessScheduleInviteDeleteTaskThread.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteItemChange
							.ordinal(),
							ProcessScheduleInviteItemChangeTaskThread.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInvitePartnerChange
							.ordinal(),
							ProcessScheduleInvitePartnerChangeTaskThread.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.Wifi_Upload_Attachment
							.ordinal(),
							ProcessUploadAttachmentWithWifi.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.Wifi_Download_Attachment
							.ordinal(),
							ProcessDownloadAttachmentWithWifi.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleHasReceived
							.ordinal(),
							ProcessScheduleHasReceived.class.getConstructor(
									PushManager.class, TaskWithServer.class));
			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleHasReaded
							.ordinal(),
							ProcessScheduleHasReaded.class.getConstructor(
									PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.DownloadMySchedule
							.ordinal(),
							ProcessScheduleDownloadSchedule.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap.put(
					ITaskWithServerDBService.Type.UpdateFriendInfo.ordinal(),
					ProcessUpdateFriendInfoThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleHasReminde
							.ordinal(),
							ProcessScheduleHasReminded.class.getConstructor(
									PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.SystemMessageFromServer
							.ordinal(),
							ProcessSystemMessageFromServer.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.UpdateHoliday.ordinal(),
					ProcessUpdateHolidayThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.UploadUserError
							.ordinal(),
							ProcessUploadUserErrorToServerThread.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.SystemRemindByPush
							.ordinal(),
							ProcessSystemRemindByPushThread.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));
			// NormalUploadAttachement uses the same handler class as Wi_Fi_Upload_Attachment
			// above; the two types differ only in which queue their record ids go on, which is
			// chosen by the method that creates them.
			this.processMap
					.put(ITaskWithServerDBService.Type.NormalUploadAttachement
							.ordinal(),
							ProcessUploadAttachmentWithWifi.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));
			this.processMap.put(
					ITaskWithServerDBService.Type.SyncConfig.ordinal(),
					ProcessSyncConfig.class.getConstructor(PushManager.class,
							TaskWithServer.class));

			this.processMap.put(
					ITaskWithServerDBService.Type.ScheduleAddFromOtherDevice
							.ordinal(),
					ProcessScheduleAddTaskFromOtherDeviceThread.class
							.getConstructor(PushManager.class,
									TaskWithServer.class));

			this.processMap.put(
					ITaskWithServerDBService.Type.FeedbackToServer.ordinal(),
					ProcessSendFeedbackToServerThread.class.getConstructor(
							PushManager.class, TaskWithServer.class));

			// 通行录同步相关功能
			this.processMap.put(
					ITaskWithServerDBService.Type.DeleteFriendForSync.ordinal(),
					ProcessDeleteFriendForSync.class.getConstructor(
							PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.Wifi_DownloadNotFriendPhoto
							.ordinal(),
							ProcessDownloadNotMyFriendPhoto.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap.put(
					ITaskWithServerDBService.Type.AcceptFriendForSync.ordinal(),
					ProcessAcceptFriendForSync.class.getConstructor(
							PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.RejectFriendForSycn
							.ordinal(),
							ProcessRejectFriendForSync.class.getConstructor(
									PushManager.class, TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.UpdateScheduleImage
							.ordinal(),
							ProcessScheduleUpdateImage.class.getConstructor(
									PushManager.class, TaskWithServer.class));
			this.processMap
					.put(ITaskWithServerDBService.Type.UpdateScheduleLocation
							.ordinal(),
							ProcessScheduleUpdateLocation.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));
			this.processMap
					.put(ITaskWithServerDBService.Type.UpdateScheduleStatus
							.ordinal(),
							ProcessScheduleUpdateStatus.class.getConstructor(
									PushManager.class, TaskWithServer.class));
			this.processMap
					.put(ITaskWithServerDBService.Type.UpdateScheduleSubject
							.ordinal(),
							ProcessScheduleUpdateSubject.class.getConstructor(
									PushManager.class, TaskWithServer.class));
			this.processMap
					.put(ITaskWithServerDBService.Type.UpdateScheduleTimeAndRing
							.ordinal(),
							ProcessScheduleUpdateTimeAndRing.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteUpdateImage
							.ordinal(),
							ProcessScheduleInviteUpdateImage.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteUpdateLocation
							.ordinal(),
							ProcessScheduleInviteUpdateLocation.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteUpdateStatus
							.ordinal(),
							ProcessScheduleInviteUpdateStatus.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteUpdateSubject
							.ordinal(),
							ProcessScheduleInviteUpdateSubject.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));

			this.processMap
					.put(ITaskWithServerDBService.Type.ScheduleInviteUpdateTimeAndRing
							.ordinal(),
							ProcessScheduleInviteUpdateTimeAndRing.class
									.getConstructor(PushManager.class,
											TaskWithServer.class));
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs once from the constructor. It first makes sure a task with the MESSAGE mold exists,
	 * creating one in the default category if not, and then puts records left unfinished by an
	 * earlier run back on their queues.
	 */
	private void initTask() {
		// 推送消息对应的task如果没有则添加一个
		Task msgTask = taskService.getTaskByTaskMolds(TaskMolds.MESSAGE
				.getValue());
		// The new message task gets creator -1 and empty note and attendee lists so it can be
		// stored without a server owner or partners; its subject comes from a string resource.
		if (msgTask == null) {
			Task mTask = new Task();
			mTask.categoryId = new CategoryService(this.context)
					.getDefault(context).id;
			if (mTask.notes == null) {
				mTask.notes = new ArrayList<>();
			}
			if (mTask.attendees == null) {
				mTask.attendees = new ArrayList<>();
			}
			mTask.subject = this.context.getResources().getString(
					R.string.push_message_task_subject);
			mTask.creator = -1L;
			mTask.molds = TaskMolds.MESSAGE.getValue();
			taskService.addTask(mTask);
		}

		// Only New and PushedToJsonServer records are resumed, because ProcessBaseThread.run
		// restarts from the phase that the stored status names. These ids are queued directly, so
		// taskMap is not refilled and a new record with the same type and key is not treated as a
		// duplicate of a resumed one.
		List<TaskWithServer> ts = taskWithServerService.getAllTasks();
		if (ts != null && ts.size() > 0) {
			for (TaskWithServer t : ts) {
				if (t.getStatus() == ITaskWithServerDBService.Status.New
						.ordinal()
						|| t.getStatus() == ITaskWithServerDBService.Status.PushedToJsonServer
								.ordinal()) {
					// These four types are sent to the Wi-Fi queue, the same queue their creating
					// methods use, so a resumed transfer still waits for Wi-Fi.
					if (t.getType() == ITaskWithServerDBService.Type.Wifi_Upload_Attachment
							.ordinal()
							|| t.getType() == ITaskWithServerDBService.Type.Wifi_Download_Attachment
									.ordinal()
							|| t.getType() == ITaskWithServerDBService.Type.UpdateHoliday
									.ordinal()
							|| t.getType() == ITaskWithServerDBService.Type.Wifi_DownloadNotFriendPhoto
									.ordinal()) {
						addWifiTask(t.getId());
					} else {
						addTask(t.getId());
					}
				}
			}
		}
		// An import of my schedules that did not finish (the flag is still set) is done here.
		if (Setting.getIsDownloadingMyTasks(context)) {
			// The record has no key, so taskMap never blocks it. The setting is cleared only when
			// the image thread of a download finishes, so a download that never reached that point
			// is started again here on the next launch.
			TaskWithServer download = new TaskWithServer();
			download.setType(ITaskWithServerDBService.Type.DownloadMySchedule.ordinal());
			download.setStatus(ITaskWithServerDBService.Status.New.ordinal());
			addTaskToQueue(download);
		}
	}

	/**
	 * stopMe comes first so the notifyAll at the end wakes the run loop into seeing isStop and
	 * leaving. shutdownNow interrupts running handlers; one interrupted during its retry sleep
	 * then calls addTask, which ignores the id because isStop is already set.
	 */
	@Override
	public void destroy() {
		stopMe();
		executorService.shutdownNow();
		this.context = null;
		this.xmppClient = null;
		// Only the main queue is cleared. Ids in wifiTaskQueue stay in memory but are never
		// drained because the loop has stopped; the rows remain in the database for initTask.
		this.taskQueue.clear();

		this.taskWithServerService = null;
		this.jsonService = null;
		this.friendService = null;
		this.taskService = null;
		unRegisterFeedbackReceiver();
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	/**
	 * The message is stored as content. The request handler replaces it with the id of a server
	 * user message before the XMPP phase, so the friend receives that id rather than the text
	 * itself.
	 */
	@Override
	public void addFriendRequestTask(Long fid, String msg) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.RequestFriend.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(fid.toString());
		task.setContent(msg);
		addTaskToQueue(task);
	}

	/**
	 * Queues two records keyed by the friend's id: one that accepts on the server and tells the
	 * friend, and one that only tells the user's own account. They have different types, so
	 * taskMap does not treat the second as a duplicate of the first.
	 */
	@Override
	public void addFriendAcceptTask(Long fid) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.AcceptFriend.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(fid.toString());
		addTaskToQueue(task);
		// 通行录同步数据
		TaskWithServer synctask = new TaskWithServer();
		synctask.setType(ITaskWithServerDBService.Type.AcceptFriendForSync
				.ordinal());
		synctask.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		synctask.setKey(fid.toString());
		addTaskToQueue(synctask);
	}

	/**
	 * Identity used for the in-flight check: two objects are equal when both key and type match.
	 * hashCode adds the type to the key's hash, so key "5" with types 2 and 3 give different
	 * hashes; a null key always hashes to 1.
	 */
	private class ProcessObject {
		public String key;
		public int type;

		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if (o != null && o instanceof ProcessObject) {
				ProcessObject other = (ProcessObject) o;
				if (this.key.equals(other.key) && this.type == other.type) {
					result = true;
				}
			}
			return result;
		}

		@Override
		public int hashCode() {
			return this.key != null ? this.key.hashCode() + this.type : 1;
		}
	}

	/**
	 * The JSON phase has nothing to do and always succeeds. The XMPP phase sends "<friendId>
	 * <action>" addressed to meId only, which is the user's own account rather than the friend.
	 */
	private class ProcessRejectFriendForSync extends ProcessBaseThread {

		public ProcessRejectFriendForSync(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			return true;
		}

		@Override
		protected void processXmpp(final IXmppCommandCallback callback) {
			String ks = task.getKey();
			// The key is the friend's server id and has to parse as a Long; a key that does not
			// parse throws, and run catches it and ends the attempt.
			Long fid = Long.valueOf(ks);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);

			xmppClient.broadcastCommand(task.getSerialNumber(), toList, fid
					+ " "
					+ FriendManager.FriendActions.REJECT_FRIEND_FOR_SYNC.action,
					callback);
		}
	}

	/**
	 * Same shape as the reject variant above, with the accept-for-sync action, and queued by
	 * addFriendAcceptTask together with the real accept record.
	 */
	private class ProcessAcceptFriendForSync extends ProcessBaseThread {

		public ProcessAcceptFriendForSync(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			return true;
		}

		@Override
		protected void processXmpp(final IXmppCommandCallback callback) {
			String ks = task.getKey();
			Long fid = Long.valueOf(ks);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);

			xmppClient.broadcastCommand(task.getSerialNumber(), toList, fid
					+ " " + FriendManager.FriendActions.ACCEPT_FRIEND_FOR_SYNC.action,
					callback);
		}
	}

	/**
	 * Same shape again with the delete-for-sync action; queued by addFriendDeleteTask beside the
	 * server-side delete record.
	 */
	private class ProcessDeleteFriendForSync extends ProcessBaseThread {

		public ProcessDeleteFriendForSync(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			return true;
		}

		@Override
		protected void processXmpp(final IXmppCommandCallback callback) {
			String ks = task.getKey();
			Long fid = Long.valueOf(ks);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);

			xmppClient.broadcastCommand(task.getSerialNumber(), toList, fid
					+ " " + FriendManager.FriendActions.DELETE_FRIEND_FOR_SYNC.action,
					callback);
		}
	}

	/**
	 * 发送反馈意见给服务器
	 */
	private class ProcessSendFeedbackToServerThread extends ProcessBaseThread {

		public ProcessSendFeedbackToServerThread(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			// The feedback text travels in the record key rather than the content, so while one
			// feedback is pending, a second submission with exactly the same text is dropped by
			// addTaskToQueue. The XMPP phase reports success without sending anything.
			UserFeedbackUtil.sendUserFeedback(context, task.getKey());
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			// 不需要处理Xmpp
			callback.commandSendedToServer();
		}
	}

	/**
	 * Handles Wi-Fi-queue records keyed by a schedule server id. It fetches the schedule's image
	 * metadata and, when both it and the local task exist, downloads the photo into the stamp
	 * directory under the server's stamp value and saves the task. It returns true even when
	 * nothing was downloaded, so a failed download is not retried.
	 */
	private class ProcessDownloadAttachmentWithWifi extends ProcessBaseThread {
		public ProcessDownloadAttachmentWithWifi(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			String ks = task.getKey();
			if (ks != null) {
				Long scheduleId = Long.valueOf(ks);
				// 从服务端下载图片数据
				ScheduleVOForImage vo = jsonService
						.getScheduleImage(scheduleId);
				Task t = taskService.getByServerId(scheduleId.longValue());
				if (vo != null && t != null) {
					downloadTaskTheme(t, vo);
					taskService.updateTask(t);
				}
			}
			// 无论是否下载成功都刷新任务
			taskService.refreshTasks();
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * The JSON phase returns the server's answer, so a failed delete goes back on the queue after
	 * the 30-second wait. The XMPP phase sends the bare delete action to the removed friend only.
	 */
	private class ProcessFriendDeleteTaskThread extends ProcessBaseThread {

		public ProcessFriendDeleteTaskThread(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			String ks = task.getKey();
			Long fid = Long.valueOf(ks);
			return jsonService.deleteFriend(meId, fid);
		}

		@Override
		protected void processXmpp(final IXmppCommandCallback callback) {
			String ks = task.getKey();
			Long fid = Long.valueOf(ks);
			List<Long> toList = new ArrayList<Long>();
			toList.add(fid);

			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					FriendManager.FriendActions.DELETE_FRIEND.action, callback);
		}
	}
	
	/**
	 * Queues a server reject plus a sync record for the user's own account, both keyed by the
	 * friend id. The reason is kept as content and later replaced by the id of a stored server
	 * message.
	 */
	@Override
	public void addFriendRejectTask(Long fid, String reason) {
		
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

	/**
	 * Queues the server-side delete, which also notifies the friend, and a second record that
	 * notifies only the user's own account; both are keyed by the friend id.
	 */
	@Override
	public void addFriendDeleteTask(Long fid) {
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

	/**
	 * The record has no key, so taskMap never deduplicates it and every call queues a separate
	 * profile upload.
	 */
	@Override
	public void addUpdateUserInfoTask() {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UserInfoUpdate.ordinal());
		task.setStatus(Status.New.ordinal());
		addTaskToQueue(task);
	}

	/**
	 * Keyed by the friend's server id, so repeated change notices for the same friend collapse
	 * into a single pending record until it finishes.
	 */
	private void addUpdateFriendInfoTask(String fid) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UpdateFriendInfo.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(fid);
		addTaskToQueue(task);		
	}

	/**
	 * Queued after an invited schedule is inserted locally; its handler marks the user's own
	 * partner entry as received on the server and then tells the schedule's creator.
	 */
	private void scheduleHasReceived(Long taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleHasReceived.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(taskServerId.toString());
		addTaskToQueue(task);
	}

	/**
	 * Runs on the broadcast receiver's thread when a partner acknowledges receiving a schedule.
	 * Both the local task, found by server id, and the friend must exist; otherwise nothing
	 * happens. The friend's server id is parsed as an Integer for the event, so it has to be
	 * numeric.
	 */
	private void scheduleHasReceivedFeedback(Long taskServerId, Long oppositeId) {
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
			event.state = SchedulingState.Receiver.getValue();
			event.userName = f.getName();
			event.photoLocal = f.getPhotoLocal();
			event.photoUri = f.getPhotoUri();
			eventService.addEvent(event);
			
			// Only the received case also updates the attendee row, so the schedule's attendee
			// list shows HASRECEIVED; the read and reminded variants below only add a feedback
			// event and show a notice.
			Attendee attendee = attendeeService.getAttendeeByServerIdAndTaskId(t.taskId,oppositeId);
			if(attendee != null){
				attendee.status = AttendeeStatus.HASRECEIVED;
				attendeeService.updateAttendee(attendee);
			}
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
	 * Same steps as scheduleHasReceivedFeedback with the Readed state, and without touching the
	 * attendee row.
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
	 * Same steps as scheduleHasReceivedFeedback with the Reminded state, again without touching
	 * the attendee row.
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
	
	/**
	 * The key is the server id of a user message; its handler fetches the message text and records
	 * it as a system event with a notice.
	 */
	private void addSystemMessage(String key) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.SystemMessageFromServer.ordinal());
		task.setKey(key);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}

	/**
	 * Goes on the Wi-Fi queue because its handler may download holiday images. Keyed by the
	 * holiday code, so repeated pushes for one holiday collapse while one is pending.
	 */
	@Override
	public void updateHoliday(String holidayCode) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UpdateHoliday.ordinal());
		task.setKey(holidayCode);
		task.setStatus(Status.New.ordinal());
		
		addTaskToWifiQueue(task);
	}
	
	/**
	 * The key is the server id of a system remind; its handler creates or refreshes the local task
	 * for it.
	 */
	private void systemRemindByPush(String remindId){
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.SystemRemindByPush.ordinal());
		task.setKey(remindId);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}

	/**
	 * The error text rides in content. The handler itself skips uploading an error whose text
	 * equals the last one it uploaded.
	 */
	@Override
	public void uploadUserErrorToServer(String errorInfo) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.UploadUserError.ordinal());
		task.setKey(UserErrorUtil.getNextErrorKey());
		task.setContent(errorInfo);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}
	
	@Override
	public void addSendFeedbackToServer(String content){
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.FeedbackToServer.ordinal());
		task.setKey(content);
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}
	
	/**
	 * Writes a local-only system event and shows a notice; nothing is queued for the server. The
	 * description string is read from the manager's own context, while the notice is shown through
	 * the context passed in.
	 */
	@Override
	public void addMsgSendFailedSystemMessage(Context mCotext, String name) {
		SchedulingEvent event= new SchedulingEvent();
		event.type = SchedulingType.SYSTEM_MSG_LOCAL.getValue();
		event.state = SchedulingState.DEFAULT.getValue();
		event.userName = name;
		// string resource for the "message send failed" text
		event.des = context.getString(R.string.msg_send_fail_des, name);
		eventService.addEvent(event);
		
		taskService.refreshTasks();
		NotificationUtil.showSystemNotice(mCotext, NoticeStatus.MsgSendFail.getValue());
	}

	/**
	 * Returns the schedule's existing queue or a new empty one without storing it. Each caller
	 * puts the result into scheduleSequence before adding the new record id, so the queue exists
	 * before its first id goes in.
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
		Task t = taskService.getTaskById(taskid);
		// A task that cannot be loaded returns false, so edits of a row that has already been
		// deleted queue nothing. The category numbers are checked literally.
		return t != null
				&& t.group != GroupMode.EDIT
				&& (t.categoryId == 1
						|| (t.categoryId == 8)
						|| (t.categoryId == 4)
						|| (t.categoryId == 9));
	}

	/**
	 * Example: addSchedule(7) then updateSchedule(7) produce records 20 and 21 and the queue [20,
	 * 21]. If 21 reaches a worker first, its JSON phase sees 20 at the head, fails, and is
	 * requeued after the 30-second wait until 20 has polled itself off.
	 */
	@Override
	public void addSchedule(Long localScheduleId) {
		if (taskIsSyncToServer(localScheduleId)) {
			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.PushScheduleAdd.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			
			// A null id means no record was queued, because one with the same type and key is
			// still pending; the schedule's entry in scheduleSequence is then removed.
			Integer id = addTaskToQueue(task);
			if (id != null) {
				queue.add(id);
			} else {
				scheduleSequence.remove(localScheduleId);
			}
		}
	}

	/**
	 * Convenience form that always lets attendees be notified, subject to the creator check made
	 * in the handler.
	 */
	@Override
	public void updateSchedule(Long localScheduleId) {
		updateSchedule(localScheduleId, Boolean.TRUE);
	}

	/**
	 * isSendNotify is stored as the text "true" or "false". Only "true", together with the user
	 * being the task's creator, makes the handler send the change to attendees; otherwise only
	 * meId is told.
	 */
	@Override
	public void updateSchedule(Long localScheduleId, Boolean isSendNotify) {
		if (taskIsSyncToServer(localScheduleId)) {
			Queue<Integer> queue = getScheduleQueue(localScheduleId);
			scheduleSequence.put(localScheduleId, queue);
			
			TaskWithServer task = new TaskWithServer();
			task.setType(Type.PushScheduleUpdate.ordinal());
			task.setStatus(Status.New.ordinal());
			task.setKey(localScheduleId.toString());
			task.setContent(isSendNotify.toString());
			
			Integer id = addTaskToQueue(task);
			// A duplicate with the same type and key leaves the queue unchanged and the earlier
			// record carries the change, because the handler reads the current local task when it
			// runs rather than a snapshot taken here.
			if (id != null) {
				queue.add(id);
			}
		}
	}
	
	/**
	 * Same pattern as updateSchedule with its own record type. An image update and, say, a subject
	 * update of the same schedule are therefore different records, and both enter the schedule's
	 * queue in order.
	 */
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
	 * These records handle changes made by someone else, or by the user's own account when
	 * isOtherDevice is true. They are keyed by server id and not tied to scheduleSequence, because
	 * their handlers only read from the server and write locally.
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
	
	/**
	 * Keyed by server id, not local id, because the local row may already be gone. Content records
	 * whether the user owns the schedule, which decides between deleting it on the server and
	 * marking the user's own partner feedback as delete.
	 */
	@Override
	public void deleteSchedule(String serverId,Boolean isOwner) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.PushScheduleDelete.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setContent(isOwner.toString());
		task.setKey(serverId);

		addTaskToQueue(task);
	}

	/**
	 * Queues a push of the local notes, ordered behind earlier records of the same schedule
	 * through its scheduleSequence queue.
	 */
	@Override
	public void changeItem(Long localScheduleId) {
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

	/**
	 * Queues a push of the local attendee list, ordered behind earlier records of the same
	 * schedule.
	 */
	@Override
	public void changePartner(Long localScheduleId) {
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
	
	/**
	 * No key, so each call queues its own record; the handler compares config versions and decides
	 * the direction of the sync.
	 */
	@Override
	public void syncConfig() {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.SyncConfig.ordinal());
		task.setStatus(Status.New.ordinal());
		
		addTaskToQueue(task);
	}
	
	/**
	 * Keyed by server id; the handler fetches the schedule created on another device and inserts
	 * or overwrites the local row.
	 */
	private void receiveScheduleAddFromOtherDevice(String key) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleAddFromOtherDevice.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
		
		addTaskToQueue(task);
	}

	/**
	 * Content is "true" when the change came from the user's own account; the handler then takes
	 * status from the server instead of keeping the local one.
	 */
	private void receiveScheduleUpdate(String key, boolean isOtherDevice) {
		TaskWithServer task = new TaskWithServer();
		task.setType(Type.ScheduleInviteUpdate.ordinal());
		task.setStatus(Status.New.ordinal());
		task.setKey(key);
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

	/**
	 * Used when photos sync only on Wi-Fi and Wi-Fi is currently off; createUploadAttachemnt below
	 * is the immediate variant. Both key by server id, but their types differ, so one of each can
	 * be pending for the same schedule.
	 */
	private void createUploadAttachemntWithWifi(String taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.Wifi_Upload_Attachment.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(taskServerId.toString());
		addTaskToWifiQueue(task);
	}

	private void createUploadAttachemnt(String taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.NormalUploadAttachement.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(taskServerId.toString());
		addTaskToQueue(task);
	}

	/**
	 * Deferred photo download on the Wi-Fi queue, keyed by server id; used when photos sync only
	 * on Wi-Fi and the device is not on Wi-Fi.
	 */
	@Override
	public void createDownAttachemnt(String taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.Wifi_Download_Attachment.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(taskServerId);
		addTaskToWifiQueue(task);
	}

	/**
	 * Keyed by the person's client id, so the same non-friend appearing in several schedules leads
	 * to a single pending photo download.
	 */
	@Override
	public void downloadTaskNotFriendPhoto(long clientServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.Wifi_DownloadNotFriendPhoto.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(String.valueOf(clientServerId));
		addTaskToWifiQueue(task);
	}

	private Integer addTaskToQueue(TaskWithServer task) {
		return addTaskToQueue(task, false);
	}

	/**
	 * Drops the record and returns null if its type already has a pending entry with the same
	 * non-null key; otherwise persists it under a fresh random UUID serial, reads it back by that
	 * serial to learn the database id, puts the id on the chosen queue and records key to id in
	 * taskMap. Example: two RequestFriend calls with key "42" while the first is pending; the
	 * second returns null and writes nothing.
	 */
	private Integer addTaskToQueue(TaskWithServer task, boolean isWifi) {
		Integer integer = null;
		// A type seen for the first time gets an empty map, so its first record is never treated
		// as a duplicate.
		if (!taskMap.containsKey(task.getType())) {
			Map<String, Integer> tmap = new ConcurrentHashMap<String, Integer>();
			taskMap.put(task.getType(), tmap);
		} else {
			Map<String, Integer> tmap = taskMap.get(task.getType());
			if (task.getKey() != null && tmap.containsKey(task.getKey())) {
				return integer;
			}
		}
		String serialNumber = UUID.randomUUID().toString();
		task.setSerialNumber(serialNumber);
		taskWithServerService.addTask(task);
		// The serial is the only handle to the row just written, since the return value of addTask
		// is not used. If the read-back finds nothing, the record is not queued and null is
		// returned.
		TaskWithServer taskBySerialNumber = taskWithServerService.getTaskBySerialNumber(serialNumber);
		// Once the row is found it is queued; if a client exists but is disconnected, the context,
		// which must be an AssistantService for the cast to work, is asked to recheck the network.
		if (taskBySerialNumber != null) {
			if (isWifi) {
				addWifiTask(taskBySerialNumber.getId());
			} else {
				addTask(taskBySerialNumber.getId());
			}
			/** 如果推送连接没有连接，就重新检测可用的连接 */
			if (xmppClient != null && !xmppClient.isConnected()) {
				((AssistantService) context).checkNetWorkState();
			}
			integer = taskBySerialNumber.getId();
			if (task.getKey() != null) {
				// Records without a key are never entered in taskMap, so they are never
				// deduplicated.
				taskMap.get(task.getType()).put(task.getKey(), integer);
			}
		}

		return integer;
	}

	private Integer addTaskToWifiQueue(TaskWithServer task) {
		return addTaskToQueue(task, true);
	}

	/**
	 * Only wakes the run loop; if the client is still not logged in, the loop finds nothing it may
	 * send and waits again.
	 */
	@Override
	public void onNetworkConnected() {
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	/**
	 * Called both for new records and by handlers retrying a failed phase. After stopMe, ids are
	 * dropped here without any error, while their rows stay in the database for initTask on the
	 * next start.
	 */
	private void addTask(Integer id) {
		if (!isStop) {
			taskQueue.add(id);
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}
	}

	private void addWifiTask(Integer id) {
		if (!isStop) {
			wifiTaskQueue.add(id);
			synchronized (LOCK) {
				LOCK.notifyAll();
			}
		}
	}

	/**
	 * Keeps a friend's photo in the friend-photo directory under the friend's server id. An
	 * existing file whose MD5 equals the server's value is reused without downloading; otherwise
	 * the file is overwritten by a download, and an empty file left by a failed download is
	 * deleted so the next call tries again. Errors are printed and ignored.
	 */
	private void downloadFriendPhoto(Friend f, ClientVO vo) {
		if (!StringUtil.isNullOrEmpty(vo.getPhotoUri())) {
			String photoPath = Config.getFriendPhotoPath() + File.separator
					+ f.getServerId();
			File photoFile = new File(photoPath);
			try {

				if (!photoFile.exists()) {
					photoFile.createNewFile();
				} else {
					String md5 = DigestUtils.md5Hex(photoFile);
					if (md5 != null && md5.equals(vo.getPhotoMd5())) {
						f.setPhotoLocal(photoPath);
						return;
					}
				}
				if (jsonService.downloadFile(f.getPhotoUri(), photoFile)) {
					f.setPhotoLocal(photoPath);
				} else if (photoFile.length() == 0) {
					photoFile.delete();
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Registers one action for each key of BroadcastTaskType.map and only accepts those broadcasts
	 * from senders holding the app's BROADCAST permission. The click receiver is registered
	 * without a permission.
	 */
	private void registerFedbackReceiver() {
		receiver = new UserMessageFeedbackReceiver();
		IntentFilter filter = new IntentFilter();

		Set<String> keySet = BroadcastTaskType.map.keySet();
		for (String key : keySet) {
			filter.addAction(key);
		}
		context.registerReceiver(receiver, filter, "com.dalbemex.danke.reminder.permission.BROADCAST", null);

		context.registerReceiver(noticeClickReceiver, new IntentFilter("notice_has_clicked_return"));
	}

	/**
	 * Each receiver is unregistered at most once and then set to null, and both need a non-null
	 * context, so a second call does nothing.
	 */
	private void unRegisterFeedbackReceiver() {
		if (receiver != null && context != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}

		if (noticeClickReceiver != null && context != null) {
			context.unregisterReceiver(noticeClickReceiver);
			noticeClickReceiver = null;
		}
	}

	@Override
	public void run() {
		// Each pass drains what it can and then, unless an id came in meanwhile that can be sent,
		// waits on LOCK until addTask, addWifiTask or onNetworkConnected notifies it.
		while (!isStop) {
			// Draining stops at the first sign of logout so the remaining ids keep their order for
			// the next pass. processTask only hands the record to the pool, so this loop never
			// waits for a handler to finish.
			while (taskQueue.peek() != null && xmppClient != null) {
				if (xmppClient.isLogined()) {
					Integer id = taskQueue.poll();
					processTask(id);
				} else {
					break;
				}

			}

			// Wi-Fi is checked again on every iteration so draining stops as soon as Wi-Fi drops;
			// remaining ids stay queued for a later pass.
			if (WifiUtil.isWifiConnected(context) && NetworkUtil.isInternate(context)) {
				while (wifiTaskQueue.peek() != null
						&& WifiUtil.isWifiConnected(context)
						&& xmppClient != null) {
					if (xmppClient.isLogined()) {
						Integer id = wifiTaskQueue.poll();
						processTask(id);
					} else {
						break;
					}

				}
			}

			synchronized (LOCK) {
				try {
					// An id queued while the pass above ran notified before this wait; it goes on
					// the next pass instead of waiting for another wake-up.
					if (taskQueue.peek() == null || xmppClient == null || !xmppClient.isLogined()) {
						LOCK.wait();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

	/**
	 * Collects partner ids whose feedback on the server is "delete", meaning partners who removed
	 * the schedule. A failed fetch or an empty partner list gives an empty set, so nobody is
	 * excluded.
	 */
	private Set<Long> getRejectUserSet(Long scheduleServerId) {
		ScheduleVOForPartners svp = jsonService.getSchedulePartners(scheduleServerId);

		Set<Long> rejectUsers = new HashSet<Long>();

		if (svp != null) {
			List<ScheduleVOForPartners.SchedulePartnerVO> parts = svp.getPartners();
			if (parts != null && parts.size() > 0) {
				for (ScheduleVOForPartners.SchedulePartnerVO part : parts) {
					if (part.getFeedback() != null && part.getFeedback().equals("delete")) {
						rejectUsers.add(part.getPartnerId().longValue());
					}
				}
				return rejectUsers;
			} else {
				return rejectUsers;
			}

		} else {
			return rejectUsers;
		}

	}

	/**
	 * Recipients for a schedule notice: every attendee linked to a friend, minus those in the
	 * reject set, and then meId last. Example: friends 3 and 4 as attendees, server reports 4 with
	 * feedback delete, result [3, meId]. Attendees without a friend are left out, and the partner
	 * list is fetched from the server on every call.
	 */
	private List<Long> getToList(Task t) {
		List<Long> toList = new ArrayList<Long>();

		Set<Long> rejectUsers = getRejectUserSet(t.serverId);

		List<Attendee> la = t.attendees;
		if (la != null) {
			for (Attendee at : la) {
				if (at.friend != null) {
					Long uid = Long.valueOf(at.friend.getServerId());
					if (!rejectUsers.contains(uid)) {
						toList.add(uid);
					}

				}
			}
		}
		toList.add(meId);

		return toList;
	}

	/**
	 * Pushes the local profile row onto the server copy of the user's client record, then reads it
	 * back and stores the server version locally. Returns false when no server id is saved or the
	 * client record cannot be fetched, which makes the handler retry after 30 seconds.
	 */
	private boolean updateUserInfo(Friend me) {
		boolean z = false;
		Long sid = Setting.getServerId(context);
		if (sid != null && sid > 0) {
			ClientVO svo = jsonService.getClientById(sid);
			if (svo != null) {
				svo.setGender(me.getGender());
				svo.setGmailAccount(me.getGmailAccount());
				svo.setName(me.getName());
				svo.setPhoneNumber(me.getPhoneNumber());
				svo.setPinyin(me.getPinyin());
				svo.setIsFriendRecommend(me.getIsFriendRecommend());
				svo.setIsRecommendFromGmail(me.getIsRecommendFromGmail());
				svo.setQq(me.getQq());
				svo.setWeibo(me.getWeibo());
				// With a local photo, the image index is cleared and the photo is uploaded only
				// when the server has no MD5 or a different one. Without a local photo, the
				// profile's image index is sent instead if it has one.
				if (me.getPhotoLocal() != null) {
					byte[] bytes = FileUtil.readByte(new File(me.getPhotoLocal()));
					if (bytes != null && bytes.length > 0) {
						if (StringUtil.isNullOrEmpty(svo.getPhotoMd5())
								|| !DigestUtils.md5Hex(bytes).equals(svo.getPhotoMd5())) {
							jsonService.updatePhoto(Long.valueOf(svo.getId()), bytes);
						}
						svo.setImageIndex("");
					}

				} else if (me.getImageIndex() != null) {
					svo.setImageIndex(me.getImageIndex());
				}

				jsonService.updateClient(svo);
				// The record is read back so fields the server changes on update reach the local
				// row; the broadcast then tells listeners that the profile sync has finished.
				ClientVO nvo = jsonService.getClientById(Long.valueOf(svo.getId()));
				FriendManager.convertClientVO2Friend(me, nvo);
				friendService.updateFriend(me);
				context.sendBroadcast(new Intent("async_userinfo_finish"));
				z = true;
			}

		}
		return z;

	}

	/**
	 * Builds a fresh handler for the record id and hands it to the pool. A record that is gone
	 * from the database, has no type, or has a type with no registered constructor is dropped
	 * without retry and is not requeued.
	 */
	private void processTask(Integer id) {

		TaskWithServer task = taskWithServerService.getTaskById(id);
		if (task != null && task.getType() != null) {
			ProcessObject po = new ProcessObject();
			po.key = task.getKey();
			po.type = task.getType();
			// skip while the same task is still being processed
			if (taskHash.containsKey(po)) {
				ProcessBaseThread pbt = taskHash.get(po);
				if (pbt == null || !pbt.isFinish()) {
					return;
				}
			}

			ProcessBaseThread t = null;
			Constructor<? extends ProcessBaseThread> c = processMap.get(task.getType());
			if (c != null) {
				try {
					t = c.newInstance(this, task);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			if (t != null) {
				executorService.execute(t);
			}

		}

	}

	/**
	 * PHOTO stamps live in the stamp temp directory under stampValue, while for VIDEO stampValue
	 * already holds the full path. Any other stamp type passes a null path to FileUtil.deleteFile.
	 */
	public static void deleteOldStame(Task task) {
		String path = null;
		if (task.stampType == TaskStampType.PHOTO) {
			path = Config.getStampTempPath() + File.separator + task.stampValue;
		} else if (task.stampType == TaskStampType.VIDEO) {
			path = task.stampValue;
		}

		FileUtil.deleteFile(path);
	}

	/**
	 * Looks for the attachment named "stamp" for a photo or "videoTheme" for a video and returns
	 * its MD5. Returns null when the VO has no stamp type, another stamp type, or no matching
	 * attachment. The stamp type text must parse as an integer.
	 */
	private static String getRemoteStampFileMd5(ScheduleVO vo) {
		String md5 = null;
		if (StringUtil.isNotNullOrEmpty(vo.getStampType())) {
			TaskStampType stampType = TaskStampType.getTaskStamp(Integer.valueOf(vo.getStampType()));

			String stampTypeName = null;
			if (stampType == TaskStampType.PHOTO) {
				stampTypeName = "stamp";
			} else if (stampType == TaskStampType.VIDEO) {
				stampTypeName = "videoTheme";
			}

			if (stampTypeName != null) {
				List<ScheduleAttachmentVO> savs = vo.getAttachments();
				ScheduleAttachmentVO remoteStamp = null;
				if (savs != null) {
					for (ScheduleAttachmentVO sav : savs) {
						if (sav.getName() != null && sav.getName().equals(stampTypeName)) {
							remoteStamp = sav;
							break;
						}
					}
				}

				if (remoteStamp != null) {
					md5 = remoteStamp.getFileMd5();
				}
			}
		}

		return md5;
	}

	/**
	 * Only photo stamps with a value have a local file here; the File is returned whether or not
	 * it exists on disk.
	 */
	private static File getLocalStampFile(Task task) {
		File file = null;
		if (task.stampType == TaskStampType.PHOTO && StringUtil.isNotNullOrEmpty(task.stampValue)) {
			file = new File(Config.getStampTempPath() + File.separator + task.stampValue);
		}

		return file;
	}

	/**
	 * True when the task has a local photo stamp and the server's MD5 for the stamp attachment is
	 * missing or differs from the local file's. Example: local a1 and server a1 give false, an
	 * empty server MD5 gives true.
	 */
	private boolean isNeedUploadTheme(ScheduleVO vo, Task task) {
		boolean result = false;
		File localFile = getLocalStampFile(task);

		if (localFile != null) {
			result = true;
			String remoteStampMd5 = getRemoteStampFileMd5(vo);
			if (StringUtil.isNotNullOrEmpty(remoteStampMd5)
					&& remoteStampMd5.equals(DigestUtils.md5Hex(localFile))) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * Same decision as the ScheduleVO version, but the server MD5 comes straight from the image
	 * VO's stamp MD5 instead of the attachment list.
	 */
	private boolean isNeedUploadTheme(ScheduleVOForImage vo, Task task) {
		boolean result = false;
		File localFile = getLocalStampFile(task);

		if (localFile != null) {
			result = true;
			String remoteStampMd5 = vo.getStampImageMd5();
			if (StringUtil.isNotNullOrEmpty(remoteStampMd5)
					&& remoteStampMd5.equals(DigestUtils.md5Hex(localFile))) {
				result = false;
			}
		}

		return result;
	}

	/**
	 * True when the server has a stamp MD5 and there is no local photo with the same MD5: a
	 * missing file, a non-photo local stamp or a different hash all mean the stamp must be
	 * downloaded.
	 */
	public static boolean isNeedDownloadStamp(ScheduleVO vo, Task task) {
		boolean isNeedDownload = false;
		String remoteStampMd5 = getRemoteStampFileMd5(vo);
		if (StringUtil.isNotNullOrEmpty(remoteStampMd5)) {
			isNeedDownload = true;
			File localFile = getLocalStampFile(task);
			if (localFile != null && localFile.exists()) {
				String localFileMd5 = DigestUtils.md5Hex(localFile);
				if (remoteStampMd5.equals(localFileMd5)) {
					isNeedDownload = false;
				}
			}
		}

		return isNeedDownload;
	}

	/**
	 * Same decision as the public version, reading the server MD5 from the image VO.
	 */
	private boolean isNeedDownloadStamp(ScheduleVOForImage vo, Task task) {
		boolean isNeedDownload = false;
		String remoteStampMd5 = vo.getStampImageMd5();
		if (StringUtil.isNotNullOrEmpty(remoteStampMd5)) {
			isNeedDownload = true;
			File localFile = getLocalStampFile(task);
			if (localFile != null) {
				String localFileMd5 = DigestUtils.md5Hex(localFile);
				if (remoteStampMd5.equals(localFileMd5)) {
					isNeedDownload = false;
				}
			}
		}

		return isNeedDownload;
	}

    /**
     * 将服务器返回的提醒数据转换为手机端可识别的数据
     * @param context
     * @param taskService
     * @param friendService
     * @param convertCallback
     * @param meId       当前用户的id
     * @param vo
     * @param isAsynDownloadImage 是否异步下载图片
     * @return
     */
    public static Task convertScheduleVOToTask(Context context, TaskService taskService, IFriendDBService friendService,
                                               ConvertCallback convertCallback, Long meId, ScheduleVO vo, boolean isAsynDownloadImage) {
        // Starts from the local row with this server id when one exists, so VO fields that are
        // null keep their old local values; otherwise starts from a new Task. Example: ownerId
        // equal to meId makes isOwner true and status is copied from the VO; for anyone else
        // status comes from the user's own partner feedback.
        Task t = taskService.getByServerId(Long.valueOf(vo.getId()));
        if (t == null) {
            t = new Task();
        }
        t.serverId = Long.valueOf(vo.getId());
        t.creator = Long.valueOf(vo.getOwnerId());
        if (t.creator.equals(meId)) {
            t.isOwner = true;
        } else {
            t.isOwner = false;
        }
        // The reminder lead unit and value are only taken as a pair; a VO with just one of them
        // leaves both unchanged.
        if (vo.getPreUnit() != null && vo.getPreValue() != null) {
            t.preUnit = Integer.valueOf(vo.getPreUnit());
            t.preCount = Integer.valueOf(vo.getPreValue());
        }
        if (vo.getPreIsCustom() != null) {
            t.preIsCustom = Boolean.valueOf(vo.getPreIsCustom());
        }
        List<Attendee> attendees = new ArrayList<Attendee>();
        if (vo.getPartners() != null) {
            List<SchedulePartnerVO> vos = vo.getPartners();
            for (SchedulePartnerVO spv : vos) {
                Attendee attendee = new Attendee();
                attendee.name = spv.getName();
                // A partner who is not a local friend triggers a photo download through the
                // callback and becomes an OTHER attendee; a known friend becomes a FRIEND
                // attendee. Both keep the partner id as serverId.
                if (spv.getPartnerId() != null) {
                    Friend f = friendService.getFriendByServerId(spv.getPartnerId());
                    if (f != null) {
                        attendee.friend = f;
                    } else {
                        convertCallback.downloadTaskNotFriendPhoto(Long.valueOf(spv.getPartnerId()));
                    }
                    attendee.serverId = Long.valueOf(spv.getPartnerId());
                }
                if (attendee.friend != null) {
                    attendee.type = AttendeeType.FRIEND;
                } else {
                    attendee.type = AttendeeType.OTHER;
                }
                if (StringUtil.isNotNullOrEmpty(spv.getPartnerStatus())) {
                    int value = Integer.valueOf(spv.getPartnerStatus());
                    attendee.status = AttendeeStatus.getAttendeeStatus(value);
                }
                // The feedback text is read as a TaskStatus constant name; "delete" is skipped
                // because that value marks a partner who removed the schedule, not a status.
                if (!t.isOwner) {//如果是参与者且是自己
                    if (spv.getPartnerId() != null && spv.getPartnerId().equals(meId.toString())) {
                        if (spv.getFeedback() != null && !spv.getFeedback().equals("delete")) {
                            t.status = TaskStatus.valueOf(spv.getFeedback()).getValue();
                        }
                    }
                }
                attendees.add(attendee);
            }
        }
        t.attendees = attendees;
        // When the VO carries items, they replace the notes; for a new task, whose taskId is not
        // above zero, the note's taskId is left unset.
        if (vo.getItems() != null) {
            List<Notes> ns = new ArrayList<Notes>();
            List<ScheduleItemVO> vos = vo.getItems();
            for (ScheduleItemVO siv : vos) {
                Notes n = new Notes();
                n.title = siv.getDescription();
                if (t.taskId > 0) {
                    n.taskId = t.taskId;
                }
                if (siv.getStatus() != null) {
                    n.status = Integer.valueOf(siv.getStatus());
                }
                if (siv.getCreateTime() != null) {
                    n.createTime = Long.valueOf(siv.getCreateTime());
                }
                ns.add(n);
            }
            t.notes = ns;
        }
        if (vo.getCategory_id() != null) {
            t.categoryId = Integer.valueOf(vo.getCategory_id());
        }
        if (vo.getCreation_time() != null) {
            t.creationTime = Long.valueOf(vo.getCreation_time());
        }
        if (vo.getData_hash() != null) {
            t.dataHash = Integer.valueOf(vo.getData_hash());
        }
        if (vo.getGtask_data_hash() != null) {
            t.gtaskDataHash = Integer.valueOf(vo.getGtask_data_hash());
        }
        t.place = vo.getPlace();

        if (vo.getPlaceLatitude() != null) {
            t.placeLatitude = Double.valueOf(vo.getPlaceLatitude());
        }
        if (vo.getPlaceLongitude() != null) {
            t.placeLongitude = Double.valueOf(vo.getPlaceLongitude());
        }
        // The repeat is rebuilt from the VO each time; isCustom is true only for the exact text
        // "true".
        if (vo.getRepeat_type() != null) {
            Repeat repeat = new Repeat(RepeatEnum.getRepeat(Integer.valueOf(vo.getRepeat_type())));
            if (vo.getRepeat_rate() != null) {
                repeat.setRate(Integer.valueOf(vo.getRepeat_rate()));
            }
            if (vo.getRepeat_key() != null) {
                repeat.setRepeatKey(Integer.valueOf(vo.getRepeat_key()));
            }
            if (vo.getEndType() != null) {
                repeat.setEndType(EndType.getEndType(Integer.valueOf(vo.getEndType())));
            }
            if (vo.getEndTime() != null) {
                repeat.setEndKey(Long.valueOf(vo.getEndTime()));
            }
            if ("true".equals(vo.getRepeatIsCustom())) {
                repeat.setIsCustom(true);
            } else {
                repeat.setIsCustom(false);
            }
            t.repeat = repeat;
        }
        // A STAMP keeps its server value. Any other stamp type is stored as PHOTO, and when the
        // MD5s differ the old file is deleted and the new one fetched at once if photos are not
        // Wi-Fi-only or Wi-Fi is on, else through a Wi-Fi-queued download record. Without both
        // stamp fields, the stamp is cleared.
        if (vo.getStampType() != null && vo.getStampValue() != null) {
            TaskStampType taskStampType = TaskStampType.getTaskStamp(Integer.valueOf(vo.getStampType()));
            if (taskStampType == TaskStampType.STAMP) {
                t.stampType = TaskStampType.STAMP;
                t.stampValue = vo.getStampValue();
            } else {
                t.stampType = TaskStampType.PHOTO;
                t.stampValue = vo.getStampValue();
                if (isNeedDownloadStamp(vo, t)) {
                    //把原有的已经下载的图片删除
                    deleteOldStame(t);
                    //添加任务，检测网络设置是否仅在wifi下同步常规图片
                    if (!Setting.getSyncPhotos(context) || WifiUtil.isWifiConnected(context)) {
                        //wifi状态则下载
                        convertCallback.downloadTaskTheme(t, vo, isAsynDownloadImage);
                    } else {
                        //非wifi状态创建
                        convertCallback.createDownAttachemnt(vo.getId());
                    }
                }
            }
        } else {
            t.stampType = null;
            t.stampValue = null;
        }
        if (vo.getLrTime() != null) {
            t.lrTime = Long.valueOf(vo.getLrTime());
        }
        // The owner's status comes straight from the VO; a partner's status was already set from
        // the partner feedback above.
        if (t.isOwner) {
            t.status = Integer.valueOf(vo.getStatus());
        }
        t.subject = vo.getSubject();
        // Only a row without a mold gets FBUNTREATED, so an existing row keeps whatever mold it
        // had.
        if (t.molds == null) {
            t.molds = TaskMolds.FBUNTREATED.getValue();
        }
        // Location reminding needs place, latitude and longitude all present; without them it is
        // forced off whatever the VO says.
        boolean hasPlaceInfo = (t.place != null && t.placeLatitude != null && t.placeLongitude != null);
        if (hasPlaceInfo) {
            t.locationReminde = Boolean.valueOf(vo.getLocationReminde());
        } else {
            t.locationReminde = false;
        }
        if (StringUtil.isNotNullOrEmpty(vo.getRemindRingType()) && StringUtil.isNotNullOrEmpty(vo.getRemindRingPath())) {
            int value = Integer.valueOf(vo.getRemindRingType());
            // The ring type is an enum ordinal; a value outside the range leaves remindRing
            // unchanged.
            if (value > -1 && value < RemindRing.RingType.values().length) {
                RemindRing.RingType type = RemindRing.RingType.values()[value];
                String title = vo.getRemindRingName();
                String path = vo.getRemindRingPath();
                t.remindRing = RemindRingUtil.getRemindRing(context, type, path, title);
            }
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSolarYear())) {
            t.solarYear = Integer.valueOf(vo.getSolarYear());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSolarMonth())) {
            t.solarMonth = Integer.valueOf(vo.getSolarMonth());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSolarDay())) {
            t.solarDay = Integer.valueOf(vo.getSolarDay());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarYear())) {
            t.lunarYear = Integer.valueOf(vo.getLunarYear());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarMonth())) {
            t.lunarMonth = Integer.valueOf(vo.getLunarMonth());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarDay())) {
            t.lunarDay = Integer.valueOf(vo.getLunarDay());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getLunarIsLeap())) {
            t.lunarIsLeap = Boolean.valueOf(vo.getLunarIsLeap());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getSelectDateType())) {
            if (Integer.valueOf(vo.getSelectDateType()) == 1) {//农历
                t.isLunar = true;
            } else {
                t.isLunar = false;
            }
        }
        // 设置日程类型
        if (StringUtil.isNotNullOrEmpty(vo.getSleepTimeType())) {
            t.sleepTimeType = Integer.valueOf(vo.getSleepTimeType());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getIsIgnoreYear())) {
            t.birthIgnore = Boolean.valueOf(vo.getIsIgnoreYear());
        }
        if (StringUtil.isNotNullOrEmpty(vo.getIsImportantDay())) {
            t.isImportantDay = Boolean.valueOf(vo.getIsImportantDay());
        }
        //添加服务器那边的版本号
        if (StringUtil.isNotNullOrEmpty(vo.getVersion())) {
            t.serverVersion = Integer.valueOf(vo.getVersion());
        }

        // startTime is moved to its next occurrence after now. dueTime is replaced only when the
        // computed one lies in the future; otherwise the row keeps its previous dueTime.
        if (vo.getStartTime() != null) {
            t.startTime = Long.valueOf(vo.getStartTime());
            //根据当前时间重新计算起始时间
            t.startTime = TaskUtil.getTaskNextStartTime(t, System.currentTimeMillis());
            Long dueTime = TaskUtil.getTaskDueTime(t);
            //如果任务的提醒时间大于当前时间，则设置提醒时间
            if (dueTime != null && dueTime > System.currentTimeMillis()) {
                t.dueTime = dueTime;
            }
        } else {
            t.startTime = null;
            t.dueTime = null;
        }
        return t;
    }

    /**
     * 将提醒转换为服务器的数据
     * @param t
     * @param meId
     * @return
     */
    private static ScheduleVO convertTaskToScheduleVO(Task t, Long meId) {
        // Builds the full schedule VO used for add and update calls. Optional fields that are null
        // are sent as empty strings, the owner id is always meId, and the id is set only when the
        // task already has a server id.
        ScheduleVO vo = new ScheduleVO();
        if (t.serverId != null) {
            vo.setId(t.serverId.toString());
        }
        if (t.preUnit != null && t.preCount != null) {
            vo.setPreUnit(t.preUnit.toString());
            vo.setPreValue(t.preCount.toString());
        }
        vo.setPreIsCustom(String.valueOf(t.preIsCustom));
        vo.setCategory_id(String.valueOf(t.categoryId));
        vo.setCreation_time(String.valueOf(t.creationTime));
        vo.setData_hash(String.valueOf(t.dataHash));
        if (t.gtaskDataHash != null) {
            vo.setGtask_data_hash(String.valueOf(t.gtaskDataHash));
        } else {
            vo.setGtask_data_hash("");
        }
        vo.setOwnerId(meId.toString());
        if (t.place != null) {
            vo.setPlace(t.place);
        } else {
            vo.setPlace("");
        }
        if (t.placeLatitude != null) {
            vo.setPlaceLatitude(t.placeLatitude.toString());
        } else {
            vo.setPlaceLatitude("");
        }
        if (t.placeLongitude != null) {
            vo.setPlaceLongitude(t.placeLongitude.toString());
        } else {
            vo.setPlaceLongitude("");
        }
        if (t.repeat != null) {
            vo.setRepeat_type(String.valueOf(t.repeat.getType().getValue()));
            vo.setRepeat_rate(t.repeat.getRate().toString());
            vo.setRepeat_key(t.repeat.getRepeatKey().toString());
            vo.setEndType(String.valueOf(t.repeat.getEndType().getValue()));
            vo.setEndTime(t.repeat.getEndKey().toString());
            vo.setRepeatIsCustom(t.repeat.getIsCustom().toString());
        }
        if (t.startTime != null) {
            vo.setStartTime(t.startTime.toString());
        } else {
            vo.setStartTime("");
        }
        if (t.lrTime != null) {
            vo.setLrTime(t.lrTime.toString());
        } else {
            vo.setLrTime("");
        }
        if (t.status != null) {
            vo.setStatus(t.status.toString());
        } else {
            vo.setStatus("");
        }
        vo.setSubject(t.subject);
        if (t.stampType != null) {
            vo.setStampType(String.valueOf(t.stampType.getValue()));
        } else {
            vo.setStampType("");
        }
        if (t.stampValue != null) {
            vo.setStampValue(t.stampValue);
        } else {
            vo.setStampValue("");
        }
        // locationReminde is sent as true only when the flag is on and place, latitude and
        // longitude are all present, the same condition convertScheduleVOToTask applies on the way
        // back.
        boolean isHasPlaceInfo = t.locationReminde && t.place != null &&
                t.placeLatitude != null && t.placeLongitude != null;
        if (isHasPlaceInfo) {
            vo.setLocationReminde(String.valueOf(true));
        } else {
            vo.setLocationReminde(String.valueOf(false));
        }
        // The ring type travels as the enum ordinal, the form convertScheduleVOToTask reads back;
        // without a ring all three fields are sent empty.
        if (t.remindRing != null) {
        	vo.setRemindRingType(String.valueOf(t.remindRing.type.ordinal()));
            vo.setRemindRingName(t.remindRing.ringTitle);
            vo.setRemindRingPath(t.remindRing.ringPath);
        } else {
            vo.setRemindRingType("");
            vo.setRemindRingPath("");
            vo.setRemindRingName("");
        }
        if (t.solarYear != null) {
            vo.setSolarYear(t.solarYear.toString());
        } else {
            vo.setSolarYear("");
        }
        if (t.solarMonth != null) {
            vo.setSolarMonth(t.solarMonth.toString());
        } else {
            vo.setSolarMonth("");
        }
        if (t.solarDay != null) {
            vo.setSolarDay(t.solarDay.toString());
        } else {
            vo.setSolarDay("");
        }
        if (t.lunarYear != null) {
            vo.setLunarYear(t.lunarYear.toString());
        } else {
            vo.setLunarYear("");
        }
        if (t.lunarMonth != null) {
            vo.setLunarMonth(t.lunarMonth.toString());
        } else {
            vo.setLunarMonth("");
        }
        if (t.lunarDay != null) {
            vo.setLunarDay(t.lunarDay.toString());
        } else {
            vo.setLunarDay("");
        }
        if (t.lunarIsLeap != null) {
            vo.setLunarIsLeap(t.lunarIsLeap.toString());
        } else {
            vo.setLunarIsLeap("");
        }
        //是否是农历
        if (t.isLunar) {
            vo.setSelectDateType("1");
        } else {
            vo.setSelectDateType("0");
        }
        if (t.sleepTimeType != null) {
            vo.setSleepTimeType(t.sleepTimeType.toString());
        }
        //是否忽略年
        vo.setIsIgnoreYear(String.valueOf(t.birthIgnore));
        //是否重要
        vo.setIsImportantDay(String.valueOf(t.isImportantDay));
        return vo;
    }

    /**
     * Writes the photo into the stamp temp directory under the VO's stampValue; it needs a PHOTO
     * type, a URI and an MD5. The task itself is not changed and the download result is not
     * checked.
     */
    private void downloadTaskTheme(Task t, ScheduleVOForImage vo) {
        TaskStampType stampType = TaskStampType.getTaskStamp(vo.getStampType());
        if (stampType == TaskStampType.PHOTO && vo.getStampUri() != null && vo.getStampImageMd5() != null) {
            String path = Config.getStampTempPath();
            File file = new File(path + File.separator + vo.getStampValue());
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            jsonService.downloadFile(vo.getStampUri(), file);
        }
    }

    /**
     * For PHOTO, the attachment named "stamp" is saved under its original file name cut at the
     * first dot, e.g. "beach.jpg" becomes "beach", after deleting any existing file. When
     * asynchronous and an image thread exists, the attachment is only queued and that thread sets
     * stampValue later; otherwise it downloads now and sets stampValue on success. Video stamps
     * are not downloaded here.
     */
    @Override
    public void downloadTaskTheme(Task t, ScheduleVO vo, boolean isAsyn) {
        TaskStampType stampType = TaskStampType.getTaskStamp(Integer.valueOf(vo.getStampType()));
        if (stampType == TaskStampType.STAMP) {
            t.stampValue = vo.getStampValue();
        } else {
            List<ScheduleAttachmentVO> savs = vo.getAttachments();
            ScheduleAttachmentVO sav = null;
            String name = null;
            if (stampType == TaskStampType.PHOTO) {
                name = "stamp";
            }
            if (name != null) {
                if (savs != null) {
                    for (ScheduleAttachmentVO c : savs) {
                        if (c.getName() != null && c.getName().equals(name)) {
                            sav = c;
                            break;
                        }
                    }
                }
                if (sav != null) {
                    String path = Config.getStampTempPath();
                    String fileName = sav.getOriginalFilename();
                    int pos = fileName.indexOf('.');//去掉文件后缀
                    if (pos != -1) {
                        fileName = fileName.substring(0, pos);
                    }
                    File file = new File(path + File.separator + fileName);
                    //文件存在，删除掉重新下载
                    if (file.exists()) {
                        file.delete();
                    } else {
                        try {
                            file.createNewFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (isAsyn && downloadMyTaskImages != null) {
                        downloadMyTaskImages.addTask(sav);
                    } else {
                        if (jsonService.downloadFile(sav.getUri(), file)) {
                            if (stampType == TaskStampType.PHOTO) {
                                t.stampType = TaskStampType.PHOTO;
                                t.stampValue = fileName;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Only a readable local photo is uploaded. The result of the upload call is not checked, so
     * the record counts as done either way.
     */
    private void uploadTaskTheme(Task t) {
        // 只上传图片的情况
        if (t.stampType == TaskStampType.PHOTO && t.stampValue != null) {
            File file = new File(Config.getStampTempPath() + File.separator + t.stampValue);
            if (file.exists() && file.canRead()) {
                ScheduleVOForImage svi = new ScheduleVOForImage();
                svi.setId(t.serverId);
                svi.setStampType(TaskStampType.PHOTO.getValue());
                svi.setStampValue(t.stampValue);
                jsonService.updateScheduleImage(svi, file);
            }
        }
    }

    /**
     * Copies a server system remind into a task: the due time equals the start time, the image is
     * saved as "Sys_Re_" followed by the remind id, and the remind id is stored in dataHash. A
     * non-numeric id or a failed file creation throws, and the calling handler catches it.
     */
    private void convertSystemRemindToTask(SystemScheduleVO vo, Task task) throws IOException {
        task.subject = vo.getSubject();
        if (StringUtil.isNotNullOrEmpty(vo.getStartTime())) {
            task.startTime = Long.valueOf(vo.getStartTime());
            task.dueTime = task.startTime;
        }
        if (StringUtil.isNotNullOrEmpty(vo.getImage())) {
            task.stampType = TaskStampType.PHOTO;
            String fileName = "Sys_Re_" + vo.getId();
            File file = new File(Config.getStampTempPath() + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }
            jsonService.downloadFile(vo.getImage(), file);
            task.stampValue = fileName;
        }
        task.dataHash = Integer.valueOf(vo.getId());
        task.place = vo.getPlace();
        if(vo.getPlaceLatitude() != null) {
        	task.placeLatitude = Double.valueOf(vo.getPlaceLatitude());
        }
        if(vo.getPlaceLongitude() != null) {
        	task.placeLongitude = Double.valueOf(vo.getPlaceLongitude());
        }
    }

	/**
	 * Applies every server setting to the local Setting values. Boolean settings are on only for
	 * the exact text "true", so a missing value switches a setting off rather than keeping it. The
	 * server version is written last, after which ProcessSyncConfig sees both sides at the same
	 * version.
	 */
	public static void syncUserConfigInfo(Context context, UserConfigVO uc) {
		if (uc.getKeepInStatusBar() != null
				&& "true".equals(uc.getKeepInStatusBar())) {
			Setting.setKeepInStatusBar(context, true);
			NotificationUtil.showRemindMainNotice(context, false);
		} else {
			NotificationUtil.cancelRemindMainNotice(context);
			Setting.setKeepInStatusBar(context, false);
		}
		if (uc.getAutoPopRemind() != null
				&& "true".equals(uc.getAutoPopRemind())) {
			Setting.setRemind(context, true);
		} else {
			Setting.setRemind(context, false);
		}
		if (uc.getPopOnLockScreen() != null
				&& "true".equals(uc.getPopOnLockScreen())) {
			Setting.setPopLockscreen(context, true);
		} else {
			Setting.setPopLockscreen(context, false);
		}
		if (uc.getOnlyWifiSyncImage() != null
				&& "true".equals(uc.getOnlyWifiSyncImage())) {
			Setting.setSyncPhotos(context, true);
		} else {
			Setting.setSyncPhotos(context, false);
		}
		if (uc.getCallPutOff() != null && "true".equals(uc.getCallPutOff())) {
			Setting.setCallRemind(context, true);
		} else {
			Setting.setCallRemind(context, false);
		}
		if (StringUtil.isNotNullOrEmpty(uc.getRemindRingType())
				&& StringUtil.isNotNullOrEmpty(uc.getRemindRingName())) {
			RemindRing.RingType type;
			// Ring type ordinals other than System and Music all map to AppResource.
			if (Integer.parseInt(uc.getRemindRingType()) == RemindRing.RingType.System
					.ordinal()) {
				type = RemindRing.RingType.System;
			} else if (Integer.parseInt(uc.getRemindRingType()) == RemindRing.RingType.Music
					.ordinal()) {
				type = RemindRing.RingType.Music;
			} else {
				type = RemindRing.RingType.AppResource;
			}
			String title = uc.getRemindRingName();
			String path = uc.getRemindRingPath();
			RemindRing remindRing = RemindRingUtil.getRemindRing(context, type,
					path, title);
			Setting.setRemindRing(context, remindRing);
		}
		if (StringUtil.isNotNullOrEmpty(uc.getRingType())) {
			Setting.setRingVibrate(context, Integer.parseInt(uc.getRingType()));
		}
		if (uc.getRingOnMute() != null && "true".equals(uc.getRingOnMute())) {
			Setting.setNewRingingInSilent(context, true);
		} else {
			Setting.setNewRingingInSilent(context, false);
		}
		if (uc.getRingAsc() != null && "true".equals(uc.getRingAsc())) {
			Setting.setNewRingRiseEnabled(context, true);
		} else {
			Setting.setNewRingRiseEnabled(context, false);
		}
		if (StringUtil.isNotNullOrEmpty(uc.getBirthdayTime())) {
			int bt = Integer.parseInt(uc.getBirthdayTime());
			// A birthday lead of 0 is stored as 7 days; the holiday lead below turns 0 into 3 in
			// the same way.
			if (bt == 0) {
				bt = 7;
			}
			Setting.setVisableImportantDayRemindDays(context, bt);
		}
		// The holiday lead is only read when holidays are switched on; switching them off leaves
		// the stored lead as it was.
		if (uc.getHoliday() != null && "true".equals(uc.getHoliday())) {
			Setting.setHolidayEnabled(context, true);
			if (StringUtil.isNotNullOrEmpty(uc.getHolidayTime())) {
				int ht = Integer.parseInt(uc.getHolidayTime());
				if (ht == 0) {
					ht = 3;
				}
				Setting.setVisableHolidayRemindDays(context, ht);
			}
		} else {
			Setting.setHolidayEnabled(context, false);
		}
		if (uc.getIsUpgrade() != null) {
			Setting.setUpgradeAuto(context, Boolean.valueOf(uc.getIsUpgrade()));
		}

		if (StringUtil.isNotNullOrEmpty(uc.getRing())) {
			Setting.setNewRingWay(context, Integer.valueOf(uc.getRing()));
		}

		if ("true".equals(uc.getVibration())) {
			Setting.setNewVibratingEnabled(context, true);
		} else {
			Setting.setNewVibratingEnabled(context, false);
		}

		if (StringUtil.isNotNullOrEmpty(uc.getVolume())) {
			Setting.setNewRingVolume(context, Integer.valueOf(uc.getVolume()));
		}

		if ("true".equals(uc.getAutoSleep())) {
			Setting.setAirplaneMode(context, true);
		} else {
			Setting.setAirplaneMode(context, false);
		}

		if ("true".equals(uc.getIsDropdownAdd())) {
			Setting.setAddRemindByPull(context, true);
		} else {
			Setting.setAddRemindByPull(context, false);
		}

		if (StringUtil.isNotNullOrEmpty(uc.getSleepStartTime())) {
			Setting.setAirplaneStartTime(context,
					Long.valueOf(uc.getSleepStartTime()));
		}

		if (StringUtil.isNotNullOrEmpty(uc.getSleepEndTime())) {
			Setting.setAirplaneEndTime(context,
					Long.valueOf(uc.getSleepEndTime()));
		}

		// Credit card reminding is only changed when the server sends a value; other toggles above
		// are switched off when their value is missing.
		if (StringUtil.isNotNullOrEmpty(uc.getCreditCardRemind())) {

			Setting.setGeneratedpayOff(context,
					"true".equals(uc.getCreditCardRemind()));
		}
		Setting.setConfigServerVersion(context, Integer.valueOf(uc.getVersion()));
	}

	/**
	 * Base of every handler: subclasses supply the JSON phase and the XMPP phase, and run drives
	 * the record through its statuses. Each instance handles one attempt on a pool thread; a retry
	 * is a new instance created by processTask from the requeued id.
	 */
	private abstract class ProcessBaseThread extends Thread {
		protected TaskWithServer task;
		/**
		 * Set in the finally block of run whatever the outcome, and read by processTask through
		 * isFinish.
		 */
		private boolean isEnd = false;

		public ProcessBaseThread(TaskWithServer task) {
			this.task = task;
		}

		private Integer getJsonedStatus() {
			return ITaskWithServerDBService.Status.PushedToJsonServer.ordinal();
		}

		private Integer getXmppedStatus() {
			return ITaskWithServerDBService.Status.PushedToXmppServer.ordinal();
		}

		/**
		 * Hook called only after the XMPP phase is confirmed and the record has been saved as
		 * PushedToXmppServer; the image update handler uses it to queue a photo upload.
		 */
		protected void afterFinish() {
		}

		public boolean isFinish() {
			return isEnd;
		}

		protected abstract boolean processJson();

		protected abstract void processXmpp(
				IXmppCommandCallback xmppCommandCallback);

		/**
		 * A New record runs the JSON phase; success saves PushedToJsonServer and continues
		 * straight into the XMPP phase in the same call, while failure sleeps 30 seconds and
		 * requeues the id with the status still New. A record already at PushedToJsonServer, as
		 * resumed by initTask or after an XMPP retry, skips the JSON phase.
		 */
		public void run() {
			try {
				// A record without a status is dropped here and not retried.
				if (task.getStatus() == null) {
					return;	
				}
				if (task.getStatus() == ITaskWithServerDBService.Status.New
						.ordinal()) {
					boolean ret = processJson();
					if (ret) {
						task.setStatus(getJsonedStatus());
						taskWithServerService.updateTask(task);
					} else {
						try {
							Thread.sleep(30000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						addTask(task.getId());
					}
				}
				if (task.getStatus() == ITaskWithServerDBService.Status.PushedToJsonServer
						.ordinal()) {
					// The confirmation can arrive after broadcastCommand returns, so the flag is
					// atomic and gets one 5-second grace wait before the send is judged.
					final AtomicBoolean flag = new AtomicBoolean(false);
					processXmpp(new IXmppCommandCallback() {

						@Override
						public void commandSendedToServer() {
							flag.set(true);
						}
					});
					if (!flag.get()) {
						try {
							Thread.sleep(5000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					// On success the record's key is released from taskMap, so a new record with
					// the same type and key can be queued. On failure failCount grows and the id
					// goes back on the main queue with the status still PushedToJsonServer, so the
					// retry only repeats the XMPP phase.
					if (flag.get()) {
						task.setStatus(getXmppedStatus());
						taskWithServerService.updateTask(task);
						if (task.getKey() != null) {
							Map<String, Integer> tmap = taskMap
									.get(task.getType());
							if (tmap != null)
								tmap.remove(task.getKey());
						}
						afterFinish();
					} else {
						failCount = failCount + 1;
						addTask(task.getId());
					}
				}
			} catch (Throwable t) {
				// Any exception, including one from a non-numeric key, ends this attempt without
				// requeueing; the row keeps its last saved status and is only resumed by initTask
				// on the next start.
				t.printStackTrace();
			} finally {
				isEnd = true;
				ProcessObject po = new ProcessObject();
				po.key = task.getKey();
				po.type = task.getType();
				if (taskHash.containsKey(po)) {
					taskHash.remove(po);
				}
			}
		}
	}

	/**
	 * Accepts on the server, then fetches the friend's client record and adds or updates the local
	 * friend. A client record that cannot be fetched turns success into failure, so the whole JSON
	 * phase, the accept call included, runs again after the wait.
	 */
	private class ProcessFriendAcceptTaskThread extends ProcessBaseThread {
		public ProcessFriendAcceptTaskThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			boolean ret = jsonService.acceptFriend(meId, fid);
			if (ret) {
				ClientVO cvo = jsonService.getClientById(fid);
				if (cvo != null) {
					Friend f = friendService.getFriendByServerId(cvo.getId());
					if (f == null) {
						f = FriendManager.convertClientVO2Friend(cvo);
						friendService.addFriend(f, attendeeService);
					} else {
						FriendManager.convertClientVO2Friend(f, cvo);
						friendService.updateFriend(f);
					}
				} else {
					ret = false;
				}
			}
			return ret;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(fid);
			xmppClient.broadcastCommand(
					task.getSerialNumber(),
					toList,
					FriendManager.FriendActions.ACCEPT_FRIEND.action,
					xmppCommandCallback);
		}
	}

	/**
	 * After a successful reject, the reason is stored as a server user message and the record's
	 * content becomes that message id, or "-1" if storing failed. The record is saved at once, so
	 * a retried XMPP phase sends "<id> <action>" rather than the reason text.
	 */
	private class ProcessFriendRejectTaskThread extends ProcessBaseThread {
		public ProcessFriendRejectTaskThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			boolean ret = jsonService.rejectFriend(meId, fid);
			if (ret) {
				UserMessageVO userMessageVO = new UserMessageVO();
				userMessageVO.setContent(task.getContent());
				userMessageVO = jsonService.addUserMessage(userMessageVO);
				if (userMessageVO != null) {
					task.setContent(userMessageVO.getId());
					taskWithServerService.updateTask(task);
				} else {
					task.setContent("-1");
					taskWithServerService.updateTask(task);
				}
			}
			return ret;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(fid);
			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					task.getContent() + " "
							+ FriendManager.FriendActions.REJECT_FRIEND.action,
					xmppCommandCallback);
		}
	}

	/**
	 * Same steps as the reject handler with a friend request: the greeting becomes a server
	 * message whose id, or "-1", is what the friend receives in the command.
	 */
	private class ProcessFriendRequestTaskThread extends ProcessBaseThread {
		public ProcessFriendRequestTaskThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			boolean ret = jsonService.requestFriend(meId, fid);
			if (ret) {
				UserMessageVO userMessageVO = new UserMessageVO();
				userMessageVO.setContent(task.getContent());
				userMessageVO = jsonService.addUserMessage(userMessageVO);
				if (userMessageVO != null) {
					task.setContent(userMessageVO.getId());
					taskWithServerService.updateTask(task);
				} else {
					task.setContent("-1");
					taskWithServerService.updateTask(task);
				}
			}
			return ret;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(fid);
			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					task.getContent() + " "
							+ FriendManager.FriendActions.REQUEST_FRIEND.action,
					xmppCommandCallback);
		}
	}

	/**
	 * Collects stamp attachments during a full schedule download and fetches them on its own
	 * thread once started. Entries whose schedule is not stored locally are skipped, and a failed
	 * download leaves its task unchanged. When it ends, the downloading flag is cleared and the
	 * field released, so initTask no longer requeues the download.
	 */
	private class DownloadMyTasksImages extends Thread {
		/**
		 * A plain list: all additions happen in ProcessScheduleDownloadSchedule before start, and
		 * run only reads it afterwards.
		 */
		List<ScheduleAttachmentVO> savos = new ArrayList<ScheduleAttachmentVO>();

		public DownloadMyTasksImages() {
			super("DownloadMyTasksImages");
		}

		public void addTask(ScheduleAttachmentVO savo) {
			savos.add(savo);
		}

		@Override
		public void run() {
			try {
				for (ScheduleAttachmentVO savo : savos) {
					try {
						Long sid = Long.valueOf(savo.getScheduleId());
						Task task = taskService.getByServerId(sid);
						if (task == null) {
							continue;
						}
						String path = Config.getStampTempPath();
						String fileName = savo.getOriginalFilename();
						// Same naming rule as downloadTaskTheme: the original file name up to its
						// first dot, so both write the same local file for one attachment.
						int pos = fileName.indexOf('.');
						if (pos != -1) {
							fileName = fileName.substring(0, pos);
						}
						File localFile = new File(path
								+ File.separator
								+ fileName);
						boolean ret = jsonService.downloadFile(
								savo.getUri(), localFile);
						if (ret) {
							if (task != null) {
								if (task.stampType == TaskStampType.PHOTO) {//如果是本地图片
									task.stampValue = fileName;
									taskService.updateTask(task);
									taskService.refreshTasks();
								}
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
					}
				}
			} finally {
				Setting.setIsDownloadingMyTasks(context, false);
				downloadMyTaskImages = null;
			}
		}
	}

	/**
	 * Fetches a schedule created on the user's other device and inserts it, or overwrites the
	 * local row with the same server id while keeping its local id. The mold is set to 2. A failed
	 * fetch returns false and is retried after the wait.
	 */
	private class ProcessScheduleAddTaskFromOtherDeviceThread extends
			ProcessBaseThread {
		public ProcessScheduleAddTaskFromOtherDeviceThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			Long scheduleId = Long.valueOf(key);
			ScheduleVO svo = jsonService.getSchedule(scheduleId);
			if (svo != null) {
				Task t = taskService.getByServerId(scheduleId);
				Task nt = convertScheduleVOToTask(context, taskService,
						friendService, PushManager.this, meId, svo, false);
				nt.molds = 2;
				if (t == null) {
					taskService.addTask(nt);
				} else {
					nt.taskId = t.taskId;
					taskService.updateTask(nt);
				}
				taskService.refreshTasks();
				return true;
			} else {
				return false;
			}
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			xmppCommandCallback.commandSendedToServer();
		}
	}

	/**
	 * Stores the photo of a partner who is not a friend in the friend-photo directory under the
	 * client id, skipping the download when the local MD5 equals the server's. It always returns
	 * true, so an error is printed and not retried.
	 */
	private class ProcessDownloadNotMyFriendPhoto extends ProcessBaseThread {
		public ProcessDownloadNotMyFriendPhoto(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			try {
				Long clientServerId = Long.valueOf(task.getKey());
				ClientVO clientVO = jsonService.getClientById(clientServerId);
				if (clientVO != null && clientVO.getPhotoUri() != null) {
					String photoPath = Config.getFriendPhotoPath()
							+ File.separator + task.getKey();
					File photoFile = new File(photoPath);
					boolean needdownload = true;
					if (photoFile.exists()) {
						String localMd5 = DigestUtils.md5Hex(photoFile);
						if (localMd5.equals(clientVO.getPhotoMd5())) {
							needdownload = false;
						}
					} else {
						photoFile.createNewFile();
					}
					if (needdownload) {
						// The download path is the fixed attachment endpoint plus the client id,
						// not the URI from the client record; an empty file left by a failed
						// download is removed.
						if (!jsonService.downloadFile("/attachment/getClientPhoto/"
								+ task.getKey(), photoFile) && photoFile.length() == 0) {
							photoFile.delete();
						}
					}
				}
			} catch (Throwable t) {
				t.printStackTrace();
			}
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			xmppCommandCallback.commandSendedToServer();
		}
	}

    /**
     * Creates the local schedule on the server, saves the returned server id locally, and then
     * pushes its photo, notes and partners as separate calls whose results are not checked.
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
            // A row that already has a server id counts as created, so a retry after a failed XMPP
            // phase or a restart does not create a second server copy.
            if (t.serverId != null && t.serverId.longValue() > 0) {
                result = true;
            } else {
                ScheduleVO vo = convertTaskToScheduleVO(t, meId);
                vo = jsonService.addSchedule(vo);
                if (vo != null) {
                    t.serverId = Long.valueOf(vo.getId());
                    // 更新ID到本地
                    taskService.updateServerAndCreator(t.taskId,
                            Long.valueOf(vo.getId()), meId);
                    if (t.stampType != null
                            && t.stampType == TaskStampType.PHOTO
                            && StringUtil.isNotNullOrEmpty(t.stampValue)) {
                        // The photo upload goes to the Wi-Fi queue when photos sync only on Wi-Fi
                        // and Wi-Fi is off; otherwise it goes to the main queue.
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

        /**
         * Sends the add notice to meId and a partner-change notice to the attendees; both sends
         * share the callback, so either confirmation marks the phase as done. The schedule's queue
         * head is then polled, and if another record is at the head the exception ends the
         * attempt.
         */
        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            String key = task.getKey();
            Long tid = Long.valueOf(key);
            List<Long> toList = new ArrayList<Long>();
            toList.add(meId);
            Task t = taskService.getTaskById(tid, false, true);
            xmppClient
                    .broadcastCommand(task.getSerialNumber(),
                            toList,
                            t.serverId
                                    + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_ADD_SCHEDULE",
                            callback);
            // getToList adds meId last, so it is removed here to address only the attendees.
            toList = getToList(t);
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
     * Handles a partner-change notice for a schedule keyed by server id. If the row exists, a
     * non-owner who is no longer a server partner has it deleted, and otherwise the attendees are
     * rebuilt from the server. If the row is missing, the whole schedule is fetched and inserted
     * as an invitation.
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

                    if (partnerMe == null) {
                        updateRemind = false;
                        // The delete and refresh are posted to the main looper, so this handler
                        // returns before they run; no notice is shown if the row was already
                        // marked DELETED.
                        new Handler(context.getMainLooper())
                                .post(new Runnable() {
                                    @Override
                                    public void run() {
                                        taskService.deleteTaskReally(ct.taskId);
                                        taskService.refreshTasks();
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
                    // A failed partner fetch leaves an empty list, which is still written through
                    // createOrUpdateAttendee.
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
                                    attendee.serverId = part.getPartnerId();
                                }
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
                    // Any lookup result other than an empty list, including null, ends the step as
                    // done without inserting, acknowledging or notifying.
                    if (ts == null || ts.size() != 0) {
                        return true;
                    }
                    t.isNotifyed = true;
                    taskService.addTask(t);
                    taskService.refreshTasks();
                }
                // The received acknowledgement is queued only after a real insert, so the creator
                // hears about each invitation once from this device.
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
            callback.commandSendedToServer();
        }
    }

    /**
     * Marks the user's own partner entry as received on the server and then notifies the
     * schedule's creator. Server errors are printed and still count as success. If the schedule is
     * not stored locally, no command is sent and the phase reports success.
     */
    private class ProcessScheduleHasReceived extends ProcessBaseThread {

        public ProcessScheduleHasReceived(TaskWithServer task) {
            super(task);
        }

        @Override
        protected boolean processJson() {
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

    /**
     * No server call; only the creator is notified, and a missing local row completes without
     * sending anything.
     */
    private class ProcessScheduleHasReaded extends ProcessBaseThread {

        public ProcessScheduleHasReaded(TaskWithServer task) {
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
                xmppClient.broadcastCommand(task.getSerialNumber(), toList,
                        tid + " com.dalbemex.danke.reminder.INTENT_SCHEUDLE_HAS_READED",
                        callback);
            } else {
                callback.commandSendedToServer();
            }
        }

    }

    /**
     * No server call; only the creator is told the reminder fired, and a missing local row
     * completes without sending anything.
     */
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
     * Removes the local row for the server id if there is one; always succeeds and needs no XMPP
     * send.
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
     * Replaces the local notes of the schedule with the server's items and marks the row as
     * notified; when the server has no item list, the notes are cleared.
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
     * Brings the local photo stamp in line with the server. When the MD5s differ, the old file is
     * deleted and the new one fetched now or deferred to the Wi-Fi queue under the Wi-Fi-only
     * photo setting; the stamp type and value are then copied from the server either way.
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
                if (vo.getStampType() != null) {
                    t.stampType = TaskStampType.getTaskStamp(vo.getStampType());
                } else {
                    t.stampType = null;
                }
                t.stampValue = vo.getStampValue();
                // Content "true" means the change came from the user's own account, so the row is
                // not flagged as notified; the other invite update handlers use the same rule.
                boolean isFromOtherDevice = false;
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
     * Imports every server schedule of the user that is not yet stored locally, as INVITED rows
     * that are not yet notified; existing rows are left alone. Images follow on a
     * DownloadMyTasksImages thread, and start and end broadcasts bracket the import. It returns
     * true even when the list cannot be fetched.
     */
    private class ProcessScheduleDownloadSchedule extends ProcessBaseThread {

        public ProcessScheduleDownloadSchedule(TaskWithServer task) {
            super(task);
        }

        @Override
        protected boolean processJson() {
            context.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_START_DOWNLOAD_MYSCHEDULE"));
            List<ScheduleVO> vos = jsonService.getMySchedule(meId);
            if (vos != null) {
                // Created before the conversions so that convertScheduleVOToTask, called with
                // asynchronous images, queues its attachments on it; it is started only after the
                // loop has finished adding.
                downloadMyTaskImages = new DownloadMyTasksImages();
                for (ScheduleVO vo : vos) {
                    Task t = taskService.getByServerId(Long.valueOf(
                            vo.getId()));
                    if (t == null) {
                        t = convertScheduleVOToTask(context, taskService,
                                friendService, PushManager.this, meId, vo, true);
                        t.molds = TaskMolds.INVITED.getValue();
                        t.isNotifyed = false;
                        taskService.addTask(t);
                    }
                }
                taskService.normalizeTasksDueDate();
                taskService.refreshTasks();
                downloadMyTaskImages.start();
            }
            context.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_END_DOWNLOAD_MYSCHEDULE"));
            return true;
        }

        @Override
        protected void processXmpp(IXmppCommandCallback callback) {
            callback.commandSendedToServer();
        }
    }

    /**
     * With content "true" the schedule is deleted on the server and a failure is retried;
     * otherwise the user's partner feedback becomes "delete", which getRejectUserSet then counts
     * as having left. The XMPP notice goes to meId only.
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
            if ("true".equals(isOwnerStr)) {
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
            List<Long> tl = new ArrayList<Long>();
            tl.add(meId);
            xmppClient.broadcastCommand(task.getSerialNumber(), tl, task.getKey()
                    + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_DELETE_SCHEDULE",
                    callback);
        }
    }

	/**
	 * Refreshes a schedule changed by its owner. Missing on the server means retry; missing
	 * locally means nothing to do. The converted row keeps the local id, and for a change from
	 * someone else the local status is kept and the row marked notified.
	 */
	private class ProcessScheduleInviteUpdateTaskThread extends ProcessBaseThread {

		public ProcessScheduleInviteUpdateTaskThread(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean success = false;
			String key = task.getKey();
			Long scheduleId = Long.valueOf(key);
			ScheduleVO schedule = jsonService.getSchedule(scheduleId);
			if (schedule != null) {
				Task t = taskService.getByServerId(scheduleId);
				if (t == null) {
					success = true;
				} else {
					boolean isFromOtherDevice = false;
					if (StringUtil.isNotNullOrEmpty(task.getContent())) {
						isFromOtherDevice = Boolean.valueOf(task.getContent());
					}
					Task nt = convertScheduleVOToTask(context, taskService, friendService, PushManager.this, meId, schedule, false);
					nt.taskId = t.taskId;
					if (!isFromOtherDevice) {
						nt.isNotifyed = true;
						nt.status = t.status;
					}
					taskService.updateTask(nt);
					taskService.refreshTasks();
					if (nt.status != TaskStatus.DELETED.getValue()) {
						NotificationUtil.showRemindHasChanged(context, t.taskId);
					}
					success = true;
				}
			}
			return success;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * Copies only the subject from the server; a missing local row or a failed fetch still counts
	 * as done.
	 */
	private class ProcessScheduleInviteUpdateSubject extends ProcessBaseThread {

		public ProcessScheduleInviteUpdateSubject(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			{
				Long scheduleId = Long.valueOf(key);
				Task t = taskService.getByServerId(scheduleId);
				if (t != null) {
					ScheduleVOForSubject svs = jsonService.getScheduleSubject(scheduleId);
					if (svs != null) {
						t.subject = svs.getSubject();
						boolean isFromOtherDevice = false;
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
	 * Copies the time, reminder lead, ring and repeat settings from the server onto the local row.
	 * Nullable flags are copied only when present, while the other fields are overwritten even
	 * with null.
	 */
	private class ProcessScheduleInviteUpdateTimeAndRing extends ProcessBaseThread {

		public ProcessScheduleInviteUpdateTimeAndRing(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			{
				Long scheduleId = Long.valueOf(key);
				Task t = taskService.getByServerId(scheduleId);
				if (t != null) {
					ScheduleVOForTimeAndRing svtar = jsonService.getScheduleTimeAndRing(scheduleId);
					if (svtar != null) {
						if (svtar.getIsVibrate() != null) {
							t.isVibrate = svtar.getIsVibrate();
						}
						t.lunarDay = svtar.getLunarDay();
						t.lunarIsLeap = svtar.getLunarIsLeap();
						t.lunarMonth = svtar.getLunarMonth();
						t.lunarYear = svtar.getLunarYear();
						if (svtar.getPreIsCustom() != null) {
							t.preIsCustom = svtar.getPreIsCustom();
						}
						t.preUnit = svtar.getPreUnit();
						t.preCount = svtar.getPreValue();
						if (svtar.getRingInSilent() != null) {
							t.ringInSilent = svtar.getRingInSilent();
						}
						if (svtar.getRingIsRise() != null) {
							t.ringIsRise = svtar.getRingIsRise();
						}
						t.ringVolume = svtar.getRingVolume();
						t.ringWay = svtar.getRingWay();
						if (svtar.getSelectDateType() == 1) {
							t.isLunar = true;
						} else {
							t.isLunar = false;
						}
						t.sleepTimeType = svtar.getSleeptimeType();
						t.solarDay = svtar.getSolarDay();
						t.solarMonth = svtar.getSolarMonth();
						t.solarYear = svtar.getSolarYear();
						t.startTime = svtar.getStartTime();
						t.status = svtar.getStatus();
						if (svtar.getIsIgnoreYear() != null) {
							t.birthIgnore = svtar.getIsIgnoreYear();
						}
						if (svtar.getIsImportantDay() != null) {
							t.isImportantDay = svtar.getIsImportantDay();
						}
						// A repeat is created if the row has none; its end type and end key are
						// only replaced when the server sends an end type.
						if (svtar.getRepeat_type() != null) {
							if (t.repeat == null) {
								t.repeat = new Repeat();
							}
							t.repeat.setType(RepeatEnum.getRepeat(svtar.getRepeat_type()));
							t.repeat.setRepeatKey(svtar.getRepeat_key());
							t.repeat.setRate(svtar.getRepeat_rate());
							t.repeat.setIsCustom(svtar.getRepeatIsCustom());
							if (svtar.getEndType() != null) {
								t.repeat.setEndType(EndType.getEndType(svtar.getEndType()));
								t.repeat.setEndKey(svtar.getEndTime());
							}
						}
						if (svtar.getRemindRingType() != null) {
							int typeIndex = svtar.getRemindRingType();
							if (typeIndex >= 0 && typeIndex < RemindRing.RingType.values().length) {
								t.remindRing = RemindRingUtil.getRemindRing(context, RemindRing.RingType.values()[typeIndex], svtar.getRemindRingPath(), svtar.getRemindRingName());
							}
						}
						// Same next-occurrence rule as convertScheduleVOToTask: dueTime only
						// changes if the new one lies in the future.
						if (t.startTime != null) {
							t.startTime = TaskUtil.getTaskNextStartTime(t, System.currentTimeMillis());
							Long dueTime = TaskUtil.getTaskDueTime(t);
							if (dueTime != null && dueTime > System.currentTimeMillis()) {
								t.dueTime = dueTime;
							}
						} else {
							t.dueTime = null;
						}
						boolean isFromOtherDevice = false;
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
	 * Copies place, coordinates, location reminder time and flag from the server; a missing local
	 * row or failed fetch counts as done.
	 */
	private class ProcessScheduleInviteUpdateLocation extends ProcessBaseThread {

		public ProcessScheduleInviteUpdateLocation(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			{
				Long scheduleId = Long.valueOf(key);
				Task t = taskService.getByServerId(scheduleId);
				if (t != null) {
					ScheduleVOForLocation svl = jsonService.getScheduleLocation(t.serverId);
					if (svl != null) {
						t.place = svl.getPlace();
						t.placeLatitude = svl.getPlaceLatitude();
						t.placeLongitude = svl.getPlaceLongitude();
						t.lrTime = svl.getLrTime();
						// Boolean.TRUE.equals treats a missing server flag as false.
						t.locationReminde = Boolean.TRUE.equals(svl.getLocationReminde());
						boolean isFromOtherDevice = false;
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
	 * For the owner the server status is used; for a partner it is the partner's own feedback
	 * mapped through TaskStatus.valueOf, with "delete" ignored. The row is saved and refreshed
	 * even when neither source supplied a value.
	 */
	private class ProcessScheduleInviteUpdateStatus extends ProcessBaseThread {

		public ProcessScheduleInviteUpdateStatus(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			{
				Long scheduleId = Long.valueOf(key);
				Task t = taskService.getByServerId(scheduleId);
				if (t != null) {
					if (t.isOwner) {
						ScheduleVOForStatus svs = jsonService.getScheduleStatus(scheduleId);
						if (svs != null) {
							t.status = svs.getStatus();
						}
					} else {
						SchedulePartnerVO spv = jsonService.getPartnerByScheduleIdAndParnterId(scheduleId, meId);
						if (spv != null && StringUtil.isNotNullOrEmpty(spv.getFeedback()) && !spv.getFeedback().equals("delete")) {

							t.status = TaskStatus.valueOf(spv.getFeedback()).getValue();
						}
					}
					taskService.updateTask(t);
					taskService.refreshTasks();
					if (t.status != TaskStatus.DELETED.getValue()) {
						NotificationUtil.showRemindHasChanged(context, t.taskId);
					}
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
	 * Pushes local notes to the server, but only when this record heads the schedule's queue or no
	 * queue exists; otherwise it returns false and waits its turn. A task without a server id also
	 * returns false and is retried.
	 */
	private class ProcessScheduleItemChangeTaskThread extends ProcessBaseThread {

		public ProcessScheduleItemChangeTaskThread(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean success = false;
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			// only handled when this task is at the head of the schedule's sequence queue
			Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
			if (boundTaskQueue == null || task.getId().equals(boundTaskQueue.peek())) {
				Task t = taskService.getTaskById(tid, true, false);
				if (t.serverId != null) {
					List<Notes> ns = t.notes;
					ScheduleVOForItems svo = new ScheduleVOForItems();
					svo.setId(t.serverId);
					List<ScheduleVOForItems.ScheduleItemVO> vos = new ArrayList<ScheduleVOForItems.ScheduleItemVO>();
					if (ns != null && ns.size() > 0) {
						for (Notes n : ns) {
							ScheduleVOForItems.ScheduleItemVO vo = new ScheduleVOForItems.ScheduleItemVO();
							vo.setContent(n.title);
							vo.setCreateTime(n.createTime);
							vos.add(vo);
						}
						svo.setItems(vos);
					}
					success = jsonService.updateScheduleItems(svo);
				}
			}
			return success;
		}

		/**
		 * Notifies the attendees and meId, then polls this record off the head of the schedule's
		 * queue so the next edit of that schedule can run.
		 */
		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			Task t = taskService.getTaskById(tid, false, true);
			List<Long> toList = getToList(t);
			if (toList.size() > 0) {
				xmppClient.broadcastCommand(task.getSerialNumber(), toList, t.serverId + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_ITEM_CHANGE", callback);
			} else {
				callback.commandSendedToServer();
			}
			Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
			if (boundTaskQueue != null && task.getId().equals(boundTaskQueue.peek())) {
				boundTaskQueue.poll();
			}
		}
	}

	/**
	 * Sends the local attendee list to the server and warns partners who were removed locally.
	 * Those removed partners are notified from the JSON phase and remembered in oldPartner, so the
	 * regular notice in the XMPP phase leaves them out.
	 */
	private class ProcessSchedulePartnerChangeTaskThread extends ProcessBaseThread {

		/**
		 * Server partners no longer among the local attendees, found in the JSON phase of this
		 * instance and excluded from the regular notice.
		 */
		private List<Long> oldPartner;

		public ProcessSchedulePartnerChangeTaskThread(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
			boolean success;
			// Not at the head of the schedule's queue: fail now and try again after the wait.
			if (boundTaskQueue != null && !task.getId().equals(boundTaskQueue.peek())) {
				success = false;
			} else {
				Task t = taskService.getTaskById(tid, false, true);
				if (t == null) {
					success = true;
				} else if (t.serverId == null) {
					success = false;
				} else {
					ScheduleVOForPartners svp = jsonService.getSchedulePartners(t.serverId);
					if (svp == null) {
						success = false;
					} else {
						// partners known to the server that are no longer attendees locally
						List<ScheduleVOForPartners.SchedulePartnerVO> partners = svp.getPartners();
						Set<Long> ts = new HashSet<Long>();
						if (partners != null && partners.size() > 0) {
							for (ScheduleVOForPartners.SchedulePartnerVO partner : partners) {
								if (partner.getPartnerId() != null && (partner.getFeedback() == null || !partner.getFeedback().equals("delete"))) {
									ts.add(partner.getPartnerId());
								}
							}
						}
						List<Attendee> atts = t.attendees;
						ScheduleVOForPartners nsvp = new ScheduleVOForPartners();
						nsvp.setId(t.serverId);
						List<ScheduleVOForPartners.SchedulePartnerVO> nPartners = new ArrayList<ScheduleVOForPartners.SchedulePartnerVO>();
						if (atts != null && atts.size() > 0) {
							for (Attendee att : atts) {
								ScheduleVOForPartners.SchedulePartnerVO partner = new ScheduleVOForPartners.SchedulePartnerVO();
								partner.setName(att.name);
								if (att.friend != null) {
									partner.setPartnerId(Long.valueOf(att.friend.getServerId()));
									ts.remove(Long.valueOf(att.friend.getServerId()));
								}
								if (att.status != null) {
									partner.setStatus(att.status.getValue());
								}
								nPartners.add(partner);
							}
							nsvp.setPartners(nPartners);
						}
						List<Long> tl = new ArrayList<Long>();
						tl.addAll(ts);
						// Example: server partners 3, 4 and 5 without delete feedback and local
						// friends 3 and 5 leave ts = {4}; user 4 gets the change notice at once
						// with a new serial and no callback, and processXmpp later leaves 4 out.
						success = jsonService.updateSchedulePartners(nsvp);
						if (tl.size() > 0) {
							oldPartner = tl;
							xmppClient.broadcastCommand(UUID.randomUUID().toString(), tl, t.serverId + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_PARTNER_CHANGE", null);
						}
					}
				}
			}
			return success;

		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			{
				Task t = taskService.getTaskById(tid, false, true);
				if (t != null) {
					List<Long> toList = getToList(t);
					if (oldPartner != null) {
						toList.removeAll(oldPartner);
					}
					if (toList.size() > 0) {
						xmppClient.broadcastCommand(task.getSerialNumber(), toList, t.serverId + " com.dalbemex.danke.reminder.INTENT_SCHEDULE_PARTNER_CHANGE", callback);
					} else {
						callback.commandSendedToServer();
					}
				} else {
					callback.commandSendedToServer();
				}
			}
			Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
			if (boundTaskQueue != null && task.getId().equals(boundTaskQueue.peek())) {
				boundTaskQueue.poll();
			}
		}
	}

	/**
	 * Sends the local stamp type and value to the server without a file; whether the photo itself
	 * must be uploaded is decided in afterFinish. A missing local row counts as done, and a row
	 * without a server id has its sync record deleted.
	 */
	private class ProcessScheduleUpdateImage extends ProcessBaseThread {

		public ProcessScheduleUpdateImage(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean success = false;
			String key = task.getKey();
			{
				Long tid = Long.valueOf(key);
				Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
				if (boundTaskQueue == null || task.getId().equals(boundTaskQueue.peek())) {
					Task t = taskService.getTaskById(tid);
					if (t == null) {
						return true;
					} else {
						if (t.serverId == null) {
							taskWithServerService.deleteTask(task.getId());
						} else {
							ScheduleVOForImage vo = jsonService.getScheduleImage(t.serverId);
							if (vo != null) {
								if (t.stampType != null) {
									vo.setStampType(t.stampType.getValue());
								} else {
									vo.setStampType(null);
								}
								vo.setStampValue(t.stampValue);
								success = jsonService.updateScheduleImage(vo, null);
							}
						}
					}
				}
			}
			return success;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String isSendNotity = task.getContent();
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			{
				Task t = taskService.getTaskById(tid, false, true);
				if (t != null) {
					List<Long> toList;
					// Attendees are told only when content is "true" and the user created the
					// schedule; otherwise only meId receives the notice.
					if (TRUE.equals(isSendNotity) && t.creator != null && t.creator.longValue() == meId.longValue()) {
						toList = getToList(t);
					} else {
						toList = new ArrayList<Long>();
						toList.add(meId);
					}
					xmppClient.broadcastCommand(task.getSerialNumber(), toList, t.serverId + " com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_IMAGE", callback);
				} else {
					callback.commandSendedToServer();
				}
			}
			Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
			if (boundTaskQueue != null && task.getId().equals(boundTaskQueue.peek())) {
				boundTaskQueue.poll();
			}
		}

		/**
		 * Runs after the change notice is confirmed: compares the MD5s and queues the photo upload
		 * on the Wi-Fi or main queue according to the photo sync setting.
		 */
		@Override
		protected void afterFinish() {
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			Task t = taskService.getTaskById(tid, false, false);
			if (t != null && t.serverId != null && t.serverId > 0) {
				ScheduleVOForImage vo = jsonService.getScheduleImage(t.serverId);
				if (vo != null) {
					if (t.stampType == TaskStampType.PHOTO && StringUtil.isNotNullOrEmpty(t.stampValue)) {
						if (isNeedUploadTheme(vo, t)) {
							if (Setting.getSyncPhotos(context) && !WifiUtil.isWifiConnected(context)) {
								createUploadAttachemntWithWifi(t.serverId.toString());
							} else {
								createUploadAttachemnt(t.serverId.toString());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Sends the local place, coordinates and location reminder settings to the server once this
	 * record heads the schedule's queue; a deleted row counts as done and an unsent row drops its
	 * sync record.
	 */
	private class ProcessScheduleUpdateLocation extends ProcessBaseThread {

		public ProcessScheduleUpdateLocation(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean isOk = false;
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue == null
					|| task.getId().equals(currentScheduleQueue.peek())) {
				Task t = taskService.getTaskById(Long.valueOf(schedulerId));
				if (t == null) {
					// 任务已删除，故不再更新。
					isOk = true;
				} else if (t.serverId == null) {
					// 本地服务还没有上传，故无法上传位置更新，只能删除同步辅助表中的记录。
					taskWithServerService.deleteTask(task.getId());
				} else {
					ScheduleVOForLocation
							svl = new ScheduleVOForLocation();
					svl.setId(t.serverId);
					svl.setLocationReminde(t.locationReminde);
					svl.setLrTime(t.lrTime);
					svl.setPlace(t.place);
					svl.setPlaceLatitude(t.placeLatitude);
					svl.setPlaceLongitude(t.placeLongitude);

					isOk = jsonService.updateScheduleLocation(svl);
				}
			}
			return isOk;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String isSendNotity = task.getContent();
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Task t = taskService.getTaskById(Long.valueOf(schedulerId), false,
					true);
			if (t != null) {
				List<Long> toList;
				if ("true".equals(isSendNotity) && t.creator != null
						&& t.creator.longValue() == meId) {
					toList = getToList(t);
				} else {
					toList = new ArrayList<Long>();
					toList.add(meId);
				}
				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								t.serverId
										+ " com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_LOCATION",
								callback);
			} else {
				callback.commandSendedToServer();
			}
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue != null
					&& task.getId().equals(currentScheduleQueue.peek())) {
				currentScheduleQueue.poll();
			}
		}
	}

	/**
	 * For the owner the status goes to the schedule; for a partner it becomes the user's feedback,
	 * written as the TaskStatus name. With no partner entry or no status there is nothing to send
	 * and it counts as done. The notice goes to meId only, never to attendees.
	 */
	private class ProcessScheduleUpdateStatus extends ProcessBaseThread {

		public ProcessScheduleUpdateStatus(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean isOk = false;
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue == null
					|| task.getId().equals(currentScheduleQueue.peek())) {
				Task t = taskService.getTaskById(Long.valueOf(schedulerId));
				if (t == null) {
					// 任务已删除，故不再更新。
					isOk = true;
				} else if (t.serverId == null) {
					// 本地服务还没有上传，故无法上传状态更新，只能删除同步辅助表中的记录。
					taskWithServerService.deleteTask(task.getId());
				} else if (t.isOwner) {
					ScheduleVOForStatus
							svs = new ScheduleVOForStatus();
					svs.setId(t.serverId);
					svs.setStatus(t.status);

					isOk = jsonService.updateScheduleStatus(svs);
				} else {
					// 别人的事务，更新自己的反馈信息
					SchedulePartnerVO spv = jsonService
							.getPartnerByScheduleIdAndParnterId(t.serverId,
									meId);
					if (spv != null && t.status != null) {
						spv.setFeedback(TaskStatus.getTaskStatus(t.status)
								.toString());
						SchedulePartnerVO retspv = jsonService
								.updatePartner(spv);
						if (retspv != null) {
							isOk = true;
						}
					} else {
						isOk = true;
					}
				}
			}
			return isOk;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Task t = taskService.getTaskById(Long.valueOf(schedulerId), false,
					true);
			if (t != null) {
				List<Long> toList = new ArrayList<Long>();
				toList.add(meId);
				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								t.serverId
										+ " com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_STATUS",
								callback);
			} else {
				callback.commandSendedToServer();
			}
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue != null
					&& task.getId().equals(currentScheduleQueue.peek())) {
				currentScheduleQueue.poll();
			}
		}
	}

	/**
	 * Sends only the subject to the server once this record heads the schedule's queue; the notice
	 * then follows the same creator and content rule as the other update handlers.
	 */
	private class ProcessScheduleUpdateSubject extends ProcessBaseThread {

		public ProcessScheduleUpdateSubject(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean isOk = false;
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue == null
					|| task.getId().equals(currentScheduleQueue.peek())) {
				Task t = taskService.getTaskById(Long.valueOf(schedulerId));
				if (t == null) {
					// 任务已删除，故不再更新。
					isOk = true;
				} else if (t.serverId == null) {
					// 本地服务还没有上传，故无法上传事务描述更新，只能删除同步辅助表中的记录。
					taskWithServerService.deleteTask(task.getId());
				} else {
					ScheduleVOForSubject
							svs = new ScheduleVOForSubject();
					svs.setId(t.serverId);
					svs.setSubject(t.subject);

					isOk = jsonService.updateScheduleSubject(svs);
				}
			}
			return isOk;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String isSendNotity = task.getContent();
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Task t = taskService.getTaskById(Long.valueOf(schedulerId), false,
					true);
			if (t != null) {
				List<Long> toList;
				if ("true".equals(isSendNotity) && t.creator != null
						&& t.creator.longValue() == meId) {
					toList = getToList(t);
				} else {
					toList = new ArrayList<Long>();
					toList.add(meId);
				}
				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								t.serverId
										+ " com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_SUBJECT",
								callback);
			} else {
				callback.commandSendedToServer();
			}
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue != null
					&& task.getId().equals(currentScheduleQueue.peek())) {
				currentScheduleQueue.poll();
			}
		}
	}

	private class ProcessScheduleUpdateTaskThread extends ProcessBaseThread {

		public ProcessScheduleUpdateTaskThread(TaskWithServer task) {
			super(task);
			//设置优先级
			setPriority(MIN_PRIORITY);
		}

		/**
		 * Fetches the server copy first to learn the owner. The owner sends the whole converted
		 * task and then checks the photo against the old server copy; a partner only updates its
		 * own feedback entry, and that path reports success whatever the server answers.
		 */
		@Override
		protected boolean processJson() {
			boolean isOk = false;
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue == null
					|| task.getId().equals(currentScheduleQueue.peek())) {
				Task t = taskService.getTaskById(Long.valueOf(schedulerId));
				if (t == null) {
					// 任务已删除，故不再更新。
					isOk = true;
				} else if (t.serverId == null) {
					// 本地服务还没有上传，故无法上传任务更新，只能删除同步辅助表中的记录。
					taskWithServerService.deleteTask(task.getId());
				} else {

					// 得到远程服务器数据
					ScheduleVO oldVo = jsonService.getSchedule(t.serverId);
					// 如果是自己的任务
					if (oldVo.getOwnerId().equals(meId.toString())) {
						ScheduleVO vo = convertTaskToScheduleVO(t, meId);
						vo = jsonService.updateSchedule(vo);
						// 如果任务更新成功，同时需要更新本地图片到服务器上
						if (vo != null) {
							//更新同步ID
							t.serverId=Long.valueOf(vo.getId());
							if (isNeedUploadTheme(oldVo, t)) {
								// 判断是否只能在in wifi状态下上传图片
								if (Setting.getSyncPhotos(context)
										&& !WifiUtil.isWifiConnected(context)) {
									createUploadAttachemntWithWifi(vo.getId());
								} else {
									createUploadAttachemnt(vo.getId());
								}
							}
							isOk = true;
						}
					} else {
						// 如果不是自己的任务，则修改PARNTER中的反应数据
						List<SchedulePartnerVO> parts = oldVo.getPartners();
						if (parts != null) {
							for (SchedulePartnerVO svo : parts) {
								if (svo.getPartnerId().equals(meId.toString())) {
									// 修改当前用户的反应数据
									svo.setFeedback(TaskStatus.getTaskStatus(
											t.status).toString());
									// 更新到服务器上
									jsonService.updatePartner(svo);
									break;
								}
							}
						}
						isOk = true;
					}
				}
			}
			return isOk;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String isSendNotity = task.getContent();
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Task t = taskService.getTaskById(Long.valueOf(schedulerId), false,
					true);
			if (t != null) {
				List<Long> toList;
				// 若不允许发送通知给好友或者该任务不是自己创建的，则只发送给自己。
				if ("true".equals(isSendNotity) && t.creator != null
						&& t.creator.longValue() == meId) {
					toList = getToList(t);
				} else {
					toList = new ArrayList<Long>();
					toList.add(meId);
				}

				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								t.serverId
										+ " com.dalbemex.danke.reminder.INTENT_SCHEDULE_UPDATE_SCHEDULE",
								callback);
			} else {
				callback.commandSendedToServer();
			}
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue != null
					&& task.getId().equals(currentScheduleQueue.peek())) {
				currentScheduleQueue.poll();
			}
		}
	}

	/**
	 * Sends the time, lead, ring, date and repeat settings to the server once this record heads
	 * the schedule's queue.
	 */
	private class ProcessScheduleUpdateTimeAndRing extends ProcessBaseThread {

		public ProcessScheduleUpdateTimeAndRing(TaskWithServer task) {
			super(task);
			setPriority(MIN_PRIORITY);
		}

		@Override
		protected boolean processJson() {
			boolean isOk = false;
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue == null
					|| task.getId().equals(currentScheduleQueue.peek())) {
				Task t = taskService.getTaskById(Long.valueOf(schedulerId));
				if (t == null) {
					// 任务已删除，故不再更新。
					isOk = true;
				} else if (t.serverId == null) {
					// 本地服务还没有上传，故无法上传时间或闹铃更新，只能删除同步辅助表中的记录。
					taskWithServerService.deleteTask(task.getId());
				} else {
					// Every time, lead, ring and date field is sent as it is, nulls included;
					// repeat fields are sent only when the task has a repeat and ring fields only
					// when it has a ring.
					ScheduleVOForTimeAndRing svtar = new ScheduleVOForTimeAndRing();

					svtar.setId(t.serverId);
					svtar.setIsVibrate(t.isVibrate);
					svtar.setLunarDay(t.lunarDay);
					svtar.setLunarIsLeap(t.lunarIsLeap);
					svtar.setLunarMonth(t.lunarMonth);
					svtar.setLunarYear(t.lunarYear);
					svtar.setPreIsCustom(t.preIsCustom);
					svtar.setPreUnit(t.preUnit);
					svtar.setPreValue(t.preCount);
					svtar.setRingInSilent(t.ringInSilent);
					svtar.setRingIsRise(t.ringIsRise);
					svtar.setRingVolume(t.ringVolume);
					svtar.setRingWay(t.ringWay);

					svtar.setIsIgnoreYear(t.birthIgnore);
					
					svtar.setIsImportantDay(t.isImportantDay);

					if (t.isLunar) {
						svtar.setSelectDateType(1);
					} else {
						svtar.setSelectDateType(0);
					}

					svtar.setSleeptimeType(t.sleepTimeType);
					svtar.setSolarDay(t.solarDay);
					svtar.setSolarMonth(t.solarMonth);
					svtar.setSolarYear(t.solarYear);
					svtar.setStartTime(t.startTime);

					svtar.setStatus(t.status);

					if (t.repeat != null) {
						// 重复结束时间KEY
						svtar.setEndTime(t.repeat.getEndKey());
						svtar.setEndType(t.repeat.getEndType().getValue());

						// 提醒类型
						svtar.setRepeat_type(t.repeat.getType().getValue());
						// 重复率，每几天一次、几周一次、每月几号等
						svtar.setRepeat_rate(t.repeat.getRate());
						// 重复规则KEY
						svtar.setRepeat_key(t.repeat.getRepeatKey());

						//是否自定义
						svtar.setRepeatIsCustom(t.repeat.getIsCustom());
						
					}

					// 自定义铃声
					if (t.remindRing != null) {
						svtar.setRemindRingName(t.remindRing.ringTitle);
						svtar.setRemindRingPath(t.remindRing.ringPath);
						svtar.setRemindRingType(t.remindRing.type.ordinal());
					}

					isOk = jsonService.updateScheduleTimeAndRing(svtar);
				}
			}
			return isOk;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String isSendNotity = task.getContent();
			String schedulerId = task.getKey();
			Long localId = Long.valueOf(schedulerId);
			Task t = taskService.getTaskById(Long.valueOf(schedulerId), false,
					true);
			if (t != null) {
				List<Long> toList;
				if ("true".equals(isSendNotity) && t.creator != null
						&& t.creator.longValue() == meId) {
					toList = getToList(t);
				} else {
					toList = new ArrayList<Long>();
					toList.add(meId);
				}
				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								t.serverId
										+ " com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_TIMEANDRING",
								callback);
			} else {
				callback.commandSendedToServer();
			}
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue != null
					&& task.getId().equals(currentScheduleQueue.peek())) {
				currentScheduleQueue.poll();
			}
		}
	}

	/**
	 * Compares the server config version with the local one. Example: local 3 and server 5 apply
	 * the server settings and refresh the settings screen; local 3 and no server config (version
	 * -1) upload the local settings and save the server's new version locally; equal versions do
	 * nothing. Content "true" marks an upload so processXmpp tells meId to resync.
	 */
	private class ProcessSyncConfig extends ProcessBaseThread {

		public ProcessSyncConfig(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			UserConfigVO vo = jsonService.getUserConfigByClientId(meId);
			int vServer = -1;
			int vLocal = Setting.getConfigServerVersion(context);
			if (vo != null) {
				vServer = Integer.valueOf(vo.getVersion());
			}
			if (vServer > vLocal) {
				// 需要同步远程服务器数据
				syncUserConfigInfo(context, vo);
				// 通知设置界面刷新
				Intent intent = new Intent("com.dalbemex.danke.reminder.REF_SETTINGACTIVITY");
				context.sendBroadcast(intent);
			} else if (vLocal > vServer) {
				// 需要同步本地数据到服务器上
				// 如果服务器没有这个配置，则新建一个配置
				if (vo == null) {
					vo = new UserConfigVO();
				}
				vo.setClientId(meId.toString());
				vo.setKeepInStatusBar(String.valueOf(Setting
						.getKeepInStatusBar(context)));
				vo.setAutoPopRemind(String
						.valueOf(Setting.getRemind(context)));
				vo.setPopOnLockScreen(String.valueOf(Setting
						.getPopLockscreen(context, true)));
				vo.setOnlyWifiSyncImage(String.valueOf(Setting
						.getSyncPhotos(context)));
				vo.setCallPutOff(String.valueOf(Setting.getCallRemind(context)));
				vo.setRemindRingName(Setting.getRemindRing(context).ringTitle);
				vo.setRemindRingPath(Setting.getRemindRing(context).ringPath);
				vo.setRemindRingType(String.valueOf(Setting
						.getRemindRing(context).type.ordinal()));

				vo.setRingType(String.valueOf((Setting
						.getRingVibrate(context))));
				vo.setRingOnMute(String.valueOf(Setting
						.getNewRingingInSilent(context)));

				vo.setRingAsc(String.valueOf((Setting
						.getNewRingRiseEnabled(context))));

				vo.setBirthdayTime(String.valueOf(Setting
						.getVisableImportantDayRemindDays(context)));

				vo.setHoliday(String.valueOf((Setting
						.getHolidayEnabled(context)))); // 节日提醒开关
				vo.setHolidayTime(String.valueOf(Setting
						.getVisableHolidayRemindDays(context))); // 显示节日数据天数

				vo.setIsUpgrade(String.valueOf(Setting
						.getUpgradeAuto(context)));
				vo.setRing(String.valueOf(Setting.getNewRingWay(context)));
				vo.setVibration(String.valueOf(Setting
						.getNewVibratingEnabled(context)));
				vo.setVolume(String.valueOf(String.valueOf(Setting
						.getNewRingVolume(context))));

				vo.setAutoSleep(String.valueOf(Setting
						.getAirplaneMode(context)));
				vo.setSleepStartTime(String.valueOf(Setting
						.getAirplaneStartTime(context)));
				vo.setSleepEndTime(String.valueOf(Setting
						.getAirplaneEndTime(context)));

				vo.setIsDropdownAdd(String.valueOf(Setting
						.getAddRemindByPull(context)));
				
				vo.setCreditCardRemind(String.valueOf(Setting
								.getGeneratedpayOff(context)));

				jsonService.saveUserConfig(vo);
				// 把服务器配置的版本号更新到本地上
				UserConfigVO nvo = jsonService.getUserConfigByClientId(meId);
				// The content is saved together with the record when run stores the
				// PushedToJsonServer status, so a retried XMPP phase still sends the resync
				// notice.
				task.setContent("true");
				if (nvo != null) {
					Setting.setConfigServerVersion(context,
							Integer.valueOf(nvo.getVersion()));
				}
			}
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			if ("true".equals(task.getContent())) {
				List<Long> toList = new ArrayList<Long>();
				toList.add(meId);
				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								"key com.dalbemex.danke.reminder.INTENT_ACTION_SYNC_CONFIG",
								callback);
			} else {
				callback.commandSendedToServer();
			}

		}
	}

	/**
	 * Mirrors the server friend list locally: new friends are added with their photos, friends
	 * whose version changed are updated, and local friends missing on the server are deleted,
	 * except the user's own row. The atomic flag lets only the first run do this work; a failed
	 * fetch resets it and returns false for a retry.
	 */
	private class ProcessSyncFriendInfoTaskThread extends ProcessBaseThread {

		public ProcessSyncFriendInfoTaskThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			if (!syncFriendTaskIsInQueue.getAndSet(true)) {
				List<FriendVO> allFriend = jsonService.getMyFriends(meId);
				if (allFriend == null) {
					syncFriendTaskIsInQueue.set(false);
					return false;
				}
				if (allFriend != null) {
					Set<String> sfriend = new HashSet<String>();
					for (FriendVO f : allFriend) {
						Friend friend = friendService.getFriendByServerId(f
								.getFriend().getId());
						if (friend == null) {
							friend = FriendManager.convertClientVO2Friend(f
									.getFriend());
							downloadFriendPhoto(friend, f.getFriend());
							friendService.addFriend(friend, attendeeService);
						} else {
							// Only a version change triggers an update; equal versions skip the
							// conversion and the photo check.
							if (friend.getVersion().intValue() != Integer.valueOf(
									f.getFriend().getVersion()).intValue()) {
								FriendManager.convertClientVO2Friend(friend,
										f.getFriend());
								downloadFriendPhoto(friend, f.getFriend());
								friendService.updateFriend(friend);
							}
						}
						sfriend.add(f.getFriend().getId());
					}
					// Remove local friends the server no longer lists, except myself
					List<Friend> dbFriends = friendService.getAllFriends();
					for (Friend f : dbFriends) {
						if (!sfriend.contains(f.getServerId())
								&& !f.getId().equals(IFriendDBService.MEID)) {
							friendService.deleteFriend(f, attendeeService);
						}
					}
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
	 * Fetches the server message named by the key and records it as a server system event with a
	 * notice; an empty key does nothing and still counts as done.
	 */
	private class ProcessSystemMessageFromServer extends ProcessBaseThread {

		public ProcessSystemMessageFromServer(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String idStr = task.getKey();
			if (StringUtil.isNotNullOrEmpty(idStr)) {
				Long id = Long.valueOf(idStr);
				UserMessageVO vo = jsonService.getUserMessage(id);
				SchedulingEvent event = new SchedulingEvent();
				event.type = SchedulingType.SYSTEM_MSG_SERVER.getValue();
				event.state = SchedulingState.DEFAULT.getValue();
				event.des = vo.getContent();
				eventService.addEvent(event);
				taskService.refreshTasks();
				NotificationUtil.showSystemNotice(context,
						NoticeStatus.Feedback.getValue());
			}
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * Creates or refreshes the task for a server system remind; new ones go into category 7 as
	 * INVITED and notified. Errors are printed and the record still counts as done.
	 */
	private class ProcessSystemRemindByPushThread extends ProcessBaseThread {
		public ProcessSystemRemindByPushThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			try {
				synchronized (SystemRemindLock) {
					Long id = Long.valueOf(key);
					SystemScheduleVO vo = jsonService.getSystemScheduleById(id);
					if (vo != null) {
						Task t = taskService.getSystemPushTaskBySystemRemindId(id);
						if (t == null) {
							t = new Task();
							t.categoryId = 7;
							t.molds = TaskMolds.INVITED.getValue();
							t.isNotifyed = true;
							convertSystemRemindToTask(vo, t);
							taskService.addTask(t);
						} else {
							t.isNotifyed = true;
							convertSystemRemindToTask(vo, t);
							taskService.updateTask(t);
						}
						taskService.refreshTasks();
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * The XMPP phase sends the new-schedule action to every local friend plus meId; each friend's
	 * server id must parse as a Long.
	 */
	private class ProcessUpdateUserInfoThread extends ProcessBaseThread {

		public ProcessUpdateUserInfoThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			Friend me = friendService.getFriendById(IFriendDBService.MEID);
			return updateUserInfo(me);
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			List<Friend> fs = friendService.getAllFriends();
			List<Long> toList = new ArrayList<Long>();
			for (Friend f : fs) {
				toList.add(Long.valueOf(f.getServerId()));
			}
			toList.add(meId);
			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					"com.dalbemex.danke.reminder.INTENT_MESSAGE_GET_NEW_SCHEDULE_ACTION",
					callback);
		}
	}

	/**
	 * Example: errors A, A, B in a row upload A and B only. lastErrorInfo is set before the
	 * upload, so a failed upload of A is not repeated by a second identical A either.
	 */
	private class ProcessUploadUserErrorToServerThread extends
			ProcessBaseThread {

		public ProcessUploadUserErrorToServerThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String errorInfo = task.getContent();
			// Skip uploading the same error twice in a row
			if (lastErrorInfo == null || !lastErrorInfo.equals(errorInfo)) {
				lastErrorInfo = errorInfo;
			} else {
				return true;
			}
			UserErrorVO vo = UserErrorUtil
					.createUserErrorVO(context, errorInfo);
			if (vo != null) {
				jsonService.addUserError(vo);
			}
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * The JSON phase uploads the photo stamp of the schedule whose server id is the key. The XMPP
	 * phase asks attendees and meId to refresh the image; with no local row it reports success
	 * without sending.
	 */
	private class ProcessUploadAttachmentWithWifi extends ProcessBaseThread {
		public ProcessUploadAttachmentWithWifi(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String taskServerId = task.getKey();
			if (taskServerId != null) {
				Long scheduleId = Long.valueOf(taskServerId);
				Task t = taskService.getByServerId(scheduleId);
				if (t != null) {
					uploadTaskTheme(t);
				}
			}
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			String taskServerId = task.getKey();
			if (taskServerId != null) {
				Long scheduleId = Long.valueOf(taskServerId);
				Task t = taskService.getByServerId(scheduleId, false, true);
				if (t != null) {
					List<Long> toList = getToList(t);

					if (toList != null && toList.size() > 0) {
						// The command text is "<serverId> <action>". For key "42" it is "42
						// com.dalbemex.danke.reminder.INTENT_ACTION_REFUSH_TASK_IMAGE".
						xmppClient.broadcastCommand(task.getSerialNumber(),
								toList, new StringBuilder()
										.append(taskServerId.toString())
										.append(" ").append(
												"com.dalbemex.danke.reminder.INTENT_ACTION_REFUSH_TASK_IMAGE")
										.toString(), callback);
						return;
					}
				}
			}
			callback.commandSendedToServer();
		}
	}
	
	/**
	 * Refreshes one friend's row and photo from the server; when the id is the user's own, it also
	 * broadcasts a user-info change. It always returns true.
	 */
	private class ProcessUpdateFriendInfoThread extends ProcessBaseThread {
		public ProcessUpdateFriendInfoThread(TaskWithServer task) {
			super(task);
		}
		
		@Override
		protected boolean processJson() {
			String key = task.getKey();
			if (StringUtil.isNotNullOrEmpty(key)) {
				Long sid = Long.valueOf(key);
				ClientVO vo = jsonService.getClientById(sid);
				Friend f = friendService.getFriendByServerId(key);
				if (vo != null && f != null) {
					FriendManager.convertClientVO2Friend(f, vo);
					downloadFriendPhoto(f, vo);
					friendService.updateFriend(f);
				}
				if (sid.equals(meId)) {
					context.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_USER_INFO_CHANGED"));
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
	 * Updates the stored holiday only when the server version is newer: title, content and images
	 * replace local values when present, and the start and end dates are read only when a welcome
	 * image exists. A missing VO or any thrown error returns false, so the record is retried.
	 */
	private class ProcessUpdateHolidayThread extends ProcessBaseThread {
		public ProcessUpdateHolidayThread(TaskWithServer task) {
			super(task);
		}
		@Override
		protected boolean processJson() {
			String codeStr = task.getKey();
			try {
			if (StringUtil.isNotNullOrEmpty(codeStr)) {
				Long code = Long.valueOf(codeStr);
				HolidayVO vo = jsonService.getHolidayByCode(code);
				if (vo == null) return false;
				int version = Integer.valueOf(vo.getVersion());
				Holiday holiday = holidayService.getHolidayByCode(code.intValue());
				if (version > holiday.version) {
					if (StringUtil.isNotNullOrEmpty(vo.getTitle())) {
						holiday.serverTitle = vo.getTitle();
					}
					if (StringUtil.isNotNullOrEmpty(vo.getImage())) {
						File holidayImg = new File(Config.getHolidayPath()
								+ File.separator + code);
						if (!holidayImg.exists()) {
							holidayImg.createNewFile();
						}
						jsonService.downloadFile(vo.getImage(), holidayImg);
						holiday.imagePath = holidayImg.getAbsolutePath();
					}
					if (StringUtil.isNotNullOrEmpty(vo.getContent())) { 
						holiday.content = vo.getContent();
					}
					holiday.version = version;
					if (StringUtil.isNotNullOrEmpty(vo.getWelcomeImage())) {
						File holidayWelcomeImage = new File(Config.getHolidayWelcomePath()
								+ File.separator + code);
						if (!holidayWelcomeImage.exists()) {
							holidayWelcomeImage.createNewFile();
						}
						jsonService.downloadFile(vo.getWelcomeImage(), holidayWelcomeImage);
						holiday.welcomeImagePath = holidayWelcomeImage.getAbsolutePath();
						// Parsed with the device's default time zone, so a start date becomes
						// midnight of that day; an unparsable date is printed and the old value
						// kept.
						SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
						if (StringUtil.isNotNullOrEmpty(vo.getStartTime())) {
							try {
								Date s = dateFormat.parse(vo.getStartTime());
								holiday.startTime = s.getTime();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
						
						if (StringUtil.isNotNullOrEmpty(vo.getEndTime())) {
							try {
								// The holiday lasts until the last millisecond of its end date
								Date s = dateFormat.parse(vo.getEndTime());
								Calendar c = Calendar.getInstance();
								c.setTimeInMillis(s.getTime());
								c.set(Calendar.HOUR_OF_DAY, 23);
								c.set(Calendar.MINUTE, 59);
								c.set(Calendar.SECOND, 59);
								c.set(Calendar.MILLISECOND, 999);
								holiday.endTime = c.getTimeInMillis();
							} catch (Throwable e) {
								e.printStackTrace();
							}
						}
					}
					
					holidayService.updateHoliday(holiday);
				}
			}
			return true;
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return false;
		}
		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * Turns push broadcasts into queued records. The key comes from the other_key extra and the
	 * sender id from friendsid, defaulting to -1; a sender equal to meId marks the change as
	 * coming from the user's own account.
	 */
	private class UserMessageFeedbackReceiver extends BroadcastReceiver {
		/**
		 * Keys already queued for deletion during this receiver's life; a repeated delete
		 * broadcast for the same key is ignored even after the first has finished.
		 */
		private Set<String> delKey = new HashSet<String>();

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key = intent
					.getStringExtra("other_key");
			Long oppositeId = intent.getLongExtra("friendsid", -1);
			BroadcastTaskType type = BroadcastTaskType.getByBroadcast(action);
			if (type != null) {
				switch (type) {
				// Delivery receipt: the record with that serial moves to PushedToTarget, past the
				// XMPP status that run saved.
				case MessageFeedback:
					String msgSerialNumber = intent
							.getStringExtra("messageSerialNumber");
					TaskWithServer task = taskWithServerService
							.getTaskBySerialNumber(msgSerialNumber);
					if (task != null) {
						task.setStatus(ITaskWithServerDBService.Status.PushedToTarget
								.ordinal());
						taskWithServerService.updateTask(task);
					}
					break;
				case UpdateSchedult:
					receiveScheduleUpdate(key, meId.equals(oppositeId));
					break;
				case DeleteSchedule:
					if (!delKey.contains(key)) {
						receiveScheduleDelete(key, meId.equals(oppositeId));
						delKey.add(key);
					}

					break;
				case PartnerChange:
					receiveSchedulePartnerChange(key, meId.equals(oppositeId));
					break;
				case ItemChange:
					receiveScheduleItemChange(key, meId.equals(oppositeId));
					break;
				// A login only wakes the run loop, which then retries both queues.
				case UserLogin:
					onNetworkConnected();
					break;
				case UpdateFriendInfo:
					addUpdateFriendInfoTask(oppositeId.toString());
					break;
				// These three handle acknowledgements directly on the receiver thread, including
				// database writes and notices, instead of queueing a record; the key must be a
				// numeric server id.
				case HasReceived:
					scheduleHasReceivedFeedback(Long.valueOf(key), oppositeId);
					break;
				case HasReaded:
					scheduleHasReadedFeedback(Long.valueOf(key), oppositeId);
					break;
				case HasRemind:
					scheduleHasRemindedFeedback(Long.valueOf(key), oppositeId);
					break;
				case SystemMessage:
					addSystemMessage(key);
					break;
				case SystemRemind:
					systemRemindByPush(key);
					break;
				case UpdateHoliday:
					updateHoliday(key);
					break;
				case DownloadTaskImage:
					createDownAttachemnt(key);
					break;
				case AddScheduleFromOtherDevice:
					receiveScheduleAddFromOtherDevice(key);
					break;
				case SyncConfig:
					syncConfig();
					break;				
				case UpdateScheduleImage:
					updateScheduleImageFromInvite(key, meId.equals(oppositeId));
					break;
				case UpdateScheduleLocation:
					updateScheduleLocationFromInvite(key, meId.equals(oppositeId));
					break;
				case UpdateScheduleStatus:
					updateScheduleStatusFromInvite(key, meId.equals(oppositeId));
					break;
				case UpdateScheduleSubject:
					updateScheduleSubjectFromInvite(key, meId.equals(oppositeId));
					break;
				case UpdateScheduleTimeAndRing:
					updateScheduleTimeAndRingFromInvite(key, meId.equals(oppositeId));
					break;
				}
			}
		}

	}
}
