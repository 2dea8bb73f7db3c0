/*
 * Names the kinds of broadcast tasks and maps each intent action string to one of them.
 * getByBroadcast resolves an action through a static table, and getValue gives a constant's
 * numeric code.
 */
package com.dalbemex.danke.reminder.service.impl;

import java.util.HashMap;
import java.util.Map;

public enum BroadcastTaskType {

	MessageFeedback, 
	UpdateSchedult, 
	DeleteSchedule, 
	PartnerChange, 
	ItemChange, 
	UserLogin, 
	UserLogout, 
	UpdateFriendInfo, 
	HasReceived, 
	HasReaded, 
	HasRemind, 
	SystemMessage, 
	UpdateHoliday, 
	SystemRemind, 
	DownloadTaskImage, 
	AddScheduleFromOtherDevice, 
	SyncConfig, 
	UpdateScheduleImage, 
	UpdateScheduleLocation, 
	UpdateScheduleStatus, 
	UpdateScheduleSubject, 
	UpdateScheduleTimeAndRing;

	/**
	 * Holds exactly 22 entries, one distinct action per constant. For example, the
	 * GET_NEW_SCHEDULE action resolves to UpdateFriendInfo, and ADD_SCHEDULE resolves to
	 * AddScheduleFromOtherDevice.
	 */
	public static Map<String, BroadcastTaskType> map = new HashMap<String, BroadcastTaskType>();

	static {
		map.put("com.dalbemex.danke.reminder.INTENT_MESSAGE_FEEDBACK", MessageFeedback);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_ADD_SCHEDULE", AddScheduleFromOtherDevice);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_UPDATE_SCHEDULE", UpdateSchedult);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_DELETE_SCHEDULE", DeleteSchedule);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_PARTNER_CHANGE", PartnerChange);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_ITEM_CHANGE", ItemChange);
		map.put("com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGIN", UserLogin);
		map.put("com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGOUT", UserLogout);
		map.put("com.dalbemex.danke.reminder.INTENT_MESSAGE_GET_NEW_SCHEDULE_ACTION", UpdateFriendInfo);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_HAS_RECEIVED", HasReceived);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEUDLE_HAS_READED", HasReaded);
		map.put("com.dalbemex.danke.reminder.INTENT_SCHEDULE_HAS_REMINDED", HasRemind);
		map.put("com.dalbemex.danke.reminder.INTENT_MESSAGE_SYSTEM_FROM_SERVER", SystemMessage);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_HOLIDAY", UpdateHoliday);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_SYSTEM_REMIND_PUSH", SystemRemind);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_REFUSH_TASK_IMAGE", DownloadTaskImage);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_SYNC_CONFIG", SyncConfig);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_IMAGE", UpdateScheduleImage);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_LOCATION", UpdateScheduleLocation);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_STATUS", UpdateScheduleStatus);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_SUBJECT", UpdateScheduleSubject);
		map.put("com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_TASK_TIMEANDRING", UpdateScheduleTimeAndRing);
	}

	/**
	 * Looks up the whole action string exactly and case-sensitively. Any unmapped action,
	 * including null, returns null, so callers must handle that.
	 */
	public static BroadcastTaskType getByBroadcast(String action) {
		return map.get(action);
	}

	/**
	 * The value is the ordinal, so it follows declaration order: MessageFeedback is 0,
	 * UpdateSchedult is 1 and UpdateScheduleTimeAndRing is 21. Inserting or reordering constants
	 * changes every later value.
	 */
	public int getValue() {
		return this.ordinal();
	}
}
