package com.dalbemex.dankeassistant.server.json.vo;

import java.io.Serializable;

/**
 * A friend relation: the two ids are sent, the friend's record comes back.
 */
public class FriendVO implements Serializable {
	private static final long serialVersionUID = -4413527823962592973L;
	private String selfId;
	private String friendId;
	private ClientVO friend;

	public void setSelfId(String selfId) {
		this.selfId = selfId;
	}

	public void setFriendId(String friendId) {
		this.friendId = friendId;
	}

	public ClientVO getFriend() {
		return friend;
	}
}
