package com.dalbemex.danke.reminder.service.impl;

import android.content.Context;
import android.content.IntentFilter;
import android.util.SparseArray;

import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.DigestUtils;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.NetworkUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.WifiUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForPartners;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleAttachmentVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

public class PushManager extends Thread implements ConvertCallback, IPushManager {

	private boolean isStop = false;
	private Queue<Integer> wifiTaskQueue;
	private Queue<Integer> taskQueue;
	private ITaskWithServerDBService taskWithServerService;
	private ExecutorService executorService;
	private Map<ProcessObject, ProcessBaseThread> taskHash;
	private IDaJsonService jsonService;
	private Context context;
	private Long meId;
	private IClient xmppClient;
	private Map<Integer, Map<String, Integer>> taskMap;

	private IFriendDBService friendService;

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

	@Override
	public void createDownAttachemnt(String taskServerId) {
		TaskWithServer task = new TaskWithServer();
		task.setType(ITaskWithServerDBService.Type.Wifi_Download_Attachment.ordinal());
		task.setStatus(ITaskWithServerDBService.Status.New.ordinal());
		task.setKey(taskServerId);
		addTaskToWifiQueue(task);
	}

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
	 * Returns the new row id, or null when the type's map already holds this key or the stored row
	 * cannot be read back.
	 */
	private Integer addTaskToQueue(TaskWithServer task, boolean isWifi) {
		Integer integer = null;
		if (!taskMap.containsKey(task.getType())) {
			Map<String, Integer> tmap = new ConcurrentHashMap<String, Integer>();
			taskMap.put(task.getType(), tmap);
		} else {
			Map<String, Integer> tmap = taskMap.get(task.getType());
			if (task.getKey() != null && tmap.containsKey(task.getKey())) {
				return integer;
			}
		}
		// A fresh UUID serial number is used to find the row again after the insert, because the
		// id is only known once the row is stored.
		String serialNumber = UUID.randomUUID().toString();
		task.setSerialNumber(serialNumber);
		taskWithServerService.addTask(task);
		TaskWithServer taskBySerialNumber = taskWithServerService.getTaskBySerialNumber(serialNumber);
		if (taskBySerialNumber != null) {
			// Wi-Fi tasks go to a separate queue that the run loop drains only while Wi-Fi and
			// internet are both up.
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
		}

		return integer;
	}

	private Integer addTaskToWifiQueue(TaskWithServer task) {
		return addTaskToQueue(task, true);
	}

	@Override
	public void onNetworkConnected() {
		// Wakes the run loop so ids held back while offline are tried again.
		synchronized (LOCK) {
			LOCK.notifyAll();
		}
	}

	private Object LOCK = new Object();

	private void addTask(Integer id) {
		// After stop, ids are no longer queued in memory, though the row has already been stored.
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

	private void downloadFriendPhoto(Friend f, ClientVO vo) {
		if (!StringUtil.isNullOrEmpty(vo.getPhotoUri())) {
			String photoPath = Config.getFriendPhotoPath() + File.separator
					+ f.getServerId();
			File photoFile = new File(photoPath);
			try {

				// An existing file whose MD5 matches the server's photoMd5 is reused without
				// downloading; any failure is only printed, and photoLocal stays unset.
				if (!photoFile.exists()) {
					photoFile.createNewFile();
				} else {
					String md5 = DigestUtils.md5Hex(photoFile);
					if (md5 != null && md5.equals(vo.getPhotoMd5())) {
						f.setPhotoLocal(photoPath);
						return;
					}
				}
				jsonService.downloadFile(f.getPhotoUri(), photoFile);
				f.setPhotoLocal(photoPath);
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
	}

	private UserMessageFeedbackReceiver receiver;

	private SparseArray<Constructor<? extends ProcessBaseThread>> processMap;

	private void registerFedbackReceiver() {
		receiver = new UserMessageFeedbackReceiver();
		IntentFilter filter = new IntentFilter();

		// One receiver covers every action listed in BroadcastTaskType.map.
		Set<String> keySet = BroadcastTaskType.map.keySet();
		for (String key : keySet) {
			filter.addAction(key);
		}
		context.registerReceiver(receiver, filter);

		context.registerReceiver(noticeClickReceiver, new IntentFilter("notice_has_clicked_return"));
	}

	private void unRegisterFeedbackReceiver() {
		if (receiver != null && context != null) {
			context.unregisterReceiver(receiver);
			// Fields are set to null so a second call does not unregister the same receiver twice.
			receiver = null;
		}

		if (noticeClickReceiver != null && context != null) {
			context.unregisterReceiver(noticeClickReceiver);
			noticeClickReceiver = null;
		}
	}

	@Override
	public void run() {
		// Each pass drains what it can and then waits on LOCK until addTask, addWifiTask or
		// onNetworkConnected notifies it.
		while (!isStop) {
			while (taskQueue.peek() != null && xmppClient != null) {
				// Stops at the first id seen while not logged in and leaves it and the rest queued
				// for a later pass.
				if (xmppClient.isLogined()) {
					Integer id = taskQueue.poll();
					processTask(id);
				} else {
					break;
				}

			}

			if (WifiUtil.isWifiConnected(context) && NetworkUtil.isInternate(context)) {
				// Wi-Fi is checked again before each task, so dropping to mobile data stops the
				// drain midway.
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
					LOCK.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}

	}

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

	private List<Long> getToList(Task t) {
		List<Long> toList = new ArrayList<Long>();

		// Partners whose feedback is "delete" are left out. Example: attendees 5 and 7, partner 7
		// deleted, meId 1, gives [5, 1].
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
		// meId is always added last, even when there are no attendees.
		toList.add(meId);

		return toList;
	}

	private boolean updateUserInfo(Friend me) {
		boolean z = false;
		Long sid = Setting.getServerId(context);
		// Returns false without contacting the server when no server id is stored or the client is
		// not found.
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
				if (me.getPhotoLocal() != null) {
					byte[] bytes = FileUtil.readByte(new File(me.getPhotoLocal()));
					if (bytes != null && bytes.length > 0) {
						// The photo is uploaded only when the server has no MD5 or its MD5 differs
						// from the local bytes.
						if (StringUtil.isNullOrEmpty(svo.getPhotoMd5())
								|| !DigestUtils.md5Hex(bytes).equals(svo.getPhotoMd5())) {
							jsonService.updatePhoto(Long.valueOf(svo.getId()), bytes);
						}
						// A local photo clears the image index, so the uploaded photo is used in
						// place of a preset image.
						svo.setImageIndex("");
					}

				} else if (me.getImageIndex() != null) {
					svo.setImageIndex(me.getImageIndex());
				}

				jsonService.updateClient(svo);
				// The client is read back after the update so the stored friend matches what the
				// server now holds.
				ClientVO nvo = jsonService.getClientById(Long.valueOf(svo.getId()));
				FriendManager.convertClientVO2Friend(me, nvo);
				friendService.updateFriend(me);
				z = true;
			}

		}
		return z;

	}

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
			// The worker class is chosen by the task's type code and built with (this, task); a
			// type with no entry, or a constructor that throws, leaves the task unprocessed.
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

	private class ProcessObject {
		public String key;
		public int type;

		@Override
		public boolean equals(Object o) {
			boolean z = false;
			if (o != null && o instanceof ProcessObject) {
				ProcessObject other = (ProcessObject) o;
				if ((key == null ? other.key == null : key.equals(other.key)) && type == other.type) {
					z = true;
				}
			}
			return z;
		}

		@Override
		public int hashCode() {
			// Equal objects always get equal hashes: a null key hashes to 1 whatever the type, and
			// equals still tells the types apart.
			int hash = 1;
			if (key != null) {
				hash = key.hashCode() + type;
			}
			return hash;
		}
	}

	public static void deleteOldStame(Task task) {
		String path = null;
		if (task.stampType == TaskStampType.PHOTO) {
			// Photo stamps are stored by file name under the stamp temp folder; video stamps keep
			// a full path in stampValue.
			path = Config.getStampTempPath() + File.separator + task.stampValue;
		} else if (task.stampType == TaskStampType.VIDEO) {
			path = task.stampValue;
		}

		FileUtil.deleteFile(path);
	}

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
						// The first attachment named "stamp" for photos or "videoTheme" for videos
						// is taken; other stamp types give null.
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
	 * Only photo stamps with a non-empty value map to a local file.
	 */
	private static File getLocalStampFile(Task task) {
		File file = null;
		if (task.stampType == TaskStampType.PHOTO && StringUtil.isNotNullOrEmpty(task.stampValue)) {
			file = new File(Config.getStampTempPath() + File.separator + task.stampValue);
		}

		return file;
	}

	private boolean isNeedUploadTheme(ScheduleVO vo, Task task) {
		boolean result = false;
		File localFile = getLocalStampFile(task);

		// With a local photo stamp, upload is needed unless the remote MD5 is present and matches
		// the local file.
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

	public static boolean isNeedDownloadStamp(ScheduleVO vo, Task task) {
		boolean isNeedDownload = false;
		String remoteStampMd5 = getRemoteStampFileMd5(vo);
		// No remote MD5 means nothing to download; otherwise download unless an existing local
		// file has the same MD5.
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
}
