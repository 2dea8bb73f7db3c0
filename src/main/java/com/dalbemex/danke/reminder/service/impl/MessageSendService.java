/*
 * Android service that sends SMS texts to contacts, taking requests from bound clients and from a
 * task broadcast. Each request becomes a MessageObj under a UUID serial number, and its text is
 * split into Message parts, each with a random id. The part ids go onto a queue that a background
 * thread drains while the phone is in service; otherwise the thread waits on a condition. Each
 * part's sent-status broadcast is mapped back through the messages table: success retires the
 * part, and failure requeues it until its retries run out. If the SIM is not ready at creation, no
 * state is built, the service stops itself and bound calls are ignored.
 */
package com.dalbemex.danke.reminder.service.impl;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.RemindContactService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.model.Notes;
import com.dalbemex.danke.reminder.model.RemindContact;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.IMessageSend;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MessageSendService extends Service {
	/**
	 * True while the radio reports in service. The sender thread and addMessageToQueue read it,
	 * and the binder drops requests outright while it is false instead of queuing them.
	 */
	private boolean isService = true;
	private MessageSenderReceiver receiver;
	// 信号量，用于队列空的时候阻塞和有新数据的时候激活
	private final Lock lock = new ReentrantLock();
	/**
	 * The sender thread awaits this when the queue is empty or the phone is out of service. It is
	 * signalled by new messages, by a return to service and by stopMe.
	 */
	private final Condition emptyOrNotService = lock.newCondition();
	private MessagesenderThread messageThread;
	/**
	 * Holds only ids; the thread resolves each through messages, so an id whose entry was removed
	 * is silently skipped.
	 */
	private Queue<Integer> messageQueue;
	/**
	 * One entry per recipient request. It stays until every part succeeds or a part runs out of
	 * retries.
	 */
	private Map<String, MessageObj> contactMessage;
	/**
	 * Serves both to pick an unused id and to map a sent-status broadcast back to its part.
	 */
	private Map<Integer, Message> messages;
	private TelephonyManager telephonyManager;
	private TelephonyServiceStateListener serviceStateListener;
	private SmsManager smsManager;
	private TaskService taskService;

	/**
	 * Stub methods run on binder threads, which is why the shared tables are Hashtables and a
	 * concurrent queue.
	 */
	private final IMessageSend.Stub mBinder = new IMessageSend.Stub() {

		@Override
		public void sendMessage(String name, String number, String text) {
			if (isService) {
				sendMessageObj(name, number, text);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Every field the other methods use is set up only on this branch, so onDestroy
		// null-checks each one.
		if (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY) {
			serviceStateListener = new TelephonyServiceStateListener();
			telephonyManager.listen(serviceStateListener,
					PhoneStateListener.LISTEN_SERVICE_STATE);
			smsManager = SmsManager.getDefault();
			taskService = new TaskService(this);
			messageQueue = new ConcurrentLinkedQueue<Integer>();
			contactMessage = new Hashtable<String, MessageObj>();
			messages = new Hashtable<Integer, Message>();
			messageThread = new MessagesenderThread();
			messageThread.start();
			receiver = new MessageSenderReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.dalbemex.danke.reminder.INTENT_ACTION_SEND_MESSAGE_BY_TASK");
			filter.addAction("com.dalbemex.danke.reminder.INTENT_ACTION_MSG_SEND_STATUS");
			// Registering with a permission means only holders of that permission can deliver
			// these two actions.
			registerReceiver(receiver, filter, "com.dalbemex.danke.reminder.permission.BROADCAST", null);
		} else {
			isService = false;
			stopSelf();
		}
	}

	@Override
	public void onDestroy() {
		if (serviceStateListener != null) {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			telephonyManager.listen(serviceStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
		// stopMe also signals the condition, so a thread blocked in waitMessageQueue wakes and can
		// exit.
		if (messageThread != null) {
			messageThread.stopMe();
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private void sendMessageObj(String name, String number, String text) {
		// A fresh UUID is drawn until it does not clash with a pending request.
		String serailNumber = UUID.randomUUID().toString();
		while (contactMessage.containsKey(serailNumber)) {
			serailNumber = UUID.randomUUID().toString();
		}
		MessageObj obj = new MessageObj();
		obj.serialNumber = serailNumber;
		obj.name = name;
		obj.number = number;
		obj.content = text;
		sendMessageToObj(obj);
	}

	private void sendMessage(Integer msgId, String phoneNumber, String text) {
		Intent intent = new Intent("com.dalbemex.danke.reminder.INTENT_ACTION_MSG_SEND_STATUS");
		intent.putExtra("msgId", msgId);
		// The request code is the msgId, so each part gets its own PendingIntent. With the same
		// action and flags 0, an equal code would return the existing PendingIntent with its old
		// extras.
		PendingIntent sentPI = PendingIntent.getBroadcast(this, msgId, intent,
				0);
		// Each part is sent on its own with no delivery intent, so only the sent result is
		// tracked.
		smsManager.sendTextMessage(phoneNumber, null, text, sentPI, null);
	}

	private void sendMessage(Message message) {
		sendMessage(message.msgId, message.number, message.text);
	}

	private void onSendMessageSuccess(Message message) {
		// Null means the request was already abandoned after failures, so a late success is
		// ignored.
		MessageObj mo = contactMessage.get(message.serialNumber);
		if (mo != null) {
			messages.remove(message.msgId);
			mo.msgs.remove(message);
			// The toast fires once per request, on its last successful part; a three-part text
			// toasts only on the third success.
			if (mo.msgs.size() == 0) {
				contactMessage.remove(mo.serialNumber);
				// 发送短信给某某成功
				Toast.makeText(this,
						getResources().getString(R.string.send_sms_success, mo.name), Toast.LENGTH_SHORT).show();
			}
		}
	}

	private void onSendMessageFailed(Message message) {
		MessageObj mo = contactMessage.get(message.serialNumber);
		if (mo != null) {
			// Trace: attempt one fails, count 0 becomes 1 and it is requeued; after failures at
			// counts 1 and 2, the fourth failure sees 3 and gives up.
			if (message.retryCount >= 3) {
				AssistantService.getPushManager(this)
						.addMsgSendFailedSystemMessage(this,
								mo.name);
				// Every part's id is dropped, so ids still queued are skipped by the sender thread
				// and their later status broadcasts find nothing.
				for (Message msg : mo.msgs)
					messages.remove(msg.msgId);
				contactMessage.remove(message.serialNumber);
				return;
			}
			message.retryCount++;
			addMessageToQueue(message);
		}
	}

	private void sendMessageToObj(MessageObj obj) {
		Random random = new Random();
		// The content is split into pieces that each fit a single SMS, and each piece becomes its
		// own Message.
		ArrayList<String> list = smsManager.divideMessage(obj.content);
		List<Message> msgs = new ArrayList<Message>();
		for (String text : list) {
			Message msg = new Message();
			// The id is redrawn until it is not already pending in messages.
			int id = Math.abs(random.nextInt());
			while (messages.containsKey(id)) {
				id = Math.abs(random.nextInt());
			}
			msg.msgId = id;
			msg.number = obj.number;
			msg.serialNumber = obj.serialNumber;
			msg.text = text;
			msgs.add(msg);
			messages.put(id, msg);
		}
		obj.msgs = msgs;
		// The request is registered before any part is queued, so a fast status broadcast for the
		// first part can find it.
		contactMessage.put(obj.serialNumber, obj);
		for (Message msg : obj.msgs) {
			addMessageToQueue(msg);
		}
	}

	private void sendMessageByContacts(long taskId) {
		final Task task = taskService.getTaskById(taskId, true, true);
		/*
		 * 1.这里要判断任务是否由本人创建，非本人创建则不予以发短信
		 * 2.任务如果没有设置提醒时间或开始时间，不予以发短信
		 * 3.任务的提醒时间如果超过了它的开始时间，不予以发短信
		 */
		if (task != null && task.isOwner && task.dueTime != null && task.startTime != null && task.dueTime <= task.startTime) {
			// The contact query and sending run on a new thread, off the receiver's onReceive.
			// Each contact gets its own stored content as a separate request.
			new Thread() {
				public void run() {
					List<RemindContact> contacts = RemindContactService
							.queryContactByTaskId(task.taskId,
									MessageSendService.this);
					for (RemindContact contact : contacts) {
						if (!StringUtil.isNullOrEmpty(contact.remind_contact_phone)) {
							sendMessageObj(contact.remind_contact_name,
									contact.remind_contact_phone,
									contact.remind_contact_content);
						}
					}
				}

			}.start();
		}
	}

	private void waitMessageQueue() {
		lock.lock();
		try {
			// This is an if, not a loop; after waking, run re-checks the queue and service state
			// itself.
			if (messageQueue.peek() == null || !isService) {
				emptyOrNotService.await();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	private void signalMessageQueue() {
		lock.lock();
		try {
			emptyOrNotService.signal();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	private void addMessageToQueue(Message msg) {
		// The id is queued even when out of service; it waits there until the listener signals a
		// return to service.
		messageQueue.add(msg.msgId);
		if (isService) {
			signalMessageQueue();
		}
	}

	private String getDateStr(Long date) {
		SimpleDateFormat formater = new SimpleDateFormat("yyyy年MM月dd日");
		return formater.format(new Date(date.longValue()));
	}

	private String getTimeStr(Long date) {
		SimpleDateFormat formater = new SimpleDateFormat("HH:mm");
		return formater.format(new Date(date.longValue()));
	}

	private String getNotes(List<Notes> list) {
		if (list != null && list.size() > 0) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < list.size(); i++) {
	
				Notes notes = list.get(i);
				if (notes == null) {
					break;
				}
				
				if (i == list.size() -1) {
					builder.append(new StringBuilder().append(i + 1).append("、").append(notes.title));
				} else {
					builder.append(new StringBuilder().append(i + 1).append("、").append(notes.title)).append("\n");
				}
			}
			return builder.toString();
		}
		return null;
	}

	private String createSmsContent(Task task) {
		StringBuilder builder = new StringBuilder();
		builder.append(getString(R.string.rf_title, task.subject));
		if (task.startTime != null) {
			builder.append(getString(R.string.rf_datetime,new StringBuilder().append(getDateStr(task.startTime).toString()).append(" ").append(getTimeStr(task.startTime)).toString()));
		}
		if (StringUtil.isNotNullOrEmpty(task.place)) {
			builder.append(getString(R.string.rf_location, task.place));
		}
		if (StringUtil.isNotNullOrEmpty(getNotes(task.notes))) {
			builder.append(getString(R.string.rf_notes, getNotes(task.notes)));
		}
		
		String creatorName = new FriendDBService(this).getFriendById(IFriendDBService.MEID).getName();
		if (StringUtil.isNotNullOrEmpty(creatorName)) {
			return getResources().getString(R.string.rf_content, creatorName, builder.toString());
		} else {
			return getResources().getString(R.string.rf_content, "", builder.toString());
		}
	}

	private class TelephonyServiceStateListener extends PhoneStateListener {
		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			if (serviceState.getState() == ServiceState.STATE_IN_SERVICE) {
				isService = true;
				// Wakes the thread to send whatever was queued while the phone was out of service.
				signalMessageQueue();
			} else {
				isService = false;
			}
		}
	}

	private class MessageSenderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action
					.equals("com.dalbemex.danke.reminder.INTENT_ACTION_MSG_SEND_STATUS")) {
				// The default -1 fails the > 0 test, so intents without an id are ignored.
				Integer msgId = intent.getIntExtra("msgId", -1);
				if (msgId > 0) {
					Message msg = messages.get(msgId);
					if (msg != null) {
						// The result code is the one SmsManager attaches to the sent
						// PendingIntent; anything other than RESULT_OK counts as a failure and may
						// be retried.
						if (getResultCode() == Activity.RESULT_OK) {
							onSendMessageSuccess(msg);
						} else {
							onSendMessageFailed(msg);
						}
					}
				}
			} else if (action
					.equals("com.dalbemex.danke.reminder.INTENT_ACTION_SEND_MESSAGE_BY_TASK")) {
				long taskId = intent.getLongExtra("taskId", -1);
				if (taskId != -1) {
					sendMessageByContacts(taskId);
				}
			}
		}
	}

	private class MessagesenderThread extends Thread {
		private boolean isStop = false;

		public MessagesenderThread() {
			super("SmsMessagesenderThread");
		}

		public void stopMe() {
			isStop = true;
			// 唤醒等待中的线程，使其能够退出
			signalMessageQueue();
		}

		@Override
		public void run() {
			while (true) {
				// Only this thread removes from the queue, so the poll returns the id just peeked.
				Integer msgId = messageQueue.peek();
				if (msgId != null && isService) {
					msgId = messageQueue.poll();
					Message msg = messages.get(msgId);
					if (msg != null) {
						sendMessage(msg);
					}
				} else {
					// The stop flag is checked only when nothing can be sent, so while in service
					// the queue is drained before the thread exits.
					if (isStop) {
						break;
					}
					waitMessageQueue();
				}
			}
		}
	}

	private class MessageObj {
		String serialNumber;
		String name;
		String number;
		String content;
		List<Message> msgs;// 已转换好的数据，都是可以发送的
	}

	private class Message {
		Integer msgId;
		String number;
		String serialNumber;
		String text;
		/**
		 * Counts failures of this part. onSendMessageFailed increments it before requeuing and
		 * compares it with 3.
		 */
		int retryCount = 0;
	}
}
