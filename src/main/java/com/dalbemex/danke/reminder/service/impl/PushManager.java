package com.dalbemex.danke.reminder.service.impl;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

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

/**
 * Background thread that holds ids of persisted TaskWithServer records in two queues, a normal one
 * and one for Wi-Fi-only work, and runs each record's processor on a pool of five workers.
 */
public class PushManager extends Thread implements ConvertCallback, IPushManager {
	private static final String EMPTY = "";
	private static final String SEPARATE = " ";
	private static final String TRUE = "true";
	private IClient xmppClient;
	private boolean isStop = false;
	private Long meId;
	private Object LOCK = new Object();
	private Queue<Integer> taskQueue;
	private Queue<Integer> wifiTaskQueue;
	private Context context;
	/**
	 * A SparseArray keyed by int ordinal, which avoids boxing the type keys.
	 */
	private SparseArray<Constructor<? extends ProcessBaseThread>> processMap;
	private ITaskWithServerDBService taskWithServerService;
	private ExecutorService executorService;
	private IDaJsonService jsonService;
	private IFriendDBService friendService;
	private AttendeeService attendeeService;
	private TaskService taskService;
	private NotesService notesService;
	private HolidayService holidayService;
	private ISchedulingEvent eventService;
	private UserMessageFeedbackReceiver receiver;
	private DownloadMyTasksImages downloadMyTaskImages;

	private int failCount = 0;

	private Map<Long, Queue<Integer>> scheduleSequence;
	private Map<ProcessObject, ProcessBaseThread> taskHash;
	private Map<Integer, Map<String, Integer>> taskMap;
	// 是否在任务队列中
	private AtomicBoolean syncFriendTaskIsInQueue = new AtomicBoolean(false);
	private Object TASKINSERTLOCK = new Object();

	private static String lastErrorInfo = null;
	private static Object SystemRemindLock = new Object();

	// 通知被点击后取消对应的通知
	private BroadcastReceiver noticeClickReceiver = new BroadcastReceiver() {
		private int notifyId = 111102;

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("notice_has_clicked_return")) {
				NotificationManager manager = (NotificationManager) context
						.getSystemService("notification");
				manager.cancel(notifyId);
			}
		}
	};

	public PushManager(Context context, Long clientId) {
		super("PushManager");
		this.context = context;
		this.taskQueue = new ConcurrentLinkedQueue<Integer>();
		this.wifiTaskQueue = new ConcurrentLinkedQueue<Integer>();
		this.taskMap = new ConcurrentHashMap<Integer, Map<String, Integer>>();
		this.taskWithServerService = new TaskWithServerDBService(context);
		// At most five processors run at the same time.
		executorService = Executors.newFixedThreadPool(5);
		this.jsonService = new DaJsonServiceImpl();
		this.friendService = new FriendDBService(context);
		this.attendeeService = new AttendeeService(context);
		this.taskService = new TaskService(context);
		this.notesService = new NotesService(context);
		this.holidayService = new HolidayService(context);
		this.eventService = new SchedulingEventDBService(context);
		// Concurrent maps, because processors on the worker pool and this thread use them at the
		// same time.
		scheduleSequence = new ConcurrentHashMap<Long, Queue<Integer>>();
		taskHash = new ConcurrentHashMap<ProcessObject, ProcessBaseThread>();
		initProcessMap();
		registerFedbackReceiver();
		initTask();
		meId = clientId;
	}

	/**
	 * A new client starts with a clean failure count.
	 */
	@Override
	public void setXmppClient(IClient xmppClient) {
		this.xmppClient = xmppClient;
		this.failCount = 0;
	}

	@Override
	public int getFailCount() {
		return failCount;
	}

	/**
	 * This only sets the flag. A thread waiting on LOCK is woken by destroy, not by this method.
	 */
	@Override
	public void stopMe() {
		this.isStop = true;
	}

	/**
	 * Each entry maps a Type ordinal to the constructor of its processor. The processors are inner
	 * classes, so their reflective constructor takes the enclosing PushManager first and then the
	 * TaskWithServer, even though the source declares only the TaskWithServer parameter.
	 */
	private void initProcessMap() {
		this.processMap = new SparseArray<Constructor<? extends ProcessBaseThread>>();
		// All lookups share this one try, so if one lookup throws, the entries after it are never
		// registered.
		try {
			// Keys are enum ordinals, and stored tasks also keep their type as an ordinal.
			// Reordering the Type constants would therefore send persisted tasks to different
			// processors.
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
			// This type reuses the same processor class as Wifi_Upload_Attachment.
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
	 * Runs once from the constructor. It makes sure a task with the MESSAGE mold exists for push
	 * messages, then re-queues every stored task still in status New or PushedToJsonServer. Stored
	 * tasks in any other status are not re-queued.
	 */
	private void initTask() {
		// 推送消息对应的task如果没有则添加一个
		Task msgTask = taskService.getTaskByTaskMolds(TaskMolds.MESSAGE
				.getValue());
		if (msgTask == null) {
			Task mTask = new Task();
			mTask.categoryId = new CategoryService(this.context)
					.getDefault(context).id;
			// The new Task is given empty notes and attendee lists before it is stored, rather
			// than null ones.
			if (mTask.notes == null) {
				mTask.notes = new ArrayList<>();
			}
			if (mTask.attendees == null) {
				mTask.attendees = new ArrayList<>();
			}
			mTask.subject = this.context.getResources().getString(
					2131427356);
			// The creator is -1 here, which is not a real user id.
			mTask.creator = -1L;
			mTask.molds = TaskMolds.MESSAGE.getValue();
			taskService.addTask(mTask);
		}

		List<TaskWithServer> ts = taskWithServerService.getAllTasks();
		if (ts != null && ts.size() > 0) {
			for (TaskWithServer t : ts) {
				if (t.getStatus() == ITaskWithServerDBService.Status.New
						.ordinal()
						|| t.getStatus() == ITaskWithServerDBService.Status.PushedToJsonServer
								.ordinal()) {
					// These four types go to the Wi-Fi queue. Every other type goes to the normal
					// queue.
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
	}

	/**
	 * The stop flag is set first and the workers are interrupted before the notifyAll at the end.
	 * That way a thread woken from LOCK already sees isStop as true.
	 */
	@Override
	public void destroy() {
		stopMe();
		executorService.shutdownNow();
		this.context = null;
		this.xmppClient = null;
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
	 * The friend id is stored as a decimal string in the key, and processors read it back with
	 * Long.valueOf. A null fid throws here.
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
	 * Queues two records. AcceptFriend is queued first, then AcceptFriendForSync, which tells the
	 * user's own account about the acceptance.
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
	 * Key for taskHash: two objects are equal when both key and type match. For example, key "42"
	 * with type 3 hashes to "42".hashCode() + 3 = 1662 + 3 = 1665. A null key hashes to 1.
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
	 * The three ...ForSync processors have no JSON step. processJson always returns true, and the
	 * XMPP command goes only to meId, never to the friend.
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
			// The key must parse as a long, or a NumberFormatException is thrown.
			Long fid = Long.valueOf(ks);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);

			// The command text is "<fid> <action>", for example "42 " followed by the action
			// string.
			xmppClient.broadcastCommand(task.getSerialNumber(), toList, fid
					+ " "
					+ FriendManager.FriendActions.REJECT_FRIEND_FOR_SYNC.action,
					callback);
		}
	}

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

		/**
		 * The feedback text is carried in the task key.
		 */
		@Override
		protected boolean processJson() {
			UserFeedbackUtil.sendUserFeedback(context, task.getKey());
			return true;
		}

		/**
		 * There is nothing to send over XMPP, so the callback is told at once that the command
		 * reached the server.
		 */
		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			// 不需要处理Xmpp
			callback.commandSendedToServer();
		}
	}

	private class ProcessDownloadAttachmentWithWifi extends ProcessBaseThread {
		public ProcessDownloadAttachmentWithWifi(TaskWithServer t) {
			super(t);
		}

		/**
		 * The key is the schedule's server id. A null key skips the download, but the refresh
		 * below still runs.
		 */
		@Override
		protected boolean processJson() {
			String ks = task.getKey();
			if (ks != null) {
				Long scheduleId = Long.valueOf(ks);
				// 从服务端下载图片数据
				ScheduleVOForImage vo = jsonService
						.getScheduleImage(scheduleId);
				Task t = taskService.getByServerId(scheduleId.longValue());
				// The theme is applied and saved only when both the server image data and the
				// local task exist.
				if (vo != null && t != null) {
					downloadTaskTheme(t, vo);
					taskService.updateTask(t);
				}
			}
			// 无论是否下载成功都刷新任务
			taskService.refreshTasks();
			// Returns true on every path, including when nothing was downloaded.
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	private class ProcessFriendDeleteTaskThread extends ProcessBaseThread {

		public ProcessFriendDeleteTaskThread(TaskWithServer t) {
			super(t);
		}

		@Override
		protected boolean processJson() {
			// Unlike the ...ForSync processors, the JSON result decides the outcome here.
			String ks = task.getKey();
			Long fid = Long.valueOf(ks);
			return jsonService.deleteFriend(meId, fid);
		}

		@Override
		protected void processXmpp(final IXmppCommandCallback callback) {
			String ks = task.getKey();
			Long fid = Long.valueOf(ks);
			List<Long> toList = new ArrayList<Long>();
			// The delete command goes to the removed friend, not to the user's own account.
			toList.add(fid);

			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					FriendManager.FriendActions.DELETE_FRIEND.action, callback);
		}
	}

}
