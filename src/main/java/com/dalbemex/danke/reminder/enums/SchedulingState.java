/*
 * Scheduling states with values 0 to 7. There is no lookup from value to constant.
 */
package com.dalbemex.danke.reminder.enums;

public enum SchedulingState {
	DEFAULT(0),ACCEPT(1),REJECT(2),IGONRE(3),OPERATORING(4),
	Receiver(5),Readed(6),Reminded(7);
	private int value;
	public int getValue() {
		return value;
	}
	private SchedulingState(int val){
		value = val;
	}
	
}
