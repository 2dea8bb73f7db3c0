/*
 * Lists the notes for one id through a cursor from NotesService. setEid, setDeleteState and
 * setDeleteNotesCallback must be called before initList, because the adapter receives the cursor,
 * delete state and callback when it is created. refresh fetches a new cursor and swaps it into the
 * adapter.
 */
package com.dalbemex.danke.reminder.ui.list;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.util.Log;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.NotesListAdapter;
import com.dalbemex.danke.reminder.common.db.NotesService;

public class NotesListView extends AbstractListView {

	private static final String TAG = NotesListView.class.getSimpleName();

	private Context mContext;

	private NotesListAdapter notesListAdapter;

	private Cursor mCursor;

	private NotesService mNotesService;

	private boolean mDeleteState = false;

	/**
	 * Selects which notes getNotesCursor returns; a change takes effect only at the next initList
	 * or refresh.
	 */
	private long eid;

	private NotesListAdapter.DeleteNotesCallback deleteNotesCallback;

	public NotesListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		mNotesService = new NotesService(context);
		Log.d(TAG, "init");
	}

	public NotesListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public NotesListView(Context context) {
		this(context, null);
	}

	public void setEid(long id) {
		this.eid = id;
	}

	public void setDeleteState(boolean state) {
		this.mDeleteState = state;
	}

	public void setDeleteNotesCallback(NotesListAdapter.DeleteNotesCallback callback) {
		this.deleteNotesCallback = callback;
	}

	public void initList() {
		fetchGroups();
		notesListAdapter = new NotesListAdapter(mContext,
				R.layout.notes_list_item, mCursor, mNotesService,mDeleteState, deleteNotesCallback);
		setAdapter(notesListAdapter);
	}

	@Override
	public void refresh(boolean flag) {
		fetchGroups();
		notesListAdapter.changeCursor(mCursor);
	}

	private void fetchGroups() {
		Log.d(TAG, "fetchGroups");
		mCursor = mNotesService.getNotesCursor(eid);
	}

}
