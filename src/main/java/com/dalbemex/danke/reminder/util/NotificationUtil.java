/*
 * Posts and cancels the app's status-bar notifications: due reminders, incoming reminder requests,
 * friend and system notices, delivery status of sent tasks and an ongoing summary bar. Each public
 * method builds a Notification from string resources and from data read through TaskService,
 * FriendDBService or SchedulingEventDBService. It then attaches a PendingIntent that either starts
 * MainActivity or sends a broadcast, and posts under an id that decides which earlier notification
 * it replaces. Title and text are set through the private setLatestEventInfo helper. Only the
 * first few methods use the cached static manager; the rest fetch their own from the context
 * passed in.
 */
package com.dalbemex.danke.reminder.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.widget.RemoteViews;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.MainActivity;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.NoticeStatus;
import com.dalbemex.danke.reminder.enums.RemindStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtil {
	/**
	 * Filled lazily by initNotificationManager, then reused by showNotification, showYouHasDelete
	 * and removeNotification for the rest of the process.
	 */
	private static NotificationManager mNotificationManager;

	/**
	 * 初始化消息通知
	 * 
	 * @param context
	 */
	private static void initNotificationManager(Context context) {
		if (mNotificationManager == null) {
			// The application context keeps this static reference from holding on to an Activity.
			Context mContext = context.getApplicationContext();
			mNotificationManager = (NotificationManager) mContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
		}
	}

	public static void showNotificationNotAutoCancel(Context context,
			int notificationId, Intent intent, CharSequence ticketText,
			CharSequence title, CharSequence content) {
		// Always passes false, so the auto-cancel flag is never set on this path and the
		// notification stays after a tap.
		showNotification(context, notificationId, intent, ticketText,
				title, content, false);
	}

	private static void showNotification(Context context, int notificationId,
			Intent intent, CharSequence ticketText,
			CharSequence title, CharSequence content,
			boolean isAutoCancel) {

		NotificationUtil.initNotificationManager(context);
		long when = System.currentTimeMillis();

		Notification notification = new Notification(R.drawable.iconreminder,
				ticketText, when);
		if (isAutoCancel)
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Plain assignment rather than OR-ing means only the default sound is requested.
		notification.defaults = Notification.DEFAULT_SOUND;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses any existing pending intent for an equal
		// Intent and overwrites its extras with this one's.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setLatestEventInfo(notification, context, title,
				content, pendingIntent);

		mNotificationManager.notify(notificationId, notification);
	}
	
	public static void showYouHasDelete(Context context,Task task){
		String userName = "";
		// task.creator is looked up as a friend server id. An unknown creator, or one with an
		// empty name, leaves an empty name in the formatted texts.
		Friend friend = new FriendDBService(context).getFriendByServerId(task.creator.toString());
		if(friend!=null){			
			if(StringUtil.isNotNullOrEmpty(friend.getName())){				
				userName = friend.getName();				
			}			
		}		
		String ticketText = context.getString(R.string.task_delete_yhd, userName, task.subject);
		String title = context.getString(R.string.app_name);	
		String content = context.getString(R.string.task_delete_yhd_content, userName, task.subject);
		initNotificationManager(context);
		long when = System.currentTimeMillis();			
		Notification notification = new Notification(R.drawable.iconreminder, ticketText, when);
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		notification.defaults = Notification.DEFAULT_SOUND;
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
		setLatestEventInfo(notification, context, title,content, pendingIntent);		
		// The task id, narrowed to int, is the notification id, so a later notice for the same
		// task replaces this one.
		mNotificationManager.notify((int) task.taskId, notification);	
		// When the main screen already exists, the notice is withdrawn right after posting and
		// does not stay in the shade.
		if (MainActivity.isCreated()) {			
			mNotificationManager.cancel((int) task.taskId);			
		}
	}
	
	public static void removeNotification(Context context,int notificationId){
		initNotificationManager(context);
		mNotificationManager.cancel(notificationId);
	}
	
	public static void showAddFriend(Context mContext,String userName,String msg){
		TaskService taskService = new TaskService(mContext);
		Intent intent = new Intent("notice_has_clicked");
		// The MESSAGE-kind task supplies the task id for the click intent; task.taskId is read
		// without a null check, so that task must exist.
		Task task = taskService.getTaskByTaskMolds(TaskMolds.MESSAGE.getValue());
		String title = null;
		String ticketText = null;
		String content = null;
		ticketText =  mContext.getString( R.string.friend_add_request_format,userName);
		title = mContext.getString(R.string.friend_add_title);
		content = msg;
		
		intent.putExtra("taskId", task.taskId);
		// Id 12222 is shared with showSystemNotice, so a friend request and a system notice
		// replace each other.
		intent.putExtra("notifyId", 12222);
		
		Notification notification = new Notification();
		notification.icon = R.drawable.iconreminder;
		notification.sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		notification.tickerText = ticketText;
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// Broadcasts with action "notice_has_clicked" and request code 0 resolve to one
		// PendingIntent. A tap on any notification built that way delivers the extras of the most
		// recent call.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setLatestEventInfo(notification, mContext, title, content, pendingIntent);
		// This method and the ones after it fetch a fresh manager from the context instead of the
		// cached static one.
		NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(12222, notification);
	}
	
	public static void showSystemNotice(Context mContext,int sys_notice_type){
		TaskService taskService = new TaskService(mContext);
		Intent intent = new Intent("notice_has_clicked");
		String title = null;
		String ticketText = null;
		String content = null;
		ArrayList<SchedulingEvent> schedules = new SchedulingEventDBService(mContext).getAllUnreadEvent();
		// With no unread events nothing is posted, and any existing notice is left as it is.
		if(schedules.size()>0){
			Task task = taskService.getTaskByTaskMolds(TaskMolds.MESSAGE.getValue());
			// A single unread event gets text specific to its type. For a notice type not matched
			// below, the title, ticker and content stay null.
			if(schedules.size()==1){
				SchedulingEvent se = schedules.get(0);
				if(sys_notice_type == NoticeStatus.Feedback.getValue()){
					ticketText =  mContext.getString( R.string.system_str_title_1);
					title = mContext.getString(R.string.system_str_request_1);
					content = se.des;
				}else if(sys_notice_type == NoticeStatus.FriendRequest.getValue()){
					ticketText =  mContext.getString( R.string.friend_add_request_format,se.userName);
					title = mContext.getString(R.string.friend_add_title);
					content = se.title;
					
				}else if(sys_notice_type == NoticeStatus.FriendAccept.getValue()){
					ticketText =  mContext.getString( R.string.friend_accept_request_format,se.userName);
					title = mContext.getString(R.string.friend_accept_title);
					content = se.title;
				}else if(sys_notice_type == NoticeStatus.FriendReject.getValue()){
					ticketText =  mContext.getString( R.string.friend_reject_request_format,se.userName);
					title = mContext.getString(R.string.friend_reject_title);
					content = se.title;
				}else if(sys_notice_type == NoticeStatus.MsgSendFail.getValue()){
					ticketText =  mContext.getString( R.string.msg_send_fail_title,se.userName);
					title = mContext.getString(R.string.msg_send_fail_title);
					content = se.des;
				}
			}else{
				// Several unread events collapse into one summary formatted with their count; for
				// example, three unread events format system_str_title_2 with 3.
				ticketText =  mContext.getString( R.string.system_str_title_2,schedules.size());
				title = mContext.getString(R.string.system_str_request_2);
				content = mContext.getString( R.string.system_str_title_2,schedules.size());
			}
			
			
			intent.putExtra("taskId", task.taskId);
			intent.putExtra("notifyId", 12222);
			
			Notification notification = new Notification();
			notification.icon = R.drawable.iconreminder;
			notification.sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.tickerText = ticketText;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, 0,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			setLatestEventInfo(notification, mContext, title, content, pendingIntent);
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify(12222, notification);
		}
		
	}
	
	public static void showRemindHasChanged(Context mContext,long taskId){
		TaskService taskService = new TaskService(mContext);
		Intent intent = new Intent("notice_has_clicked");
		Task task = taskService.getTaskById(taskId);
		if(task!=null){
			String title = null;
			String ticketText = null;
			String content = null;
			ticketText =  mContext.getString( R.string.task_remind_changed,task.subject);
			title = mContext.getString(R.string.remind_type_changed);
			content = ticketText;
			
			
			intent.putExtra("taskId", taskId);
			// Both the notify id and the request code are the task id narrowed to int, so each
			// task gets its own notification and its own pending intent.
			intent.putExtra("notifyId", (int)taskId);
			
			Notification notification = new Notification();
			notification.icon = R.drawable.iconreminder;
			notification.sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			notification.tickerText = ticketText;
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, (int)taskId,
					intent, PendingIntent.FLAG_UPDATE_CURRENT);
			setLatestEventInfo(notification, mContext, title, content, pendingIntent);
			NotificationManager nm = (NotificationManager)mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.notify((int)taskId, notification);
			if (MainActivity.isCreated()) {
				nm.cancel((int)taskId);
			}
		}
		
	}
	/**
	 * 在状态栏显示日程发送状态
	 */
	public static void showTaskStatusNotice(Context mContext,
			Friend friend,
			int task_send_status,Task task) {
		Intent intent = new Intent(mContext, MainActivity.class);
		String title = null;
		String ticketText = null;
		String content = null;
		// Any status other than these three leaves all texts null, and the notice is still posted.
		if(task_send_status == SchedulingState.Receiver.getValue()){// 对方已接收
			ticketText =  mContext.getString( R.string.task_has_send,task.subject,friend.getName());
			title = mContext.getString(R.string.remind_recevie,friend.getName());
			content = mContext.getString( R.string.task_send_has_send,task.subject);
		} else if(task_send_status == SchedulingState.Readed.getValue()){// 对方已读
			ticketText =  mContext.getString( R.string.task_has_readed,friend.getName(),task.subject);
			title = mContext.getString(R.string.remind_readed,friend.getName());
			content = mContext.getString( R.string.task_send_has_readed,task.subject);
		}else if(task_send_status == SchedulingState.Reminded.getValue()){// 已提醒
			ticketText =  mContext.getString( R.string.task_has_wake,task.subject,friend.getName());
			title = mContext.getString(R.string.remind_wared,friend.getName());
			content = mContext.getString( R.string.task_send_has_wake,task.subject);
		}
		
		intent.putExtra("taskId", task.taskId);
		// The friend's server id becomes both the notify id and the request code, so each friend
		// has one status notice that newer statuses overwrite.
		intent.putExtra("notifyId", friend.getServerId());
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Neither a sound nor defaults are set here, unlike the reminder notices.
		Notification popupNotice = new Notification();
		popupNotice.flags = Notification.FLAG_AUTO_CANCEL;
		popupNotice.icon = R.drawable.iconreminder;
		popupNotice.tickerText = ticketText;
		PendingIntent pendingIntent = PendingIntent.getActivity(mContext,
				Long.valueOf(friend.getServerId()).intValue(),
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setLatestEventInfo(popupNotice, mContext, title, content,
				pendingIntent);
		mNotificationManager.notify(Long.valueOf(friend.getServerId()).intValue(), popupNotice);
	}

	/**
	 * 显示提醒请求(状态消息)
	 * 
	 * @param task
	 * @param mContext
	 */
	public static void showNotifications(Task task, Context mContext) {
		String title = null;
		String content = null;
		String ticketText = null;
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification popupNotice = new Notification();
		popupNotice.flags = Notification.FLAG_AUTO_CANCEL;
		popupNotice.icon = R.drawable.iconreminder;
		Friend friend = new FriendDBService(mContext)
				.getFriendByServerId(String.valueOf(task.creator));
		// If the creator is not a known friend with a name, the texts stay null and the notice is
		// posted anyway.
		if(friend!=null && friend.getName() != null){
			ticketText = mContext.getString(R.string.remind_str_title_2,
					friend.getName(),task.subject);
			title = mContext.getString(R.string.remind_request, task.subject);
			content = mContext.getString(R.string.remind_str_content, friend
					.getName());
		}
		Intent intent = new Intent("notice_has_clicked");
		intent.putExtra("taskId", task.taskId);
		popupNotice.tickerText = ticketText;
		popupNotice.sound = RingtoneManager.getDefaultUri (RingtoneManager.TYPE_NOTIFICATION);
		// 点击弹出框执行的动作
		intent.putExtra("notifyId", 111102);
		PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
				0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		setLatestEventInfo(popupNotice, mContext, title, content,
				pendingIntent);
		// The fixed id 111102 means only the latest reminder request is visible, because each new
		// one replaces the previous one.
		mNotificationManager.notify(111102, popupNotice);

	}

	/**
	 * 提醒时间到时显示提醒通知
	 * 
	 * @param task
	 * @param mContext
	 */
	public static void showRemindTimesUp(Task task, Context mContext) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification popupNotice = new Notification();
		// FLAG_NO_CLEAR keeps the due reminder out of clear-all. Without auto-cancel it stays
		// until something cancels it by task id.
		popupNotice.flags = Notification.FLAG_NO_CLEAR;
		popupNotice.icon = R.drawable.iconreminder;
		String title;
		String content;
		String ticketText;
			// Address reminders name the place in all three texts; every other remind type uses
			// the subject and a fixed click message.
			if (task.remind_type == RemindStatus.AddressRemind.getValue()) {
				ticketText = mContext.getString(R.string.remind_addr_str_title,
						task.subject, task.place);
				title = mContext
						.getString(R.string.remind_addr_title, task.place);
				content = mContext.getString(R.string.remind_addr_str_content,
						task.place);
			} else {
				ticketText = mContext.getString(R.string.remind_str_title,
						task.subject);
				title = mContext
						.getString(R.string.remind_title, task.subject);
				content = mContext.getString(R.string.remind_clik_msg);
			}
		// The click intent carries no extras. The task-id request code still gives each task a
		// separate pending intent.
		Intent mIntent = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_CLICK_TIMES_UP");		
			popupNotice.tickerText = ticketText;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					(int)task.taskId, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			setLatestEventInfo(popupNotice, mContext, title, content,
					pendingIntent);			
			mNotificationManager.notify((int)task.taskId, popupNotice);
	}

	/**
	 * 显示提醒通知
	 * 
	 * @param task
	 * @param mContext
	 */
	public static void showNotice(Task task, Context mContext, Intent intent) {
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification popupNotice = new Notification();
		popupNotice.flags = Notification.FLAG_AUTO_CANCEL;
		popupNotice.sound= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		popupNotice.icon = R.drawable.iconreminder;
		String title;
		String content;
		String ticketText;
			if (task.remind_type == RemindStatus.AddressRemind.getValue()) {
				ticketText = mContext.getString(R.string.remind_addr_str_title,
						task.subject, task.place);
				title = mContext
						.getString(R.string.remind_addr_title, task.place);
				content = mContext.getString(R.string.remind_addr_str_content,
						task.place);
			} else {
				ticketText = mContext.getString(R.string.remind_str_title,
						task.subject);
				title = mContext
						.getString(R.string.remind_title, task.subject);
				content = mContext.getString(R.string.remind_clik_msg);
			}

			popupNotice.tickerText = ticketText;
			// The extra is added to the caller's own Intent object before it is wrapped, so the
			// caller's instance changes too.
			intent.putExtra("pop", true);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext,
					(int)task.taskId, intent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			setLatestEventInfo(popupNotice, mContext, title, content,
					pendingIntent);
			// The task id is the same notify id that showRemindTimesUp uses, so the two replace
			// each other for one task.
			mNotificationManager.notify((int)task.taskId, popupNotice);
	}
	public static void showRemindMainNotice(Context mContext,boolean isShowNext){
		TaskService taskService = new TaskService(mContext);
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification popupNotice = null;
		RemoteViews rv = null;
		if(Build.VERSION.SDK_INT>10){
			rv= new RemoteViews(mContext.getPackageName(), R.layout.notification_content_bar_widget_2);
		}else{
			rv= new RemoteViews(mContext.getPackageName(), R.layout.notification_content_bar_widget);
		}
		
		Intent i = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_CLICKED_MAIN_NOTICE");
		PendingIntent pi = null;
		List<Task> list = taskService.getTaskForMainNotice(mContext);
		// A fresh display (not "next") resets the stored index to 0 before it is read, so the scan
		// below starts from a known value.
		if(!isShowNext){
			Setting.setWidgetTaskIndex(mContext, 0);
		}
		int mIndex = Setting.getWidgetTaskIndex(mContext);
		if(list!=null&&list.size()>0){
			if(isShowNext){
				// The step wraps around the list and always lands in range, even if the list
				// shrank; for example, stored index 2 with three tasks gives (2+1)%3 = 0.
				mIndex = (mIndex + 1 )%list.size();
			}else{
				// 取第一个有开始时间的日程
				for(int i2=list.size()-1;i2>=0;i2--){
					Task temp = list.get(i2);
					if(temp.startTime!=null){
						mIndex = i2;
					}
				}
			}
			
			Task task = list.get(mIndex);
			// Saving the chosen index lets the next "show next" call advance from it.
			Setting.setWidgetTaskIndex(mContext, mIndex);
			i.putExtra("taskId", task.taskId);
			i.putExtra("notifyId", Integer.valueOf((int)task.taskId));
			rv.setTextViewText(R.id.notice_main_content_title,task.subject);
			if(task.startTime!=null){
				rv.setTextViewText(R.id.notice_main_content_time,TaskUtil.getTaskTimeStrLine(task.startTime,mContext));
			}else{
				rv.setTextViewText(R.id.notice_main_content_time,"");
			}
			 
		}else{
			rv.setTextViewText(R.id.notice_main_content_title,mContext.getResources().getString(R.string.main_notify_text_empty));
			rv.setTextViewText(R.id.notice_main_content_time,"");
		}
		// The content intent is built after the branch so it carries the chosen task's extras, or
		// none when the list is empty.
		pi = PendingIntent.getBroadcast(mContext, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
		
		// Each button has its own action, so the three pending intents with request code 0 stay
		// distinct.
		Intent toNext = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_WIDGET_SHOW_NEXT");		
		PendingIntent next = PendingIntent.getBroadcast(mContext, 0, toNext, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_next_btn, next);		
		Intent toadd = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_TURN_TO_ADDTION");
		PendingIntent toaddPi = PendingIntent.getBroadcast(mContext, 0, toadd, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_sheduling_btn, toaddPi);	
		Intent toset = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_TURN_TO_SETTING");
		PendingIntent toearPi = PendingIntent.getBroadcast(mContext, 0, toset, PendingIntent.FLAG_UPDATE_CURRENT);
		rv.setOnClickPendingIntent(R.id.widget_voice_btn, toearPi);	
		// FLAG_ONGOING_EVENT keeps the bar pinned. Reposting under id 111100 updates it in place,
		// and cancelRemindMainNotice removes it by that id.
		popupNotice = new Notification( R.drawable.small_icon, null,System.currentTimeMillis());
		popupNotice.flags = Notification.FLAG_ONGOING_EVENT;
		popupNotice.contentView = rv;
		popupNotice.contentIntent = pi;	
		mNotificationManager.notify(111100, popupNotice);
	}
	
	public static void cancelRemindMainNotice(Context mContext){
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(111100);
	}

	/** Notification.setLatestEventInfo, which the platform no longer has (API 23 on). */
	private static void setLatestEventInfo(Notification notification, Context context,
			CharSequence title, CharSequence content, PendingIntent pendingIntent) {
		// Title and text go into the extras bundle, and the tap action goes directly into
		// contentIntent.
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
		notification.contentIntent = pendingIntent;
	}
}
