/*
 * Base activity that reads the local server id on creation, reports pause and resume to
 * FlurryUtil, and decides whether the current user may edit a given task.
 */
package com.dalbemex.danke.reminder.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;

public class AbstractActivity extends FragmentActivity {

	private boolean canModify = false;
	private long selfId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		selfId = Setting.getServerId(this);
	}
	
	protected void setCanModify(Task task){
		// A task with id > 0 is editable when this user created it or when either id is 0. Any
		// other nonzero id is read-only. A null task or id 0 counts as new and is editable. For
		// example, selfId 5, creator 7 and taskId 3 gives false.
		if(task != null && task.taskId > 0 && (selfId == task.creator.longValue() || selfId == 0 || task.creator.longValue() == 0)){
			this.canModify = true;
		}else if(task != null && task.taskId != 0){
			this.canModify = false;
		}else{
			this.canModify = true;
		}
	}

	protected void onPause() {
		FlurryUtil.onPause(this);
		super.onPause();
	};

	protected void onResume() {
		FlurryUtil.onResume(this);
		super.onResume();
	};
	
	protected boolean getCanModify(){
		return this.canModify;
	}
}
