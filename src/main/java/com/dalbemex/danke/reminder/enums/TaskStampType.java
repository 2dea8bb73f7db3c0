/*
 * Stamp attachment kinds stored as 1 to 3.
 */
package com.dalbemex.danke.reminder.enums;

public enum TaskStampType {
	STAMP(1), PHOTO(2), VIDEO(3);
	private int value;
	TaskStampType(int value){
		this.value = value;
	}
	public int getValue(){
		return value;
	}
	/**
	 * Returns the matching constant, or null for any value outside 1..3.
	 */
	public static TaskStampType getTaskStamp(int value){
		TaskStampType[] list = TaskStampType. values();
		if(list != null){
			for (TaskStampType obj : list) {
				if(obj.getValue() == value){
					return obj;
				}
			}
		}
		return null;
	}
}
