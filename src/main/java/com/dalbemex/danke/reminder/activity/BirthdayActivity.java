/*
 * Lists birthday tasks and lets the user add a birthday in place, open one from a notification or
 * broadcast, and import birthdays. Adding takes a placeholder empty task and fills it with a
 * yearly repeat, the birthday stamp and today's solar and lunar date. It saves the task and puts
 * the list into quick-edit mode for it, recording the editing state in Global flags. The back key
 * and the menu button share one cascade: leave task editing, hide the picture detail, clear the
 * edit id, or finish. Global holds a reference to this activity from onCreate until onDestroy.
 */
package com.dalbemex.danke.reminder.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.RepeatEnum;
import com.dalbemex.danke.reminder.enums.TaskStampType;
import com.dalbemex.danke.reminder.model.Repeat;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.ui.list.BirthdayTaskListView;
import com.dalbemex.danke.reminder.util.ChineseCalendar;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.ResourceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.XFAnalyzeUtils;

import java.util.ArrayList;
import java.util.Calendar;

public class BirthdayActivity extends AbstractListActivity implements View.OnClickListener {
	/**
	 * Static, so it is shared across instances; it is set at the end of setup and cleared in
	 * onDestroy.
	 */
	private static boolean created = false;
	private BirthdayTaskListView listview;
	private View add_home;
	private LinearLayout layout_home;
	private ImageView img_add_birthday ;
	private ImageView img_menu_birthday;
	private ImageView img_import_birthday;
	private Context mContext;
	private TaskService mTaskService;
	private XFAnalyzeUtils xfUtile;
	private LoadingDialog loadBirthday;
	/**
	 * -1 means there is no task to scroll back to on resume.
	 */
	private long currentTaskId = -1;

	public BirthdayTaskListView returnList() {
		return listview;
	}

	protected void onCreate(Bundle savedInstanceState) {
		
		// The layout and list are set up before super.onCreate, which runs last, after the
		// receiver is registered.
		setContentView(R.layout.fragment_birthday);
		mContext = this;
		Global.getInstance().setBirthdayActivity(this);
		loadBirthday = new LoadingDialog(mContext);
		xfUtile = new XFAnalyzeUtils();
		mTaskService = new TaskService(mContext);
		img_add_birthday = (ImageView) findViewById(R.id.img_add_birthday);
		img_add_birthday.setOnClickListener(this);
		layout_home = (LinearLayout) findViewById(R.id.layout_home);
		listview = (BirthdayTaskListView) findViewById(R.id.animeListView);
		img_menu_birthday = (ImageView) findViewById(R.id.img_menu_birthday);
		img_import_birthday = (ImageView) findViewById(R.id.img_import_birthday);
		add_home = findViewById(R.id.add_home);
		add_home.setBackgroundColor(mContext.getResources().getColor(R.color.dialog_bg));
		// Alpha 200 out of 255 leaves the overlay partly see-through.
		add_home.getBackground().setAlpha(200);
		img_import_birthday.setOnClickListener(this);
		img_menu_birthday.setOnClickListener(this);
		listview.initList();
		// The edit state is cleared on every creation, before the intent decides whether to
		// re-enter it.
		Global.getInstance().setTaskEditState(false);
		if(getIntent() != null){
			long taskId = getIntent().getLongExtra("taskId",-1);
			boolean fromNotice = getIntent().getBooleanExtra("fromNotice", false);
			// A launch from a notice opens the task read-only. Otherwise the id is treated as an
			// empty task to resume adding, and that is done only if the service returns one.
			if(fromNotice){
				listview.openItemWithOutEdit(taskId, true);
			}else{
				Task task = mTaskService.getEmptyTaskById(taskId);
				if (task != null) {
					initAddListView();
					listview.currentTaskAdapter.editId = task.taskId;
					listview.currentTaskAdapter.setQuickEditId(task.taskId);
					listview.refreshAdd();
					Global.getInstance().setTaskEditState(true);
					Global.getInstance().setIsAddToService(true);
				}
			}
			
		}
		
		created = true;
		// Registered for the activity's lifetime and unregistered in onDestroy; the action string
		// must match the one checked in onReceive.
		registerReceiver(openEditTaskReceiver, new IntentFilter(
				"com.dalbemex.danke.reminder.OPEN_CLICKED_TASK_BIRTHDAY"));
		super.onCreate(savedInstanceState);
	}

	private BroadcastReceiver openEditTaskReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.dalbemex.danke.reminder.OPEN_CLICKED_TASK_BIRTHDAY")) {
				long selectedId = intent.getLongExtra("taskId", -1);
				listview.openItemWithOutEdit(selectedId, true);
			}
		}
	};
	@Override
	protected void onResume() {
		// Scrolls back to the remembered task only while editing, then resets the id to -1 so the
		// scroll happens once.
		if (Global.getInstance().isTaskEdit()) {
			if (currentTaskId != -1) {
				int position = listview.getTaskPosition(currentTaskId);
				listview.smoothScrollToPosition(position);
				currentTaskId = -1;
			}
		}
		super.onResume();
	}

	/**
	 * Inflates a separate copy of the layout with no parent and returns only its header view.
	 */
	public View copyView() {
		LayoutInflater inflate = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflate.inflate(R.layout.fragment_birthday, null, false);

		View list_view = view.findViewById(R.id.main_head_layout);
		return list_view;
	}

	protected void onDestroy() {
		Global.getInstance().setBirthdayActivity(null);
		// Detaching the adapter and unregistering the receiver end list updates and broadcasts
		// before super.onDestroy.
		listview.setAdapter(null);
		xfUtile.clearDate();
		created = false;
		unregisterReceiver(openEditTaskReceiver);
		super.onDestroy();
	}

	private void finshActivity() {
		finish();
		overridePendingTransition(R.anim.translate_in_from_left, R.anim.translate_out_to_right);
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		int action = event.getAction();
		boolean result = true;
		// Only the back key's ACTION_DOWN is consumed, and it returns true. Every other event,
		// including the back key's release, goes to super. The steps run in order: leave editing,
		// hide the picture detail, clear the edit id, finish.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && KeyEvent.ACTION_DOWN == action) {
			if (Global.getInstance().isTaskEdit()) {
				listview.currentTaskAdapter.clickOtherView(listview.currentTaskAdapter.isClickEdit);
			} else {
				if (layout_home.getVisibility() == View.VISIBLE) {
					listview.hidenPicDetail();
				} else {
					if(listview.getEditId() != -1){
						setEditState();
					}else{
						finshActivity();
					}
				}
			}
		} else {
			result = super.dispatchKeyEvent(event);
		}
		return result;
	}

	/**
	 * An edit id of -1 leaves the list's edit mode; refresh then redraws it without a stale-user
	 * or added-note pass.
	 */
	private void setEditState() {
		listview.setEditId(-1);
		listview.refresh(false, false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		// The menu button runs the same cascade as the back key.
		case R.id.img_menu_birthday:
			if (Global.getInstance().isTaskEdit()) {
				listview.currentTaskAdapter.clickOtherView(listview.currentTaskAdapter.isClickEdit);
			} else {
				if (layout_home.getVisibility() == View.VISIBLE) {
					listview.hidenPicDetail();
				} else {
					if (listview.getEditId() != -1) {
						setEditState();
					} else {
						finshActivity();
					}
				}
			}
			break;
		case R.id.img_import_birthday:
			normalizeImportant();
			break;
		case R.id.img_add_birthday:
			initAddListView();
			// Reuses the placeholder task whose id Setting keeps; nothing happens if the service
			// finds no such task.
			Task task = mTaskService.getEmptyTaskById(Setting.getEmptyTaskId(mContext));
			if (task != null) {
				task.repeat = new Repeat(RepeatEnum.ONCEPERYEAR);
				task.categoryId = 4;
				task.stampType = TaskStampType.STAMP;
				task.stampValue = ResourceUtil.getResourceName(mContext,
						R.drawable.birthday_icon);
				task.isImportantDay = false;
				long cid = Setting.getServerId(mContext);
				// A server id of 0 is stored as creator -1; any other value is used as is.
				if (cid == 0) {
					task.creator = -1L;
				} else {
					task.creator = cid;
				}
				task.isNotifyed = true;
				task.notes = new ArrayList<>();
				task.attendees = new ArrayList<>();
				task.subject = " ";
				task.group = GroupMode.EDIT;
				task.creationTime = System.currentTimeMillis();
				initBirthData(task);
				// startTime is cleared after the birth date fields are filled; the date lives in
				// the solar and lunar fields.
				task.startTime = null;
				// The task is written through the service before the adapter is pointed at its id
				// and the list is refreshed.
				mTaskService.updateTask(task);

				listview.currentTaskAdapter.editId = task.taskId;
				listview.currentTaskAdapter.setQuickEditId(task.taskId);
				listview.refreshAdd();
				// Both Global flags are set only after the list shows the new row; the back key
				// and menu button then route to clickOtherView.
				Global.getInstance().setTaskEditState(true);
				Global.getInstance().setIsAddToService(true);
			}
			break;
		default:
			break;
		}
	}
	

	 /**
	  * Makes the list fill its parent below the header, with a negative bottom margin of
	  * addListBottom and a 5 px top margin.
	  */
	 public void initAddListView() {
	 	RelativeLayout.LayoutParams relayout = new RelativeLayout.LayoutParams(
	 			RelativeLayout.LayoutParams.MATCH_PARENT,
				 RelativeLayout.LayoutParams.MATCH_PARENT);
	 		relayout.addRule(RelativeLayout.BELOW, R.id.main_head_layout);
	 		relayout.bottomMargin = -(addListBottom);
	 		relayout.topMargin = 5;
	 		listview.setLayoutParams(relayout);
	 }

	/**
	 * Calendar.MONTH is zero-based, hence the +1. On March 5, MONTH is 2, solarMonth becomes 3,
	 * and the lunar conversion receives (year, 3, 5).
	 */
	private void initBirthData(Task task) {
		Calendar solar_calendar = Calendar.getInstance();
		int year = solar_calendar.get(Calendar.YEAR);
		int month = solar_calendar.get(Calendar.MONTH);
		int day = solar_calendar.get(Calendar.DAY_OF_MONTH);

		task.solarYear = year;
		task.solarMonth = month + 1;
		task.solarDay = day;

		ChineseCalendar.LunarCal lundar_calendar = ChineseCalendar.sCalendarSolarToLundar(year, (month + 1), day);
		task.lunarYear = lundar_calendar.year;
		task.lunarMonth = lundar_calendar.month;
		task.lunarDay = lundar_calendar.day;
		task.birthIgnore = false;
		task.isLunar = false;
	}

	private void normalizeImportant() {
		loadBirthday.showDialog(6);
		new AsyncTask<Void, Void, Long>() {

			@Override
			protected Long doInBackground(Void... params) {
				// Runs in order off the main thread: system contacts, important events, then a
				// task refresh. The result is always null, and the dialog is dismissed only if it
				// is still showing.
				mTaskService.normalizeSystemContact();
				mTaskService.normalizeImportantEvents();
				
				mTaskService.refreshTasks();
				return null;
			}

			@Override
			protected void onPostExecute(Long result) {
				if (loadBirthday != null && loadBirthday.isShowing()) {
					loadBirthday.dismiss();
				}
				super.onPostExecute(result);
			}

		}.execute();
	}
	
	@Override
	public void updateTaskList(boolean fromStaleUser) {
		// Public entry point that always passes isAddNote as false.
		updateTaskList(fromStaleUser, false);
	}

	private void updateTaskList(boolean fromStaleUser,boolean isAddNote) {

		if (listview != null) {
			listview.refresh(fromStaleUser, isAddNote);

			// The reset-position flag is consumed once: it is cleared before the list position is
			// reset.
			if (Global.getInstance().isMainActivityIsResetPosition()) {
				Global.getInstance().setMainActivityIsResetPosition(false);
				listview.resetPosition();
			}
		}
	}

	public void updateRecoveryTaskList(boolean isAddNote) {

	}

	public static boolean isCreated() {
		return created;
	}
}
