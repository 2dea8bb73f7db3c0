/*
 * Binds rows of a task cursor to list items that offer restore and permanent delete. newView
 * inflates each row and attaches a TasksListViewHolder as its tag; bindView reads the cursor
 * columns, loads the full Task by _id from TaskService and fills the holder. The row whose _id
 * equals quickEditId also expands a panel built by setPic, setTime, setPlace and the attendee and
 * note setters, each reporting whether it showed anything. Click handlers read the task id from
 * the view tag, then update or delete through TaskService and call refreshTasks.
 */
package com.dalbemex.danke.reminder.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AttendeeViewActivity;
import com.dalbemex.danke.reminder.activity.NotesActivity;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.list.RecoveryListView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.io.File;

public class RecoveryAdapter extends CursorAdapter {

	private LayoutInflater mInflater;
	private TaskService mTaskService;
	private Context mContext;
	private IFriendDBService friendService;
	
	/**
	 * bindView expands only the row whose _id equals this value; a change shows only when rows are
	 * next bound.
	 */
	public long quickEditId=-1;

	public RecoveryAdapter(Context context, Cursor c,TaskService taskService,RecoveryListView listView) {
		super(context, c, CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		mInflater = LayoutInflater.from(context);
		mTaskService = taskService;
		mContext = context;
		friendService =  new FriendDBService(context);
	}

	/**
	 * Rebuilt on every bindView and never stored, since the view's tag already holds the
	 * TasksListViewHolder made in newView.
	 */
	static class ViewHolder {
		View revoke;
		View real_delete;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Kept so its string form can be stored on img_type at the end of binding, e.g. position 3
		// becomes the tag "3".
		final int childP = cursor.getPosition();
		ViewHolder holder = new ViewHolder();
		holder.revoke = view.findViewById(R.id.revoke);
		holder.real_delete = view.findViewById(R.id.real_delete);
		
		String subject = cursor.getString(cursor.getColumnIndex("subject"));
		final long eventId = cursor.getLong(cursor.getColumnIndex("_id"));
		final String place = cursor.getString(cursor.getColumnIndex("place"));
		final long owner = cursor.getLong(cursor.getColumnIndex("creator"));
		final int stampType = cursor.getInt(cursor.getColumnIndex("stamp_type"));
		final String stampValue = cursor.getString(cursor.getColumnIndex("stamp_value"));
		final String start_time = cursor.getString(cursor.getColumnIndex("start_time"));
		final String placeLongitudeStr = cursor.getString(cursor.getColumnIndex("place_longitude"));
		final String placeLatitudeStr = cursor.getString(cursor.getColumnIndex("place_latitude"));
		TasksListViewHolder vh = (TasksListViewHolder) view.getTag();
		boolean quickEditVisible = eventId == quickEditId ? true : false;
		boolean isOwer=false;
		long selfId = Setting.getServerId(mContext);
		// The current user counts as owner when the creator equals their server id, or when
		// creator is -1 or 0; only rows not owned show the creator line.
		if (selfId == owner || owner == -1 || owner == 0) {
			isOwer = true;
		}
		vh.entityId = eventId;
		
		// The id goes on the buttons so each click re-reads it from the view, not from the cursor,
		// which moves on to other rows.
		holder.revoke.setTag(vh.entityId);
		holder.real_delete.setTag(vh.entityId);
		final Task task = mTaskService.getTaskById(eventId);
		// When no Task exists for this _id, the rest of the binding, including the click handlers,
		// is skipped.
		if(task != null){
		changeTypeImg(vh,task);
		
		setTitle(vh,subject);
		
		
		holder.revoke.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					long tid=(Long) v.getTag();
					Task task=mTaskService.getTaskById(tid);
					// Restore puts a task back to DONE if its group is DONE and to UNCHECKED
					// otherwise, saves it, refreshes the list and reports the status to the push
					// manager.
					if (task.group == GroupMode.DONE) {
						task.status = TaskStatus.DONE.getValue();
					} else {
						task.status = TaskStatus.UNCHECKED.getValue();
					}
					mTaskService.updateTask(task);
					mTaskService.refreshTasks();
					AssistantService.getPushManager(mContext).updateScheduleStatus(task.taskId, true);
					FlurryUtil.onEvent(mContext, "Recovery_ClickRestore", null);
				}
			});
		
		holder.real_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				long tid=(Long) v.getTag();
				Task task=mTaskService.getTaskById(tid);
				if (task != null) {
	                // The server-side schedule is removed only for tasks that have a serverId; the
	                // local row is deleted either way.
	                if (task.serverId != null) {
	                    AssistantService.getPushManager(mContext).deleteSchedule(task.serverId.toString(), task.isOwner);
	                }
	                mTaskService.deleteTaskReally(tid);
	                mTaskService.refreshTasks();
	                
	                FlurryUtil.onEvent(mContext, "Recovery_ClickDelete", null);
				}
			}
		});
		
		
		if(!isOwer){
			// The creator is looked up by server id in string form; if no friend matches, three
			// spaces fill the name slot.
			Friend friend = friendService.getFriendByServerId(""+task.creator);
			if (friend != null) {
				vh.txt_item_des.setText(context.getString(R.string.attendee_remind_me, friend.getName()));
			} else {
				vh.txt_item_des.setText(context.getString(R.string.attendee_remind_me, "   "));
			}
			vh.txt_item_des.setVisibility(View.VISIBLE);
		} else {
			vh.txt_item_des.setVisibility(View.INVISIBLE);
		}
		
		if (quickEditVisible) {
			vh.quickEditLayout.setVisibility(View.VISIBLE);
			vh.layout_item_show_content.setVisibility(View.VISIBLE);
			vh.rlayout_item_show_back_tools.setVisibility(View.VISIBLE);
			boolean picShow = setPic(vh, stampValue, stampType);

			boolean timeShow = setTime(vh, start_time);
			boolean placeShow = setPlace(vh, place, placeLongitudeStr, placeLatitudeStr);

			// Attendees are set first because the note setter uses that result to decide whether
			// the divider line between the two icons is shown.
			boolean attendeeShow = setImg_item_show_back_people(vh);
			boolean noteShow = setImg_item_show_back_note(vh, attendeeShow);

			if (!attendeeShow && !noteShow) {
				vh.rlayout_item_show_back_tools.setVisibility(View.GONE);
			}

			// If nothing can be shown, the panel collapses and a toast explains why. setPic
			// returns true for STAMP and VIDEO types even with an empty value, so such rows never
			// reach this branch.
			if (!picShow && !timeShow && !placeShow && !attendeeShow && !noteShow) {
				vh.quickEditLayout.setVisibility(View.GONE);
				Toast.makeText(mContext, R.string.quick_edit_toast, Toast.LENGTH_SHORT).show();
			}

		} else {

			vh.quickEditLayout.setVisibility(View.GONE);
			vh.layout_item_show_content.setVisibility(View.GONE);
			vh.rlayout_item_show_back_tools.setVisibility(View.GONE);

		}
		vh.img_type.setTag(new StringBuilder().append(childP).toString());
		}
	}

	/**
	 * Returns true and leaves the icon as it was when the holder has no entityId. Otherwise it
	 * reloads the task through the three-argument getTaskById and shows the icon only if there is
	 * at least one attendee; a click opens AttendeeViewActivity with the id as taskId. mContext
	 * must be an Activity for the transition call.
	 */
	private boolean setImg_item_show_back_people(TasksListViewHolder vh) {
		boolean result = true;
		if (vh.entityId != null) {

			Task task = mTaskService.getTaskById(vh.entityId, true, true);
			if (task != null && task.attendees != null && task.attendees.size() > 0) {
				vh.img_item_show_back_people.setVisibility(View.VISIBLE);
				vh.img_item_show_back_people.setTag(vh.entityId);
				vh.img_item_show_back_people.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent edit_intent = new Intent(mContext, AttendeeViewActivity.class);
						edit_intent.putExtra("taskId", vh.entityId);

						mContext.startActivity(edit_intent);
						((Activity) mContext).overridePendingTransition(R.anim.lp_left_in, R.anim.lp_fade_out);
					}
				});

			} else {
				vh.img_item_show_back_people.setVisibility(View.GONE);
				result = false;

			}

		}
		return result;
	}

	/**
	 * Shows the task's date text from TaskUtil in the list_txt5 colour, at 14sp, or 12sp for lunar
	 * dates.
	 */
	private void changeTypeImg(TasksListViewHolder vh,Task task)  {
		final String date_text=TaskUtil.getTaskDateStr(task, mContext);
		int data_txtSize= 14;
		if(task.isLunar){
			data_txtSize=12;
		}

		vh.typetext.setText(date_text);
		vh.typetext.setTextColor(mContext.getResources().getColor(R.color.list_txt5));
		vh.typetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, data_txtSize);

	}
	
	/**
	 * The divider line appears only when attendees are shown. With an id present, the note icon
	 * opens NotesActivity only if ReminderManager returns a non-empty notes list; otherwise line
	 * and icon are hidden and false is returned. Without an id it returns true with no listener
	 * attached.
	 */
	private boolean setImg_item_show_back_note(TasksListViewHolder vh, boolean attendeeShow) {
		boolean result = true;
		if (attendeeShow) {
			vh.img_item_show_back_line.setVisibility(View.VISIBLE);
			vh.img_item_show_back_note.setVisibility(View.VISIBLE);
		} else {
			vh.img_item_show_back_line.setVisibility(View.GONE);
			vh.img_item_show_back_note.setVisibility(View.VISIBLE);
		}

		if (vh.entityId != null) {
			vh.img_item_show_back_note.setTag(vh.entityId);

			if (ReminderManager.getNotes(mContext, vh.entityId) != null && ReminderManager.getNotes(mContext, vh.entityId).size() > 0) {
				vh.img_item_show_back_note.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						Intent edit_intent = new Intent(mContext, NotesActivity.class);
						edit_intent.putExtra("taskId", vh.entityId);
						mContext.startActivity(edit_intent);
						((Activity) mContext).overridePendingTransition(R.anim.lp_left_in, R.anim.lp_fade_out);
					}
				});
				result = true;

			} else {
				vh.img_item_show_back_line.setVisibility(View.GONE);
				vh.img_item_show_back_note.setVisibility(View.GONE);
				result = false;

			}

		}
		return result;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.tasks_list_item, parent, false);
		return  newView(view);
	}
	
	/**
	 * Attaches the holder as the view's tag and caches every child view that bindView and the
	 * setters need, so lookups happen once per inflated view.
	 */
	private View newView(View view){
		TasksListViewHolder vh = new TasksListViewHolder();
		
		view.setTag(vh);
		
		vh.task_subject = (TextView) view.findViewById(R.id.txt_item_tilte);
		vh.quickEditLayout = (LinearLayout) view.findViewById(R.id.quickEditLayout);
		
		vh.layout_content_time = view.findViewById(R.id.layout_content_time);
		

		vh.img_item_show_back_line = (ImageView) view.findViewById(R.id.img_item_show_back_line);
		vh.img_item_show_back_note = (TextView) view.findViewById(R.id.img_item_show_back_note);
		vh.img_item_show_back_people = (TextView) view.findViewById(R.id.img_item_show_back_people);
		vh.rlayout_item_show_back_tools = view.findViewById(R.id.rlayout_item_show_back_tools);

		vh.img_item_show_pic = (ImageView) view.findViewById(R.id.img_item_show_pic);
		vh.txt_item_show_time = (TextView) view.findViewById(R.id.txt_item_show_time);

		vh.layout_place_back_view = view.findViewById(R.id.layout_place_back_view);
		vh.txt_item_show_placle = (TextView) view.findViewById(R.id.txt_item_show_placle);
		vh.img_placle_icon = (TextView) view.findViewById(R.id.img_item_show_back_placle);
		vh.layout_item_show_content = view.findViewById(R.id.item_show_content);

		
		vh.layout_item_bg = view.findViewById(R.id.layout_item_bg);
		// The picture background is sized from the icon width and height in Setting, with margins
		// of 3, 3, 0 and 5 pixels for left, top, right and bottom.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Setting.getIconWidth(mContext), Setting.getIconHeight(mContext));
		params.setMargins(3, 3, 0, 5);
		vh.layout_item_bg.setLayoutParams(params);

		vh.img_type = (ImageView) view.findViewById(R.id.img_type);
		vh.layoutTaskTheme = view.findViewById(R.id.layout_task_theme);
		vh.typetext = (TextView) view.findViewById(R.id.typetext);
		vh.txt_item_des=(TextView) view.findViewById(R.id.txt_item_des);
		
		return view;
	}

	private void setTitle(TasksListViewHolder vh, String title) {
		vh.task_subject.setText(title);
		// Selection is what lets a TextView scroll its text when the layout uses marquee
		// ellipsizing.
		vh.task_subject.setSelected(true);
	}

	/**
	 * Shows the place only when its name is non-empty and both coordinate strings parse as
	 * doubles.
	 */
	private boolean setPlace(TasksListViewHolder vh, final String place, String placeLongitudeStr, String placeLatitudeStr) {
		boolean result = false;
		Double placeLongitude = null;
		Double placeLatitude = null;
		if (StringUtil.isNotNullOrEmpty(placeLongitudeStr) && StringUtil.isNotNullOrEmpty(placeLatitudeStr)) {
			// Parse failures are swallowed: for longitude "116.4" and latitude "abc" the longitude
			// is set but the latitude stays null, so the place is hidden.
			try {
				placeLongitude = Double.parseDouble(placeLongitudeStr);
				placeLatitude = Double.parseDouble(placeLatitudeStr);
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}
		if (StringUtil.isNotNullOrEmpty(place) && placeLongitude != null && placeLatitude != null) {
			vh.layout_place_back_view.setVisibility(View.VISIBLE);
			vh.txt_item_show_placle.setText(place);
			final double latitude = placeLatitude;
			final double longitude = placeLongitude;
			View.OnClickListener showRouteListener = new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent place_intent = new Intent(mContext, BaiduMapActivity.class);
					// Coordinates are passed as ints scaled by one million and truncated, latitude
					// first; 39.5 becomes 39500000 and 116.25 becomes 116250000.
					place_intent.putExtra("target", new int[] { Double.valueOf(latitude * 1E6).intValue(), Double.valueOf(longitude * 1E6).intValue() });
					mContext.startActivity(place_intent);
					((Activity) mContext).overridePendingTransition(R.anim.lp_left_in, R.anim.lp_fade_out);
				}
			};
			// Both the icon and the whole place row open the map.
			vh.img_placle_icon.setOnClickListener(showRouteListener);
			vh.layout_place_back_view.setOnClickListener(showRouteListener);
			result = true;
		} else {
			vh.layout_place_back_view.setVisibility(View.GONE);
			vh.img_placle_icon.setOnClickListener(null);
		}
		return result;
	}

	/**
	 * The start time is a numeric string; a missing value or 0 hides the time row, anything else
	 * is formatted by TaskUtil.
	 */
	private boolean setTime(TasksListViewHolder vh, String start_time) {
		boolean result = false;
		Long startTime = null;
		if (StringUtil.isNotNullOrEmpty(start_time)) {
			startTime = Long.valueOf(start_time);

		}
		if (startTime == null || startTime == 0) {
			vh.layout_content_time.setVisibility(View.GONE);
		} else {
			vh.layout_content_time.setVisibility(View.VISIBLE);
			String time=TaskUtil.getTaskTimeStr(startTime, mContext);
			vh.txt_item_show_time.setText(time);
			
			result = true;
		}
		return result;
	}

	/**
	 * Returns true for STAMP, PHOTO and VIDEO types even when no image is applied, and false after
	 * hiding the theme for any other type.
	 */
	private boolean setPic(TasksListViewHolder vh, String stampValue, int stampType) {
		boolean result = false;
		TaskStampType _stampType = TaskStampType.getTaskStamp(stampType);
		if (_stampType == TaskStampType.STAMP) {
			if (StringUtil.isNotNullOrEmpty(stampValue)) {
				vh.layoutTaskTheme.setVisibility(View.VISIBLE);
				vh.layout_item_bg.setVisibility(View.VISIBLE);
				// A stamp value names a drawable resource; a result of 0 means no such resource,
				// and the background is then left unchanged.
				int resId = ResourceUtil.getResourceIdByNameAndType(mContext, stampValue, ResourceUtil.ResourceType.drawable);
				if (resId != 0) {
					vh.img_item_show_pic.setBackgroundResource(resId);

				}
			}
		} else if (_stampType == TaskStampType.PHOTO) {
			vh.layoutTaskTheme.setVisibility(View.VISIBLE);
			vh.layout_item_bg.setVisibility(View.VISIBLE);
			if (StringUtil.isNotNullOrEmpty(stampValue)) {
				// Photo stamps are files named by the stamp value in the stamp temp directory;
				// when the value is empty or the file is absent, stamp_photo_bg is shown instead.
				File photoFile = new File(Config.getStampTempPath() + File.separator + stampValue);
				if (photoFile.exists()) {
					ViewUtil.setViewBackground(vh.img_item_show_pic, Drawable.createFromPath(photoFile.getAbsolutePath()));
				} else {
					vh.img_item_show_pic.setBackgroundResource(R.drawable.stamp_photo_bg);
				}
			} else {
				vh.img_item_show_pic.setBackgroundResource(R.drawable.stamp_photo_bg);
			}

		} else if (_stampType == TaskStampType.VIDEO) {
			// video stamps leave the picture views unchanged
		} else {
			vh.layoutTaskTheme.setVisibility(View.GONE);
			return result;
		}

		return true;

	}

	

}
