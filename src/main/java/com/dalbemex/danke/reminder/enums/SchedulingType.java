/*
 * Scheduling event kinds with values 1 to 6. TASKFB's value 4 is the filter TaskFbMsgDialog uses
 * when querying.
 */
package com.dalbemex.danke.reminder.enums;

public enum SchedulingType {
	CONTACT(1),FRIENDINVITE(2),FRIENDFB(3),
	TASKFB(4),SYSTEM_MSG_LOCAL(5), SYSTEM_MSG_SERVER(6);
	private int value;
	private SchedulingType(int val){
		value = val;
	}
	public int getValue() {
		return value;
	}
	
}
