/*
 * Snooze choices pairing a stored value with a length in milliseconds. For example, FiveMinute is
 * 1000 times 60 times 5, which is 300000 ms. TurnOff carries 0.
 */
package com.dalbemex.danke.reminder.enums;

public enum SleepWhileType {
	FiveMinute(1,1000*60*5),FifTeen(2, 1000*60*15), Thirty(3, 1000*60*30), TurnOff(4, 0);
	private int value;
	private long time;
	public int getValue() {
		return value;
	}
	public long getTime(){
		return time;
	}
	private SleepWhileType(int value, long time){
		this.value = value;
		this.time = time;
	}
}
