/*
 * Lists a task's attendees, building a fresh ParticipatorView for every row rather than rebinding
 * the recycled one. The set of live views lets each replaced view have its loader stopped before
 * it is dropped.
 */
package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.ui.ParticipatorView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ParticipatorsAdapter extends BaseAdapter {

	private List<Attendee> attendees;
	private Context context;
	private Attendee currentAttendee;
	private Task task;
	/**
	 * Views handed out by getView and not yet replaced; a recycled view leaves this set once its
	 * loader is stopped.
	 */
	private Set<ParticipatorView> partics;
	
	public ParticipatorsAdapter(List<Attendee> attendees, Context context, Task task) {
		this.context = context;
		this.task = task;
		this.attendees = attendees;
		partics = new HashSet<ParticipatorView>();
	}
	@Override
	public int getCount() {
		return attendees.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the Attendee at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Overwritten on every call, so it only ever holds the attendee of the row bound last.
		currentAttendee = attendees.get(position);
		// A recycled view is never reused here: its loader is stopped and it is dropped from the
		// set, then a new view takes the row.
		if(convertView != null && convertView instanceof ParticipatorView) {
			((ParticipatorView) convertView).stopLoader();
			partics.remove((ParticipatorView) convertView);
		}
		ParticipatorView parView = new ParticipatorView(context, currentAttendee, task);
		partics.add(parView);
		return parView.initView();
	}
}
