/*
 * Maps stored attendee kinds 1 to 4 to constants and back.
 */
package com.dalbemex.danke.reminder.enums;

public enum AttendeeType {
	FRIEND(1),//关联用户
	CONTACT(2),//联系人
	OTHER(3),//非联系人
	CONTACT_PHONENUMBER(4);//联系人非第一位的电话号码
	private int value;
	AttendeeType(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Linear scan over all constants. An unmatched value, such as 0, gives null rather than a
	 * default.
	 */
	public static AttendeeType getAttendeeType(int value){
		AttendeeType[] list = AttendeeType. values();
		if(list != null){
			for (AttendeeType obj : list) {
				if(obj.getValue() == value){
					return obj;
				}
			}
		}
		return null;
	}
}
