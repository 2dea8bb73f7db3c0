/*
 * Two alert kinds, each with a numeric value. resourceId is -1 for both and has no getter.
 */
package com.dalbemex.danke.reminder.enums;

public enum AlertType {
	
	// 没有提醒 、 相对时间提醒
	NONE(1,-1),OFFSET(2,-1);
	private int value;
	private int resourceId;
	public int getValue() {
		return value;
	}
	private AlertType(int value,int resourceId){
		this.value = value;
		this.resourceId = resourceId;
	}
}
