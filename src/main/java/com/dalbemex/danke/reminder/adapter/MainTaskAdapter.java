/*
 * Binds each task row of the main list and runs the interactions an expanded row offers. getView
 * inflates or reuses a row, caches its child views in a TasksListViewHolder, then lets
 * initItemData pick a collapsed layout or, when the task id equals quickEditId, the expanded
 * quick-edit panel. The expanded panel wires title editing (showHighEditTitle,
 * hidenHightEditTitle, saveEditTitle), which shares editTitleContent, editId and currentHolder so
 * a rebind or an outside tap can restore or close the edit. It also wires a full-screen picture
 * preview that grows from the row and a one-at-a-time download of missing photos. Message rows
 * instead list unread events with their own action buttons. setListView must supply the list
 * before the list view asks for rows.
 */
package com.dalbemex.danke.reminder.adapter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.HolidayService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.dialog.TaskFbMsgDialog;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.InviteStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Holiday;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.CustomLinearLayout;
import com.dalbemex.danke.reminder.ui.ViewAnimatorExt;
import com.dalbemex.danke.reminder.util.ConnectionTools;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.FriendUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.danke.reminder.util.TaskUtil;
import com.dalbemex.danke.reminder.util.ViewUtil;
import com.dalbemex.dankeassistant.server.gson.ScheduleVOForImage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MainTaskAdapter extends TaskAdapterBase {

	private LinearLayout layout_home;
	/**
	 * True while the zoom-in or zoom-out set is running. Both showImg and hidenPicDetail skip
	 * starting their animations while it is set, so a second tap mid-animation does not start a
	 * competing transform on the overlay.
	 */
	private boolean isAnimation = false;
	private Activity mContext;
	/**
	 * Screen height and width in pixels, re-read by each showImg call and used only for the
	 * preview geometry.
	 */
	private int height = 0;
	private int width = 0;

	private LayoutInflater mInflater;
	private TaskService mTaskService;
	private IFriendDBService friendService;
	private ISchedulingEvent eventService;
	private IDaJsonService jsonService;

	/**
	 * The single photo download being tracked. It is set by setShowPic and cleared when the
	 * download finishes, when there is no network, or when the task has no server id. initItemData
	 * also drops it when a different row is expanded. Only one download can start at a time
	 * because setShowPic starts a new one only when this is null.
	 */
	private ShowImageTask showImageTask = null;

	/**
	 * Downloads the server copy of one task's stamp image into the stamp temp folder and shows
	 * progress in that row's views. isShow decides whether the result is drawn; isDownload is
	 * handed back to the downloader on every progress report.
	 */
	private class ShowImageTask {
		private boolean isShow = true;
		private boolean isDownload = true;
		private TasksListViewHolder vh;
		public long taskId;
		private Task task;

		/**
		 * The task is read from the database once, here, and that snapshot is what gets updated
		 * after the download. vh stays the holder seen at creation time, even if the list later
		 * reuses that row view for another task.
		 */
		public ShowImageTask(TasksListViewHolder vh) {
			this.vh = vh;
			this.taskId = vh.entityId;
			task = mTaskService.getTaskById(vh.entityId);
		}

		/**
		 * Only the display is suppressed. The download keeps running and still saves the file name
		 * to the task record.
		 */
		public void cancleShow() {
			isShow = false;
		};

		/**
		 * Clears both flags. The progress callback then returns false to the downloader, and
		 * onPostExecute will not draw the image.
		 */
		public void cancleDownload() {
			isDownload = false;
			isShow = false;
		}

		/**
		 * There are three outcomes. With no server id, the field is released and nothing else
		 * happens. With no network, a toast is shown and the field is released. Otherwise the
		 * row's progress UI is reset to 0% and a background task does the download.
		 */
		public void showImage() {
			if (task.serverId != null && task.serverId > 0) {
				if (ConnectionTools.isNetworkAvailable(mContext)) {
					vh.progressLayout.setVisibility(View.VISIBLE);
					vh.clickDownload.setVisibility(View.GONE);
					vh.progressBarDownload.setProgress(0);
					vh.progressText.setText("0%");
					new AsyncTask<Void, Integer, Boolean>() {
						// Runs off the main thread. It asks the server for the image descriptor
						// and goes on only when the URI and the MD5 are both present. The MD5 is
						// only checked for presence here.
						@Override
						protected Boolean doInBackground(Void... params) {
							boolean ret = false;
							ScheduleVOForImage svoi = jsonService
									.getScheduleImage(task.serverId);
							if (svoi != null && svoi.getStampUri() != null
									&& svoi.getStampImageMd5() != null) {
								// The target is the stamp temp folder joined with the file name
								// the server reports in the descriptor.
								String path = Config.getStampTempPath();
								String fileName = svoi.getStampValue();
								File file = new File(path + File.separator
										+ fileName);
								// The file name comes from the server, so the download goes ahead
								// only if the joined path stays under the temp folder;
								// isInsideFolder below shows how.
								if (!isInsideFolder(new File(path), file)) {
									return ret;
								}
								// An existing file of that name is removed; otherwise an empty one
								// is created. An IOException from createNewFile is only logged,
								// and the download is still attempted.
								if (file.exists()) {
									file.delete();
								} else {
									try {
										file.createNewFile();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
								// The result is true or false as the download service reports it.
								// The callback below runs for each progress step.
								ret = jsonService.downloadFile(
										svoi.getStampUri(),
										file,
										new IDaJsonService.DownladCallback() {
											@Override
											public boolean onProcess(int process) {
												// publishProgress takes varargs, so the percent is
												// wrapped in an array. Android delivers it to
												// onProgressUpdate on the main thread.
												Integer[] integers = { process };
												publishProgress(integers);
												return isDownload;
											}
										});
								// On success a PHOTO task takes the downloaded name as its
								// stampValue. The record is saved and the list refreshed, so the
								// next binding builds the temp-folder path for this file in
								// setShowPic, and the next tap opens the preview instead of
								// downloading.
								if (ret) {
									if (task.stampType == TaskStampType.PHOTO) {
										task.stampValue = fileName;
									}
									mTaskService.updateTask(task);
									mTaskService.refreshTasks();
								} else {
									// A failed or cancelled download leaves no file to be taken
									// for the photo.
									file.delete();
								}
							}
							return ret;
						}

						// Runs on the main thread. The progress bar is hidden on success and
						// failure alike.
						protected void onPostExecute(Boolean result) {
							vh.progressLayout.setVisibility(View.GONE);
							// The image is drawn only when the download succeeded and cancleShow
							// or cancleDownload was not called. The path is rebuilt from the temp
							// folder and task.stampValue, which for a PHOTO task is the name just
							// saved.
							if (result && isShow) {
								if (task.stampType == TaskStampType.PHOTO) {
									ViewUtil.setViewBackground(
											vh.img_item_show_pic, Drawable
													.createFromPath(Config
															.getStampTempPath()
															+ File.separator
															+ task.stampValue));
								} else if (task.stampType == TaskStampType.VIDEO) {
									// video stamps are not rendered here
								}
							}
							// The field is cleared on every completion while it still holds this
							// task, success or not, so the next tap on a missing photo can start a
							// new download.
							if (showImageTask == ShowImageTask.this) {
								showImageTask = null;
							}
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							// Only the newest value in a batch is shown; for example 37 becomes a
							// bar at 37 and the text "37%".
							Integer p = values[values.length - 1];
							vh.progressBarDownload.setProgress(p);
							vh.progressText.setText(p.toString() + "%");
						}

					}.execute();
				} else {
					// Nothing is started without a network. Releasing the field lets the next tap
					// try again.
					Toast.makeText(mContext, R.string.no_network_for_dowming,
							Toast.LENGTH_SHORT).show();
					if (showImageTask == this) {
						showImageTask = null;
					}
				}
			} else if (showImageTask == this) {
				showImageTask = null;
			}
		}
	}

	/**
	 * Compares canonical paths, with a separator appended to the folder. For example, with folder
	 * /a/b a name of "x.jpg" gives /a/b/x.jpg and passes, "../c" gives /a/c and fails, and a
	 * sibling /a/bc fails because the base is "/a/b/". If resolving either path throws, the answer
	 * is false.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The context must be an Activity, because it is cast and searched for layout_home,
	 * view_detail and layout_view. The activity's content view must therefore already be set when
	 * the adapter is built.
	 */
	public MainTaskAdapter(Context context,
			View.OnClickListener taskItemClickListener) {
		super(context, taskItemClickListener);

		mContext = (Activity) context;
		showTitleAnimationTime = mContext.getResources().getInteger(
				R.integer.animation_time);
		layout_home = (LinearLayout) mContext.findViewById(R.id.layout_home);
		// Any touch on the backdrop while the preview is shown starts hidenPicDetail. Returning
		// false lets the touch carry on to other handlers.
		layout_home.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (imageIsShow)
					hidenPicDetail();
				return false;
			}
		});

		imagePreView = (ImageView) mContext.findViewById(R.id.view_detail);
		layoutView = (RelativeLayout) mContext.findViewById(R.id.layout_view);

		mInflater = LayoutInflater.from(context);
		mTaskService = new TaskService(mContext);
		friendService = new FriendDBService(context);
		eventService = new SchedulingEventDBService(context);
		jsonService = new DaJsonServiceImpl();

		remind_icon_width = context.getResources().getDimensionPixelOffset(
				R.dimen.remind_icon_width);
	}

	/**
	 * Looks up every child view once per inflated row and stores it in the holder. It is called
	 * only for new inflations, so listeners set here stay on the row view for its whole life;
	 * listeners that depend on a task are set in initItemData on every bind.
	 */
	private View initView(View view, final TasksListViewHolder vh) {
		vh.strikethrough = ((ImageView) view.findViewById(R.id.strikethrough));
		vh.task_subject = ((TextView) view.findViewById(R.id.task_subject));
		vh.birth_description = ((TextView) view
				.findViewById(R.id.birth_description));
		vh.editTitle = ((EditText) view.findViewById(R.id.et_title));

		vh.quickEditLayout = ((LinearLayout) view
				.findViewById(R.id.quickEditLayout));
		vh.layout_creator_tool = (LinearLayout) view
				.findViewById(R.id.layout_creator_tool);

		vh.actionSwitcher = (ViewAnimatorExt) view
				.findViewById(R.id.actionSwitcher);
		vh.taskEdit = (ImageView) view.findViewById(R.id.task_edit);
		vh.setAlarm = (TextView) view.findViewById(R.id.setAlarm);
		vh.setNotes = (TextView) view.findViewById(R.id.setNotes);
		vh.setInvite = (TextView) view.findViewById(R.id.setInvite);
		vh.img_set_note_line = view.findViewById(R.id.img_set_note_line);

		vh.img_set_place_line = view.findViewById(R.id.img_set_place_line);
		vh.img_set_invite_line = view.findViewById(R.id.img_set_invite_line);
		vh.txt_item_des = (TextView) view.findViewById(R.id.txt_item_des);

		vh.setPlace = (TextView) view.findViewById(R.id.setPlace);
		vh.setSubject = (TextView) view.findViewById(R.id.setSubject);
		vh.layout_item_show_back_operator = view
				.findViewById(R.id.layout_item_show_back_operator);
		vh.layout_content_time = view.findViewById(R.id.layout_content_time);
		vh.txt_item_show_accept = view
				.findViewById(R.id.txt_item_show_accept);
		vh.txt_item_show_reject = view
				.findViewById(R.id.txt_item_show_reject);
		vh.img_item_show_back_line = (ImageView) view
				.findViewById(R.id.img_item_show_back_line);
		vh.img_item_show_back_note = (TextView) view
				.findViewById(R.id.img_item_show_back_note);
		vh.img_item_show_back_people = (TextView) view
				.findViewById(R.id.img_item_show_back_people);
		vh.rlayout_item_show_back_tools = view
				.findViewById(R.id.rlayout_item_show_back_tools);

		vh.txt_item_untreated_msg = (TextView) view
				.findViewById(R.id.txt_item_untreated_msg);
		vh.txt_item_untreated_deny = (TextView) view
				.findViewById(R.id.txt_item_untreated_deny);
		vh.txt_item_untreated_sure = (TextView) view
				.findViewById(R.id.txt_item_untreated_sure);

		vh.img_item_show_pic = (ImageView) view
				.findViewById(R.id.img_item_show_pic);
		vh.txt_item_show_time = (TextView) view
				.findViewById(R.id.txt_item_show_time);
		vh.layout_place_back_view = view
				.findViewById(R.id.layout_place_back_view);
		vh.txt_item_show_placle = (TextView) view
				.findViewById(R.id.txt_item_show_placle);
		vh.img_placle_icon = (TextView) view
				.findViewById(R.id.img_placle_icon);

		vh.layout_item_show_content = view
				.findViewById(R.id.layout_item_show_content);
		vh.rlayout_item_back_rej_tools = view
				.findViewById(R.id.rlayout_item_back_rej_tools);

		vh.edit_item_show_back_rejtxt = (EditText) view
				.findViewById(R.id.edit_item_show_back_rejtxt);
		vh.img_item_show_back_send_rej = view
				.findViewById(R.id.img_item_show_back_send_rej);
		vh.linear_item_show_message_content = (LinearLayout) view
				.findViewById(R.id.linear_item_show_message_content);
		vh.layout_item_bg = (View) view
				.findViewById(R.id.layout_item_show_pic_bg);

		// Sizes the picture background from Setting's icon size. The margins are raw pixels, not
		// dp.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				Setting.getIconWidth(mContext), Setting.getIconHeight(mContext));
		params.setMargins(18, 3, 0, 5);
		vh.layout_item_bg.setLayoutParams(params);

		vh.execBtn = (ImageView) view.findViewById(R.id.execBtn);
		vh.img_item_new = view.findViewById(R.id.img_item_new);

		vh.remind_img_view = (View) view
				.findViewById(R.id.img_set_subject_layout);
		vh.remind_time_view = (View) view
				.findViewById(R.id.img_set_time_layout);
		vh.remind_address_view = (View) view
				.findViewById(R.id.img_set_address_layout);
		vh.remind_note_view = (View) view
				.findViewById(R.id.img_set_about_layout);
		vh.remind_parti_view = (View) view
				.findViewById(R.id.img_set_parti_layout);

		vh.img_set_img_line = (View) view.findViewById(R.id.img_set_img_line);
		vh.img_type = (ImageView) view.findViewById(R.id.img_type);
		vh.progressBarDownload = (ProgressBar) view
				.findViewById(R.id.progressBarDownload);
		vh.progressText = (TextView) view.findViewById(R.id.progressText);
		vh.progressLayout = (View) view.findViewById(R.id.progressLayout);
		vh.clickDownload = (TextView) view.findViewById(R.id.clickDownload);
		vh.text_downloading = (TextView) view
				.findViewById(R.id.text_downloading);
		vh.layoutTaskTheme = (View) view.findViewById(R.id.layoutTaskTheme);
		vh.type = (TextView) view.findViewById(R.id.type);
		vh.typetext = (TextView) view.findViewById(R.id.typetext);
		vh.s0 = (View) view.findViewById(R.id.storkeLayout);
		// the line AbstractTaskListView hides while its copy moves to the row's new place
		vh.spacerView = vh.s0;
		// Row taps go to the listener given to the constructor, which can read the task id from
		// the tag initItemData puts on s0.
		vh.s0.setOnClickListener(taskItemClickListener);
		vh.s1 = (View) view.findViewById(R.id.layout_visibile_two);
		vh.s3 = (View) view
				.findViewById(R.id.layout_visibile_three);
		vh.setSubject_check = (ImageView) view
				.findViewById(R.id.setSubject_check);
		vh.setPlace_check = (ImageView) view
				.findViewById(R.id.setPlace_check);
		vh.setAlarm_check = (ImageView) view.findViewById(R.id.setAlarm_check);
		vh.setNotes_check = (ImageView) view.findViewById(R.id.setNotes_check);
		vh.setInvite_check = (ImageView) view
				.findViewById(R.id.setInvite_check);
		// Any focus change on the title field, gained or lost, switches the window to pan mode for
		// the soft keyboard.
		vh.editTitle.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				mContext.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		});

		vh.text_also = (TextView) view.findViewById(R.id.text_also);
		vh.text_also_day = (TextView) view.findViewById(R.id.text_also_day);
		vh.text_also_day_num = (TextView) view
				.findViewById(R.id.text_also_day_num);
		vh.notes_view = (CustomLinearLayout) view.findViewById(R.id.notes_view);
		return view;
	}

	/**
	 * Rebuilds the container from scratch on each call: every unread event gets one inflated row,
	 * and its type picks the labels and actions. Each listener captures its own event and row, so
	 * reusing one ViewHolder across the loop only affects the lookups. Every action also removes
	 * the row, refreshes the tasks and clears the container's tag.
	 */
	private void fillUnReadMsgToView(final LinearLayout layout,
			final long eventId) {
		layout.removeAllViews();
		LayoutInflater inflater = LayoutInflater.from(mContext);
		List<SchedulingEvent> events = eventService.getAllUnreadEvent();
		ViewHolder holder = new ViewHolder();
		for (final SchedulingEvent event : events) {
			final View convertView = inflater.inflate(
					R.layout.task_item_show_content, null);
			holder.txt_item_untreated_msg = (TextView) convertView
					.findViewById(R.id.txt_item_untreated_msg);
			holder.txt_item_untreated_deny = (TextView) convertView
					.findViewById(R.id.txt_item_untreated_deny);
			holder.txt_item_untreated_sure = (TextView) convertView
					.findViewById(R.id.txt_item_untreated_sure);
			holder.txt_item_untreated_des = (TextView) convertView
					.findViewById(R.id.txt_item_untreated_des);
			holder.txt_item_untreated_msg.setText(event.title);
			// Contact event: the deny view shows the accept text, marks the event ACCEPT and sends
			// a friend request with an empty message. The sure view shows the block text and marks
			// it IGONRE. Both update the event rather than delete it.
			if (event.type == SchedulingType.CONTACT.getValue()) {
				holder.txt_item_untreated_deny
						.setText(R.string.accept_friend_request);
				holder.txt_item_untreated_sure
						.setText(R.string.block_friend_request);
				holder.txt_item_untreated_sure.setVisibility(View.VISIBLE);
				holder.txt_item_untreated_des.setVisibility(View.GONE);
				holder.txt_item_untreated_deny
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								event.state = SchedulingState.ACCEPT.getValue();
								eventService.updateEvent(event);
								layout.removeView(convertView);
								FriendUtil.sendFriendRequest(mContext, (long)event.contactId, "");
								mTaskService.refreshTasks();
								layout.setTag(null);
							}
						});
				holder.txt_item_untreated_sure
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								event.state = SchedulingState.IGONRE.getValue();
								eventService.updateEvent(event);
								layout.removeView(convertView);
								mTaskService.refreshTasks();
								layout.setTag(null);
							}
						});

			} else if (event.type == SchedulingType.FRIENDINVITE.getValue()) {
				holder.txt_item_untreated_deny
						.setText(R.string.task_sys_friend_x);
				holder.txt_item_untreated_sure
						.setText(R.string.task_sys_friend_y);
				holder.txt_item_untreated_sure.setVisibility(View.VISIBLE);
				holder.txt_item_untreated_des.setVisibility(View.GONE);
				if (event.des != null && !event.des.equals("")) {
					holder.txt_item_untreated_des.setVisibility(View.VISIBLE);
					holder.txt_item_untreated_des.setText(event.des);
				} else {
					holder.txt_item_untreated_des.setVisibility(View.GONE);
				}
				holder.txt_item_untreated_deny
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {

								FriendUtil.rejectFriendRequest(mContext,
										(long)event.friendId,
										mContext.getString(R.string.about));

								eventService.delEventById(event.id);
								layout.removeView(convertView);
								mTaskService.refreshTasks();
								layout.setTag(null);
								FlurryUtil
										.onEvent(
												mContext,
												"Main_System_ClickAcceptFriendRequestBtn",
												null);

							}
						});
				holder.txt_item_untreated_sure
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								FriendUtil.acceptFriendRequest(mContext,
										(long)event.friendId);
								eventService.delEventById(event.id);
								layout.removeView(convertView);
								mTaskService.refreshTasks();
								layout.setTag(null);
								FlurryUtil
										.onEvent(
												mContext,
												"Main_System_ClickRejectFriendRequestBtn",
												null);
							}
						});

			} else if (event.type == SchedulingType.FRIENDFB.getValue()) {
				holder.txt_item_untreated_deny
						.setText(R.string.task_sys_friend_z);
				holder.txt_item_untreated_sure.setVisibility(View.GONE);
				if (event.des != null && !event.des.equals("")) {
					holder.txt_item_untreated_des.setVisibility(View.VISIBLE);
					holder.txt_item_untreated_des.setText(event.des);
				} else {
					holder.txt_item_untreated_des.setVisibility(View.GONE);
				}
				holder.txt_item_untreated_deny
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								eventService.delEventById(event.id);
								layout.removeView(convertView);
								mTaskService.refreshTasks();
								layout.setTag(null);
							}
						});
			} else if (event.type == SchedulingType.SYSTEM_MSG_SERVER.getValue()) {
				if (event.des != null && !event.des.equals("")) {
					holder.txt_item_untreated_des.setVisibility(View.VISIBLE);
					holder.txt_item_untreated_des.setText(event.des);
				} else {
					holder.txt_item_untreated_des.setVisibility(View.GONE);
				}
				holder.txt_item_untreated_msg.setVisibility(View.GONE);
				holder.txt_item_untreated_deny
						.setText(R.string.task_sys_feed_back);
				holder.txt_item_untreated_deny.setVisibility(View.VISIBLE);
				holder.txt_item_untreated_deny
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								showFeedbackView();
							}
						});
				holder.txt_item_untreated_sure
						.setText(R.string.task_sys_friend_z);
				holder.txt_item_untreated_sure
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								eventService.delEventById(event.id);
								layout.removeView(convertView);
								mTaskService.refreshTasks();
								layout.setTag(null);
							}
						});
			} else if (event.type == SchedulingType.SYSTEM_MSG_LOCAL.getValue()) {
				holder.txt_item_untreated_deny
						.setText(R.string.system_msg_known);
				holder.txt_item_untreated_sure.setVisibility(View.GONE);
				if (event.des != null && !event.des.equals("")) {
					holder.txt_item_untreated_des.setVisibility(View.VISIBLE);
					holder.txt_item_untreated_des.setText(event.des);
				} else {
					holder.txt_item_untreated_des.setVisibility(View.GONE);
				}
				holder.txt_item_untreated_deny
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View arg0) {
								eventService.delEventById(event.id);
								layout.removeView(convertView);
								mTaskService.refreshTasks();
								layout.setTag(null);
							}
						});
			}
			// An event whose type matches none of the branches is still added, with the layout's
			// default texts and no listeners.
			layout.addView(convertView);
		}
		// When this message task is the one opened from a notification, a fixed notification id is
		// cancelled, not the event's own id.
		if (eventId == clickedId) {
			NotificationManager manager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(12222);
		}
	}

	/**
	 * Grows the tapped picture into a full-width overlay. For example, with a 1080x1920 screen and
	 * a 270x300 picture at screen y 1700, the bottom would reach 2000, which is over 1920, so y is
	 * clamped to 1620 minus the status bar. rate = 1080/270 = 4, toTop = (1920 - 1200)/2 = 360 and
	 * toLeft = (1080 - 1080)/2 = 0.
	 */
	private void showImg(Drawable picMap, TasksListViewHolder vh) {
		imageIsShow = true;
		statusBarHeight = Setting.getStatusBarHeight(mContext);
		width = Setting.getScreenWidth(mContext);
		height = Setting.getScreenHeight(mContext);

		int[] location = new int[2];
		vh.layout_item_bg.getLocationOnScreen(location);// 获取在屏幕中的绝对坐标
		int x = location[0];
		int y;
		// Keeps the overlay's start position on screen: a picture partly below the bottom edge is
		// moved up so its bottom sits at the screen's bottom. The status bar height is then
		// subtracted because the overlay's margins are measured below it.
		if ((location[1] + vh.layout_item_bg.getHeight())<=height) {
			y = location[1] - statusBarHeight;
		} else {
			y = (int) (height - vh.layout_item_bg.getHeight())	- statusBarHeight;
		}

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				vh.layout_item_bg.getWidth(), vh.layout_item_bg.getHeight());
		params.leftMargin = x;
		params.topMargin = y;

		// Width ratio only, so the enlarged picture always fills the screen width. Its height
		// grows by the same factor.
		rate = (float) width / (float) vh.layout_item_bg.getWidth();

		double toTop = (height - vh.layout_item_bg.getHeight() * rate) / 2.0f;
		double toLeft = (width - vh.layout_item_bg.getWidth() * rate) / 2.0f;

		// Distances from the overlay's start corner to the centred end corner. The translation
		// below moves by their negatives.
		heightDiff = (int) (y - toTop);
		widthDiff = (int) (x - toLeft);

		layoutView.setLayoutParams(params);
		ViewUtil.setViewBackground(imagePreView, picMap);
		layoutView.setVisibility(View.VISIBLE);
		layoutView.requestLayout();
		if (!isAnimation) {
			// This ScaleAnimation constructor pivots at the top-left corner, so scaling keeps that
			// corner fixed while the translation moves it to (toLeft, toTop). setFillAfter keeps
			// the enlarged state once the 500 ms end.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1, rate, 1, rate);
			TranslateAnimation anima = new TranslateAnimation(0, -widthDiff, 0,
					-heightDiff);
			AnimationSet set = new AnimationSet(true);
			set.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					isAnimation = false;
				}
			});
			set.addAnimation(scaleAnimation);
			set.addAnimation(anima);
			set.setDuration(500);
			set.setFillAfter(true);
			// The backdrop fades in over 300 ms. It becomes visible and clickable when the fade
			// starts, so its touch listener can close the preview.
			AlphaAnimation alpha = new AlphaAnimation(0, 1);
			alpha.setDuration(300);
			alpha.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					layout_home.setClickable(true);
					layout_home.setFocusable(true);
					layout_home.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					layout_home.clearAnimation();
				}
			});
			layout_home.startAnimation(alpha);
			layoutView.startAnimation(set);
		}
	}

	/**
	 * A new Message has what == 0, so the message hidenPicDetail sends always takes case 0: the
	 * overlay is hidden, its filled-after transform dropped and the image released.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				layoutView.setVisibility(View.GONE);
				layoutView.clearAnimation();
				imagePreView.setBackgroundResource(0);
				break;
			default:
				break;
			}
		};
	};
	private RelativeLayout layoutView;
	/**
	 * rate, heightDiff and widthDiff are computed by showImg and reused by hidenPicDetail to play
	 * the same path backwards.
	 */
	private float rate;
	private int heightDiff;
	private int widthDiff;
	private ImageView imagePreView;
	/**
	 * True from showImg until the backdrop's fade-out ends. The backdrop's touch listener reads it
	 * to decide whether to start hidenPicDetail.
	 */
	private boolean imageIsShow = false;
	private final int flag_ontouch_end = 0;
	private int statusBarHeight;
	/**
	 * Guards the feedback panel: true while its slide-in or slide-out runs, and either method
	 * returns at once while it is set.
	 */
	private boolean isStartAnima = false;

	/**
	 * Plays showImg's zoom in reverse over 500 ms. This set has no fill-after; when it ends, the
	 * handler hides the overlay and clears its image. Nothing starts while another zoom is
	 * running.
	 */
	public void hidenPicDetail() {
		if (!isAnimation) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(rate, 1, rate, 1);
			TranslateAnimation anima = new TranslateAnimation(-widthDiff, 0,
					-heightDiff, 0);
			AnimationSet set = new AnimationSet(true);
			set.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					Message message = new Message();
					handler.sendMessage(message);
					isAnimation = false;
				}
			});
			set.addAnimation(scaleAnimation);
			set.addAnimation(anima);
			set.setDuration(500);
			AlphaAnimation alpha = new AlphaAnimation(1, 0);
			alpha.setDuration(300);
			alpha.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				// imageIsShow turns false when the 300 ms fade ends, which can be before the
				// overlay's 500 ms shrink has finished.
				@Override
				public void onAnimationEnd(Animation animation) {
					layout_home.setClickable(false);
					layout_home.setFocusable(false);
					layout_home.setVisibility(View.GONE);
					layout_home.clearAnimation();
					imageIsShow = false;
				}
			});
			layout_home.startAnimation(alpha);
			layoutView.startAnimation(set);
		}
	}

	/**
	 * Row views for one unread event, used only inside fillUnReadMsgToView.
	 */
	static class ViewHolder {
		TextView txt_item_untreated_msg;
		TextView txt_item_untreated_deny;
		TextView txt_item_untreated_sure;
		TextView txt_item_untreated_des;
	}

	/**
	 * 意见反馈view显示
	 */
	private void showFeedbackView() {
		// Slides the panel in from the right edge, from a translation of the screen width to 0,
		// over 400 ms. The send listener is set again on every call, replacing the earlier one.
		if (!isStartAnima) {
			DisplayMetrics metric = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;
			TranslateAnimation animation = new TranslateAnimation(width, 0, 0,
					0);
			animation.setDuration(400);

			final View view = mContext.findViewById(R.id.layout_write_fb_msg);
			view.setVisibility(View.VISIBLE);
			final EditText edit_content = (EditText) view
					.findViewById(R.id.edit_write_fb_msg_content);
			view.findViewById(R.id.txt_write_fb_msg_send).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Concatenating with "" turns the Editable into a String. Text that is
							// blank after trimming shakes the field and sends nothing.
							String content = edit_content.getText() + "";
							if (StringUtil.isNullOrEmpty(content.trim())) {
								Animation shake = AnimationUtils
										.loadAnimation(mContext,
												R.anim.shake_anim);
								edit_content.startAnimation(shake);
							} else {
								// 反馈信息
								AssistantService.getPushManager(mContext)
										.addSendFeedbackToServer(content);

								// After the feedback is queued, the field is cleared, the hint
								// switches to a thank-you text, a toast is shown, the panel slides
								// out and the keyboard is hidden.
								edit_content.setText("");
								edit_content
										.setHint(R.string.fb_thanks_hint_msg);
								Toast.makeText(mContext,
										R.string.fb_thanks_msg,
										Toast.LENGTH_SHORT).show();
								hideFeedbackView();
								InputMethodManagerUtil.hidenSoftInput(mContext,
										edit_content);
							}
						}
					});
			animation.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isStartAnima = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The panel takes focus and clicks only after it has arrived, and then the
					// keyboard opens on the content field.
					view.clearAnimation();
					view.setFocusable(true);
					view.setClickable(true);
					if (view.getId() == R.id.layout_write_fb_msg) {
						InputMethodManagerUtil.showSoftInput(mContext,
								edit_content);
					}
					isStartAnima = false;
				}
			});
			view.startAnimation(animation);
		}
	}

	/**
	 * 隐藏意见反馈view
	 */
	private void hideFeedbackView() {
		// Slides the panel out to the right over 400 ms. The keyboard is hidden as the slide
		// starts and the panel becomes GONE when it ends. The call is dropped if a slide is
		// already running.
		if (!isStartAnima) {
			DisplayMetrics metric = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(metric);
			int width = metric.widthPixels;
			TranslateAnimation animation_back = new TranslateAnimation(0,
					width, 0, 0);
			animation_back.setDuration(400);
			final View view = mContext.findViewById(R.id.layout_write_fb_msg);
			animation_back.setAnimationListener(new AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					isStartAnima = true;
					if (view.getId() == R.id.layout_write_fb_msg) {
						InputMethodManagerUtil.hidenSoftInput(mContext,
								(EditText) view
										.findViewById(R.id.edit_write_fb_msg_content));
					}
				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.clearAnimation();
					view.setVisibility(View.GONE);
					isStartAnima = false;
				}
			});
			view.startAnimation(animation_back);
		}
	}

	/**
	 * The click behaviour depends on the stamp type. For STAMP, stampValue is a drawable name, and
	 * a resource id of 0 means no such drawable, so no preview opens, though the event is still
	 * logged. For PHOTO, stampValue is a full file path.
	 */
	private void setShowPic(final TasksListViewHolder vh,
			final TaskStampType _stampType, final String stampValue) {
		vh.img_item_show_pic.setTag(vh.entityId);
		vh.img_item_show_pic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (_stampType == TaskStampType.STAMP) {
					if (StringUtil.isNotNullOrEmpty(stampValue)) {
						int resId = ResourceUtil.getResourceIdByNameAndType(
								mContext, stampValue,
								ResourceUtil.ResourceType.drawable);
						if (resId != 0) {
							Drawable able = mContext.getResources()
									.getDrawable(resId);
							showImg(able, vh);
						}
						FlurryUtil
								.onEvent(
										mContext,
										"Main_TaskItem_ClickShowPersonalized",
										null);
					}
				} else if (_stampType == TaskStampType.PHOTO) {
					File file = null;
					if (stampValue != null && stampValue.length() > 0) {
						file = new File(stampValue);
					}
					if (file != null && file.exists()) {
						showImg(Drawable.createFromPath(file.getAbsolutePath()),
								vh);
						FlurryUtil
								.onEvent(
										mContext,
										"Main_TaskItem_ClickShowPersonalized",
										null);
					} else {
						// The tap toggles. If any download is tracked, even one for another row,
						// this tap cancels it. Otherwise a new download starts for this row.
						if (showImageTask != null) {
							showImageTask.cancleDownload();
						} else {
							showImageTask = new ShowImageTask(vh);
							showImageTask.showImage();
						}
						FlurryUtil
								.onEvent(
										mContext,
										"Main_TaskItem_ClickDownloadPersonalizedPicture",
										null);
					}
				}
			}
		});

	}

	private int remind_icon_width;

	private long clickedId = -1;

	@Override
	public void setClickedId(long clickedId) {
		this.clickedId = clickedId;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0; rows are identified by the task id in view tags rather than by this value.
		return 0;
	}

	/**
	 * A new row gets a holder stored as its tag; a reused row brings back its own holder, and the
	 * freshly made one is dropped. A null task leaves a reused row showing its earlier content.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		TasksListViewHolder vh = new TasksListViewHolder();
		if (view == null) {
			view = mInflater.inflate(R.layout.task_item_layout, null);
			view.setTag(vh);
			initView(view, vh);
		} else {
			vh = (TasksListViewHolder) view.getTag();
		}
		Task task = mList.get(position);
		if (task != null) {
			initItemData(task, position, vh, view);
		}
		return view;
	}

	private List<Task> mList = new ArrayList<Task>();
	private TasksListViewHolder currentHolder;

	/**
	 * The old list object is emptied before the field switches to the caller's list, which is used
	 * directly, not copied. No change notification is sent here.
	 */
	public void setListView(List<Task> list) {
		mList.clear();
		mList = list;
	}

	/**
	 * Fills one row for a task. It first resets state that a reused row may carry, then sets the
	 * subject, badges and day text. It then builds either the expanded quick-edit panel, when the
	 * task is quickEditId, or the collapsed view.
	 */
	private void initItemData(Task task, int position,
			final TasksListViewHolder vh, View view) {

		String subject = task.subject;
		long eventId = task.taskId;
		GroupMode mode = task.group;
		long categroyId = task.categoryId;
		String place = task.place;
		long creator = task.creator;
		String stampValue = task.stampValue;
		Long startTime = task.startTime;
		String serverId = null;
		if (task.serverId != null) {
			serverId = task.serverId.toString();
		}
		int molds = task.molds;
		InviteStatus inviteStatus = task.inviteStatus;
		Double placeLongitude = task.placeLongitude;
		Double placeLatitude = task.placeLatitude;
		boolean locationReminde = task.locationReminde;
		boolean isNotifyed = task.isNotifyed;
		int dataHash = task.dataHash;
		long lrTime = -1;
		if (task.lrTime != null) {
			lrTime = task.lrTime;
		}
		final TaskStampType _stampType = task.stampType;
		boolean isOwer = false;
		long servId = Setting.getServerId(mContext);
		// The viewer owns the task when the creator equals the signed-in server id, or when the
		// creator is -1 or 0.
		if (servId == creator || creator == -1 || creator == 0) {
			isOwer = true;
		}
		boolean isHoliday = false;
		if (categroyId == 3L) {
			isHoliday = true;
		}
		boolean isSystemRemind = false;
		if (categroyId == 7L) {
			isSystemRemind = true;
		}

		// The position is stored as text here, while the other views below carry the task id.
		vh.img_type.setTag(position + "");

		// A reused row may still hold an animation or a hidden state from an earlier row's swipe,
		// so all four parts are cleared and shown again.
		vh.s0.clearAnimation();
		vh.s0.setVisibility(View.VISIBLE);
		vh.s1.clearAnimation();
		vh.s1.setVisibility(View.VISIBLE);
		vh.txt_item_show_time.clearAnimation();
		vh.txt_item_show_time.setVisibility(View.VISIBLE);
		vh.s3.clearAnimation();
		vh.s3.setVisibility(View.VISIBLE);

		// Tags carry the task id so that listeners and the list's swipe code can find the task
		// from the view alone.
		vh.notes_view.setTag(eventId);
		vh.s0.setTag(eventId);
		View line_item_spacer = vh.s0
				.findViewById(R.id.layout_item_spacer_view);
		line_item_spacer.setBackgroundResource(R.drawable.line_item_spacer_view);

		vh.s1.setTag(eventId);

		vh.txt_item_show_time.setTag(eventId);
		vh.s3.setTag(eventId);
		// the swipes read the id here too: the list's move after a swipe from type, the
		// place's cross-swipe from the place text
		vh.type.setTag(eventId);
		vh.txt_item_show_placle.setTag(eventId);
		vh.entityId = eventId;
		boolean quickEditVisible = (eventId == quickEditId);
		if (mode == GroupMode.DONE) {
			vh.strikethrough.setVisibility(View.VISIBLE);
		} else {
			vh.strikethrough.setVisibility(View.GONE);
		}
		// The new badge shows only for a notified task that is neither done nor overdue.
		if (isNotifyed && mode.getValue() != GroupMode.DONE.getValue()
				&& mode.getValue() != GroupMode.OVERDUE.getValue()) {
			vh.img_item_new.setVisibility(View.VISIBLE);
		} else {
			vh.img_item_new.setVisibility(View.GONE);
		}

		if (isHoliday) {
			// Looks the holiday up by the task's dataHash. Its server title replaces the subject
			// when the version is over -1 and the title is non-empty. The holiday field is read
			// again in the quick-edit branch below.
			holiday = new HolidayService(mContext).getHolidayByCode(dataHash);
			if (holiday != null && holiday.version > -1
					&& StringUtil.isNotNullOrEmpty(holiday.serverTitle)) {
				subject = holiday.serverTitle;
			}
			vh.txt_item_des.setVisibility(View.GONE);
		} else {
			if (molds == TaskMolds.MESSAGE.getValue()) {
				vh.linear_item_show_message_content.setVisibility(View.VISIBLE);
			} else {
				vh.linear_item_show_message_content.setVisibility(View.GONE);
			}

			// Tasks from someone else get a "coming from" line with the friend's name, or blanks
			// when the friend is unknown. Holidays, system reminders and message tasks are
			// excluded.
			if (!isOwer && !isHoliday && !isSystemRemind && molds != TaskMolds.MESSAGE.getValue()) {
				Friend friend = friendService.getFriendByServerId(
						creator + "");
				if (friend != null) {
					vh.txt_item_des.setText(mContext.getString(
							R.string.coming_from_friend, friend.getName()));
				} else {
					vh.txt_item_des.setText(mContext.getString(
							R.string.coming_from_friend, "  "));
				}
				vh.txt_item_des.setVisibility(View.VISIBLE);
				vh.rlayout_item_show_back_tools.setVisibility(View.VISIBLE);
				vh.layout_creator_tool.setVisibility(View.GONE);
			} else {
				vh.txt_item_des.setVisibility(View.GONE);
				vh.rlayout_item_show_back_tools.setVisibility(View.GONE);
				vh.layout_creator_tool.setVisibility(View.VISIBLE);
			}
			// Category 9 always shows the greeting line, overriding the visibility chosen just
			// above.
			if (task.categoryId == 9) {
				vh.txt_item_des.setVisibility(View.VISIBLE);
				vh.txt_item_des.setText(R.string.greeting_des);
			}
		}
		SpannableString subjectSp = new SpannableString(subject);
		// The subject gains the unread count; for example "Inbox" with 3 unread becomes
		// "Inbox(3)". The black span runs from length-1 to length, so it covers only the closing
		// bracket.
		if (mode == GroupMode.TODAY && molds == TaskMolds.MESSAGE.getValue()) {
			int unread = eventService.getUnreadCount();
			String tmp = subject + "(" + unread + ")";
			subjectSp = new SpannableString(tmp);
			subjectSp.setSpan(new ForegroundColorSpan(Color.BLACK), tmp.length() - 1,
					tmp.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		vh.task_subject.setText(subjectSp);
		vh.task_subject.setSelected(true);
		// Icons, colours and day texts come ready-made on the Task object; this code only applies
		// them.
		vh.type.setCompoundDrawablesWithIntrinsicBounds(task.typeIconId, 0, 0, 0);

		vh.typetext.setText(task.currentDay);
		vh.typetext.setTextColor(task.textColorId);
		
		if(mode == GroupMode.LATER){
			vh.text_also.setVisibility(View.VISIBLE);
			vh.text_also_day.setVisibility(View.VISIBLE);
		}else{
			vh.text_also.setVisibility(View.GONE);
			vh.text_also_day.setVisibility(View.GONE);
		}
		// Lunar dates use 12sp instead of 14sp. The size is applied to typetext further down.
		int data_txtSize = 14;
		if (task.isLunar) {
			data_txtSize = 12;
		}		
		if(molds == TaskMolds.MESSAGE.getValue()){
			vh.text_also_day_num.setText("");
			// Message rows show an icon instead of the day count. Other rows clear any icon a
			// reused row may still have.
			vh.text_also_day_num.setCompoundDrawablesWithIntrinsicBounds(R.drawable.spare_task_right_msg_icon, 0, 0, 0);
		}else{
			vh.text_also_day_num.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			vh.text_also_day_num.setText(task.afterDayName);
			vh.text_also_day_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, task.rightDayTextSize);
			vh.text_also_day_num.setTextColor(task.textColorId);
		}

		vh.typetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, data_txtSize);
		vh.img_type
				.setBackgroundResource(task.leftTypeId);

		readFeedback(vh);
		
		initTitlePlace(vh);
		
		if (quickEditVisible) {
			// The expanded row and its holiday flag are published through Global for code outside
			// the adapter.
			Global.getInstance().setCurrentEditView(view);
			Global.getInstance().setIsHolidayTask(isHoliday);
			// Holidays and system reminders get a reduced panel: only the picture and, when a
			// start time is set, the time. The editing tools stay hidden.
			if (isHoliday || isSystemRemind) {
				vh.quickEditLayout.setVisibility(View.VISIBLE);
				vh.layout_item_show_content.setVisibility(View.VISIBLE);
				vh.rlayout_item_show_back_tools.setVisibility(View.GONE);
				vh.layout_creator_tool.setVisibility(View.GONE);
				vh.layout_place_back_view.setVisibility(View.GONE);

				vh.taskEdit.setVisibility(View.GONE);
				vh.layoutTaskTheme.setVisibility(View.VISIBLE);
				vh.layout_item_bg.setVisibility(View.VISIBLE);
				if (startTime != null && startTime != 0) {
					vh.setAlarm_check.setBackgroundResource(R.drawable.check_yes);
					vh.layout_content_time.setVisibility(View.VISIBLE);
					vh.setAlarm.setText(R.string.set_alarm);
					String time = TaskUtil.getTaskTimeStr(startTime, mContext);
					vh.txt_item_show_time.setText(time);
				} else {
					vh.layout_content_time.setVisibility(View.GONE);
				}

				if (isHoliday) {
					// A holiday uses its downloaded image file when the record is usable and the
					// file exists. Otherwise it falls back to the stamp drawable named by
					// stampValue, and a lookup result of 0 or less leaves the background as it is.
					File imageFile = null;
					if (holiday != null && holiday.version > -1
							&& StringUtil.isNotNullOrEmpty(holiday.imagePath)) {
						imageFile = new File(holiday.imagePath);
					}
					if (imageFile != null && imageFile.exists()) {
						ViewUtil.setViewBackground(vh.img_item_show_pic,
								Drawable.createFromPath(imageFile
										.getAbsolutePath()));
						setShowPic(vh, TaskStampType.PHOTO,
								imageFile.getAbsolutePath());
					} else {
						int resId = ResourceUtil.getResourceIdByNameAndType(
								mContext, stampValue,
								ResourceUtil.ResourceType.drawable);
						if (resId > 0) {
							vh.img_item_show_pic.setBackgroundResource(resId);
						}
						setShowPic(vh, TaskStampType.STAMP, stampValue);
					}
				} else if (isSystemRemind) {
					showTaskStampPhoto(stampValue, vh);
					setShowPic(vh, _stampType,
							Config.getStampTempPath() + File.separator
									+ stampValue);
				}

			} else {
				// Category 8 hides the address, note and participant columns and their dividers.
				// The picture and time columns get a fixed width of remind_icon_width and a height
				// of -2, which is WRAP_CONTENT.
				if (categroyId == 8) {
					vh.remind_address_view.setVisibility(View.GONE);
					vh.remind_note_view.setVisibility(View.GONE);
					vh.remind_parti_view.setVisibility(View.GONE);

					vh.img_set_place_line.setVisibility(View.GONE);
					vh.img_set_note_line.setVisibility(View.GONE);
					vh.img_set_invite_line.setVisibility(View.GONE);

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							remind_icon_width, -2);
					vh.remind_img_view.setLayoutParams(layoutParams);
					vh.remind_time_view.setLayoutParams(layoutParams);
					vh.remind_img_view.requestLayout();
					vh.remind_time_view.requestLayout();
				} else {
					// Other categories restore every column. A weight of 1 makes the picture and
					// time columns share the spare width, which also undoes the fixed width a
					// reused category-8 row may carry.
					vh.remind_address_view.setVisibility(View.VISIBLE);
					vh.remind_note_view.setVisibility(View.VISIBLE);
					vh.remind_parti_view.setVisibility(View.VISIBLE);

					vh.img_set_place_line.setVisibility(View.VISIBLE);
					vh.img_set_note_line.setVisibility(View.VISIBLE);
					vh.img_set_invite_line.setVisibility(View.VISIBLE);

					LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
					layoutParams.weight = 1.0f;
					vh.remind_img_view.setLayoutParams(layoutParams);
					vh.remind_time_view.setLayoutParams(layoutParams);
					vh.remind_img_view.requestLayout();
					vh.remind_time_view.requestLayout();
				}

				if (molds != TaskMolds.MESSAGE.getValue()) {
					vh.quickEditLayout.setVisibility(View.VISIBLE);
					// The content area is hidden only when the task has no place, no start time
					// and no stamp type at all.
					if (StringUtil.isNullOrEmpty(place) && startTime == null
							&& _stampType == null) {
						vh.layout_item_show_content.setVisibility(View.GONE);
					} else {
						vh.layout_item_show_content.setVisibility(View.VISIBLE);
					}

					// A place counts only with both coordinates. The map screen gets them as
					// integer micro-degrees; for example, a latitude of 39.9 becomes 39900000, and
					// the cast truncates any remaining fraction.
					if (StringUtil.isNotNullOrEmpty(place)
							&& placeLongitude != null
							&& placeLatitude != null) {
						vh.setPlace_check
								.setBackgroundResource(R.drawable.check_yes);
						vh.layout_place_back_view.setVisibility(View.VISIBLE);
						vh.txt_item_show_placle.setText(place);
						final double latitude = placeLatitude;
						final double longitude = placeLongitude;

						View.OnClickListener showRouteListener = new OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(mContext,
										BaiduMapActivity.class);
								intent.putExtra("target", new int[] {
										(int) (latitude * 1e6),
										(int) (longitude * 1e6) });
								mContext.startActivity(intent);
								mContext.overridePendingTransition(
										R.anim.list_traslate,
										R.anim.list_translate);
								FlurryUtil
										.onEvent(
												mContext,
												"Main_TaskItem_ClickShowMapRoute",
												null);
							}
						};
						vh.img_placle_icon.setOnClickListener(showRouteListener);
						vh.layout_place_back_view
								.setOnClickListener(showRouteListener);
					} else {
						vh.setPlace_check
								.setBackgroundResource(R.drawable.check_no);
						vh.layout_place_back_view.setVisibility(View.GONE);
						vh.img_placle_icon.setOnClickListener(null);
					}
					if (startTime != null && startTime != 0) {
						vh.setAlarm_check
								.setBackgroundResource(R.drawable.check_yes);
						vh.layout_content_time.setVisibility(View.VISIBLE);
						vh.setAlarm.setText(R.string.set_alarm);
						String time = TaskUtil
								.getTaskTimeStr(startTime, mContext);
						vh.txt_item_show_time.setText(time);
					} else {
						vh.setAlarm_check
								.setBackgroundResource(R.drawable.check_no);
						vh.setAlarm.setText(R.string.set_alarm);
						vh.layout_content_time.setVisibility(View.GONE);
					}

					vh.rlayout_item_back_rej_tools.setVisibility(View.GONE);

					// Opening a task that was shared to this user sends a read receipt. When the
					// expanded task is not owned, is still NoResponding and has a server id, the
					// server is told and the local state becomes Readed, so later binds do not
					// send it again. Both branches hide the accept and reject bar.
					if (inviteStatus == null
							|| inviteStatus == InviteStatus.NoResponding
							|| inviteStatus == InviteStatus.Readed) {
						vh.layout_item_show_back_operator
								.setVisibility(View.GONE);
						Task task2 = mTaskService.getTaskById(quickEditId);
						if (task2 != null
								&& !task2.isOwner
								&& task2.inviteStatus.getValue() == InviteStatus.NoResponding
										.getValue()
								&& StringUtil.isNotNullOrEmpty(serverId)) {
							AssistantService.getPushManager(mContext)
									.scheduleHasReaded(
											Long.parseLong(serverId));
							mTaskService.updateTaskInviteState(quickEditId,
									InviteStatus.Readed.getValue(), mContext);
						}
					} else {
						vh.layout_item_show_back_operator
								.setVisibility(View.GONE);
					}

					// A download started for another row must not draw into this one. The display
					// is cancelled, but the download goes on, and the field is freed so this row
					// can start its own download.
					if (showImageTask != null
							&& showImageTask.taskId != vh.entityId) {
						showImageTask.cancleShow();
						showImageTask = null;
					}

					// Hidden by default, then shown again below for a STAMP with a value;
					// showTaskStampPhoto takes care of PHOTO.
					vh.layout_item_bg.setVisibility(View.GONE);

					if (_stampType == TaskStampType.STAMP) {
						if (StringUtil.isNotNullOrEmpty(stampValue)) {
							vh.setSubject_check
									.setBackgroundResource(R.drawable.check_yes);
							vh.layoutTaskTheme.setVisibility(View.VISIBLE);
							vh.layout_item_bg.setVisibility(View.VISIBLE);
							int resId = ResourceUtil
									.getResourceIdByNameAndType(mContext,
											stampValue,
											ResourceUtil.ResourceType.drawable);
							if (resId != 0) {
								vh.img_item_show_pic
										.setBackgroundResource(resId);
							}
							vh.clickDownload.setVisibility(View.GONE);
						}
					} else if (_stampType == TaskStampType.PHOTO) {
						showTaskStampPhoto(stampValue, vh);
					} else if (_stampType != TaskStampType.VIDEO) {
						vh.layoutTaskTheme.setVisibility(View.GONE);
						vh.setSubject_check
								.setBackgroundResource(R.drawable.check_no);

					}
					setTaskEdit(vh);
					setSubject(vh);
					setPlace(vh, place, placeLongitude, placeLatitude,
							locationReminde, lrTime);
					setAlarm(vh);
					setNotes(vh);
					setInvite(vh);
					setImg_item_show_back_people(vh);
					setImg_item_show_back_note(vh);

					// For PHOTO the preview path is the stamp temp folder plus the stored name,
					// which is where ShowImageTask saves downloads.
					if (_stampType == TaskStampType.STAMP) {
						setShowPic(vh, _stampType, stampValue);
					} else if (_stampType == TaskStampType.PHOTO) {
						setShowPic(vh, _stampType,
								Config.getStampTempPath() + File.separator
										+ stampValue);
					}
					// The notification for a task uses the task id, cast to int, as its id.
					if (eventId == clickedId) {
						NotificationManager manager = (NotificationManager) mContext
								.getSystemService(Context.NOTIFICATION_SERVICE);
						manager.cancel((int) eventId);
					}

					if (isOwer) {
						// For the owner, the switcher jumps to child 3 without animation and then
						// animates to child 2.
						if (vh.actionSwitcher.getCurrentView() instanceof LinearLayout) {
							vh.actionSwitcher
									.setDisplayedChildNoAnim(3);
							vh.actionSwitcher
									.setDisplayedChild(2);
							vh.birth_description.setVisibility(View.GONE);
						}
					}
					// Remembered so that clickOtherView can close the title edit of the row
					// expanded last.
					currentHolder = vh;
					// When a title edit was already open for this task, the rebind restores it
					// instead of showing the plain subject.
					if (editId == quickEditId) {
						changeTaskToEditState(vh);
					}
				} else {
					// An expanded message task shows the unread events list in place of the
					// editing tools.
					vh.quickEditLayout.setVisibility(View.VISIBLE);
					vh.layout_item_show_content.setVisibility(View.GONE);
					vh.rlayout_item_show_back_tools.setVisibility(View.GONE);
					vh.layout_creator_tool.setVisibility(View.GONE);
					vh.linear_item_show_message_content
							.setVisibility(View.VISIBLE);
					vh.text_also_day_num.setCompoundDrawablesWithIntrinsicBounds(R.drawable.msg_icon_on, 0, 0, 0);
					vh.actionSwitcher
							.setDisplayedChildNoAnim(0);
					setDescription(task, mContext, vh.birth_description);
					fillUnReadMsgToView(vh.linear_item_show_message_content,
							eventId);
				}
				if (molds!=TaskMolds.MESSAGE.getValue()){
					if (isOwer) {
						vh.actionSwitcher
								.setDisplayedChildNoAnim(3);
						vh.actionSwitcher
								.setDisplayedChild(2);
						vh.birth_description.setVisibility(View.GONE);
					} else {
						vh.actionSwitcher
								.setDisplayedChildNoAnim(0);
						vh.actionSwitcher
								.setDisplayedChild(0);
						setDescription(task, mContext, vh.birth_description);
					}
				}
			}

			// Reset after one expanded bind, so the notification is cancelled only once per click.
			clickedId = -1;
		} else {
			// A collapsed row shows switcher child 1 when events are linked to the task, and child
			// 0 with the description otherwise. The task id is cast to int for the lookup.
			int eventCount = eventService.getEventByTaskIdCount((int) eventId);
			if (eventCount > 0) {
				vh.birth_description.setVisibility(View.GONE);
				vh.actionSwitcher
						.setDisplayedChildNoAnim(1);
			} else {
				vh.actionSwitcher
						.setDisplayedChildNoAnim(0);
				setDescription(task, mContext, vh.birth_description);
			}
			vh.quickEditLayout.setVisibility(View.GONE);
		}

		vh.s0.setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				// The id comes from the tag set above. A non-message task is copied to the
				// clipboard, and returning true stops a normal click from following the long
				// press.
				long eid = (Long) v.getTag();
				if (eid != -1) {
					Task task = mTaskService.getTaskById(eid, true, false);
					if (task != null && task.molds != TaskMolds.MESSAGE.getValue()) {
						setClipboard(task);
					}
				}
				return true;
			}
		});

	}

	/**
	 * Sets up the title editor for one bind. The pencil button's tag holds the task id, and both
	 * the button and closeEditTitle read it back.
	 */
	private void setTaskEdit(final TasksListViewHolder vh) {

		vh.taskEdit.setTag(vh.entityId);
		

		vh.editTitle.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				vh.editTitle.requestFocus();
				vh.editTitle.setSelection(vh.editTitle.getText().length());

				InputMethodManagerUtil.showSoftInput(mContext, vh.editTitle);

				// Returning false lets the EditText still handle the touch itself, for example
				// placing the cursor.
				return false;
			}
		});

		// The row's EditText survives reuse, so the watcher from the previous bind is kept in a
		// keyed tag and removed first. Without this, each bind would add one more watcher.
		TextWatcher oldWatcher = (TextWatcher) vh.editTitle.getTag(R.id.et_title);
		if (oldWatcher != null) {
			vh.editTitle.removeTextChangedListener(oldWatcher);
		}
		TextWatcher titleWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Mirrors the text being typed, so a rebind can put it back through
				// changeTaskToEditState.
				editTitleContent = s + "";
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		vh.editTitle.setTag(R.id.et_title, titleWatcher);
		vh.editTitle.addTextChangedListener(titleWatcher);
		
		vh.taskEdit.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				long tid = (Long) v.getTag();
				// The same button toggles. If the editor is hidden, it opens the editor with the
				// current subject; otherwise it saves. Blank text shakes the field and stays in
				// edit mode.
				if (vh.editTitle.getVisibility() != View.VISIBLE) {
					isClickEdit = true;

					vh.task_subject.setVisibility(View.GONE);
					vh.editTitle.setText(vh.task_subject.getText());
					vh.editTitle.setVisibility(View.VISIBLE);
					vh.taskEdit.setImageResource(R.drawable.ok);
					vh.editTitle.setSelection(vh.editTitle.length());
					showHighEditTitle(vh);
					FlurryUtil
							.onEvent(
									mContext,
									"Main_TaskItem_ClickModifyTitleBtn",
									null);
				} else {
					isClickEdit = false;
					InputMethodManagerUtil.hidenSoftInput(mContext,
							vh.editTitle);
					String tmp = vh.editTitle.getText().toString().trim();
					String title = vh.task_subject.getText().toString().trim();

					if (StringUtil.isNullOrEmpty(tmp)) {
						Animation shake = AnimationUtils.loadAnimation(mContext,
								R.anim.shake_anim);
						vh.editTitle.startAnimation(shake);
					} else {
						Global.getInstance().setTaskEditState(false);
						hidenHightEditTitle(vh, tid, title, tmp);
						FlurryUtil
						.onEvent(
								mContext,
								"Main_TaskItem_ClickSaveTitleBtn",
								null);
					}

				}
			}
		});
		
	}

	/**
	 * Writes the new subject and moves the task to TODAY, then adds an empty task and refreshes
	 * the list. The push to the server depends on the category and on one-shot flags in Global.
	 */
	private void saveEditTitle(long tid, String tmp, String title) {
		Task task = mTaskService.getEmptyTaskById(tid, true, true);
		if (task != null) {
			task.subject = tmp;
			task.group = GroupMode.TODAY;
			mTaskService.updateTask(task);
			mTaskService.addEmptyTask();
			mTaskService.refreshTasks();

			if (task.categoryId == 8) {
				// For category 8, the first save after the getupIsAdd flag is set adds the
				// schedule and clears the flag. Later saves push the subject only when it really
				// changed.
				if (Global.getInstance().isGetupIsAdd()) {
					if (StringUtil.isNotNullOrEmpty(tmp)) {
						AssistantService.getPushManager(mContext).addSchedule(
								task.taskId);
						Global.getInstance().setGetupIsAdd(false);
					}
				} else {
					if (StringUtil.isNotNullOrEmpty(tmp) && !title.equals(tmp)) {
						AssistantService.getPushManager(mContext)
								.updateScheduleSubject(task.taskId, true);
					}
				}
			} else {
				// For other categories there is a push only with a non-zero server id. The first
				// save after the isAddToService flag adds the schedule; later saves push the
				// subject whenever it is non-empty, without comparing it to the old title.
				if (Setting.getServerId(mContext) != null
						&& Setting.getServerId(mContext) != 0) {
					if (Global.getInstance().isAddToService()) {
						AssistantService.getPushManager(mContext).addSchedule(
								task.taskId);
						Global.getInstance().setIsAddToService(false);
					} else {
						if (StringUtil.isNotNullOrEmpty(tmp)) {
							AssistantService.getPushManager(mContext)
									.updateScheduleSubject(task.taskId, true);
						}
					}
				}
			}
		}
	}

	/**
	 * Shrinks the editor from twice titleHeight back to once while the animation runs. For
	 * example, with titleHeight 40 the height goes from 80dp at t=0 through 60dp at t=0.5 to 40dp
	 * at t=1, converted to pixels each frame.
	 */
	private void hidenHightEditTitle(final TasksListViewHolder vh, final long tid,
			final String title, final String tmp) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.editTitle
				.getLayoutParams();
		vh.editTitle.setLayoutParams(params);
		Animation low = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				params.height = DimenUtil.dip2px(mContext, titleHeight + titleHeight
						* (1 - interpolatedTime));
				vh.editTitle.setLayoutParams(params);
			}
		};
		low.setDuration(showTitleAnimationTime);
		low.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			// The save happens only after the shrink ends. The subject text, icon and editor are
			// reset, and editId is cleared.
			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = DimenUtil.dip2px(mContext, titleHeight);
				vh.editTitle.setLayoutParams(params);
				vh.editTitle.setVisibility(View.GONE);
				vh.task_subject.setText(tmp);
				vh.task_subject.setVisibility(View.VISIBLE);
				vh.taskEdit.setImageResource(R.drawable.edit);

				if (StringUtil.isNotNullOrEmpty(tmp)) {
					saveEditTitle(tid, tmp, title);
				}
				editTitleContent = "";
				vh.editTitle.setText("");
				
				// Puts the list back to fill the space between the header and the add-task bar.
				RelativeLayout.LayoutParams params1 = 
						new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, 
								RelativeLayout.LayoutParams.FILL_PARENT);
				
				params1.addRule(RelativeLayout.BELOW,R.id.layout_header);
				params1.addRule(RelativeLayout.ABOVE,R.id.add_task_bar_layout);
				
				Global.getInstance().getMainActivity().returnList().setLayoutParams(params1);
				
				editId = -1;
			}
		});
		vh.editTitle.startAnimation(low);
	}
	
	/**
	 * Survives rebinds of the row; it is cleared once an edit is committed.
	 */
	private String editTitleContent = "";// 编辑中任务标题
	public boolean isClickEdit = false;
	public long editId = -1;
	/**
	 * Read from a resource integer in the constructor and used for both the grow and shrink
	 * animations.
	 */
	private long showTitleAnimationTime = 0;
	
	/**
	 * Grows the editor from once to twice titleHeight, then opens the keyboard. The editor is
	 * given the subject view's own LayoutParams object, so the height changes are written into
	 * that shared object too.
	 */
	private void showHighEditTitle(final TasksListViewHolder vh) {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject
				.getLayoutParams();
		vh.editTitle.setLayoutParams(params);
		Animation high = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				params.height = DimenUtil.dip2px(mContext, titleHeight + titleHeight
						* interpolatedTime);
				vh.editTitle.setLayoutParams(params);
			}
		};
		high.setDuration(showTitleAnimationTime);
		high.setAnimationListener(new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = DimenUtil.dip2px(mContext, titleHeight * 2);
				vh.editTitle.setLayoutParams(params);
				InputMethodManagerUtil.showSoftInput(mContext, vh.editTitle);
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
		});
		vh.editTitle.startAnimation(high);
	}

	/**
	 * Restores an open edit on a rebind without animation. It shows the typed text when
	 * editTitleContent is not blank, and the subject otherwise.
	 */
	private void changeTaskToEditState(final TasksListViewHolder vh) {

		vh.task_subject.setVisibility(View.GONE);

		if (StringUtil.isNotNullOrEmpty(editTitleContent.trim())) {
			vh.editTitle.setText(editTitleContent);
		} else {
			vh.editTitle.setText(vh.task_subject.getText() + "");
		}

		vh.editTitle.setVisibility(View.VISIBLE);
		vh.taskEdit.setImageResource(R.drawable.ok);
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject
				.getLayoutParams();
		params.height = DimenUtil.dip2px(mContext, titleHeight * 2);
		vh.editTitle.setLayoutParams(params);
		
		// Focus, the cursor at the end and a forced keyboard are requested 500 ms later from the
		// main thread's queue rather than during binding.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				vh.editTitle.requestFocus();
				vh.editTitle.setSelection(vh.editTitle.getText().length());

				InputMethodManager inputManager = (InputMethodManager) mContext
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(vh.editTitle,
						InputMethodManager.SHOW_FORCED);
			}
		}, 500);
	}
	
	/**
	 * With blank text, an edit opened from the pencil button simply closes, while otherwise the
	 * main list is asked to hide the empty task row using the row's height. With text, the edit is
	 * committed for the id in the button's tag, and quickEditId keeps that row expanded.
	 */
	private void closeEditTitle(final TasksListViewHolder mHolder,
			final long eventId, boolean isClickEdit) {
		if (StringUtil.isNullOrEmpty(mHolder.editTitle.getText().toString().trim())) {
			if (isClickEdit) {
				InputMethodManagerUtil.hidenSoftInput(mContext,
						mHolder.editTitle);
				initTitlePlace(mHolder);
				mHolder.editTitle.setVisibility(View.GONE);
				mHolder.task_subject.setVisibility(View.VISIBLE);
			} else {
				Global.getInstance().getMainActivity().returnList().hidenEmptyTask(mHolder.s0.getHeight(), mHolder);
			}
		} else {
			InputMethodManagerUtil.hidenSoftInput(mContext, mHolder.editTitle);
			String tmp = mHolder.editTitle.getText().toString().trim();
			String title = mHolder.task_subject.getText().toString().trim();
			final long id = (Long) mHolder.taskEdit.getTag();

			hidenHightEditTitle(mHolder, id, title, tmp);
			quickEditId = eventId;
		}
	}
	
	/**
	 * Does nothing to the rows when no expanded row has been bound yet, but always clears the
	 * global edit state.
	 */
	public void clickOtherView(boolean isClickEdit) {
		if (currentHolder != null) {
			closeEditTitle(currentHolder, currentHolder.entityId,
					isClickEdit);
			editId = -1;
		}
		
		Global.getInstance().setTaskEditState(false);
	}

	private void readFeedback(final TasksListViewHolder vh) {
		// The button does not take focus, so it does not take focus away from the list row.
		vh.execBtn.setFocusable(false);
		vh.execBtn.setFocusableInTouchMode(false);
		vh.execBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button stays disabled while its dialog is open and is enabled again on
				// dismiss, so repeated taps cannot open a second dialog.
				vh.execBtn.setClickable(false);
				TaskFbMsgDialog dialog = new TaskFbMsgDialog(mContext,
						R.style.mydefinedialog, vh.entityId.intValue());
				dialog.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss(DialogInterface arg0) {
						vh.execBtn.setClickable(true);
					}
				});
				dialog.show();
			}
		});
	}
	
	/**
	 * The holiday record looked up by the last holiday row bound, read again in the quick-edit
	 * branch of that same bind.
	 */
	private Holiday holiday = null;
	
	/**
	 * Ignores the task and always hides the text view.
	 */
	private void setDescription(Task task, Context mContext, TextView textView) {
		textView.setVisibility(View.GONE);
	}
}
