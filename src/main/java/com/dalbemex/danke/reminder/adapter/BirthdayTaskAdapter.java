/*
 * Binds Task rows for a birthday list. getView inflates or reuses a row, then initItemData fills
 * it. The row whose id equals quickEditId also gets the quick-edit area: place, time, stamp image
 * and an inline title editor. The editor opens and closes through height animations, and a changed
 * subject is saved through TaskService and, when logged in, pushed to the server. Tapping a stamp
 * or a stored photo zooms it over the screen with showImg, which hidenPicDetail reverses; a
 * missing photo starts a ShowImageTask download instead. editTitleContent, editId, currentHolder
 * and showImageTask carry state across rebinding of recycled rows.
 */
package com.dalbemex.danke.reminder.adapter;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.dialog.TaskFbMsgDialog;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.InviteStatus;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.map.BaiduMapActivity;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.ViewAnimatorExt;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.NetworkUtil;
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

/**
 * quickEditId, titleHeight, taskItemClickListener and the setSubject, setPlace, setAlarm and
 * similar row helpers are not declared here, so they are inherited through the superclass.
 */
public class BirthdayTaskAdapter extends TaskAdapterBase {
	private LayoutInflater mInflater;
	private TaskService mTaskService;
	/**
	 * Set to true when the edit button opens the title editor and back to false when that button
	 * is pressed again to save.
	 */
	public boolean isClickEdit;
	private IDaJsonService jsonService;
	/**
	 * True from the start to the end of a zoom-in or zoom-out AnimationSet; showImg and
	 * hidenPicDetail start no new animation while it is set, so the two directions never overlap.
	 */
	private boolean isAnimation = false;

	/**
	 * The constructor casts the given Context to Activity, so passing any other kind of Context
	 * throws ClassCastException.
	 */
	private Activity mContext;
	/**
	 * Duration in milliseconds of the title grow and shrink animations, read once from an integer
	 * resource.
	 */
	private long showTitleAnimationTime = 0;
	/**
	 * Latest text typed into the title editor, kept by the TextWatcher so changeTaskToEditState
	 * can restore it after the row is rebound; reset to "" when the editor closes.
	 */
	private String editTitleContent = "";
	/**
	 * When this equals quickEditId during binding, the expanded row is put straight back into
	 * title-edit state; set back to -1 once editing ends.
	 */
	public long editId = -1;

	// 图片放大动画
	private LinearLayout layout_home;
	/**
	 * Full-screen zoom overlay: layoutView is placed over the row's image and scaled, while
	 * imagePreView carries the drawable being shown.
	 */
	private ImageView imagePreView;
	private RelativeLayout layoutView;
	// 屏幕高宽
	private int height = 0;
	/**
	 * Screen size in pixels, refreshed on every showImg call before the zoom geometry is computed.
	 */
	private int width = 0;
	private int statusBarHeight;
	// 图片下载显示任务
	private ShowImageTask showImageTask = null;
	// 触摸事件
	private final int flag_ontouch_end = 0;
	// 缩放比例
	private float rate = 0;

	/**
	 * Used only to look up the display name of a task's creator when the task came from someone
	 * else.
	 */
	private IFriendDBService friendService;

	/**
	 * True from showImg until the fade-out in hidenPicDetail ends; the layout_home touch listener
	 * reads it to decide whether a touch should close the zoom.
	 */
	private boolean imageIsShow = false;

	/**
	 * The overlay views are looked up in the activity's current content, so that layout must
	 * already contain layout_home, imagepreview and layout_imagepreview; otherwise findViewById
	 * returns null and the setOnTouchListener call throws.
	 */
	public BirthdayTaskAdapter(Context context, View.OnClickListener onclickListener) {
		super(context, onclickListener);
		mContext = (Activity) context;
		showTitleAnimationTime = mContext.getResources().getInteger(R.integer.add_task_animition_number);
		layout_home = (LinearLayout) mContext.findViewById(R.id.layout_home);
		// Any touch on the dimmed layer closes an open zoom; returning false leaves the event
		// unconsumed for other handlers.
		layout_home.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (imageIsShow) {
					hidenPicDetail();
				}
				return false;
			}
		});
		imagePreView = (ImageView) mContext.findViewById(R.id.imagepreview);
		layoutView = (RelativeLayout) mContext.findViewById(R.id.layout_imagepreview);
		mInflater = LayoutInflater.from(context);
		mTaskService = new TaskService(mContext);
		friendService = new FriendDBService(context);
		jsonService = new DaJsonServiceImpl();
	}

	/**
	 * Holder of the row most recently bound in quick-edit state; clickOtherView closes the title
	 * editor through it.
	 */
	private TasksListViewHolder currentHolder;

	/**
	 * Restores edit state without animation after a rebind: the saved draft wins over the stored
	 * subject when non-empty, and the height is set straight to twice titleHeight.
	 */
	private void changeTaskToEditState(final TasksListViewHolder vh) {
		vh.editTitle.setFocusable(true);
		vh.task_subject.setVisibility(View.GONE);
		if (StringUtil.isNotNullOrEmpty(editTitleContent)) {
			vh.editTitle.setText(editTitleContent);
		} else {
			vh.editTitle.setText(vh.task_subject.getText());
		}
		vh.editTitle.setVisibility(View.VISIBLE);
		vh.taskEdit.setImageResource(R.drawable.edit_task_finish);
		vh.editTitle.setSelection(vh.editTitle.length());
		// The same LayoutParams object becomes shared by task_subject and editTitle, so the height
		// set here also applies to task_subject until hidenHightEditTitle resets it to
		// titleHeight.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject.getLayoutParams();
		params.height = DimenUtil.dip2px(mContext, titleHeight * 2);
		vh.editTitle.setLayoutParams(params);
		vh.editTitle.requestFocus();
		// The keyboard request is deferred by 100 ms through a Handler on the calling thread's
		// looper instead of being made at once.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// 显示软键盘
				InputMethodManagerUtil.showSoftInput(mContext, vh.editTitle);
			}
		}, 100);
	}

	/**
	 *@method setTaskEdit task的编辑点击事件
	 *@param vh
	 */
	private void setTaskEdit(final TasksListViewHolder vh) {
		// The row's task id is stored on the button as a Long; the click listener and
		// closeEditTitle read it back with a (Long) cast.
		vh.taskEdit.setTag(vh.entityId);
		// Touching the editor reopens the keyboard; returning false still lets the EditText handle
		// the touch, for example to move the cursor.
		vh.editTitle.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InputMethodManagerUtil.showSoftInput(mContext, vh.editTitle);
				return false;
			}
		});

		// Rows are recycled, so the watcher from the previous binding is kept under this tag key
		// and removed first; without this every rebind would stack one more watcher on the same
		// EditText.
		TextWatcher oldWatcher = (TextWatcher) vh.editTitle.getTag(R.id.txt_item_subject_edit);
		if (oldWatcher != null) {
			vh.editTitle.removeTextChangedListener(oldWatcher);
		}
		TextWatcher titleWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				editTitleContent = s + "";
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		};
		vh.editTitle.setTag(R.id.txt_item_subject_edit, titleWatcher);
		vh.editTitle.addTextChangedListener(titleWatcher);

		// task编辑的点击事件
		vh.taskEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The id comes from the tag set at bind time, so it always belongs to the task
				// this row currently shows.
				long tid = (Long) v.getTag();
				// The button toggles: a hidden editor is opened and grown, a visible one is
				// validated and closed.
				if (vh.editTitle.getVisibility() != View.VISIBLE) {
					isClickEdit = true;
					// 打开编辑状态
					vh.task_subject.setVisibility(View.GONE);
					vh.editTitle.setText(vh.task_subject.getText());
					vh.editTitle.setVisibility(View.VISIBLE);
					vh.taskEdit.setImageResource(R.drawable.edit_task_finish);
					vh.editTitle.setSelection(vh.editTitle.length());
					vh.editTitle.requestFocus();
					showHighEditTitle(vh);
					FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickModifyTitleBtn", null);
				} else {
					isClickEdit = false;
					Global.getInstance().setTaskEditState(false);
					InputMethodManagerUtil.hidenSoftInput(mContext, vh.editTitle);
					String tmp = vh.editTitle.getText().toString().trim();
					String title = vh.task_subject.getText().toString().trim();
					// A blank or whitespace-only title is refused with a shake and the editor
					// stays open, so no empty subject is ever saved from here.
					if (StringUtil.isNullOrEmpty(tmp)) {
						Animation shake = AnimationUtils.loadAnimation(mContext, R.anim.shake);
						vh.editTitle.startAnimation(shake);
					} else {
						// The old title is passed along so the save happens only when the text
						// actually changed.
						hidenHightEditTitle(vh, tid, title, tmp);
						FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickSaveTitleBtn", null);
					}
				}
			}
		});
	}

	/**
	 * 点击其它事件触发
	 * @param isEdit
	 */
	public void clickOtherView(boolean isEdit) {
		if (currentHolder != null) {
			closeEditTitle(currentHolder, currentHolder.entityId, isEdit);
			editId = -1;
		}
		Global.getInstance().setTaskEditState(false);
	}

	/**
	 *@method hidenHightEditTitle 关闭编辑任务标题
	 *@param vh
	 *@param tid
	 *@param title
	 *@param tmp
	 */
	private void hidenHightEditTitle(final TasksListViewHolder vh, final long tid, final String title, final String tmp) {
		// Shrinks the editor from twice titleHeight back to titleHeight. With titleHeight 40 the
		// height is 80 dp at interpolatedTime 0, 60 dp at 0.5 and 40 dp at 1.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject.getLayoutParams();
		vh.editTitle.setLayoutParams(params);
		Animation low = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = DimenUtil.dip2px(mContext, titleHeight + titleHeight * (1 - interpolatedTime));
				vh.editTitle.setLayoutParams(params);
			}
		};

		low.setDuration(showTitleAnimationTime);
		low.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The exact end height is set again because the last animation frame may not land
				// exactly on interpolatedTime 1.
				params.height = DimenUtil.dip2px(mContext, titleHeight);
				vh.editTitle.setLayoutParams(params);
				vh.editTitle.setVisibility(View.GONE);
				vh.task_subject.setText(tmp);
				vh.task_subject.setVisibility(View.VISIBLE);
				vh.taskEdit.setImageResource(R.drawable.edit_task);
				// Saving is skipped for an unchanged title, for example "Tom" edited back to
				// "Tom".
				if (StringUtil.isNotNullOrEmpty(tmp) && !tmp.equals(title)) {
					saveEditTitle(tid, tmp);
				}
				editTitleContent = "";
				vh.editTitle.setText("");
				// Restores the list's layout to fill its parent below main_head_layout, with a top
				// margin of 5 pixels (layout margins are in pixels, not dp).
				RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				params1.addRule(RelativeLayout.BELOW, R.id.main_head_layout);
				params1.topMargin = 5;
				Global.getInstance().getBirthdayActivity().returnList().setLayoutParams(params1);
				editId = -1;
			}
		});

		vh.editTitle.startAnimation(low);
	}

	/**
	 *@method saveEditTitle  保存到数据库
	 *@param tid
	 *@param tmp
	 */
	private void saveEditTitle(long tid, String tmp) {
		// Loads the task by id; when nothing is found nothing is written and nothing is sent to
		// the server.
		Task task = mTaskService.getEmptyTaskById(tid);
		if (task != null) {
			task.subject = tmp;
			// A retitled task is moved into the TODAY group before being written back.
			task.group = GroupMode.TODAY;
			mTaskService.updateTask(task);
			// 加一个空task
			mTaskService.addEmptyTask();
			mTaskService.refreshTasks();
			// 如果已登陆
			if (Setting.getServerId(mContext) != null && Setting.getServerId(mContext) != 0L) {
				// The Global flag picks between creating the schedule on the server and only
				// updating its subject; it is cleared after a create so later edits become
				// updates.
				if (Global.getInstance().isAddToService()) {
					AssistantService.getPushManager(mContext).addSchedule(task.taskId);
					Global.getInstance().setIsAddToService(false);
				} else {
					AssistantService.getPushManager(mContext).updateScheduleSubject(task.taskId, true);
				}
			}
		}
	}

	/**
	 *@method showHighEditTitle 显示标题(高)
	 *@param vh
	 */
	private void showHighEditTitle(final TasksListViewHolder vh) {
		// Grows the editor from titleHeight to twice titleHeight, then fixes it at 80 dp when the
		// animation ends, whatever titleHeight is.
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.task_subject.getLayoutParams();
		vh.editTitle.setLayoutParams(params);
		Animation high = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				params.height = DimenUtil.dip2px(mContext, titleHeight + titleHeight * (interpolatedTime));
				vh.editTitle.setLayoutParams(params);
			}
		};

		high.setDuration(showTitleAnimationTime);
		high.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = DimenUtil.dip2px(mContext, 80);
				vh.editTitle.setLayoutParams(params);
				vh.editTitle.requestFocus();
				InputMethodManagerUtil.showSoftInput(mContext, vh.editTitle);
			}
		});

		vh.editTitle.startAnimation(high);
	}

	/**
	 * For STAMP the value is a drawable resource name; for PHOTO it is a file path that the caller
	 * has already prefixed with the stamp temp folder.
	 */
	private void setShowPic(final TasksListViewHolder vh, final TaskStampType stampType, final String stampValue) {
		vh.img_item_show_pic.setTag(vh.entityId);
		vh.img_item_show_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (stampType == TaskStampType.STAMP) {
					if (StringUtil.isNotNullOrEmpty(stampValue)) {
						// An unknown resource name yields 0, in which case nothing is shown but
						// the event is still logged.
						int resId = ResourceUtil.getResourceIdByNameAndType(mContext, stampValue, ResourceUtil.ResourceType.drawable);
						if (resId != 0) {
							Drawable able = mContext.getResources().getDrawable(resId);
							showImg(able, vh);
						}
						FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickShowPersonalized", null);
					}
				} else if (stampType == TaskStampType.PHOTO) {
					File file = null;
					// A null or empty path leaves file null, which is treated the same as a file
					// that does not exist yet.
					if (stampValue != null && stampValue.length() > 0) {
						file = new File(stampValue);
					}
					if (file == null || !file.exists()) {
						// A tap while a download is running cancels it instead of starting
						// another. showImageTask stays set until onPostExecute clears it, or
						// showImage clears it at once when no download starts, so the next tap
						// after that starts a new download.
						if (showImageTask != null) {
							showImageTask.cancleDownload();
						} else {
							showImageTask = new ShowImageTask(vh);
							showImageTask.showImage();
						}
						FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickDownloadPersonalizedPicture", null);
					} else {
						showImg(Drawable.createFromPath(file.getAbsolutePath()), vh);
						FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickShowPersonalized", null);
					}
				}
			}
		});
	}

	/** 图片显示 动画 */
	private int heightDiff;
	private int widthDiff;

	/**
	 * Places the overlay exactly over the row image, then scales it by rate (screen width over
	 * image width) and moves it to the center. Example: screen 720x1280, image 180x120 at y 300:
	 * rate 4, scaled height 480, bestHeight (1280-480)/2 = 400, heightDiff -100, so the overlay
	 * moves 100 px down while it grows.
	 */
	private void showImg(Drawable picMap, TasksListViewHolder vh) {
		imageIsShow = true;
		statusBarHeight = Setting.getStatusBarHeight(mContext);
		width = Setting.getScreenWidth(mContext);
		height = Setting.getScreenHeight(mContext);
		int[] location = new int[2];
		vh.layout_item_bg.getLocationOnScreen(location);
		int y;
		int x = location[0];
		// getLocationOnScreen gives screen coordinates, so the status bar height is subtracted; an
		// image reaching past the screen bottom is pulled up so its bottom edge sits at the screen
		// height.
		if (location[1] + vh.layout_item_bg.getHeight() <= height) {
			y = location[1] - statusBarHeight;
		} else {
			y = height - vh.layout_item_bg.getHeight() - statusBarHeight;
		}
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(vh.layout_item_bg.getWidth(), vh.layout_item_bg.getHeight());
		params.leftMargin = x;
		params.topMargin = y;

		// 运算区域
		rate = (width / (float) vh.layout_item_bg.getWidth());
		double bestHeight = (height - vh.layout_item_bg.getHeight() * rate) / 2;
		double bestWidth = (width - vh.layout_item_bg.getWidth() * rate) / 2;
		heightDiff = (int) (y - bestHeight);
		widthDiff = (int) (x - bestWidth);

		layoutView.setLayoutParams(params);

		ViewUtil.setViewBackground(imagePreView, picMap);

		layoutView.setVisibility(View.VISIBLE);
		layoutView.requestLayout();
		// While an animation is running the overlay is still repositioned and shown, but no second
		// animation is started.
		if (!isAnimation) {
			// The scale pivot is the view's top-left corner, which is why the translation alone
			// must move that corner to the centered spot.
			ScaleAnimation scaleAnimation = new ScaleAnimation(1f, rate, 1f, rate);
			TranslateAnimation anima = new TranslateAnimation(0f, -widthDiff, 0f, -heightDiff);
			AnimationSet set = new AnimationSet(true);
			set.setAnimationListener(new Animation.AnimationListener() {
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
			// Keeps the zoomed transform after the animation ends; without it the overlay would
			// snap back to the row image's size.
			set.setFillAfter(true);
			AlphaAnimation alpha = new AlphaAnimation(0f, 1f);
			alpha.setDuration(300);
			alpha.setAnimationListener(new Animation.AnimationListener() {

				// The dimmed layer becomes visible and clickable as the fade starts, so its touch
				// listener can close the zoom.
				@Override
				public void onAnimationStart(Animation animation) {
					// 设置点击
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

	private View initView(View view, TasksListViewHolder vh) {
		vh.strikethrough = (ImageView) view.findViewById(R.id.img_item_deletestrikethrough);
		vh.task_subject = (TextView) view.findViewById(R.id.txt_item_subject);
		vh.birth_description = (TextView) view.findViewById(R.id.txt_item_description);

		vh.editTitle = (EditText) view.findViewById(R.id.txt_item_subject_edit);

		vh.quickEditLayout = (LinearLayout) view.findViewById(R.id.layout_item_funcbuts);
		vh.layout_creator_tool = (LinearLayout) view.findViewById(R.id.layout_item_show_back);

		vh.actionSwitcher = (ViewAnimatorExt) view.findViewById(R.id.viewAnimationItemSwitcher);
		vh.taskEdit = (ImageView) view.findViewById(R.id.img_item_task_edit);
		vh.setAlarm = (TextView) view.findViewById(R.id.img_item_set_alarm);
		vh.setNotes = (TextView) view.findViewById(R.id.img_item_set_notes);
		vh.setInvite = (TextView) view.findViewById(R.id.img_item_set_invite);

		vh.img_set_note_line = view.findViewById(R.id.img_set_note_line);
		vh.img_set_place_line = view.findViewById(R.id.img_set_place_line);
		vh.img_set_invite_line = view.findViewById(R.id.img_set_invite_line);

		vh.txt_item_des = (TextView) view.findViewById(R.id.txt_item_des);
		vh.setPlace = (TextView) view.findViewById(R.id.img_item_set_place);
		vh.setSubject = (TextView) view.findViewById(R.id.img_item_set_subject);
		vh.layout_item_show_back_operator = (View) view.findViewById(R.id.layout_item_show_back_operator);
		vh.layout_content_time = (View) view.findViewById(R.id.layout_content_time);
		vh.txt_item_show_accept = (View) view.findViewById(R.id.txt_item_show_accept);
		vh.txt_item_show_reject = (View) view.findViewById(R.id.txt_item_show_reject);
		vh.img_item_show_back_line = (ImageView) view.findViewById(R.id.img_item_show_back_line);
		vh.img_item_show_back_note = (TextView) view.findViewById(R.id.img_item_show_back_note);
		vh.img_item_show_back_people = (TextView) view.findViewById(R.id.img_item_show_back_people);
		vh.rlayout_item_show_back_tools = (View) view.findViewById(R.id.layout_item_show_back_tools);
		vh.txt_item_untreated_msg = (TextView) view.findViewById(R.id.txt_item_untreated_msg);
		vh.txt_item_untreated_deny = (TextView) view.findViewById(R.id.txt_item_untreated_deny);
		vh.txt_item_untreated_sure = (TextView) view.findViewById(R.id.txt_item_untreated_sure);
		vh.img_item_show_pic = (ImageView) view.findViewById(R.id.img_item_show_pic);
		vh.txt_item_show_time = (TextView) view.findViewById(R.id.txt_item_show_time);
		// place and address
		vh.layout_place_back_view = (View) view.findViewById(R.id.layout_place_back_view);
		vh.txt_item_show_placle = (TextView) view.findViewById(R.id.txt_item_show_placle);
		vh.img_placle_icon = (TextView) view.findViewById(R.id.img_placle_icon);

		vh.layout_item_show_content = (View) view.findViewById(R.id.layout_item_show_content);

		vh.rlayout_item_back_rej_tools = (View) view.findViewById(R.id.layout_item_back_rej_tools);

		vh.edit_item_show_back_rejtxt = (EditText) view.findViewById(R.id.edit_item_show_back_rejtxt);
		vh.img_item_show_back_send_rej = (View) view.findViewById(R.id.img_item_show_back_send_rej);
		vh.linear_item_show_message_content = (LinearLayout) view.findViewById(R.id.linear_item_show_message_content);

		vh.layout_item_bg = (View) view.findViewById(R.id.layout_item_bg);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Setting.getIconWidth(mContext), Setting.getIconHeight(mContext));
		params.setMargins(18, 3, 0, 5);
		vh.layout_item_bg.setLayoutParams(params);

		vh.execBtn = (ImageView) view.findViewById(R.id.exec_img_view);
		vh.img_item_new = (View) view.findViewById(R.id.img_item_new);
		vh.remind_img_view = (View) view.findViewById(R.id.remind_img_view);
		vh.remind_time_view = (View) view.findViewById(R.id.remind_time_view);
		vh.remind_address_view = (View) view.findViewById(R.id.remind_address_view);
		vh.remind_note_view = (View) view.findViewById(R.id.remind_note_view);
		vh.remind_parti_view = (View) view.findViewById(R.id.remind_parti_view);

		vh.img_set_img_line = (View) view.findViewById(R.id.img_set_img_line);
		vh.img_type = (ImageView) view.findViewById(R.id.task_image_icon);
		vh.progressBarDownload = (ProgressBar) view.findViewById(R.id.item_progress_download);
		vh.progressText = (TextView) view.findViewById(R.id.item_progress_text);
		vh.progressLayout = (View) view.findViewById(R.id.item_task_download_layout);
		vh.clickDownload = (TextView) view.findViewById(R.id.txt_item_show_download);
		vh.text_downloading = (TextView) view.findViewById(R.id.txt_item_downloading);
		vh.layoutTaskTheme = (View) view.findViewById(R.id.layout_task_theme);

		// 头部显示字段
		vh.type = (TextView) view.findViewById(R.id.task_type_icon);
		vh.typetext = (TextView) view.findViewById(R.id.task_type_text);

		vh.spacerView = (View) view.findViewById(R.id.task_type_bg);
		vh.spacerView.setOnClickListener(taskItemClickListener);

		vh.spacerViewTwo = view.findViewById(R.id.birth_des_text);
		vh.spacerViewThree = view.findViewById(R.id.birth_or_not_text);

		vh.setSubject_check = (ImageView) view.findViewById(R.id.img_item_set_subject_check);
		vh.setPlace_check = (ImageView) view.findViewById(R.id.img_item_set_place_check);
		vh.setAlarm_check = (ImageView) view.findViewById(R.id.img_item_set_alarm_check);
		vh.setNotes_check = (ImageView) view.findViewById(R.id.img_item_set_notes_check);
		vh.setInvite_check = (ImageView) view.findViewById(R.id.img_item_set_invite_check);

		vh.editTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// 重置输入法类
				mContext.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
			}
		});

		vh.text_also = (TextView) view.findViewById(R.id.text_also);
		vh.text_also_day = (TextView) view.findViewById(R.id.text_also_day);
		vh.text_also_day_num = (TextView) view.findViewById(R.id.text_also_day_num);
		return view;
	}

	/**
	 * Created at field initialization, so it runs on the looper of the thread that built the
	 * adapter. A new Message has what 0, matching flag_ontouch_end, which hides the overlay and
	 * drops its drawable.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case flag_ontouch_end:
				layoutView.setVisibility(View.GONE);
				layoutView.clearAnimation();
				imagePreView.setBackgroundResource(0);
				break;
			}
		}
	};

	/**
	 * Reverses the last showImg using the stored rate, widthDiff and heightDiff, so it assumes
	 * showImg ran first; with rate still 0 the scale would start from zero size.
	 */
	public void hidenPicDetail() {
		if (!isAnimation) {
			ScaleAnimation scaleAnimation = new ScaleAnimation(rate, 1f, rate, 1f);
			TranslateAnimation anima = new TranslateAnimation(-widthDiff, 0, -heightDiff, 0);
			AnimationSet set = new AnimationSet(true);
			set.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					isAnimation = true;
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The overlay is hidden through the handler, so that work runs in a later
					// message after this callback returns rather than inside it.
					Message message = new Message();
					handler.sendMessage(message);
					isAnimation = false;
				}
			});
			set.addAnimation(scaleAnimation);
			set.addAnimation(anima);
			set.setDuration(500);
			AlphaAnimation alpha = new AlphaAnimation(1f, 0f);
			alpha.setDuration(300);
			alpha.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// Once the fade-out ends the layer stops taking touches and imageIsShow is
				// cleared, so layout_home touches no longer trigger hidenPicDetail.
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

	@Override
	public void setClickedId(long clickedId) {
		// A row bound in quick-edit state whose task id equals this value has its notification
		// cancelled.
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
		// Every row reports id 0, so item ids cannot tell rows apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Holder pattern: a newly inflated row stores its holder as the view tag and looks its
		// children up once; a recycled row reuses the stored holder and the freshly created one is
		// dropped.
		View view = convertView;
		TasksListViewHolder vh = new TasksListViewHolder();
		if (view == null) {
			view = mInflater.inflate(R.layout.task_item_view_birthday, null);
			view.setTag(vh);

			initView(view, vh);
		} else {
			vh = (TasksListViewHolder) view.getTag();
		}

		Task task = mList.get(position);
		// A null entry is returned without rebinding.
		if (task != null) {
			initItemData(task, position, vh, view);
		}
		return view;
	}

	private List<Task> mList = new ArrayList<Task>();

	/**
	 * The previously held list object is emptied first, then the caller's list is held by
	 * reference, not copied, so later changes to it appear on the next getView.
	 */
	public void setListView(List<Task> list) {
		mList.clear();
		mList = list;
	}

	/**
	 * The button is kept out of focus handling and made unclickable while the feedback dialog is
	 * open, so repeated taps cannot open several dialogs; the dismiss listener re-enables it.
	 */
	private void readFeedback(final TasksListViewHolder vh) {
		vh.execBtn.setFocusable(false);
		vh.execBtn.setFocusableInTouchMode(false);
		vh.execBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vh.execBtn.setClickable(false);
				// The dialog receives the task id narrowed to int.
				TaskFbMsgDialog dialog = new TaskFbMsgDialog(mContext, R.style.mydefinedialog, vh.entityId.intValue());
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						vh.execBtn.setClickable(true);
					}
				});
				dialog.show();
			}
		});
	}

	private long clickedId = -1;
	private final static long INVALID_ID = -1;

	/**
	 * Copies the task's fields to locals, decides ownership, resets recycled row state and then
	 * fills either the compact row or the expanded quick-edit row.
	 */
	private void initItemData(Task task, int position, final TasksListViewHolder vh, View view) {
		String subject;
		long eventId;
		String place;
		final int childP = position;
		GroupMode mode;
		long creator;
		TaskStampType stampType;
		String stampValue;
		Long startTime;// 开始时间
		String serverId = null;// 服务器id
		int molds;// 任务种类 现在有message 表示可以回复的任务。
		InviteStatus inviteStatus;// 邀请状态
		Double placeLongitude;// 位置
		Double placeLatitude;// 位置
		boolean locationReminde;// 地点to地点提醒
		boolean isNotifyed;
		long lrTime = INVALID_ID;// 地点提醒时间
		subject = task.subject;
		eventId = task.taskId;
		mode = task.group;
		place = task.place;
		creator = task.creator;
		stampValue = task.stampValue;
		startTime = task.startTime;
		if (task.serverId != null) {
			serverId = task.serverId.toString();
		}
		molds = task.molds;
		inviteStatus = task.inviteStatus;
		placeLongitude = task.placeLongitude;
		placeLatitude = task.placeLatitude;
		locationReminde = task.locationReminde;
		isNotifyed = task.isNotifyed;
		if (task.lrTime != null) {
			lrTime = task.lrTime;
		}
		stampType = task.stampType;
		boolean isOwer = false;
		final long servId = Setting.getServerId(mContext);
		// A task counts as the user's own when its creator equals the logged-in server id, or when
		// the creator is -1 or 0, for example a locally created task with creator 0.
		if (servId == creator || creator == INVALID_ID || creator == 0) {
			isOwer = true;
		}
		vh.img_type.setTag(childP + "");

		// 清除动画
		vh.spacerView.clearAnimation();
		vh.spacerView.setVisibility(View.VISIBLE);
		vh.spacerViewTwo.clearAnimation();
		vh.spacerViewTwo.setVisibility(View.VISIBLE);
		vh.txt_item_show_time.clearAnimation();
		vh.txt_item_show_time.setVisibility(View.VISIBLE);
		vh.spacerViewThree.clearAnimation();
		vh.spacerViewThree.setVisibility(View.VISIBLE);
		vh.spacerView.findViewById(R.id.item_spacer).setBackgroundResource(R.drawable.birthday_task_ico_1);
		vh.spacerView.setTag(eventId);
		vh.spacerViewTwo.setTag(eventId);
		vh.txt_item_show_time.setTag(eventId);
		vh.spacerViewThree.setTag(eventId);
		vh.entityId = eventId;
		boolean quickEditVisible = eventId == quickEditId;
		if (mode == GroupMode.DONE) {
			vh.strikethrough.setVisibility(View.VISIBLE);
		} else {
			vh.strikethrough.setVisibility(View.GONE);
		}
		// The new marker shows only for notified tasks that are neither DONE nor OVERDUE.
		if (isNotifyed && mode.getValue() != GroupMode.DONE.getValue() && mode.getValue() != GroupMode.OVERDUE.getValue()) {
			vh.img_item_new.setVisibility(View.VISIBLE);
		} else {
			vh.img_item_new.setVisibility(View.GONE);
		}

		if (molds == TaskMolds.MESSAGE.getValue()) {
			vh.linear_item_show_message_content.setVisibility(View.VISIBLE);
		} else {
			vh.linear_item_show_message_content.setVisibility(View.GONE);
		}
		// A task from someone else shows the sender's name, or blank spaces when the friend is
		// unknown, together with the reply tools instead of the creator tools.
		if (!isOwer) {
			Friend friend = friendService.getFriendByServerId(creator + "");
			if (friend != null) {
				vh.txt_item_des.setText(mContext.getString(R.string.task_from_friend_text, friend.getName()));
			} else {
				vh.txt_item_des.setText(mContext.getString(R.string.task_from_friend_text, "  "));
			}
			vh.txt_item_des.setVisibility(View.VISIBLE);
			vh.rlayout_item_show_back_tools.setVisibility(View.VISIBLE);
			vh.layout_creator_tool.setVisibility(View.GONE);
		} else {
			vh.rlayout_item_show_back_tools.setVisibility(View.GONE);
			vh.layout_creator_tool.setVisibility(View.VISIBLE);
			vh.txt_item_des.setVisibility(View.GONE);
		}

		initTitlePlace(vh);
		vh.task_subject.setText(subject);
		vh.task_subject.setSelected(true);
		vh.type.setCompoundDrawablesWithIntrinsicBounds(task.typeIconId, 0, 0, 0);
		vh.typetext.setText(task.currentDay);
		vh.typetext.setTextColor(task.textColorId);
		
		if (mode==GroupMode.LATER) {
			vh.text_also.setVisibility(View.VISIBLE);
		    vh.text_also_day.setVisibility(View.VISIBLE);
		}else {
			vh.text_also.setVisibility(View.GONE);
		    vh.text_also_day.setVisibility(View.GONE);
		}
		
		// Both branches set the same day text; they differ only in the header type text size, 12
		// sp for lunar dates and 14 sp otherwise, while rightDayTextSize is applied in pixels.
		if (task.isLunar) {
			vh.text_also_day_num.setText(task.afterDayName);
			vh.text_also_day_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, task.rightDayTextSize);
			vh.text_also_day_num.setTextColor(task.textColorId);
			vh.typetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		} else {
			vh.text_also_day_num.setText(task.afterDayName);
			vh.text_also_day_num.setTextSize(TypedValue.COMPLEX_UNIT_PX, task.rightDayTextSize);
			vh.text_also_day_num.setTextColor(task.textColorId);
			vh.typetext.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		}

		vh.img_type.setBackgroundResource(task.leftTypeId);
		// 执行信息反馈
		readFeedback(vh);
		// Only the row whose id equals quickEditId is expanded; every other row takes the compact
		// branch at the end.
		if (quickEditVisible) {
			// 快速编辑按钮
			Global.getInstance().setCurrentEditView(view);
			vh.quickEditLayout.setVisibility(View.VISIBLE);
			vh.birth_description.setVisibility(View.GONE);

			// The content area is hidden only when there is no place, no start time and no stamp
			// type at all.
			if (StringUtil.isNullOrEmpty(place) && startTime == null && stampType == null) {
				vh.layout_item_show_content.setVisibility(View.GONE);
			} else {
				vh.layout_item_show_content.setVisibility(View.VISIBLE);
			}

			// The place and route link appear only when the name and both coordinates are present.
			if (StringUtil.isNotNullOrEmpty(place) && placeLongitude != null && placeLatitude != null) {
				vh.setPlace_check.setBackgroundResource(R.drawable.task_show_right_confirm);
				// 地点相关内容
				vh.layout_place_back_view.setVisibility(View.VISIBLE);
				vh.txt_item_show_placle.setText(place);
				final double latitude = placeLatitude;
				final double longitude = placeLongitude;

				// 去往地点
				View.OnClickListener showRouteListener = new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(mContext, BaiduMapActivity.class);
						// The map screen receives latitude and longitude as degrees times one
						// million truncated to int; latitude 39.5 becomes 39500000.
						int[] target = new int[] { ((Double) (latitude * 1E6)).intValue(), ((Double) (longitude * 1E6)).intValue() };
						intent.putExtra("target", target);
						mContext.startActivity(intent);
						mContext.overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
						FlurryUtil.onEvent(mContext, "Main_TaskItem_ClickShowMapRoute", null);
					}
				};
				vh.img_placle_icon.setOnClickListener(showRouteListener);
				vh.layout_place_back_view.setOnClickListener(showRouteListener);
			} else {
				vh.setPlace_check.setBackgroundResource(R.drawable.task_show_ico_1);
				// 地点相关内容
				vh.layout_place_back_view.setVisibility(View.GONE);
				// Only the icon listener is removed; the place layout itself is gone and so takes
				// no clicks.
				vh.img_placle_icon.setOnClickListener(null);
			}

			// A start time of null or 0 both mean no alarm, so the time line is hidden.
			if (startTime != null && startTime != 0) {
				vh.setAlarm_check.setBackgroundResource(R.drawable.task_show_right_confirm);
				// 显示时间
				vh.layout_content_time.setVisibility(View.VISIBLE);
				vh.setAlarm.setText(R.string.task_show_alarm);

				String time = TaskUtil.getTaskTimeStr(startTime, mContext);
				vh.txt_item_show_time.setText(time);
			} else {
				vh.setAlarm_check.setBackgroundResource(R.drawable.task_show_ico_1);
				vh.setAlarm.setText(R.string.task_show_alarm);
				vh.layout_content_time.setVisibility(View.GONE);
			}

			// 隐藏拒绝区域
			vh.rlayout_item_back_rej_tools.setVisibility(View.GONE);
			// Both branches hide the operator area. The second one also marks an invitation as
			// read: if the expanded task belongs to someone else, is still NoResponding and has a
			// server id, the server is told and the local status becomes Readed.
			if (inviteStatus != null && inviteStatus != InviteStatus.NoResponding && inviteStatus != InviteStatus.Readed) {
				vh.layout_item_show_back_operator.setVisibility(View.GONE);
			} else {
				vh.layout_item_show_back_operator.setVisibility(View.GONE);
				Task task2 = mTaskService.getTaskById(quickEditId);
				if (task2 != null && !task2.isOwner && task2.inviteStatus.getValue() == InviteStatus.NoResponding.getValue() && StringUtil.isNotNullOrEmpty(serverId)) {
					AssistantService.getPushManager(mContext).scheduleHasReaded(Long.parseLong(serverId));
					mTaskService.updateTaskInviteState(quickEditId, InviteStatus.Readed.getValue(), mContext);
				}
			}

			// A download started for another row is told not to show its result and the reference
			// is dropped, so this row can start its own; that download still runs to completion.
			if (showImageTask != null) {
				if (showImageTask.taskId != vh.entityId) {
					showImageTask.cancleShow();
					showImageTask = null;
				}
			}

			// The image area is hidden by default and made visible only for a STAMP with a value
			// here; PHOTO display is left to showTaskStampPhoto and VIDEO leaves it unchanged.
			vh.layout_item_bg.setVisibility(View.GONE);
			if (stampType == TaskStampType.STAMP) {
				if (StringUtil.isNotNullOrEmpty(stampValue)) {
					vh.setSubject_check.setBackgroundResource(R.drawable.task_show_right_confirm);
					vh.layoutTaskTheme.setVisibility(View.VISIBLE);
					vh.layout_item_bg.setVisibility(View.VISIBLE);
					int resId = ResourceUtil.getResourceIdByNameAndType(mContext, stampValue, ResourceUtil.ResourceType.drawable);
					if (resId != 0) {
						vh.img_item_show_pic.setBackgroundResource(resId);
					}
					vh.clickDownload.setVisibility(View.GONE);
				}
			} else if (stampType == TaskStampType.PHOTO) {
				showTaskStampPhoto(stampValue, vh);
			} else if (stampType == TaskStampType.VIDEO) {
			} else {
				vh.layoutTaskTheme.setVisibility(View.GONE);
				vh.setSubject_check.setBackgroundResource(R.drawable.task_show_ico_1);
			}

			// Listeners are wired only for the expanded row, and are rewired on each bind because
			// rows are recycled.
			setTaskEdit(vh);
			setSubject(vh);
			setPlace(vh, place, placeLongitude, placeLatitude, locationReminde, lrTime);
			setAlarm(vh);
			setNotes(vh);
			setInvite(vh);

			setImg_item_show_back_people(vh);
			setImg_item_show_back_note(vh);
			if (stampType == TaskStampType.STAMP) {
				setShowPic(vh, stampType, stampValue);
			} else if (stampType == TaskStampType.PHOTO) {
				setShowPic(vh, stampType, Config.getStampTempPath() + File.separator + stampValue);
			}

			// Cancels the system notification whose id is this task id narrowed to int.
			if (eventId == clickedId) {
				NotificationManager manager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.cancel((int) eventId);
			}

			// 查看任务
			if (molds != TaskMolds.MESSAGE.getValue()) {
				// 展示任务属性按钮
				if (isOwer) {
					// Only when the switcher currently shows a LinearLayout, it jumps to child 3
					// without animation and then animates to child 2.
					if (vh.actionSwitcher.getCurrentView() instanceof LinearLayout) {
						vh.actionSwitcher.setDisplayedChildNoAnim(3);
						vh.actionSwitcher.setDisplayedChild(2);
					}
				}
			}

			// Remembered so clickOtherView can close this row's editor later.
			currentHolder = vh;
			if (editId == quickEditId) {
				changeTaskToEditState(vh);
			}
		} else {
			// Compact rows always go back to switcher child 0 and hide the quick-edit buttons.
			vh.actionSwitcher.setDisplayedChildNoAnim(0); // 取消快速按钮
			vh.quickEditLayout.setVisibility(View.GONE);
			setDescription(task, mContext, vh.birth_description);
		}
	}

	/**
	 *@method closeEditTitle 点击其它地方关闭编辑任务标题
	 *@param vh
	 */
	private void closeEditTitle(final TasksListViewHolder vh, final long eventId, boolean isEdit) {
		if (StringUtil.isNullOrEmpty(vh.editTitle.getText().toString().trim())) {
			if (isEdit) {
				final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) vh.editTitle.getLayoutParams();
				params.height = DimenUtil.dip2px(mContext, titleHeight);
				// Here editTitle's LayoutParams object is handed to task_subject, the reverse of
				// the sharing set up when the editor opens.
				vh.task_subject.setLayoutParams(params);
				vh.editTitle.setVisibility(View.GONE);
				vh.task_subject.setVisibility(View.VISIBLE);
				InputMethodManagerUtil.hidenSoftInput(mContext, vh.editTitle);
			} else {
				Global.getInstance().getBirthdayActivity().returnList().hidenTempTask(vh.spacerView.getHeight(), vh);
			}
		} else {
			String tmp = vh.editTitle.getText().toString().trim();
			String title = vh.task_subject.getText().toString().trim();
			long id = (Long) vh.taskEdit.getTag();
			hidenHightEditTitle(vh, id, title, tmp);
			InputMethodManagerUtil.hidenSoftInput(mContext, vh.editTitle);
			quickEditId = eventId;
		}
	}

	/**
	 * Only hides the description view; the task and context arguments are not read.
	 */
	private void setDescription(Task task, Context mContext, TextView textView) {
		textView.setVisibility(View.GONE);
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
	 * separator is appended to the base so /stamp does not accept /stamp2/x, and /stamp/../x fails
	 * because it resolves outside. Any IOException counts as outside.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base += File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * One download of a task's photo. isShow decides whether the result is drawn when it finishes;
	 * isDownload is returned from every progress callback, and cancleDownload clears both.
	 */
	private class ShowImageTask {

		private TasksListViewHolder vh;
		public long taskId;
		private Task task;
		private boolean isShow = true;
		private boolean isDownload = true;

		public ShowImageTask(TasksListViewHolder vh) {
			this.vh = vh;
			this.taskId = vh.entityId;
			// The task is loaded once here; doInBackground uses this copy's serverId and writes
			// the new stamp value back into it.
			this.task = mTaskService.getTaskById(vh.entityId);
		}

		public void cancleShow() {
			this.isShow = false;
		}

		public void cancleDownload() {
			this.isDownload = false;
			this.isShow = false;
		}

		public void showImage() {
			// With no network nothing is shown, and the shared reference is cleared if it still
			// points here, so the next tap can try again.
			if (NetworkUtil.isInternate(mContext)) {
				vh.progressLayout.setVisibility(View.VISIBLE);
				vh.clickDownload.setVisibility(View.GONE);
				vh.progressBarDownload.setProgress(0);
				vh.progressText.setText("0%");
				new AsyncTask<Void, Integer, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... params) {
						boolean ret = false;
						// Runs on a background thread: metadata is fetched, and a download is
						// attempted only when both the image URI and its MD5 are present;
						// otherwise the result is false.
						ScheduleVOForImage svoi = jsonService.getScheduleImage(task.serverId);
						if (svoi.getStampUri() != null && svoi.getStampImageMd5() != null) {
							String path = Config.getStampTempPath();
							String fileName = svoi.getStampValue();
							File file = new File(path + File.separator + fileName);
							// The file name comes from the server, so a name such as "../x.jpg"
							// that resolves outside the stamp folder stops the download before
							// anything is written.
							if (!isInsideFolder(new File(path + File.separator), file)) {
								return false;
							}
							// An existing file is deleted and a missing one is created, before the
							// download writes to this path.
							if (file.exists()) {
								file.delete();
							} else {
								try {
									file.createNewFile();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							ret = jsonService.downloadFile(svoi.getStampUri(), file, new IDaJsonService.DownladCallback() {
								@Override
								public boolean onProcess(int process) {
									// Each progress value is forwarded to onProgressUpdate on the
									// UI thread.
									Integer[] integers = { process };
									publishProgress(integers);
									return isDownload;
								}
							});
							// On success a PHOTO task takes the server's file name as its stamp
							// value, then the task is saved and the cached lists refreshed, all
							// still on the background thread.
							if (ret) {
								if (task.stampType == TaskStampType.PHOTO) {
									task.stampValue = fileName;
								}
								mTaskService.updateTask(task);
								mTaskService.refreshTasks();
							} else {
								// A failed or cancelled download leaves no file to be taken for the photo.
								file.delete();
							}
						}
						return ret;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						// The progress bar is hidden for every result, including failure and
						// cancellation.
						vh.progressLayout.setVisibility(View.GONE);
						if (result) {
							// A successful photo is drawn only if neither cancleShow nor
							// cancleDownload was called meanwhile.
							if (isShow) {
								if (task.stampType == TaskStampType.PHOTO) {
									ViewUtil.setViewBackground(vh.img_item_show_pic, Drawable.createFromPath(Config.getStampTempPath() + File.separator + task.stampValue));
								} else if (task.stampType == TaskStampType.VIDEO) {
								} else {
								}
							}
						}
						// This is cleared on every outcome while it still holds this task,
						// including a failed or cancelled download, so a later tap can start again.
						if (showImageTask == ShowImageTask.this) {
							showImageTask = null;
						}
					}

					@Override
					protected void onProgressUpdate(Integer... values) {
						// Only the newest of any batched progress values is shown, as a bar
						// position and a percentage text such as "42%".
						Integer p = values[values.length - 1];
						vh.progressBarDownload.setProgress(p);
						vh.progressText.setText(p.toString() + "%");
					}
				}.execute();
			} else if (showImageTask == this) {
				showImageTask = null;
			}
		}
	}
}
