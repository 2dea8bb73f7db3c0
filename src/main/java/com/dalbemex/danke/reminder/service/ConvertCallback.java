package com.dalbemex.danke.reminder.service;

import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;

/**
 * Downloads that converting a server schedule into a task asks for.
 */
public interface ConvertCallback {

	void createDownAttachemnt(String taskServerId);

	void downloadTaskTheme(Task task, ScheduleVO vo, boolean isAsyn);

	void downloadTaskNotFriendPhoto(long clientServerId);
}
