package com.dalbemex.danke.reminder.service.impl;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.NoticeStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.UserErrorUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.IXmppCommandCallback;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.FriendVO;
import com.dalbemex.dankeassistant.server.json.vo.HolidayVO;
import com.dalbemex.dankeassistant.server.json.vo.SystemScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserErrorVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Each Process* inner class handles one kind of server task. processJson does the work through
 * jsonService and returns whether it succeeded. processXmpp either broadcasts a command or reports
 * completion through the callback.
 */
public class PushManager extends Thread implements ConvertCallback, IPushManager {
	private AtomicBoolean syncFriendTaskIsInQueue = new AtomicBoolean(false);

	private class ProcessSyncFriendInfoTaskThread extends ProcessBaseThread {

		public ProcessSyncFriendInfoTaskThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			// Only the caller that flips the flag from false to true runs the sync. Any other call
			// while it is set skips the server and still returns true, so that task counts as
			// done.
			if (!syncFriendTaskIsInQueue.getAndSet(true)) {
				List<FriendVO> allFriend = jsonService.getMyFriends(meId);
				if (allFriend == null) {
					// When the friend list cannot be fetched, the flag is cleared so a later sync
					// can run, and false is returned.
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
							// Update on any difference in version, older or newer. Integer.valueOf
							// throws on a non-numeric server version.
							if (friend.getVersion().intValue() != Integer.valueOf(
									f.getFriend().getVersion()).intValue()) {
								FriendManager.convertClientVO2Friend(friend,
										f.getFriend());
								downloadFriendPhoto(friend, f.getFriend());
								friendService.updateFriend(friend);
							}
						}
						// Collected ids drive the deletion pass below.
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

	private class ProcessSystemMessageFromServer extends ProcessBaseThread {

		public ProcessSystemMessageFromServer(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String idStr = task.getKey();
			if (StringUtil.isNotNullOrEmpty(idStr)) {
				// Long.valueOf throws on a non-numeric key. The key is only checked for null or
				// empty.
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

	private static Object SystemRemindLock = new Object();

	private class ProcessSystemRemindByPushThread extends ProcessBaseThread {
		public ProcessSystemRemindByPushThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			try {
				// The lock is static, so it is shared by every instance. It keeps two pushes for
				// the same remind from both missing the lookup and adding the task twice.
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
			// Own id is added so the command also reaches this user's other clients. Long.valueOf
			// throws if a friend's server id is null or non-numeric.
			toList.add(meId);
			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					"com.dalbemex.danke.reminder.INTENT_MESSAGE_GET_NEW_SCHEDULE_ACTION",
					callback);
		}
	}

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

	private static String lastErrorInfo = null;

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
						// broadcastCommand has taken the callback, so it must not also be reported
						// below.
						return;
					}
				}
			}
			// This is reached for a null key, an unknown task or no recipients. The callback is
			// reported directly.
			callback.commandSendedToServer();
		}
	}
	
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
				// This is sent whenever the key is this user's id, even if the client or friend
				// lookup came back null.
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
				// A missing holiday on the server reports failure so the task is not marked done.
				if (vo == null) return false;
				int version = Integer.valueOf(vo.getVersion());
				Holiday holiday = holidayService.getHolidayByCode(code.intValue());
				// Only a strictly newer server version is applied. Equal or older versions leave
				// the holiday untouched and still return true.
				if (version > holiday.version) {
					if (StringUtil.isNotNullOrEmpty(vo.getTitle())) {
						holiday.serverTitle = vo.getTitle();
					}
					if (StringUtil.isNotNullOrEmpty(vo.getImage())) {
						// The image file is named by the holiday code and is created before the
						// download writes into it.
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
						// Start and end times are read only when a welcome image is given.
						// Otherwise the stored times keep their old values.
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
								// The parsed date is local midnight. This moves it to 23:59:59.999
								// of that same day.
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
			// Reached only after an exception, such as a non-numeric key or a failed file write.
			return false;
		}
		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	private class UserMessageFeedbackReceiver extends BroadcastReceiver {
		/**
		 * Remembers every delete key this receiver has handled, so a repeated delete broadcast for
		 * the same key is processed once. The set only grows.
		 */
		private Set<String> delKey = new HashSet<String>();

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String key = intent
					.getStringExtra("other_key");
			// This is -1 when the extra is missing. addUpdateFriendInfoTask then gets "-1" as its
			// key.
			Long oppositeId = intent.getLongExtra("friendsid", -1);
			BroadcastTaskType type = BroadcastTaskType.getByBroadcast(action);
			if (type != null) {
				switch (type) {
				case MessageFeedback:
					String msgSerialNumber = intent
							.getStringExtra("messageSerialNumber");
					TaskWithServer task = taskWithServerService
							.getTaskBySerialNumber(msgSerialNumber);
					if (task != null) {
						// The status is stored as an ordinal, so reordering the Status enum
						// changes the meaning of saved rows.
						task.setStatus(ITaskWithServerDBService.Status.PushedToTarget
								.ordinal());
						taskWithServerService.updateTask(task);
					}
					break;
				case UpdateSchedult:
					// The flag is true when the sender is this same user rather than a friend.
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
				case UserLogin:
					onNetworkConnected();
					break;
				case UpdateFriendInfo:
					addUpdateFriendInfoTask(oppositeId.toString());
					break;
				case HasReceived:
					// Long.valueOf throws on a null or non-numeric key. The same holds for the
					// next two cases.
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

	private Context context;
	private ITaskWithServerDBService taskWithServerService;
	private IDaJsonService jsonService;
	private IClient xmppClient;
	private TaskService taskService;
	private IFriendDBService friendService;
	private AttendeeService attendeeService;
	private ISchedulingEvent eventService;
	private HolidayService holidayService;
	private Long meId;
}
