/*
 * Binds the shared per-row behaviour of task list adapters onto a TasksListViewHolder. The button
 * binders tag a view with the row's entity id and attach a click listener that hides the soft
 * keyboard, opens an editing or viewing screen for that task id with a slide transition, and
 * records a named event through FlurryUtil. The notes, invite, note-shortcut and stamp-photo
 * binders also read the database or local files when the row is bound, to choose between on and
 * off badges and to show or hide views. setClipboard builds a shareable text for one task from
 * string resources and copies it. Concrete subclasses supply the remaining BaseAdapter methods.
 */
package com.dalbemex.danke.reminder.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.ClipboardManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.AlarmDatePickerActivity;
import com.dalbemex.danke.reminder.activity.AttendeeActivity;
import com.dalbemex.danke.reminder.activity.AttendeeViewActivity;
import com.dalbemex.danke.reminder.activity.BirthdaySetTimeActivity;
import com.dalbemex.danke.reminder.activity.EditPhotoActivity;
import com.dalbemex.danke.reminder.activity.GetupTimeSettingActivity;
import com.dalbemex.danke.reminder.activity.NotesActivity;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.NotesService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.map.BaiduMapLocationActivity;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.RingsVibrating;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.List;

public abstract class TaskAdapterBase extends BaseAdapter {
	/**
	 * Starts at -1 and is only read or written through the accessors in this class; subclasses can
	 * reach it directly because it is protected.
	 */
	protected long quickEditId = -1;
	/**
	 * Title row height in dp, converted to pixels with DimenUtil.dip2px whenever task_subject is
	 * resized.
	 */
	public int titleHeight = 34;

	/**
	 * Click handlers cast this to Activity for overridePendingTransition and
	 * startActivityForResult, so the context passed in must be an Activity or the first click
	 * throws ClassCastException.
	 */
	private Context mContext;
	private TaskService mTaskService;
	protected OnClickListener taskItemClickListener;

	/**
	 * The TaskService is created once here and reused, while the notes, attendee and friend
	 * services are created anew on each call that needs them.
	 */
	public TaskAdapterBase(Context context, OnClickListener clickListener) {
		this.mContext = context;
		mTaskService = new TaskService(mContext);
		this.taskItemClickListener = clickListener;
	}

	public long getQuickEditId() {
		return quickEditId;
	}

	public void setQuickEditId(long quickEditId) {
		this.quickEditId = quickEditId;
	}

	public void setClickedId(long clickedId) {

	}

	// 点击照片的监听
	public void setSubject(final TasksListViewHolder vh) {
		vh.setSubject.setTag(vh.entityId);
		// Keeps the button from taking focus inside the list row, so the row itself still gets
		// focus and its own clicks; the same is done for every toolbar button below.
		vh.setSubject.setFocusable(false);
		vh.setSubject.setFocusableInTouchMode(false);

		vh.setSubject.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidenSoft(vh);
				// Raises the shared Global flag before leaving the list; every toolbar button does
				// this, but the attendee-view and note shortcuts do not.
				Global.getInstance().setMainActivityIsResetPosition(true);
				Intent intent = new Intent(mContext, EditPhotoActivity.class);
				intent.putExtra("taskId", vh.entityId);
				mContext.startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_in_from_right,
						R.anim.slide_out_to_left);
				FlurryUtil.onEvent(mContext,
						"Main_TaskItem_ClickPersonalizedBtn", null);
			}
		});
	}

	// 点击地点的监听
	public void setPlace(final TasksListViewHolder vh, final String place,
			final Double placeLongitudeStr, final Double placeLatitudeStr,
			final boolean locationReminde, final long lrTime) {
		vh.setPlace.setTag(vh.entityId);
		vh.setPlace.setFocusable(false);
		vh.setPlace.setFocusableInTouchMode(false);

		vh.setPlace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidenSoft(vh);
				Global.getInstance().setMainActivityIsResetPosition(true);
				Intent intent = new Intent(mContext,
						BaiduMapLocationActivity.class);
				// Location values are captured when the row is bound. A target is sent only when
				// the place text is non-empty and both coordinates are present; otherwise the map
				// screen opens with no target.
				if (StringUtil.isNotNullOrEmpty(place) && placeLongitudeStr != null
						&& placeLatitudeStr != null) {
					// Scales degrees to integer microdegrees, truncating toward zero: 39.9154 *
					// 1E6 = 39915400.
					int latitude = Double.valueOf(placeLatitudeStr * 1E6)
							.intValue();
					int longitude = Double.valueOf(placeLongitudeStr * 1E6)
							.intValue();
					intent.putExtra("target", new int[] { latitude, longitude });
					intent.putExtra("targetStr", place);
				}
				// These three extras are always sent, even when no target was added.
				intent.putExtra("lrTime", lrTime);
				intent.putExtra("locationReminde", locationReminde);
				intent.putExtra("id", vh.entityId);
				((Activity) mContext).startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_in_from_right,
						R.anim.slide_out_to_left);
				FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickSetPlaceBtn",
						null);
			}
		});
	}

	// 隐藏软键盘 如果输入有键盘 取消的话
	private void hidenSoft(final TasksListViewHolder vh) {
		InputMethodManagerUtil.hidenSoftInput(mContext, vh.editTitle);
	}

	// 初始数据
	public void initTitlePlace(TasksListViewHolder vh) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject
				.getLayoutParams();
		params.height = DimenUtil.dip2px(mContext, titleHeight);
		vh.task_subject.setLayoutParams(params);
		vh.editTitle.setVisibility(View.GONE);
		vh.task_subject.setVisibility(View.VISIBLE);
	}

	// 点击时间的监听
	public void setAlarm(final TasksListViewHolder vh) {
		vh.setAlarm.setTag(vh.entityId);
		vh.setAlarm.setFocusable(false);
		vh.setAlarm.setFocusableInTouchMode(false);

		vh.setAlarm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidenSoft(vh);
				// The task is read again at click time rather than at bind time, so a task deleted
				// since binding gives null and the click does nothing, not even the event.
				Task task = mTaskService.getTaskById(vh.entityId);
				if (task != null) {
					// Category 8 opens GetupTimeSettingActivity and 4 opens
					// BirthdaySetTimeActivity, both with add=false and through
					// startActivityForResult, so the host Activity gets SETTING_TIME_REQUEST_CODE
					// back in onActivityResult.
					if (task.categoryId == 8) {
						Global.getInstance().setMainActivityIsResetPosition(
								true);
						Intent intent = new Intent(mContext,
								GetupTimeSettingActivity.class);
						intent.putExtra("taskId", task.taskId);
						intent.putExtra("add", false);
						((Activity) mContext).startActivityForResult(intent,
								Global.SETTING_TIME_REQUEST_CODE);

						((Activity) mContext).overridePendingTransition(
								R.anim.slide_in_from_right,
								R.anim.slide_out_to_left);
					} else if (task.categoryId == 4) {
						Global.getInstance().setMainActivityIsResetPosition(
								true);
						Intent intent = new Intent(mContext,
								BirthdaySetTimeActivity.class);
						intent.putExtra("taskId", task.taskId);
						intent.putExtra("add", false);
						((Activity) mContext).startActivityForResult(intent,
								Global.SETTING_TIME_REQUEST_CODE);

						((Activity) mContext).overridePendingTransition(
								R.anim.slide_in_from_right,
								R.anim.slide_out_to_left);
					} else {
						// Any other category opens the date picker with plain startActivity, so no
						// result comes back to the host.
						Global.getInstance().setMainActivityIsResetPosition(
								true);
						Intent intent = new Intent(mContext,
								AlarmDatePickerActivity.class);
						intent.putExtra("taskId", task.taskId);
						((Activity) mContext).startActivity(intent);

						((Activity) mContext).overridePendingTransition(
								R.anim.slide_in_from_right,
								R.anim.slide_out_to_left);
					}
					FlurryUtil.onEvent(mContext,
							"Main_TaskItem_ClickReminderTimeBtn", null);

					// One second later the title height is reapplied from titleHeight; the Handler
					// is built on the clicking thread, so the runnable runs on that thread's
					// Looper.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject
									.getLayoutParams();
							params.height = DimenUtil
									.dip2px(mContext, titleHeight);
							vh.task_subject.setLayoutParams(params);
						}
					}, 1000);
				}

			}
		});

	}

	// 点击便签的监听
	public void setNotes(final TasksListViewHolder vh) {
		vh.setNotes.setTag(vh.entityId);
		vh.setNotes.setFocusable(false);
		vh.setNotes.setFocusableInTouchMode(false);
		NotesService mNotesService = new NotesService(mContext);
		// The badge reflects the note count at bind time only; it changes when the row is bound
		// again.
		if (mNotesService.getNotesCount(vh.entityId) > 0) {
			vh.setNotes_check.setBackgroundResource(R.drawable.item_badge_on);
		} else {
			vh.setNotes_check.setBackgroundResource(R.drawable.item_badge_off);
		}
		vh.setNotes.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidenSoft(vh);
				Global.getInstance().setMainActivityIsResetPosition(true);
				Intent intent = new Intent(mContext, NotesActivity.class);
				intent.putExtra("taskId", vh.entityId);
				((Activity) mContext).startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_in_from_right,
						R.anim.slide_out_to_left);
				FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickSetNotesBtn",
						null);
			}
		});
	}

	// 点击参与者的监听
	public void setInvite(final TasksListViewHolder vh) {

		vh.setInvite.setTag(vh.entityId);
		vh.setInvite.setFocusable(false);
		vh.setInvite.setFocusableInTouchMode(false);
		// 设置图标
		Task task = mTaskService.getTaskById(vh.entityId, true, true);

		// The badge is off when the task can't be loaded or has no attendees, and on for one or
		// more attendees.
		if (task == null
				|| new AttendeeService(mContext).getAttendeeByTaskId(
						task.taskId, false).size() <= 0) {
			vh.setInvite_check.setBackgroundResource(R.drawable.item_badge_off);
		} else {
			vh.setInvite_check.setBackgroundResource(R.drawable.item_badge_on);
		}
		vh.setInvite.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidenSoft(vh);
				Global.getInstance().setMainActivityIsResetPosition(true);
				Intent intent = new Intent(mContext, AttendeeActivity.class);
				intent.putExtra("taskId", vh.entityId);
				((Activity) mContext).startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_in_from_right,
						R.anim.slide_out_to_left);
				FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickSetParterBtn",
						null);
			}
		});
	}

	/* 设置剪切板 */
	public void setClipboard(Task task) {
		RingsVibrating vibrating = new RingsVibrating(mContext);
		// Gives a short vibration as feedback before copying.
		vibrating.vibrator(50);

        StringBuilder builder = new StringBuilder();
        // The subject line is always included; date, place and notes are appended only when
        // present.
        builder.append(mContext.getString(R.string.remind_msg_task, task.subject));
        if(task.startTime != null){
            // startTime must be non-null here because getDateStr and getTimeStr unbox it.
            builder.append(mContext.getString(R.string.remind_msg_date, (getDateStr(task.startTime) + " " + getTimeStr(task.startTime))));
        }
        if(StringUtil.isNotNullOrEmpty(task.place)){
            builder.append(mContext.getString(R.string.remind_msg_place, task.place));
        }
        // getNotes is called twice, once to test and once to format; a null or empty list adds
        // nothing.
        if(StringUtil.isNotNullOrEmpty(getNotes(task.notes))){
            builder.append(mContext.getString(R.string.remind_msg_notes, getNotes(task.notes)));
        }

        FriendDBService service = new FriendDBService(mContext);
        // The user's own nickname is looked up through the MEID record; when it is null or empty,
        // an empty string fills its slot in the outer message.
        String tempNickname = service.getFriendById(IFriendDBService.MEID).getName();
		String remind_contact_content = null;
		if(StringUtil.isNotNullOrEmpty(tempNickname)){
		    remind_contact_content = mContext.getResources().getString(R.string.invite_msg_body_for_contact, tempNickname, builder.toString());
		}else{
		    remind_contact_content = mContext.getResources().getString(R.string.invite_msg_body_for_contact, "", builder.toString());
		}
		
		// Uses the older android.text.ClipboardManager, which takes plain text through setText.
		ClipboardManager clipboard = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText(remind_contact_content);
		Toast.makeText(mContext, mContext.getString(R.string.copied_to_clipboard),
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Joins note titles into a numbered list, one per line with no trailing newline; for titles A
	 * and B the result is "1、A\n2、B".
	 */
	private String getNotes(List<Notes> list) {
		if (list != null && list.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
				Notes notes = list.get(i);
				// Stops at the first null entry, so any notes after it are left out.
				if (notes != null) {
					if (i == list.size() - 1) {
						builder.append(i + 1 + "、" + notes.title);
					} else {
						builder.append((i + 1 + "、" + notes.title) + "\n");
					}
				} else {
					break;
				}
			}

			return builder.toString();
		}
		// A null or empty list yields null rather than an empty string.
		return null;
	}

	/* 得到将日期转换为指定格式的字符串后的字符串 */
	private String getDateStr(Long date) {
		// A new formatter is made on every call and uses the default time zone and locale.
		SimpleDateFormat formater = new SimpleDateFormat("yyyy年MM月dd日");
		return formater.format(new Date(date));
	}
	
    /* 得到将日期转换为指定格式的字符串后的字符串 */
    private String getTimeStr(Long date) {
        SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
        return formater.format(new Date(date));
    }

	// 特殊添加的内容 日期 地点 便签 参与者 短信截图 图片
	public void setImg_item_show_back_people(final TasksListViewHolder vh) {
		vh.img_item_show_back_people.setTag(vh.entityId);
		vh.img_item_show_back_people.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hidenSoft(vh);
				// Opens the read-only attendee view; unlike the toolbar buttons it neither sets
				// the Global flag nor changes focusability.
				Intent intent = new Intent(mContext, AttendeeViewActivity.class);
				intent.putExtra("taskId", vh.entityId);
				((Activity) mContext).startActivity(intent);
				((Activity) mContext).overridePendingTransition(
						R.anim.slide_in_from_right,
						R.anim.slide_out_to_left);
				FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickShowPartners",
						null);
			}
		});
	}

	public void setImg_item_show_back_note(final TasksListViewHolder vh) {
		vh.img_item_show_back_note.setTag(vh.entityId);
		// 设置便签图标的显示
		vh.img_item_show_back_line.setVisibility(View.VISIBLE);
		vh.img_item_show_back_note.setVisibility(View.VISIBLE);
		// The line and the note shortcut are made visible first, because a recycled row may have
		// hidden them.
		List<Notes> updateTasks = ReminderManager.getNotes(mContext,
				vh.entityId);
		// A listener is attached only when the task has at least one note.
		if (updateTasks.size() > 0) {
			vh.img_item_show_back_note.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					hidenSoft(vh);
					Intent intent = new Intent(mContext, NotesActivity.class);
					intent.putExtra("taskId", vh.entityId);
					((Activity) mContext).startActivity(intent);
					((Activity) mContext).overridePendingTransition(
							R.anim.slide_in_from_right,
							R.anim.slide_out_to_left);
					FlurryUtil.onEvent(mContext,
							"Main_TaskItem_ClickShowNotes", null);
				}
			});
		} else {
			// With no notes, the divider and shortcut are both hidden.
			vh.img_item_show_back_line.setVisibility(View.GONE);
			vh.img_item_show_back_note.setVisibility(View.GONE);
		}
	}

	/**
	 * Resets the theme, background and downloading views first, because holders are reused across
	 * rows.
	 */
	public void showTaskStampPhoto(String stampPhotoId, TasksListViewHolder vh) {
		vh.layoutTaskTheme.setVisibility(View.VISIBLE);
		vh.layout_item_bg.setVisibility(View.VISIBLE);
		vh.text_downloading.setVisibility(View.GONE);
		// A non-empty stamp id turns the subject badge on and looks for the photo file, named by
		// that id, under the stamp temp directory.
		if (StringUtil.isNotNullOrEmpty(stampPhotoId)) {
			vh.setSubject_check.setBackgroundResource(R.drawable.item_badge_on);
			File photoFile = new File(Config.getStampTempPath()
					+ File.separator + stampPhotoId);
			// If the file exists it is decoded as the background and the download button is
			// hidden; otherwise a placeholder is shown with the download button.
			if (photoFile.exists()) {
				ViewUtil.setViewBackground(vh.img_item_show_pic,
						Drawable.createFromPath(photoFile.getAbsolutePath()));
				vh.clickDownload.setVisibility(View.GONE);
			} else {
				vh.img_item_show_pic.setBackgroundResource(R.drawable.stamp_pic_placeholder);
				vh.clickDownload.setVisibility(View.VISIBLE);
			}
		} else {
			// 判断是否 正在 下载邀约的图片
			if (Setting.getIsDownloadingMyTasks(mContext)) {
				// While the downloading flag is set, only the downloading text is shown and the
				// image and download button are left as they are.
				vh.text_downloading.setVisibility(View.VISIBLE);
			} else {
				vh.img_item_show_pic.setBackgroundResource(R.drawable.stamp_pic_placeholder);
				vh.clickDownload.setVisibility(View.VISIBLE);
			}
		}
	}
}
