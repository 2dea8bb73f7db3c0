/*
 * Removes the reminder time from a task when the txt_item_show_time view is swiped across.
 * onFinishInflate binds that view and gives it a click listener that does nothing, so taps on the
 * time text are consumed there. callListCrossListeners reads the task id from the tag and clears
 * alarm, due time, start time, lunar flag, repeat, preCount and preUnit. It sets the group to
 * TODAY and the status to UNCHECKED, restores the default ring, then saves and refreshes. When a
 * non-zero server id exists it pushes the change, and it then shows a toast.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.AbstractList;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.Setting;

public class CrossViewForTime extends AbstractCrossViewForLinearLayout {
	public CrossViewForTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrossViewForTime(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		source = findViewById(R.id.txt_item_show_time);
		if (source != null) {
			source.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Consumes the click so it does nothing here
				}
			});
		}
	}
	
	@Override
	public boolean callListCrossListeners(AbstractList anydolist, int offsetX, int offsetY, boolean isFromDownStartPoint) {
		// A null tag or a tag of another type leaves -1, and then the task is not touched.
		long taskId = -1; 
		if(source.getTag() instanceof Long){
			taskId = (Long)source.getTag(); 
		}
		if(source.getTag() instanceof String){
			taskId =  Long.parseLong(source.getTag()+""); 
		}		
		if(taskId!=-1)
		{				
			Task task = mTaskService.getTaskById(taskId);
			task.alarm = null;
			task.dueTime = null;
			task.startTime = null;
			// Unlike CrossAddViewForTime, this also resets the group and status, so a task in any
			// group ends up UNCHECKED under TODAY.
			task.group = GroupMode.TODAY;
			task.isLunar = false;
			task.status = TaskStatus.UNCHECKED.getValue();
			task.repeat = new Repeat();
			task.remindRing = Setting.getRemindRing(mContext);
			task.preCount = 0;
			task.preUnit = 0;
			mTaskService.updateTask(task);
			Global.getInstance().setMainActivityIsResetPosition(true);
			mTaskService.refreshTasks();
			if(Setting.getServerId(mContext) != null
					&& Setting.getServerId(mContext) != 0){
				AssistantService.getPushManager(getContext()).updateScheduleTimeAndRing(task.taskId, true);
			}
			Toast.makeText(mContext, mContext.getString(R.string.task_massage_deletetime), Toast.LENGTH_SHORT).show(); 
		}		
		// This event is reported even when no task was found, and the method always returns true.
		FlurryUtil.onEvent(mContext,"Main_TaskItem_CrossDeleteReminderTime", null);
		return true;
	}
}
