package com.dalbemex.danke.reminder.activity;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.telephony.TelephonyManager;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.xmpp.client.XmppClient;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import stub.server.AppServer;

/**
 * What the account and friend tests share: this device (the app under test, on a fresh device id, its
 * services run as the host runs them) and the other user, a second client made of the app's own
 * DaJsonServiceImpl and XmppClient with its own device id, whose inbound pushes are kept in {@link Peer#heard}.
 */
final class TwoUsers {
	final Application app;
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	private final List<Peer> peers = new ArrayList<>();

	TwoUsers() {
		Host.reset();
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		// The application was created before Host.reset() dropped the previous test's database helper, so its
		// start-up (the "me" friend row) went to that database: start it again on this test's database.
		app.onCreate();
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("dev-" + UUID.randomUUID());
	}

	/** Creates, as the host does, the services the app started, and destroys those it stopped. */
	void runServices() {
		try {
			Intent i;
			shadowOf(Looper.getMainLooper()).idle();
			while ((i = shadowOf(app).getNextStoppedService()) != null) {
				ServiceController<? extends Service> c = services.remove(i.getComponent().getClassName());
				if (c != null) destroy(c);
			}
			while ((i = shadowOf(app).getNextStartedService()) != null) {
				String name = i.getComponent().getClassName();
				if (!services.containsKey(name)) {
					services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), i).create()
							.startCommand(0, 1));
				}
			}
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	boolean running(Class<? extends Service> type) {
		return services.containsKey(type.getName());
	}

	/** A new user on this device: "new account" on the profile screen, then the services it starts. */
	long signUp() {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		a.findViewById(R.id.new_account).performClick();
		await(() -> Setting.getServerId(app) > 0 && shadowOf(app).peekNextStartedService() != null, 5000);
		runServices();
		return Setting.getServerId(app);
	}

	Peer peer() {
		return add(new Peer(app));
	}

	/** Another device of an account that has this password. */
	Peer device(long account, String password) {
		return add(new Peer(app, account, password));
	}

	private Peer add(Peer p) {
		peers.add(p);
		return p;
	}

	void tearDown() {
		for (Peer p : peers) {
			dropConnection(p.xmpp);
			p.xmpp.disConnect();
		}
		shadowOf(Looper.getMainLooper()).idle();
		for (ServiceController<? extends Service> c : services.values()) destroy(c);
		services.clear();
	}

	private static void destroy(ServiceController<? extends Service> c) {
		if (c.get() instanceof AssistantService) {
			dropConnection(ReflectionHelpers.getField(c.get(), "xmppClient"));
		}
		c.destroy();
	}

	/**
	 * Smack 3.2.1 can lose the wake-up of its writer thread on disconnect, which then never ends the stream, and
	 * closing its reader waits forever for the server's answer: the connection is dropped first, as the network
	 * would, so that a service stopping (on the main thread) cannot hang the run.
	 */
	private static void dropConnection(Object xmppClient) {
		Object connection = xmppClient == null ? null : ReflectionHelpers.getField(xmppClient, "connection");
		Socket socket = connection == null ? null : ReflectionHelpers.getField(connection, "socket");
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			// already gone
		}
	}

	/** Lets threads and the looper run until the condition holds (or the time is up). */
	static boolean await(Callable<Boolean> condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			try {
				if (Boolean.TRUE.equals(condition.call())) return true;
			} catch (Exception e) {
				// not yet
			}
			if (System.currentTimeMillis() > end) return false;
			Host.settle(50);
		}
	}

	/** The other user: own device, own account on the server, own push connection. */
	static final class Peer {
		final DaJsonServiceImpl json = new DaJsonServiceImpl();
		final List<Intent> heard = new ArrayList<>();
		final ClientVO me;
		final XmppClient xmpp;

		Peer(Context app) {
			this(app, null, null);
		}

		/** With an account and its password: another device of that account, bound to it by logging in. */
		Peer(Context app, Long account, String password) {
			String device = "peer-" + UUID.randomUUID();
			if (account == null) {
				me = json.createNewClient(device).t;
			} else {
				ClientVO bind = new ClientVO();
				bind.setId(String.valueOf(account));
				bind.setPassword(password);
				bind.setDeviceId(device);
				me = json.bindClient(bind).t;
			}
			xmpp = new XmppClient(new ContextWrapper(app) {
				@Override
				public void sendBroadcast(Intent intent) {
					synchronized (heard) {
						heard.add(intent);
					}
				}
			}, id(), device);
			xmpp.connect();
			await(() -> xmpp.isLogined(), 3000);
		}

		long id() {
			return Long.valueOf(me.getId());
		}

		/** The last push heard with this action, or null. */
		Intent heard(String action) {
			synchronized (heard) {
				for (int i = heard.size() - 1; i >= 0; i--) {
					if (action.equals(heard.get(i).getAction())) return heard.get(i);
				}
			}
			return null;
		}

		/** Sends a push command, as the app's PushManager does. */
		void push(String extra, long... to) {
			List<Long> ids = new ArrayList<>();
			for (long t : to) ids.add(t);
			xmpp.broadcastCommand(UUID.randomUUID().toString(), ids, extra, null);
		}
	}

	/** The device's address book (the contacts provider): people, each with one mobile number. */
	public static class AddressBook extends Host.Provider {
		private static final List<String[]> PEOPLE = new ArrayList<>();

		/** Name, number, name, number... */
		static void install(String... nameAndNumber) {
			PEOPLE.clear();
			for (int i = 0; i < nameAndNumber.length; i += 2) PEOPLE.add(new String[] { nameAndNumber[i], nameAndNumber[i + 1] });
			Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		}


		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			for (int n = 0; n < PEOPLE.size(); n++) {
				String[] p = PEOPLE.get(n);
				String id = String.valueOf(n + 1);
				if (args != null && args.length > 0 && !args[0].equals(selection.contains("data1") ? p[1] : id)) continue;
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++) {
					String col = projection[i];
					row[i] = col.equals(Phone.DISPLAY_NAME) || col.equals("sort_key") ? p[0] : col.equals(Phone.NUMBER) ? p[1]
							: col.equals(Phone.TYPE) ? Phone.TYPE_MOBILE : col.equals(Phone.PHOTO_ID) ? 0 : id;
				}
				c.addRow(row);
			}
			return c;
		}
	}
}
