/*
 * Contract for event records tied to tasks: add, update, delete by id, query by task id and type,
 * count per task, list and count unread events, check for a deleted event, and look up by friend
 * id.
 */
package com.dalbemex.danke.reminder.common.db;

import com.dalbemex.danke.reminder.model.SchedulingEvent;

import java.util.ArrayList;

public interface ISchedulingEvent {

	public void addEvent(SchedulingEvent event);
	
	public void updateEvent(SchedulingEvent event);
	
	public void delEventById(int id);
	
	public ArrayList<SchedulingEvent> getEventByTaskIdWithType(int taskId,int type);
	
	public int getEventByTaskIdCount(int taskId);
	
	public ArrayList<SchedulingEvent> getAllUnreadEvent();
	
	public boolean isExistsDeleteEvent(int taskId,int type);
	
	public int getUnreadCount();
	
	public SchedulingEvent getEventByFriendId(Integer friendId);
}
