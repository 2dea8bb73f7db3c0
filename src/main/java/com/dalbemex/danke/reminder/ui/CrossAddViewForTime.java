/*
 * Removes the reminder time from one task when the txt_show_time view is swiped across.
 * onFinishInflate binds that view as source. callListCrossListeners reads the task id from its
 * tag, clears the task's alarm, due time, start time, lunar flag and repeat, and restores the
 * default ring before saving. It then flags the main screen to reset its position, tells any open
 * widget float activity to clear its time, and shows a toast.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.AbstractList;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.Setting;

public class CrossAddViewForTime extends AbstractAddCrossViewForLinearLayout {
	public CrossAddViewForTime(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrossAddViewForTime(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		source = findViewById(R.id.txt_show_time);
	}
	
	@Override
	public boolean callListCrossListeners(AbstractList anydolist, int offsetX, int offsetY, boolean isFromDownStartPoint) {
		// -1 means there is no usable tag, so the task is left untouched; a null tag or a tag of
		// another type keeps it. A String tag that is not a number makes Long.parseLong throw.
		long taskId = -1; 
		if(source.getTag()!=null && source.getTag() instanceof Long){
			taskId = (Long)source.getTag(); 
		}
		if(source.getTag()!=null && source.getTag() instanceof String){
			taskId =  Long.parseLong(source.getTag()+""); 
		}		
		if(taskId!=-1)
		{				
			Task task = mTaskService.getEmptyTaskById(taskId);
			task.alarm = null;
			task.dueTime = null;
			task.startTime = null;
			task.isLunar = false;
			// Repeat is reset to ONCE here. CrossViewForTime instead uses the no-argument Repeat
			// constructor and also moves the task to TODAY.
			task.repeat = new Repeat(RepeatEnum.ONCE);
			task.remindRing = Setting.getRemindRing(mContext);
			mTaskService.updateTask(task);	
			Global.getInstance().setMainActivityIsResetPosition(true);
			if (Global.getInstance().getWidgetFloatActivity() != null) {
				Global.getInstance().getWidgetFloatActivity().clearTime();
			}
			// The push manager is updated only when a server id is stored and it is not zero.
			if(Setting.getServerId(mContext) != null
					&& Setting.getServerId(mContext) != 0){
				AssistantService.getPushManager(getContext()).updateScheduleTimeAndRing(task.taskId, true);
			}
			Toast.makeText(mContext, mContext.getString(R.string.task_massage_deletetime), Toast.LENGTH_SHORT).show(); 
		}		
		// This event is reported even when no task id was found, and the method always returns
		// true.
		FlurryUtil.onEvent(mContext,"Main_TaskItem_CrossDeleteReminderTime", null);
		return true;
	}
}
