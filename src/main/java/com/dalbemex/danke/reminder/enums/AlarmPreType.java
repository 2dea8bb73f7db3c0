package com.dalbemex.danke.reminder.enums;

/**
 * Unit of a task's advance reminder (Task.preUnit): 1 minutes, 2 hours, 3 days, 4 weeks,
 * 5 months, 6 years, as TaskUtil.getTaskDueTime reads them.
 */
public enum AlarmPreType {

	MINUTE(1), HOUR(2), DAY(3), WEEK(4), MONTH(5), YEAR(6);

	private int value;

	public int getValue() {
		return value;
	}

	private AlarmPreType(int val) {
		value = val;
	}
}
