/*
 * Lists the feedback events of type TASKFB for one task and clears them when the user confirms.
 * The constructor runs its steps in a fixed order: it creates the event database service, sizes
 * the window, sets the layout, binds views, and then starts loading. Loading attaches an empty
 * adapter at once and fills it from an AsyncTask. Confirming closes the dialog, broadcasts
 * clean_notice_of_task with the task id, and deletes each listed event on a background thread
 * before refreshing tasks.
 */
package com.dalbemex.danke.reminder.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.TaskFbMsgAdapter;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.model.SchedulingEvent;

import java.util.ArrayList;

public class TaskFbMsgDialog extends Dialog {
	private Context mContext;
	private int taskId;
	private ListView list_dlg_content;
	private View txt_dlg_sure;
	private ISchedulingEvent eventService ;
	private TaskFbMsgAdapter adapter;
	
	/**
	 * The order matters: initUI's findViewById needs the content view set first, and initData
	 * needs both eventService from initParams and the list view from initUI.
	 */
	public TaskFbMsgDialog(Context context, int theme, int taskId) {
		super(context, theme);
		mContext = context;
		this.taskId = taskId;
		initParams(context);
		init();
		setContentView(R.layout.task_fb_msg_layout);
		initUI();
		initData();
	}

	@Override
	public void dismiss() {
		// The adapter is released on every close path, including the confirm button.
		if(adapter!=null) adapter.destroy();
		super.dismiss();
	}
	private void initParams(Context context) {
		mContext = context;
		eventService = new SchedulingEventDBService(context);
	}
	private void initData() {
		adapter = new TaskFbMsgAdapter(mContext);
		list_dlg_content.setAdapter(adapter);
		new AsyncTask<Void,Void,ArrayList<SchedulingEvent>>(){

			@Override
			protected ArrayList<SchedulingEvent> doInBackground(Void... params) {
				// Runs off the main thread. The query filters by this dialog's task id and the
				// TASKFB type value 4.
				ArrayList<SchedulingEvent> list = eventService.getEventByTaskIdWithType(taskId,SchedulingType.TASKFB.getValue());
				return list ;
			}

			@Override
			protected void onPostExecute(ArrayList<SchedulingEvent> result) {
				// A null result leaves the adapter with the empty list it started with.
				if(result !=null){
					adapter.setDataList(result);
				}
			}
			
		}.execute();
	}

	private void initUI() {
		list_dlg_content = (ListView) findViewById(R.id.list_dlg_content);
		txt_dlg_sure = findViewById(R.id.txt_dlg_sure);
		txt_dlg_sure.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View v) {
				dismiss();
				// The task id is sent as a long extra, so a receiver must read it as a long and
				// not as an int.
				Intent intent=new Intent("clean_notice_of_task");
				intent.putExtra("taskId", (long)taskId);
				mContext.sendBroadcast(intent);
				// Deletions and the task refresh run on a plain thread, keeping database work off
				// the UI thread; the refresh happens only after every listed event is deleted.
				new Thread(){
					public void run() {
						ArrayList<SchedulingEvent> list = adapter.getDataList();
						for(SchedulingEvent event : list){
							eventService.delEventById(event.id);
						}
						new TaskService(mContext).refreshTasks();
					};					
				}.start();
					
			}
		});
	}

	protected void init() {
		Window window = getWindow();
		WindowManager.LayoutParams wl = window.getAttributes();
		float density = getDensity(mContext);
		// Sizes are given in dp and converted to pixels. At density 2.0 the window is 480 by 520
		// px; at 1.5 it is 360 by 390. The int cast truncates any fraction.
		wl.width = (int) (240 * density);
		wl.height = (int) (260 * density);
		wl.gravity = Gravity.CENTER;
		window.setAttributes(wl);
	}

	private float getDensity(Context context) {
		Resources resources = context.getResources();
		DisplayMetrics dm = resources.getDisplayMetrics();
		return dm.density;
	}
}
