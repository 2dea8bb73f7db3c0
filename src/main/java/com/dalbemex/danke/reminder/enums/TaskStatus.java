/*
 * Task lifecycle states stored as 1 to 4.
 */
package com.dalbemex.danke.reminder.enums;

public enum TaskStatus {
	
	UNCHECKED(1),CHECKED(2),DONE(3),DELETED(4);
	
	private int value;
	public int getValue() {
		return value;
	}
	private TaskStatus(int val){
		value = val;
	}
	
	/**
	 * Linear lookup by stored value. Unknown values, including 0, return null.
	 */
	public static TaskStatus getTaskStatus(int value){
		TaskStatus[] list = TaskStatus. values();
		if(list != null){
			for (TaskStatus obj : list) {
				if(obj.getValue() == value){
					return obj;
				}
			}
		}
		return null;
	}
	
}
