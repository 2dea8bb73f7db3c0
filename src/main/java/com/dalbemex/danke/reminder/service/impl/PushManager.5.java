package com.dalbemex.danke.reminder.service.impl;
import android.content.Context;

import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.DigestUtils;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.IXmppCommandCallback;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleAttachmentVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class PushManager extends Thread implements ConvertCallback, IPushManager {
	private DownloadMyTasksImages downloadMyTaskImages;
	private IClient xmppClient;
	private int failCount = 0;
	private IFriendDBService friendService;
	private TaskService taskService;
	private ITaskWithServerDBService taskWithServerService;
	private AttendeeService attendeeService;
	private IDaJsonService jsonService;
	private Long meId;
	private Map<Integer, Map<String, Integer>> taskMap;

	private Map<ProcessObject, ProcessBaseThread> taskHash;
	private Context context;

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
			if (bt == 0) {
				bt = 7;
			}
			Setting.setVisableImportantDayRemindDays(context, bt);
		}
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

		if (StringUtil.isNotNullOrEmpty(uc.getCreditCardRemind())) {

			Setting.setGeneratedpayOff(context,
					"true".equals(uc.getCreditCardRemind()));
		}
		Setting.setConfigServerVersion(context, Integer.valueOf(uc.getVersion()));
	}

	private abstract class ProcessBaseThread extends Thread {
		protected TaskWithServer task;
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

		protected void afterFinish() {
		}

		public boolean isFinish() {
			return isEnd;
		}

		protected abstract boolean processJson();

		protected abstract void processXmpp(
				IXmppCommandCallback xmppCommandCallback);

		public void run() {
			try {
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

	private class ProcessAcceptFriendForSync extends ProcessBaseThread {
		public ProcessAcceptFriendForSync(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);
			xmppClient
					.broadcastCommand(
							task.getSerialNumber(),

							toList,
							fid
									+ " "
									+ FriendManager.FriendActions.ACCEPT_FRIEND_FOR_SYNC.action,
							xmppCommandCallback);
		}
	}

	private class ProcessRejectFriendForSync extends ProcessBaseThread {
		public ProcessRejectFriendForSync(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);
			xmppClient
					.broadcastCommand(
							task.getSerialNumber(),

							toList,
							fid
									+ " "
									+ FriendManager.FriendActions.REJECT_FRIEND_FOR_SYNC.action,
							xmppCommandCallback);
		}
	}

	private class ProcessDeleteFriendForSync extends ProcessBaseThread {
		public ProcessDeleteFriendForSync(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(meId);
			xmppClient
					.broadcastCommand(
							task.getSerialNumber(),

							toList,
							fid
									+ " "
									+ FriendManager.FriendActions.DELETE_FRIEND_FOR_SYNC.action,
							xmppCommandCallback);
		}
	}

	private class ProcessFriendDeleteTaskThread extends ProcessBaseThread {
		public ProcessFriendDeleteTaskThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			boolean ret = jsonService.deleteFriend(meId, fid);
			return ret;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			String key = task.getKey();
			Long fid = Long.valueOf(key);
			List<Long> toList = new ArrayList<Long>();
			toList.add(fid);
			xmppClient.broadcastCommand(task.getSerialNumber(), toList,
					FriendManager.FriendActions.DELETE_FRIEND.action,
					xmppCommandCallback);
		}
	}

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

	private class DownloadMyTasksImages extends Thread {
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

	private class ProcessDownloadAttachmentWithWifi extends ProcessBaseThread {
		public ProcessDownloadAttachmentWithWifi(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			String taskServerId = task.getKey();
			if (taskServerId != null) {
				Long scheduleId = Long.valueOf(taskServerId);
				ScheduleVOForImage schedule = jsonService
						.getScheduleImage(scheduleId);
				Task t = taskService.getByServerId(scheduleId);
				if (schedule != null && t != null) {
					downloadTaskTheme(t, schedule);
					taskService.updateTask(t);
				}
			}
			taskService.refreshTasks();
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback xmppCommandCallback) {
			xmppCommandCallback.commandSendedToServer();
		}
	}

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
						jsonService.downloadFile("/attachment/getClientPhoto/"
								+ task.getKey(), photoFile);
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

	private class ProcessObject {
		public String key;
		public int type;

		@Override
		public boolean equals(Object o) {
			if (o != null) {
				if (o instanceof ProcessObject) {
					ProcessObject out = (ProcessObject) o;
					return key.equals(out.key) && type == out.type;
				}
			}

			return false;
		}

		@Override
		public int hashCode() {
			if (key != null) {
				return key.hashCode() + type;
			} else {
				return 1;
			}
		}
	}
}
