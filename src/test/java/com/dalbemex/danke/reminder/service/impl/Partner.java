package com.dalbemex.danke.reminder.service.impl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.xmpp.client.XmppClient;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The other user of a two-user test: a second client made of the app's own DaJsonServiceImpl and XmppClient, in
 * the same run. Its XmppChatCallback broadcasts are kept here instead of reaching the app under test.
 */
public final class Partner extends ContextWrapper {
	public final List<Intent> received = new CopyOnWriteArrayList<>();
	public final DaJsonServiceImpl json = new DaJsonServiceImpl();
	public final long id;
	private XmppClient client;

	public Partner(Context base) {
		super(base);
		String device = "partner-" + UUID.randomUUID();
		id = Long.valueOf(json.createNewClient(device).t.getId());
		client = new XmppClient(this, id, device);
		client.connect();
		waitFor(client::isLogined);
	}

	/** The app's user: a fresh device and its new server account, as the sign-up leaves them. */
	public static long signUp(Application app) {
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId("dev-" + UUID.randomUUID());
		long me = Long.valueOf(new DaJsonServiceImpl().createNewClient(DeviceUtil.getDeviceId(app)).t.getId());
		Setting.setServerId(app, me);
		FriendDBService friends = new FriendDBService(app);
		Friend self = friends.getFriendById(IFriendDBService.MEID);
		if (self != null) {
			self.setServerId(String.valueOf(me));
			friends.updateFriend(self);
		}
		return me;
	}

	/** Makes this partner the user's friend on the server and in the app's friend list; returns the local friend. */
	public Friend befriend(Application app, long me) {
		json.requestFriend(id, me);
		new DaJsonServiceImpl().acceptFriend(me, id);
		Friend f = new Friend();
		f.setName("partner" + id);
		f.setServerId(String.valueOf(id));
		FriendDBService friends = new FriendDBService(app);
		friends.addFriend(f, new AttendeeService(app));
		return friends.getFriendByServerId(String.valueOf(id));
	}

	/** Starts the push service as the app does for a signed-up user who is online, and waits for its XMPP login. */
	public static ServiceController<AssistantService> goOnline(Application app) {
		ServiceController<AssistantService> service = Robolectric.buildService(AssistantService.class).create();
		waitFor(() -> sent(app, "com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGIN") != null);
		return service;
	}

	/** Lets the app's threads and looper run until done holds (at most 8 s); returns done. */
	public static boolean waitFor(BooleanSupplier done) {
		return Host.waitFor(done, 8000);
	}

	/** The last broadcast the app sent with this action, or null. */
	public static Intent sent(Application app, String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				found = i;
			}
		}
		return found;
	}

	@Override
	public void sendBroadcast(Intent intent) {
		received.add(intent);
	}

	/** Sends "key action" (or any extra) to the listed users over XMPP, as the app's processors do. */
	public void command(String extra, long... to) {
		List<Long> list = new ArrayList<>();
		for (long t : to) {
			list.add(t);
		}
		client.broadcastCommand(UUID.randomUUID().toString(), list, extra, null);
	}

	/** The first kept broadcast with this action, or null. */
	public Intent got(String action) {
		for (Intent i : received) {
			if (action.equals(i.getAction())) {
				return i;
			}
		}
		return null;
	}

	public void close() {
		client.disConnect();
	}
}
