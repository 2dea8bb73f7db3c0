/*
 * Contact entry tied to a task, sortable by name under the Chinese collation order.
 */
package com.dalbemex.danke.reminder.model;

import com.dalbemex.danke.reminder.enums.AttendeeStatus;
import com.dalbemex.danke.reminder.enums.AttendeeType;

import java.text.Collator;
import java.util.Locale;

/**
 * 联系人
 */
public class Attendee implements Comparable<Attendee> {
	public long id;
	public String name;
	public Long phoneId;
	public Long contactId;
	public AttendeeType type;
	public AttendeeStatus status;
	public long taskId;
	public long serverId;
	public Friend friend;

	/*
	 * 按姓名（中文排序规则）比较；缺少状态或姓名的一方排在前面
	 */
	@Override
	public int compareTo(Attendee o) {
		if ((this.status != null) && (this.name != null)) {
			if ((o != null) && (o.status != null) && (o.name != null)) {
				// The collator result is folded to exactly -1, 0 or 1.
				Collator ca = Collator.getInstance(Locale.CHINA);
				return ca.compare(name, o.name) < 0 ? -1
						: ca.compare(name, o.name) > 0 ? 1 : 0;
			} else {
				// Also reached when o is null, so a null argument sorts before this one.
				return 1;
			}
		} else {
			// Two attendees that both lack a status or name compare equal; a null o gives -1 here.
			return ((o != null) && ((o.status == null) || (o.name == null))) ? 0 : -1;
		}

	}
}
