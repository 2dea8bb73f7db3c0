/*
 * An editable notes screen for one task. onCreate loads the task by the intent's id, marks it old
 * through ReminderManager, and lets setCanModify decide whether the add-note area is shown; it
 * then wires up the save button, the keyboard-change listener and the note list. Saving or
 * deleting a note sets isModify, and onDestroy then pushes a change for the task when the user has
 * a nonzero server id. The input box grows when the keyboard opens and shrinks when the keyboard
 * is hidden by back or by the title tap. Back, the title tap and a rightward swipe all close the
 * screen with a custom exit transition.
 */
package com.dalbemex.danke.reminder.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.adapter.NotesListAdapter;
import com.dalbemex.danke.reminder.common.ReminderManager;
import com.dalbemex.danke.reminder.common.db.NotesService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.TaskStatus;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.ui.CustomLinearLayout;
import com.dalbemex.danke.reminder.ui.list.NotesListView;
import com.dalbemex.danke.reminder.util.DimenUtil;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.InputMethodManagerUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;

public class NotesActivity extends BaseNotesActivity {

	private NotesListView mNotesListView;
	private boolean isDeleteNote = false;
	private NotesService mNotesService;
	private LinearLayout addlayout;
	private Task mTask;
	private TaskService mTaskService;
	private CustomLinearLayout notes_view;
	/**
	 * Set by a save or a delete; onDestroy reads it to decide whether to push the task change.
	 */
	private boolean isModify = false; // 是否修改了syschronz

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notes);
		mContext = this;
		mTaskService = new TaskService(this);
		mNotesService = new NotesService(this);

		long eid = getIntent().getLongExtra("taskId", -1);
		mTask = mTaskService.getTaskById(eid);

		notes_view = (CustomLinearLayout) findViewById(R.id.notes_view);
		initRef(findViewById(R.id.notes_layout), R.string.title_add_notes,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// This follows the same logic as the back key. When the keyboard is up and
						// editing is allowed, the first tap only hides the keyboard and shrinks
						// the input; the next tap closes the screen.
						if (isShowSoft && isDeleteNote) {
							InputMethodManagerUtil.hidenSoftInput(mContext,
									edit_subject);
							shrinkInputLinear();
							isShowSoft = false;
						} else {
							finshAnimation();
						}
					}
				});
		if (mTask != null) {
			ReminderManager.updateToOld(this, mTask.taskId);
		}

		setCanModify(mTask);
		addlayout = (LinearLayout) findViewById(R.id.add_notes_layout);
		mNotesListView = (NotesListView) findViewById(R.id.lv_events);

		mNotesListView
				.setDeleteNotesCallback(new NotesListAdapter.DeleteNotesCallback() {

					@Override
					public void onDelete() {
						isModify = true;

					}
				});

		edit_subject = (EditText) findViewById(R.id.edit_add_notes);

		notes_view
				.setOnKeyboardChangeListener(new CustomLinearLayout.KeyboardChangeListener() {
					@Override
					public void onKeyboardChange(int l, int t, int oldl, int oldt) {
						// The input is grown whenever t is not greater than oldt between two
						// reported layout changes.
						if (t <= oldt) { // t>old时，说明高度在增加，键盘正在隐藏
							extendabledInputLinear();
						}
					}
				});

		View btnSave = findViewById(R.id.save_add_notes);
		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FlurryUtil.onEvent(mContext, "NotesSetting_ClickAddNotesBtn", null);
				String subject = edit_subject.getText().toString().trim();
				// The check uses the trimmed text, so input made only of spaces counts as empty
				// and just shakes the field.
				if (StringUtil.isNullOrEmpty(subject)) {
					Animation shake = AnimationUtils.loadAnimation(mContext,
							R.anim.animation_shake);
					edit_subject.startAnimation(shake);
				} else {

					Notes task = new Notes();
					task.title = subject;
					task.taskId = mTask.taskId;
					task.status = TaskStatus.UNCHECKED.getValue();

					mNotesService.addNotes(task);
					// Both the task cache and the visible list are refreshed, and then the field
					// is cleared for the next note.
					mTaskService.refreshTasks();
					mNotesListView.refresh();
					edit_subject.setText(null);
					isModify = true;
				}

			}
		});
		initVoice();
		// 显示输入法
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				isShowSoft = true;
				InputMethodManagerUtil.showSoftInput(mContext, edit_subject);
			}
		}, 100);
		// toggleView must run before setDeleteState, because it sets isDeleteNote from the
		// permission that setCanModify recorded.
		toggleView();

		mNotesListView.setEid(eid);
		mNotesListView.setDeleteState(isDeleteNote);
		mNotesListView.initList();
	}

	public void refreshList() {
		mTaskService.refreshTasks();
		mNotesListView.refresh();
	}

	@Override
	protected void onDestroy() {
		// A null or zero server id skips the push, even when notes have changed.
		if (isModify && Setting.getServerId(mContext) != null
				&& Setting.getServerId(mContext) != 0) {
			AssistantService.getPushManager(this).changeItem(mTask.taskId);
		}
		super.onDestroy();
	}

	/**
	 * isDeleteNote mirrors the edit permission. When it is true, the add area is visible, notes
	 * can be deleted, and the back key first hides the keyboard.
	 */
	private void toggleView() {
		boolean willModify = getCanModify();
		if (willModify) {
			addlayout.setVisibility(View.VISIBLE);
			isDeleteNote = true;
		} else {
			addlayout.setVisibility(View.GONE);
			isDeleteNote = false;
		}
	}

	/**
	 * The position of the last ACTION_DOWN, used to detect a horizontal swipe.
	 */
	float downX = 0;
	float downY = 0;
	int touchSlop = 0;

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean handled = true;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& KeyEvent.ACTION_UP == event.getAction()) {
			if (isShowSoft && isDeleteNote) {
				InputMethodManagerUtil.hidenSoftInput(mContext, edit_subject);
				shrinkInputLinear();
				isShowSoft = false;
			} else {
				finshAnimation();
			}
		} else {
			handled = super.dispatchKeyEvent(event);
		}
		return handled;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		touchSlop = ViewConfiguration.get(mContext).getScaledTouchSlop();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// A swipe to the right closes the screen. For example, with a touch slop of 16 px,
			// moving from (100, 200) to (120, 210) gives dx 20 ≥ 16 and |dy| 10 ≤ 16, so it
			// triggers. A leftward move never does.
			if ((ev.getX() - downX >= touchSlop)
					&& (Math.abs(ev.getY() - downY) <= touchSlop)) {
				InputMethodManagerUtil.hidenSoftInput(mContext, edit_subject);
				finshAnimation();
			}
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void finshAnimation() {
		finish();
		overridePendingTransition(R.anim.dialog_exit_enter,
				R.anim.dialog_exit_exit);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Animates the input height from 160 dp down to 40 dp over 500 ms; at interpolatedTime 0.5,
	 * the height is 40 + 120 × 0.5 = 100 dp.
	 */
	private void shrinkInputLinear() {
		final int padding_left = (int) DimenUtil.dip2px(mContext, 5.0f);
		final int padding_top = (int) DimenUtil.dip2px(mContext, 7.0f);
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit_subject
				.getLayoutParams();
		edit_subject.setLayoutParams(params);
		edit_subject.setGravity(Gravity.TOP);
		edit_subject.setPadding(padding_left, padding_top, 0, 0);
		// 动态改变高度动画
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				params.height = (int) DimenUtil.dip2px(
						mContext,
						40.0f + ((160.0f - 40.0f) * (1.0f - interpolatedTime)));
				edit_subject.setLayoutParams(params);
			}
		};
		anim.setDuration(500); // 动画周期
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The end state is set explicitly, so the final height is exactly 40 dp, with the
				// text centred and no top padding.
				params.height = (int) DimenUtil.dip2px(mContext, 40.0f);
				edit_subject.setLayoutParams(params);
				edit_subject.setGravity(Gravity.CENTER_VERTICAL);
				edit_subject.setPadding(padding_left, 0, 0, 0);
			}
		});
		edit_subject.startAnimation(anim);
	}

	/**
	 * The reverse of shrinkInputLinear: the height goes from 40 dp up to 160 dp over 500 ms (for
	 * example, 40 + 120 × 0.25 = 70 dp at interpolatedTime 0.25) and ends top-aligned with top
	 * padding.
	 */
	private void extendabledInputLinear() {
		final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) edit_subject
				.getLayoutParams();
		final int padding_left = (int) DimenUtil.dip2px(mContext, 5.0f);
		final int padding_top = (int) DimenUtil.dip2px(mContext, 7.0f);
		edit_subject.setLayoutParams(params);
		edit_subject.setGravity(Gravity.TOP);
		edit_subject.setPadding(padding_left, padding_top, 0, 0);
		// 动态改变高度动画
		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {
				params.height = (int) DimenUtil.dip2px(mContext,
						40.0f + (160.0f - 40.0f) * interpolatedTime);
				edit_subject.setLayoutParams(params);
			}
		};
		anim.setDuration(500); // 动画周期
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				params.height = (int) DimenUtil.dip2px(mContext, 160.0f);
				edit_subject.setLayoutParams(params);
				edit_subject.setGravity(Gravity.TOP);
				edit_subject.setPadding(padding_left, padding_top, 0, 0);
			}
		});
		edit_subject.startAnimation(anim);
	}
}
