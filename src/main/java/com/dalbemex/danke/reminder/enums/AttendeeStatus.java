/*
 * Maps stored attendee response codes 1 to 4 to constants and back.
 */
package com.dalbemex.danke.reminder.enums;

public enum AttendeeStatus {
	NO_RESPONSE(1),//没有反馈
	HASRECEIVED(2),//已接收到
	HASREADED(3),//已读
	HASREMINDED(4);//已提醒
	
	private int value;
	AttendeeStatus(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Scans all constants linearly. Any unknown code, such as 0 or 5, returns null, so callers
	 * must check for it.
	 */
	public static AttendeeStatus getAttendeeStatus(int value){
		AttendeeStatus[] list = AttendeeStatus. values();
		if(list != null){
			for (AttendeeStatus obj : list) {
				if(obj.getValue() == value){
					return obj;
				}
			}
		}
		return null;
	}
}
