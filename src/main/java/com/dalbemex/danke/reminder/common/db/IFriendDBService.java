/*
 * Contract for storing friends: create the user's own entry, look up a friend by id, name or
 * server id, list all friends, update a friend, and add or delete one with an AttendeeService
 * passed along.
 */
package com.dalbemex.danke.reminder.common.db;

import com.dalbemex.danke.reminder.model.Friend;

import java.util.List;

public interface IFriendDBService {
	/**
	 * Fixed id 1, an interface constant shared by every implementer.
	 */
	public static Integer MEID = 1;

	public Friend createMe();

	public Friend getFriendById(Integer id);

	public void updateFriend(Friend friend);

	public void addFriend(Friend friend,AttendeeService attendeeService);

	public List<Friend> getAllFriends();
	
	public List<Friend> getFriendsByName(String name);

	public void deleteFriend(Friend friend,AttendeeService attendeeService);

	public Friend getFriendByServerId(String serverId);
}
