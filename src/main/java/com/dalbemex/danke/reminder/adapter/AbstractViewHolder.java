/*
 * Base for row view holders, carrying the id of the entity a row shows.
 */
package com.dalbemex.danke.reminder.adapter;

public class AbstractViewHolder {
	
	/* Item映射的Entity ID*/
	public Long entityId;
}
