package com.dalbemex.danke.reminder.task;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.model.Notes;

import java.util.List;

/**
 * Read-only rows of a task's notes (NoteActivity), in the notes list's row layout without its
 * delete button.
 */
public class NotesOfTaskAdapter extends BaseAdapter {

	private List<Notes> notes;
	private LayoutInflater inflater;

	public NotesOfTaskAdapter(Context mContext, List<Notes> notes) {
		this.notes = notes;
		inflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return notes.size();
	}

	@Override
	public Object getItem(int position) {
		return notes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return notes.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.notes_list_item, parent, false);
			convertView.findViewById(R.id.tasklist_btn_taskdelete).setVisibility(View.GONE);
		}
		((TextView) convertView.findViewById(R.id.tasklist_tasksubject)).setText(notes.get(position).title);
		return convertView;
	}
}
