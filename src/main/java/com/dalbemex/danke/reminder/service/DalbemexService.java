package com.dalbemex.danke.reminder.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.listener.DalbemexPhoneListener;
import com.dalbemex.danke.reminder.service.impl.MessageSendService;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.TaskUtil;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The app's background service, started by the splash and main screens. It starts the contact
 * sync (UserinfoService) and the text-message sender (MessageSendService), listens to the phone
 * state for call reminders (DalbemexPhoneListener shows its window only while the
 * call_remind_setting is on) and keeps the ids of received invitations not yet seen in the main
 * list; the main screen clears them on resume.
 */
public class DalbemexService extends Service {
	private static final Queue<Long> unPopTaskQueue = new ConcurrentLinkedQueue<Long>();

	private DalbemexPhoneListener phoneListener;

	private BroadcastReceiver addScheduleReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			long taskId = intent.getLongExtra("id", -1);
			if (taskId != -1) {
				unPopTaskQueue.add(taskId);
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		startService(new Intent(this, UserinfoService.class));
		startService(new Intent(this, MessageSendService.class));
		phoneListener = new DalbemexPhoneListener(this);
		registerReceiver(addScheduleReceiver, new IntentFilter(
				"com.dalbemex.danke.reminder.INTENT_MESSAGE_ADD_SCHEDULE_ACTION"));

		// The automatic upgrade check is on by default, so its alarm is set on the first run.
		if (Setting.getFirstRunDalbemexService(this)) {
			if (Setting.getUpgradeAuto(this)) {
				TaskUtil.registerUpgradeAlarm(this, true);
			}
			Setting.setFirstRunDalbemexService(this, false);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(addScheduleReceiver);
		TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		tel.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void cleanUnPoptaskQueue() {
		unPopTaskQueue.clear();
	}

	/**
	 * Received invitations not seen yet.
	 */
	public static int getUnPopTaskCount() {
		return unPopTaskQueue.size();
	}
}
