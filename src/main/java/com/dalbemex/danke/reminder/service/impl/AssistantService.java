/*
 * Runs as a long-lived Android service that keeps an XMPP connection alive for the push and friend
 * managers. On creation it reads the client id from settings, starts a push manager and a friend
 * manager, and registers a receiver for user-info update broadcasts. A background thread then
 * builds and connects the XMPP client, hands it to the push manager, and starts a watchdog thread.
 * The watchdog checks connectivity once a minute and disconnects, rebuilds or re-logs in as
 * needed. Static fields expose the running service and its push manager until onDestroy clears
 * them and tears everything down.
 */
package com.dalbemex.danke.reminder.service.impl;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;

import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.xmpp.client.IClient;
import com.dalbemex.danke.reminder.xmpp.client.XmppClient;

public class AssistantService extends Service {

	/**
	 * Static so getPushManager can reach the live manager from any context; it is set in onCreate
	 * and nulled in onDestroy.
	 */
	private static PushManager pushManager = null;
	
	private FriendManager friendManager;
	
	private static AssistantService instance = null;

	private IClient xmppClient;
	
	private Long clientId;

	private CheckXmppThread checkXmppThread;

	private MyBinder binder;

	private UpdateUserInfoReciever updateUserInfoReciever;

	/**
	 * While the service is alive this returns its own PushManager; before onCreate or after
	 * onDestroy it falls back to PushManagerProxy.getInstance(context).
	 */
	public static IPushManager getPushManager(Context context) {
		return (pushManager==null? PushManagerProxy.getInstance(context) : pushManager);
	}

	/**
	 * Null until onCreate has finished and again from the start of onDestroy.
	 */
	public static AssistantService getInstance() {
		return AssistantService.instance;
	}

	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.clientId = Setting.getServerId(this);
		this.binder = new MyBinder();
		// Built and started before the receiver and the client thread, since the receiver calls
		// addUpdateUserInfoTask and client creation calls setXmppClient on it.
		pushManager = new PushManager(this, clientId);
		pushManager.start();
		friendManager = new FriendManager(this, clientId);
		this.registerReceivers();
		checkXmppThread = new CheckXmppThread();
		// Connecting is blocking network work, so it runs off the main thread, and the watchdog
		// starts only after this first connect attempt.
		new Thread() {
			@Override
			public void run() {
				createXmppClientAndFriendManager();
				checkXmppThread.start();
			}
		}.start();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		unregisterReceivers();
		if (checkXmppThread != null) {
			checkXmppThread.stopMe();
		}
		if (friendManager != null) {
			friendManager.destroy();
			friendManager = null;
		}
		if (xmppClient != null) {
			xmppClient.disConnect();
		}
		// No null check is needed here because onCreate always assigns pushManager.
		pushManager.destroy();
		pushManager = null;
		super.onDestroy();
	}
	
	private void registerReceivers() {
		updateUserInfoReciever = new UpdateUserInfoReciever();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalbemex.danke.reminder.INTENT_UPDATE_USERINFO_ENTITY_ACTION");
		this.registerReceiver(updateUserInfoReciever, filter);
	}

	private void unregisterReceivers() {
		if(updateUserInfoReciever != null){
			this.unregisterReceiver(updateUserInfoReciever);
		}
	}

	private void onNetWorkDisconnected() {
		if (xmppClient != null) {
			xmppClient.disConnect();
		}
	}

	private void createXmppClientAndFriendManager() {
		if (xmppClient != null) {
			xmppClient.disConnect();
		}
		String deviceId = DeviceUtil.getDeviceId(this);
		xmppClient = new XmppClient(this, clientId, deviceId);
		xmppClient.connect();
		pushManager.setXmppClient(xmppClient);
	}

	private void onNetWorkConnected() {
		new Thread() {
			public void run() {
				// The client is rebuilt when there is none, it is not connected, or the fail count
				// exceeds 10 (so 11 or more). Otherwise it logs in again if needed, or tells the
				// push manager the network is back.
				if (xmppClient == null || !xmppClient.isConnected() || pushManager.getFailCount() > 10) {
					createXmppClientAndFriendManager();
				} else {
					if (xmppClient.isLogined() == false) {
						xmppClient.login();
					} else {
						pushManager.onNetworkConnected();
					}
				}
			}
		}.start();
	}

	public void checkNetWorkState() {
		ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = cm.getActiveNetworkInfo();
		// With no active or available network the client is dropped; a CONNECTING state is left
		// alone and looked at again on the next minute's check.
		if (networkinfo == null || !networkinfo.isAvailable()) {
			onNetWorkDisconnected();
		} else if (networkinfo != null && networkinfo.isConnectedOrConnecting()) {
			NetworkInfo.State netState = networkinfo.getState();
			if (netState == NetworkInfo.State.CONNECTING) {
				// nothing to do while still connecting
			} else if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
				onNetWorkConnected();
			}
		}
	}

	public class MyBinder extends Binder {

	}
	
	private class CheckXmppThread extends Thread {
		private volatile boolean isStop = false;

		public CheckXmppThread() {
			super("CheckXmppThread");
		}

		public void stopMe() {
			isStop = true;
		}

		/**
		 * Sleeps 60000 ms (one minute) per round, and stopMe does not interrupt that sleep.
		 * Re-checking isStop after waking skips the last network check if the service stopped
		 * meanwhile.
		 */
		public void run() {
			while (!isStop) {
				try {
					sleep(60000L);
				} catch (Throwable e) {
					e.printStackTrace();
				}
				if (isStop) {
					break;
				}
				checkNetWorkState();
			}
		}
	}

	private class UpdateUserInfoReciever extends BroadcastReceiver {

		/**
		 * Every matching broadcast adds one update task; nothing is merged here.
		 */
		public void onReceive(Context context, Intent intent) {
			pushManager.addUpdateUserInfoTask();
		}
	}
	
}
