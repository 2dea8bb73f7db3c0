/*
 * Removes the place from a task when the txt_item_show_placle view is swiped across.
 * onFinishInflate binds that view and forwards its clicks to its grandparent view, so a tap on the
 * place text acts as a tap on the row. callListCrossListeners reads the task id from the tag and
 * clears the place name, coordinates, location reminder flag and lrTime. It saves and refreshes
 * the list, pushes the location change when a non-zero server id exists, passes the cleared task
 * to ReminderManager.updateAddressData and shows a toast.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.AbstractList;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;

public class CrossViewForPlace extends AbstractCrossViewForLinearLayout {
	public CrossViewForPlace(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public CrossViewForPlace(Context context) {
		this(context, null);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		
		source = findViewById(R.id.txt_item_show_placle);
		if (source != null) {
			source.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					((View)source.getParent().getParent()).performClick();
				}
			});
		}

	}
	
	@Override
	public boolean callListCrossListeners(AbstractList anydolist, int offsetX, int offsetY, boolean isFromDownStartPoint) {
		// A null or unexpected tag keeps -1, and then the task is not touched.
		long taskId = -1;
		if (source.getTag() instanceof Long) {
			taskId = (Long) source.getTag();
		}
		if (source.getTag() instanceof String) {
			taskId = Long.parseLong(source.getTag() + "");
		}
		
		if (taskId!=-1) {
			Task task = mTaskService.getTaskById(taskId);
			task.place = null;
			task.placeLatitude = null;
			task.placeLongitude = null;
			task.locationReminde = false;
			task.lrTime = null;
			mTaskService.updateTask(task);
			mTaskService.refreshTasks();	
			if(Setting.getServerId(mContext)!=null
					&&Setting.getServerId(mContext)!=0){
				AssistantService.getPushManager(getContext()).updateScheduleLocation(task.taskId, true);
			}
			// This receives the task after it was saved, with its place fields already null.
			ReminderManager.updateAddressData(mContext, task, false);
			Toast.makeText(mContext, mContext.getString(R.string.task_massage_deleteaddress), Toast.LENGTH_SHORT).show();
		}
		FlurryUtil.onEvent(mContext, "Main_TaskItem_CrossDeletePlace", null);
		return true;
	}
}
