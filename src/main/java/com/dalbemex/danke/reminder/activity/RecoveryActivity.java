/*
 * A trash screen that lists deleted tasks in a RecoveryListView. The clear action walks every
 * listed row: it asks the push manager to delete each row that has a server id, removes each row
 * permanently through TaskService, and then refreshes the tasks. Releasing the back key or tapping
 * the settings icon closes the screen with a custom exit transition, and updateRecoveryTaskList
 * refreshes the list when asked.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.RecoveryListView;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;

/**
 * 回收站显示已删除的事件列表
 * 
 * 
 */

public class RecoveryActivity extends AbstractListActivity {
	
	private Context mContext;
	private TextView text_clear;
	private ImageView img_setting;
	private TaskService mTaskService;
	private RecoveryListView listview_content;
	float downX = 0;
	float downY = 0;
	int touchSlop = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recovery);
		mContext = this;
		
		initUI();
	}

	@Override
	protected void onResume() {
		FlurryUtil.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		FlurryUtil.onPause(this);
		super.onPause();
	}

	private void initUI() {
		listview_content = (RecoveryListView) findViewById(R.id.lv_events);
		listview_content.initList();

		img_setting = (ImageView) findViewById(R.id.img_setting);
		text_clear = (TextView) findViewById(R.id.text_clear);
		text_clear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Cursor cursor = null;
				try {
					long id = -1;
					String serverId = null;
					Long creatId = null;
					try {
						// getItemAtPosition returns the list's cursor moved to row i, so each pass
						// reads the _id, server_id and creator columns of that row.
						for (int i = 0; i < listview_content.getCount(); i++) {
							cursor = ((Cursor) listview_content
									.getItemAtPosition(i));
							id = Long.valueOf(cursor.getLong(cursor
									.getColumnIndex("_id")));
							serverId = cursor.getString(cursor
									.getColumnIndex("server_id"));
							creatId = cursor
									.getLong(cursor
											.getColumnIndex("creator"));
							// Rows with no server id skip the push call and are only deleted
							// locally. The second argument is true when the current user's server
							// id equals the creator value.
							if (StringUtil.isNotNullOrEmpty(serverId)) {
								AssistantService
										.getPushManager(mContext)
										.deleteSchedule(
												serverId,
												Setting.getServerId(mContext)
														.equals(creatId));
							}
							mTaskService.deleteTaskReally(id);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} finally {
					DBUtil.close(cursor);
				}

				mTaskService.refreshTasks();
				FlurryUtil.onEvent(mContext, "Recovery_ClickEmtpy", null);
			}
		});
		img_setting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finshAnimation();
			}
		});
		// mTaskService is created after the listeners are attached; this works because the clear
		// handler only reads it when clicked.
		mTaskService = new TaskService(mContext);
	}

	@Override
	protected void onDestroy() {
		listview_content.setAdapter(null);
		super.onDestroy();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		int keyCode = event.getKeyCode();
		int action = event.getAction();
		if (keyCode == KeyEvent.KEYCODE_BACK && action == KeyEvent.ACTION_UP) {
			finshAnimation();
		}
		return super.dispatchKeyEvent(event);
	}

	private void finshAnimation() {
		finish();
		overridePendingTransition(R.anim.dialog_exit_enter,R.anim.dialog_exit_exit);
	}
	
	/**
	 * Left empty because this screen has no active-task list to update.
	 */
	@Override
	public void updateTaskList(boolean force) {
	}

	@Override
	public void updateRecoveryTaskList(boolean force) {
		// Guards against a call made before initUI has assigned the list.
		if (listview_content != null) {
			listview_content.refresh(force,false);
		}
	}
}
