/*
 * Plain data holder for an alarm: an id, an offset and a type.
 */
package com.dalbemex.danke.reminder.model;

/**
 * 闹钟
 */
public class Alarm
{
	public Long alarmId;
	// 闹钟时间距离开始时间的偏移
	public Integer offset;
	// 提醒方式
	public Integer type;
}
