package com.dalbemex.danke.reminder.service.impl;
import android.content.Context;
import android.content.Intent;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.service.ConvertCallback;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.UserFeedbackUtil;
import com.dalbemex.danke.reminder.util.WifiUtil;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.IXmppCommandCallback;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForLocation;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForStatus;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForSubject;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForTimeAndRing;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * Pushes local task changes to the server. Each inner thread handles one sync record: processJson
 * talks to the JSON service and processXmpp announces the change over XMPP.
 */
public class PushManager extends Thread implements ConvertCallback,
		IPushManager {
	private ITaskWithServerDBService taskWithServerService;
	/**
	 * Keyed by local task id. Each queue holds sync record ids in the order their updates must be
	 * sent for that task, and only the record at the head may run.
	 */
	private Map<Long, Queue<Integer>> scheduleSequence;
	private IDaJsonService jsonService;
	private IClient xmppClient;
	private Long meId;
	private Context context;
	private TaskService taskService;

	/**
	 * Sends a task's location fields. Like the other schedule update threads, it runs at minimum
	 * priority. The feedback and config threads keep the default priority.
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
			// A record that is not at the head of its task's queue returns false without touching
			// the server, so updates to one task go out one at a time in queue order. No queue for
			// the task means no ordering applies.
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
			// False here means one of three things: an earlier record for this task is still
			// pending, the server call failed, or the task had no server id and its sync record
			// was deleted.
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
				// The "true" content flag widens the audience to getToList(t) only when this user
				// created the task. Otherwise only meId receives the command. meId is unboxed in
				// this comparison, so it must not be null.
				if ("true".equals(isSendNotity) && t.creator != null
						&& t.creator.longValue() == meId) {
					toList = getToList(t);
				} else {
					toList = new ArrayList<Long>();
					toList.add(meId);
				}
				// The command text is the server id, one space, then the action name.
				xmppClient
						.broadcastCommand(
								task.getSerialNumber(),
								toList,
								t.serverId
										+ " com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_LOCATION",
								callback);
			} else {
				// When the task is gone nothing is sent, but the callback is still told the
				// command went out, so it completes.
				callback.commandSendedToServer();
			}
			// Removes this record from the head of the queue so the next record for the same task
			// can pass the head check in processJson. This happens whether or not a command was
			// sent.
			Queue<Integer> currentScheduleQueue = scheduleSequence.get(localId);
			if (currentScheduleQueue != null
					&& task.getId().equals(currentScheduleQueue.peek())) {
				currentScheduleQueue.poll();
			}
		}
	}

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
					// Only the owner writes the schedule's status. A partner writes its own
					// feedback instead.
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
					// A missing partner record or a null status counts as done. Only a failed
					// updatePartner returns false.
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
				// Status changes go to meId alone, whatever the notify flag in content says.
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

	/**
	 * Full schedule update. It reads the server copy first to choose between an owner update and a
	 * partner feedback update.
	 */
	private class ProcessScheduleUpdateTaskThread extends ProcessBaseThread {

		public ProcessScheduleUpdateTaskThread(TaskWithServer task) {
			super(task);
			//设置优先级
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
							// Attachments are uploaded only after the schedule update succeeds,
							// and they use the server id that the update returned.
							if (isNeedUploadTheme(oldVo, t)) {
								// 判断是否只能在in wifi状态下上传图片
								if (Setting.getSyncPhotos(context)
										&& !WifiUtil.isWifiConnected(context)) {
									// With wifi-only photo sync on and no wifi connection, the
									// upload goes through createUploadAttachemntWithWifi.
									// Otherwise it goes through createUploadAttachemnt.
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

					// The date type sent to the server is 1 for lunar and 0 for solar.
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

					// The repeat end fields and rule fields are set only when the task repeats.
					// Otherwise they are left unset on the VO.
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
						// The ring type is sent as the enum's ordinal, so reordering that enum
						// changes the value the server receives. The config sync below does the
						// same.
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
	 * Passes the record key to UserFeedbackUtil and always reports success. There is no XMPP
	 * message, so the callback is completed at once.
	 */
	private class ProcessSendFeedbackToServerThread extends ProcessBaseThread {

		public ProcessSendFeedbackToServerThread(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			UserFeedbackUtil.sendUserFeedback(context, task.getKey());
			return true;
		}

		@Override
		protected void processXmpp(IXmppCommandCallback callback) {
			callback.commandSendedToServer();
		}
	}

	/**
	 * Reconciles user settings by version number: whichever of the server and local versions is
	 * higher wins.
	 */
	private class ProcessSyncConfig extends ProcessBaseThread {

		public ProcessSyncConfig(TaskWithServer task) {
			super(task);
		}

		@Override
		protected boolean processJson() {
			UserConfigVO vo = jsonService.getUserConfigByClientId(meId);
			// -1 stands for "no config on the server", so any local version of 0 or more pushes
			// local settings up. Example: local 3 and server 5 pulls, local 5 and server 3 pushes,
			// and equal versions do nothing. A version string that is not a number makes
			// Integer.valueOf throw NumberFormatException.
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
					// With no config on the server, a new VO is filled entirely from local
					// settings.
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
				// Marks that local settings were pushed. processXmpp sends the sync command only
				// when it sees this flag.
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
			// Without the flag from processJson (after a pull, or with equal versions), nothing is
			// sent and the callback completes directly.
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
}
