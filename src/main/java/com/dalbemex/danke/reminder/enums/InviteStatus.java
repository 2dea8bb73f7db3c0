/*
 * Invitation states stored as 0 to 5.
 */
package com.dalbemex.danke.reminder.enums;

public enum InviteStatus {
	NoResponding(0),Readed(1),Refuse(2),
	Agree(3),Ignore(4),Reminded(5);
	private int value;
	InviteStatus(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Linear lookup by stored value. Any value outside 0..5 yields null, so callers should handle
	 * that case.
	 */
	public static InviteStatus getInviteStatus(int value){
		InviteStatus[] list = InviteStatus. values();
		if(list != null){
			for (InviteStatus obj : list) {
				if(obj.getValue() == value){
					return obj;
				}
			}
		}
		return null;
	}
}
