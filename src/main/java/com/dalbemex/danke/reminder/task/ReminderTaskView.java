/*
 * Queues due tasks and shows them one at a time as floating reminder windows with ring or
 * vibration, held as one process-wide instance. Tasks enter through addInTaskQueue; popLeaveWindow
 * polls one, starts MainFloatActivity (with BackgroundActivity under it if absent), records its id
 * in popQueue, rings and posts a notification, then sets pop so no second window opens. A
 * SHOW_NEXT broadcast, sent by another component or by the call listener once a call ends, clears
 * pop and shows the next task. When popQueue is empty and BackgroundActivity exists, that activity
 * is finished.
 */
package com.dalbemex.danke.reminder.task;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.activity.BackgroundActivity;
import com.dalbemex.danke.reminder.activity.MainFloatActivity;
import com.dalbemex.danke.reminder.listener.DalbemexPhoneListener;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.util.Global;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.RemindRingUtil;
import com.dalbemex.danke.reminder.util.RingsVibrating;
import com.dalbemex.danke.reminder.util.Setting;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;

public class ReminderTaskView {
	public static final String TAG = ReminderTaskView.class.getSimpleName();
	/**
	 * Volatile so that the double-checked locking in getInstance sees a fully built instance.
	 */
	private static volatile ReminderTaskView instance = null;
	private static final Object LOCK = new Object();
	private final String TASKNAME = "Task_Remind";
	private RemindTask remindTask;
	/**
	 * Last state reported by CallPhoneListener; it reads as idle until the first state arrives.
	 */
	private int currentState = TelephonyManager.CALL_STATE_IDLE;
	/**
	 * True while a reminder window is showing; popLeaveWindow opens nothing more until setPop or
	 * SHOW_NEXT clears it.
	 */
	private boolean pop = false;
	private Context context;
	private Queue<Task> taskQueue = new LinkedList<Task>();// record tasks.
	private HashSet<Long> popQueue = new HashSet<Long>();// only record pop tasks, to ensure the last one dismiss, will stop activity.
	/**
	 * Activity per task id, filled and read only through addTaskAcitivty, getAcitivtyByTask and
	 * removeTaskActivity.
	 */
	private HashMap<Long, Activity> maps = new HashMap<Long, Activity>();// currently shown mActivity.
	private PowerManager powerManager;
	private RemindRing currentRing = null;
	private boolean isGetup =false;
	private RingsVibrating ringsVibrating;
	private Task tmpTask;
	
	private ReminderTaskView() {
	}
	
	
	private ReminderTaskView(Context context) {
		this.context = context;
		init();
	}
	
	public static ReminderTaskView getInstance(Context context) {
		if(instance == null) {
			synchronized (LOCK) {
				if(instance == null) {// check again.
					// The application context is kept, so the instance holds no activity; only the
					// first caller's context is used.
					instance = new ReminderTaskView(context.getApplicationContext());
				}
			}
		}
		return instance;
	}
	
	private void init() {
		remindTask = new RemindTask();
		remindTask.setContext(context);
		// register listener
		CallPhoneListener listener = new CallPhoneListener();
		
		ringsVibrating = new RingsVibrating(context);
		
		powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		
		// Both receivers are registered on the application context and stay registered until
		// destory is called.
		context.registerReceiver(closeEndCallActivityReceiver, new IntentFilter("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_REMIND"));
		
		context.registerReceiver(checkNextWindowReceiver, new IntentFilter("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT"));
	}
	
	public void destory() {
		// Each receiver is set to null after unregistering, so a second call to destory does
		// nothing.
		if(closeEndCallActivityReceiver != null) {
			context.unregisterReceiver(closeEndCallActivityReceiver);
			closeEndCallActivityReceiver = null;
		}
		if(checkNextWindowReceiver != null) {
			context.unregisterReceiver(checkNextWindowReceiver);
			checkNextWindowReceiver = null;
		}
	}
	
	/**
	 * 通过此广播的到启动mainfloat界面的指令。
	 */
	private BroadcastReceiver closeEndCallActivityReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// The queue is only peeked, never polled, so it is left as it was; one broadcast is
			// sent per queued task.
			if (intent.getAction().equals("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_REMIND")) {
				for (int i = 0; i < taskQueue.size(); i++) {
					Intent intentShowRemind = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_SIMPLE_TASK_REMIND");
					intentShowRemind.putExtra("id", taskQueue.peek().taskId);
					context.sendBroadcast(intentShowRemind);
				}
			}
		}
	};
	
	private BroadcastReceiver checkNextWindowReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT")) {
				// pop is cleared first, otherwise popLeaveWindow would treat a window as still
				// showing and open nothing.
				pop = false;
				popLeaveWindow(context, null);
			}
		}
	};
	
	public class RemindTask extends BaseTask {
		
	}
	
	private class CallPhoneListener extends PhoneStateListener {
		public CallPhoneListener() {
			// Constructing the listener registers it for call-state changes, so creating it in
			// init is enough to start listening.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	        //监听电话状态
			tm.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		}
		/**
		 * On return to idle it waits 2000 ms on the main looper, without blocking it. Then, unless
		 * DalbemexPhoneListener.isHold, it sends one SHOW_NEXT broadcast when a task is queued; the
		 * others follow one by one as each window closes.
		 */
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Stored for getCurrentState before the state is handled.
			currentState = state;
			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					public void run() {
						if (!DalbemexPhoneListener.isHold && taskQueue.size() > 0) {
							context.sendBroadcast(new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_SHOW_NEXT"));
						}
					}
				}, 2000);
				break;
			case TelephonyManager.CALL_STATE_OFFHOOK:
				break;
			case TelephonyManager.CALL_STATE_RINGING:
				break;
			default:
				break;
			}
			super.onCallStateChanged(state, incomingNumber);
		}
	}
	
	/**
	 * Synchronized because both the SHOW_NEXT receiver and outside callers reach it and it changes
	 * taskQueue, popQueue and pop; mIntent is not read.
	 */
	public synchronized void popLeaveWindow(Context context, Intent mIntent) {
		// Shows at most one task per call and none while pop is set; with three queued tasks, one
		// call shows the first and the other two wait for SHOW_NEXT.
		if (taskQueue.size() > 0 && !pop) {
			tmpTask = taskQueue.poll();
			Intent nIntent = new Intent(context, MainFloatActivity.class);
			nIntent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			nIntent.putExtra("taskId", tmpTask.taskId);
			nIntent.putExtra("remind_type", tmpTask.remind_type);
			nIntent.putExtra("startTime", tmpTask.tmpStartTime);
			
			// Started before the reminder window so that window opens on top of it; skipped when
			// it already exists.
			if (!BackgroundActivity.isCreated()) {
				Intent intent4 = new Intent(context, BackgroundActivity.class);
				intent4.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent4);
			}
			
			// Lets the window know whether the screen was on at the moment the reminder fired.
			nIntent.putExtra("screenOn", powerManager.isScreenOn());
			context.startActivity(nIntent);
			
			// Kept here until removeFromPopQueue takes the id out; the background activity stays
			// while any id remains.
			popQueue.add(tmpTask.taskId);
			ringRing(tmpTask, context);
			NotificationUtil.showRemindTimesUp(tmpTask, context);
			pop = true;
		}
		// Runs even when nothing was shown, so a SHOW_NEXT with an empty queue finishes the
		// background activity once popQueue is empty.
		if (popQueue.size() <= 0 && BackgroundActivity.isCreated()) {
			Global.getInstance().getBackGroudActivity().finish();
		}
		
	}
	
	public boolean isSettingPop(Context context) {
		return Setting.getRemind(context);
	}
	
	public void addInTaskQueue(Task task) {
		taskQueue.add(task);
	}
	
	public void removeFromPopQueue(Long taskId) {
		if(popQueue.contains(taskId)) {
			popQueue.remove(taskId);
		}
	}
	
	public boolean noMore() {
		// True when at most one task is queued, an empty queue included.
		return taskQueue.size() <= 1;
	}
	
	public int getCurrentState(){
		return currentState;
	}
	
	
	public Activity getAcitivtyByTask(long taskId) {
		return maps.get(taskId);
	}
	
	/**
	 * Returns the activity stored before for this id, or null if there was none.
	 */
	public Activity addTaskAcitivty(long taskId, Activity activity) {
		return maps.put(taskId, activity);
	}
	
	public void removeTaskActivity(long taskId) {
		if(maps.containsKey(taskId)) {
			maps.remove(taskId);
		}
	}
	
	/**
	 * The task's own ring is used when RemindRingUtil finds it, otherwise the ring from Setting;
	 * the task's ringWay likewise wins over the setting when not null.
	 */
	public void ringRing(Task task, Context mContext) {
		if (task != null) {
			boolean iscustom = RemindRingUtil.ringIsExists(task.remindRing);
			if (iscustom == true) {
				currentRing = task.remindRing;
			}else {
				currentRing = Setting.getRemindRing(mContext);
			}
			// category 8 is the get-up alarm
			if (task.categoryId == 8) {
				isGetup = true;
			}else {
				isGetup = false;
			}
			int ringWay;
			if(task.ringWay!=null){
				ringWay = task.ringWay;
			}else {
				ringWay = Setting.getNewRingWay(mContext);
			}
			// Way 0 passes true and -1, except a category 8 task passes false and 60000; way 1
			// passes false and -1; ways 2 to 5 pass false with 30000, 60000, 180000 and 300000.
			// Any other value plays nothing.
			if (ringWay == 0) {
				if (isGetup == true) {
					ringsVibrating.playRemindRing(currentRing, false,
							task, 60000L);
				}else {
					ringsVibrating.playRemindRing(currentRing, true,
							task, -1L);
				}
			}else if (ringWay == 1) {
				ringsVibrating.playRemindRing(currentRing, false,
						task, -1L);
			}else if (ringWay == 2) {
				ringsVibrating.playRemindRing(currentRing, false,
						task, 30000L);
			}else if (ringWay == 3) {
				ringsVibrating.playRemindRing(currentRing, false,
						task, 60000L);
			}else if (ringWay == 4) {
				ringsVibrating.playRemindRing(currentRing, false,
						task, 180000L);
			}else if (ringWay == 5) {
				ringsVibrating.playRemindRing(currentRing, false,
						task, 300000L);
			}
		}
	}
	
	public void stopRing(long taskId) {
		ringsVibrating.stopRingVibrate(taskId);
	}

	/**
	 * Clearing this lets the next popLeaveWindow call show another task.
	 */
	public void setPop(boolean pop) {
		this.pop = pop;
	}
}
