package com.dalbemex.danke.reminder.enums;

import com.dalbemex.danke.reminder.R;

/**
 * Task list groups with values 0 to 5, each paired with a string resource. OVERDUE and DONE both
 * point to has_expired. resourceId is stored but has no getter.
 */
public enum GroupMode {
	EDIT(0,R.string.edit),TODAY(1, R.string.today), TOMORROW(2, R.string.tomorrow),
	 LATER(3, R.string.later), OVERDUE(4,R.string.has_expired),DONE(5,R.string.has_expired);
	private int value;
	private int resourceId;
	public int getValue() {
		return value;
	}
	private GroupMode(int value,int resourceId){
		this.value = value;
		this.resourceId = resourceId;
	}
	/**
	 * Returns the constant whose value matches, checking constants in declaration order. Values
	 * outside 0..5 return null.
	 */
	public static GroupMode getGroupMode(int value) {
		GroupMode[] list = GroupMode.values();
		if (list != null) {
			for (GroupMode obj : list) {
				if (obj.getValue() == value) {
					return obj;
				}
			}
		}
		return null;
	}

}
