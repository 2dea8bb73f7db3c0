/*
 * A read-only panel that lists the notes of one task. The task id comes from the launching intent,
 * ReminderManager loads that task's notes, and a NotesOfTaskAdapter shows them in a list whose
 * title includes the note count.
 */
package com.dalbemex.danke.reminder.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.task.NotesOfTaskAdapter;
import com.dalbemex.danke.reminder.util.Setting;

import java.util.List;

public class NoteActivity extends Activity {

	private ListView listViewNotes;
	private TextView notes_title;
	private View note_view;

	private long taskId;

	private List<Notes> notes;
	private NotesOfTaskAdapter notesOfTaskAdapter;
	private int left_margin;
	private int right_margin;
	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_note);
		mContext = this;
		// initdata must run first, because initView attaches the adapter and reads the size of the
		// note list.
		initdata();
		initView();
	}

	private void initdata() {
		// -1 is the default when the intent carries no task id, and in that case no lookup is
		// made.
		taskId = getIntent().getLongExtra("taskId", -1);
		if (taskId != -1) {
			notes = ReminderManager.getNotes(mContext, taskId);
		}
		notesOfTaskAdapter = new NotesOfTaskAdapter(mContext, notes);
	}

	private void initView() {
		getWindow().setWindowAnimations(R.style.Anim_Task_Notes);
		listViewNotes = (ListView) findViewById(R.id.notes_listview);
		note_view = findViewById(R.id.note_view);
		// The panel takes 90% of the screen height and is centred vertically; on a screen 1920
		// pixels high, that is (int)(1920 × 0.90) = 1728 pixels.
		FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (Setting.getScreenHeight(mContext) * 0.90));
		headerParams.gravity = Gravity.CENTER_VERTICAL;
		headerParams.leftMargin = left_margin;
		headerParams.rightMargin = right_margin;
		note_view.setLayoutParams(headerParams);
		notes_title = (TextView) findViewById(R.id.notes_title);
		listViewNotes.setAdapter(notesOfTaskAdapter);
		// The title string is formatted with the number of notes loaded for the task.
		notes_title.setText(mContext.getString(R.string.title_self_notes,
				notes.size()));
	}
}
