/*
 * Notice kinds with values 1 to 5. There is no reverse lookup, so decoding must be done elsewhere.
 */
package com.dalbemex.danke.reminder.enums;

public enum NoticeStatus {
	Feedback(1),FriendRequest(2),FriendAccept(3),
	FriendReject(4),MsgSendFail(5); 
	private int value;
	NoticeStatus(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
}
