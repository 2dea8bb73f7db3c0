/*
 * Binds rows of a notes cursor to list items that show the note's title, with a delete button that
 * is visible only if the adapter was built in delete mode. newView creates each row once and
 * caches its views in a holder stored as the tag, and bindView fills that holder from the cursor's
 * "title" and "_id" columns. A delete click looks up the note by the id tagged on the button,
 * deletes it, invokes the optional callback and asks the hosting NotesActivity to refresh.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.NotesActivity;
import com.dalbemex.danke.reminder.common.db.NotesService;
import com.dalbemex.danke.reminder.model.Notes;

public class NotesListAdapter extends ResourceCursorAdapter {
	private DeleteNotesCallback deleteNotesCallback;

	public interface DeleteNotesCallback {
		public void onDelete();
	}

	private NotesService mNotesService;
	private Context mContext;
	private boolean flag = false;

	public NotesListAdapter(Context context, int layout, Cursor c,
			NotesService notesService, boolean isDelete,
			DeleteNotesCallback deleteNotesCallback) {
		// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content changes.
		super(context, layout, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mContext = context;
		mNotesService = notesService;
		flag = isDelete;
		this.deleteNotesCallback = deleteNotesCallback;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// The holder was attached in newView, so every row passed here already has one.
		TasksListViewHolder vh = (TasksListViewHolder) view.getTag();
		vh.task_subject.setText(cursor.getString(cursor
				.getColumnIndex("title")));
		long eid = cursor.getLong(cursor
				.getColumnIndex("_id"));
		vh.entityId = eid;
		// Rows are recycled, so the listener reads the id from the button's tag rather than from
		// the cursor, which will have moved on by the time of the click.
		vh.deleteBtn.setTag(eid);
		vh.deleteBtn.setFocusable(false);
		vh.deleteBtn.setFocusableInTouchMode(false);
		vh.deleteBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				long eid = (Long) v.getTag();
				Notes event = mNotesService.getNotesById(eid);
				mNotesService.deleteNotes(event);
				if (deleteNotesCallback != null) {
					deleteNotesCallback.onDelete();
				}
				((NotesActivity) mContext).refreshList();
			}
		});
		if (flag) {
			vh.deleteBtn.setVisibility(View.VISIBLE);
		} else {
			vh.deleteBtn.setVisibility(View.GONE);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = super.newView(context, cursor, parent);
		TasksListViewHolder vh = new TasksListViewHolder();
		vh.task_subject = (TextView) view
				.findViewById(R.id.tasklist_tasksubject);
		vh.deleteBtn = (ImageButton) view
				.findViewById(R.id.tasklist_btn_taskdelete);
		view.setTag(vh);
		return view;
	}

}
