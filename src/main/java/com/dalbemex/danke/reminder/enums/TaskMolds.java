/*
 * Task categories with values 0 to 2 and no reverse lookup.
 */
package com.dalbemex.danke.reminder.enums;

public enum TaskMolds {
	
	MESSAGE(0),FBUNTREATED(1),INVITED(2);
	
	private int value;
	public int getValue() {
		return value;
	}
	private TaskMolds(int val){
		value = val;
	}
	
}
