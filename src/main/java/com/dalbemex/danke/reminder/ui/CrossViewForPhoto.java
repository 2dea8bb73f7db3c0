/*
 * Removes the personalised picture from a task when the img_item_show_pic view is swiped across.
 * callListCrossListeners takes the task id from that view's tag and deletes the stamp file. It
 * then clears stampType and stampValue, saves the task and refreshes the list. When a non-zero
 * server id is stored, it also pushes the image change, and it confirms with a toast.
 */
package com.dalbemex.danke.reminder.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.AbstractList;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;

import java.io.File;

public class CrossViewForPhoto extends AbstractCrossViewForLinearLayout {
	public CrossViewForPhoto(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CrossViewForPhoto(Context context) {
		this(context, null);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		source = findViewById(R.id.img_item_show_pic);
	}

	@Override
	public boolean callListCrossListeners(AbstractList anydolist, int offsetX, int offsetY, boolean isFromDownStartPoint) {

		// taskId stays -1 for a null tag or a tag that is neither Long nor String, and then
		// nothing is changed.
		long taskId = -1;
		if (source.getTag() instanceof Long) {
			taskId = (Long) source.getTag();
		}
		if (source.getTag() instanceof String) {
			taskId = Long.parseLong(source.getTag() + "");
		}
		if (taskId!=-1) {
			Task task = mTaskService.getTaskById(taskId);			
			
			// The path must be built before stampValue is cleared, because stampValue is the file
			// name inside the stamp temp directory.
			String filePath = Config.getStampTempPath() + File.separator + task.stampValue;
			FileUtil.deleteFile(filePath);
			task.stampType = null;
			task.stampValue = null;
			mTaskService.updateTask(task);
			mTaskService.refreshTasks();
			if(Setting.getServerId(mContext)!=null
					&&Setting.getServerId(mContext)!=0){
				AssistantService.getPushManager(getContext()).updateScheduleImage(task.taskId, true);
			}
			Toast.makeText(mContext, mContext.getString(R.string.task_massage_deletephoto), Toast.LENGTH_SHORT).show();
		}
		// This event is reported whether or not a task was changed.
		FlurryUtil.onEvent(mContext, "Main_TaskItem_CrossDeletePersonalizedPicture", null);
		return true;
	}
}
