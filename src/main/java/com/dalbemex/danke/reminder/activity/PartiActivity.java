/*
 * Shows the participants of one task in a centred panel. initData finds the task from the intent's
 * id, loads its attendees through ReminderManager into a ParticipatorsAdapter, and reads the side
 * margins from dimension resources. initView then attaches the adapter, sizes the panel, and
 * writes the attendee count into the title.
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
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.task.ParticipatorsAdapter;
import com.dalbemex.danke.reminder.util.Setting;

import java.util.List;

/**
 * 参与者列表
 * 
 */
public class PartiActivity extends Activity {
	

	private Context mContext;
	// 参与者列表
	private ListView listViewParti;
	private ParticipatorsAdapter partiAdapter;
	private List<Attendee> attendees;
	private long taskId;
	private View parti_view;
	private Task task;
	/**
	 * Pixel sizes read from dimension resources in initData and applied as the panel's left and
	 * right margins.
	 */
	private int left_margin ;
	private int right_margin;
	private TextView parti_title;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_parti);
		mContext = this;
		initData();
		// Calling finish() inside initData does not stop onCreate, so this check keeps initView
		// from running without a task and its attendee data.
		if (task != null) {
			initView();
		}
	}

	/**
	 * A lookup happens only when the extra is present. The attendee query below reads task.taskId,
	 * so without a task (one a partner deleted while its reminder was open) the screen just closes.
	 */
	private void initData() {
		taskId = getIntent().getLongExtra("taskId", -1);
		if (taskId != -1) {
			task =new TaskService(mContext).getTaskById(taskId);
		}
		if (task == null) {
			finish();
			return;
		}
		// The attendee query and the adapter use the loaded task's id rather than the raw intent
		// extra.
		attendees = ReminderManager.getParticipators(mContext, task.taskId);
		partiAdapter = new ParticipatorsAdapter(attendees, mContext, task);
		left_margin = getResources().getDimensionPixelSize(R.dimen.parti_add_left_margin);
		right_margin = getResources().getDimensionPixelSize(R.dimen.parti_add_right_margin);
	}

	private void initView() {
		getWindow().setWindowAnimations(R.style.Anim_Parti);
		parti_view = findViewById(R.id.parti_view);
		listViewParti = (ListView) findViewById(R.id.listview_parti);
		listViewParti.setAdapter(partiAdapter);
		FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				(int) (Setting.getScreenHeight(mContext) * 0.9));
		headerParams.gravity = Gravity.CENTER_VERTICAL;
		headerParams.leftMargin = left_margin;
		headerParams.rightMargin =right_margin;
		parti_view.setLayoutParams(headerParams);
		parti_title= (TextView) findViewById(R.id.parti_title);
		// The title is formatted with the number of attendees loaded in initData.
		parti_title.setText(mContext.getString(R.string.title_self_parti,attendees.size()));
	}
}
