/*
 * Reminder trigger kinds with values 1 to 4 and no reverse lookup.
 */
package com.dalbemex.danke.reminder.enums;

public enum RemindStatus {
	TimeRemind(1),AddressRemind(2),CallRemind(3),putOffRemind(4);
	private int value;
	RemindStatus(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
}
