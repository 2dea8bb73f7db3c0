package com.dalbemex.danke.reminder.service.impl;
import android.content.Context;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.EndType;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.WifiUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.IXmppCommandCallback;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForItems;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForLocation;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForPartners;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForStatus;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForSubject;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForTimeAndRing;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

/**
 * Handles pushed schedule changes with one ProcessBaseThread subclass per kind of change;
 * scheduleSequence keeps jobs for the same local task id in order.
 */
public class PushManager extends Thread implements ConvertCallback, IPushManager {

	private Context context;
	private IClient xmppClient;
	private IDaJsonService jsonService;
	private IFriendDBService friendService;
	private TaskService taskService;
	private ITaskWithServerDBService taskWithServerService;
	private Map<Long, Queue<Integer>> scheduleSequence;
	private Long meId;
	private static final String TRUE = "true";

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
				// With no local copy there is nothing to apply, so the job still counts as done.
				if (t == null) {
					success = true;
				} else {
					// Task content "true" marks a change made on another device; any other or
					// empty content counts as false.
					boolean isFromOtherDevice = false;
					if (StringUtil.isNotNullOrEmpty(task.getContent())) {
						isFromOtherDevice = Boolean.valueOf(task.getContent());
					}
					Task nt = convertScheduleVOToTask(context, taskService, friendService, PushManager.this, meId, schedule, false);
					// Keeps the local id so updateTask overwrites the existing row and does not
					// add a second one.
					nt.taskId = t.taskId;
					// For changes not from another device, the local status wins over the server's
					// and the task is flagged as notified.
					if (!isFromOtherDevice) {
						nt.isNotifyed = true;
						nt.status = t.status;
					}
					taskService.updateTask(nt);
					taskService.refreshTasks();
					// A deleted task gets no "changed" notification; the same rule applies in
					// every job below.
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
			// Nothing is broadcast for incoming updates; the job only reports itself as sent.
			callback.commandSendedToServer();
		}
	}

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
			// Always succeeds, even when the local task or the server data is missing, so the
			// update is dropped rather than retried here.
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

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
						// Nullable flags overwrite local values only when the server sends them;
						// the plain fields below are copied even when null.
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
						// Only selectDateType 1 means lunar; every other value, including 0, means
						// solar.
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
						// Repeat settings change only when a repeat type is sent, reusing any
						// existing Repeat; without an end type the old end type and end key stay.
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
							// The ordinal is range-checked so a bad index cannot throw; an
							// out-of-range value keeps the current ring.
							if (typeIndex >= 0 && typeIndex < RemindRing.RingType.values().length) {
								t.remindRing = RemindRingUtil.getRemindRing(context, RemindRing.RingType.values()[typeIndex], svtar.getRemindRingPath(), svtar.getRemindRingName());
							}
						}
						// The start time moves to the next occurrence after now. The due time is
						// replaced only if the new one is still in the future, otherwise the old
						// value stays; with no start time the due time is cleared.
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
						// A null flag from the server counts as false.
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
					// The owner takes the schedule's own status; a partner takes the feedback
					// recorded for meId on that schedule.
					if (t.isOwner) {
						ScheduleVOForStatus svs = jsonService.getScheduleStatus(scheduleId);
						if (svs != null) {
							t.status = svs.getStatus();
						}
					} else {
						SchedulePartnerVO spv = jsonService.getPartnerByScheduleIdAndParnterId(scheduleId, meId);
						// "delete" feedback leaves the status unchanged. Any other feedback must
						// match a TaskStatus constant name, or valueOf throws.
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
			// With no queue for this task there is no ordering to wait for.
			if (boundTaskQueue == null || task.getId().equals(boundTaskQueue.peek())) {
				Task t = taskService.getTaskById(tid, true, false);
				if (t.serverId != null) {
					List<Notes> ns = t.notes;
					ScheduleVOForItems svo = new ScheduleVOForItems();
					svo.setId(t.serverId);
					List<ScheduleVOForItems.ScheduleItemVO> vos = new ArrayList<ScheduleVOForItems.ScheduleItemVO>();
					// With no notes, items are left unset instead of being set to an empty list.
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
			// Polled only after the broadcast, and only while this job is still at the head, so
			// the next queued job for the task runs afterwards and another job's entry is never
			// removed.
			Queue<Integer> boundTaskQueue = scheduleSequence.get(tid);
			if (boundTaskQueue != null && task.getId().equals(boundTaskQueue.peek())) {
				boundTaskQueue.poll();
			}
		}
	}

	private class ProcessSchedulePartnerChangeTaskThread extends ProcessBaseThread {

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
			// Not yet this job's turn, so it fails and waits behind the job at the head.
			if (boundTaskQueue != null && !task.getId().equals(boundTaskQueue.peek())) {
				success = false;
			} else {
				Task t = taskService.getTaskById(tid, false, true);
				// The local task is gone, so there is nothing to sync.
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
								// Partners without an id, or already marked "delete", are left out
								// so they are not told again.
								if (partner.getPartnerId() != null && (partner.getFeedback() == null || !partner.getFeedback().equals("delete"))) {
									ts.add(partner.getPartnerId());
								}
							}
						}
						List<Attendee> atts = t.attendees;
						ScheduleVOForPartners nsvp = new ScheduleVOForPartners();
						nsvp.setId(t.serverId);
						List<ScheduleVOForPartners.SchedulePartnerVO> nPartners = new ArrayList<ScheduleVOForPartners.SchedulePartnerVO>();
						// With no attendees, partners stay unset, so every server partner ends up
						// in ts.
						if (atts != null && atts.size() > 0) {
							for (Attendee att : atts) {
								ScheduleVOForPartners.SchedulePartnerVO partner = new ScheduleVOForPartners.SchedulePartnerVO();
								partner.setName(att.name);
								if (att.friend != null) {
									partner.setPartnerId(Long.valueOf(att.friend.getServerId()));
									// After this loop, ts holds server partners who are no longer
									// local attendees. Example: server {1,2,3}, local friends
									// {2,3,4} gives ts = {1}.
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
						success = jsonService.updateSchedulePartners(nsvp);
						// Removed partners get their own notice with a random serial and no
						// callback. This is sent even if the server update failed, and it is kept
						// in oldPartner so processXmpp does not notify them twice.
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
					// oldPartner stays null unless processJson found removed partners for this
					// job.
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
					// The local task is gone, so the image job counts as done.
					if (t == null) {
						return true;
					} else {
						// The task was never uploaded, so its pending server record is deleted and
						// success stays false.
						if (t.serverId == null) {
							taskWithServerService.deleteTask(task.getId());
						} else {
							ScheduleVOForImage vo = jsonService.getScheduleImage(t.serverId);
							if (vo != null) {
								// A null stamp type is sent as null, which clears it on the
								// server.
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
					// All partners are told only when content is "true" and this user is the
					// creator; otherwise only meId is sent the notice.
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

		@Override
		protected void afterFinish() {
			String key = task.getKey();
			Long tid = Long.valueOf(key);
			Task t = taskService.getTaskById(tid, false, false);
			// A zero or negative server id is skipped as well as null.
			if (t != null && t.serverId != null && t.serverId > 0) {
				ScheduleVOForImage vo = jsonService.getScheduleImage(t.serverId);
				if (vo != null) {
					if (t.stampType == TaskStampType.PHOTO && StringUtil.isNotNullOrEmpty(t.stampValue)) {
						if (isNeedUploadTheme(vo, t)) {
							// When photo sync is on and Wi-Fi is not connected,
							// createUploadAttachemntWithWifi is used instead of an immediate
							// upload.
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
}
