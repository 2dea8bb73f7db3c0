/*
 * Repeat intervals stored as 0 to 4.
 */
package com.dalbemex.danke.reminder.enums;

public enum RepeatEnum {
	ONCE(0),ONCEPERDAY(1),ONCEPERWEEK(2),ONCEPERMONTH(3),ONCEPERYEAR(4);
	private int value;
	public int getValue() {
		return value;
	}
	private RepeatEnum(int value){
		this.value = value;
	}
	/**
	 * Matches the value against each constant. Anything outside 0..4, such as 5, returns null and
	 * not ONCE.
	 */
	public static RepeatEnum getRepeat(int value){
		RepeatEnum[] list = RepeatEnum. values();
		if(list != null){
			for (RepeatEnum obj : list) {
				if(obj.getValue() == value){
					return obj;
				}
			}
		}
		return null;
	}
}
