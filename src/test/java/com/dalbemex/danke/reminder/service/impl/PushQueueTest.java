package com.dalbemex.danke.reminder.service.impl;

import static com.dalbemex.danke.reminder.service.impl.Partner.goOnline;
import static com.dalbemex.danke.reminder.service.impl.Partner.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Status;
import com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.common.db.TaskWithServerDBService;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.model.TaskWithServer;
import com.dalbemex.danke.reminder.xmpp.client.XmppChatHandler;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import stub.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class PushQueueTest {
	private Application app;
	private ServiceController<AssistantService> service;
	private Partner partner;

	@Before
	public void setUp() {
		Host.reset();
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() {
		if (service != null) {
			service.destroy();
		}
		if (partner != null) {
			partner.close();
		}
	}

	private List<TaskWithServer> rows(Type type) {
		List<TaskWithServer> found = new ArrayList<>();
		for (TaskWithServer t : new TaskWithServerDBService(app).getAllTasks()) {
			if (t.getType() == type.ordinal()) {
				found.add(t);
			}
		}
		return found;
	}

	private List<Integer> statuses(Type type) {
		List<Integer> found = new ArrayList<>();
		for (TaskWithServer t : rows(type)) {
			found.add(t.getStatus());
		}
		return found;
	}

	private int status(Type type) {
		return rows(type).get(0).getStatus();
	}

	private int posted(String call, String text) {
		int n = 0;
		for (String p : AppServer.posted(call)) {
			n += p.contains(text) ? 1 : 0;
		}
		return n;
	}

	/** A row as a process that died mid-way leaves it in the queue table. */
	private void storedRow(Type type, String key, Status status) {
		TaskWithServer t = new TaskWithServer();
		t.setType(type.ordinal());
		t.setKey(key);
		t.setStatus(status.ordinal());
		t.setSerialNumber(UUID.randomUUID().toString());
		new TaskWithServerDBService(app).addTask(t);
	}

	/** A task of the user's shared with this friend; returns its local id. */
	private long sharedTask(Friend friend, String subject) {
		Task task = new Task();
		task.subject = subject;
		task.categoryId = 1;
		task.group = GroupMode.LATER;
		task.startTime = System.currentTimeMillis() + 86400000L;
		task.creationTime = System.currentTimeMillis();
		Attendee a = new Attendee();
		a.name = friend.getName();
		a.friend = friend;
		a.type = AttendeeType.FRIEND;
		task.attendees = new ArrayList<>(Arrays.asList(a));
		return new TaskService(app).addTask(task).taskId;
	}

	@Test
	public void changeQueuedOfflineReachesServerAndPartner() {
		long me = Partner.signUp(app);
		partner = new Partner(app);
		long id = sharedTask(partner.befriend(app, me), "周末爬山");

		AssistantService.getPushManager(app).addSchedule(id); // the service is down: the proxy keeps it
		assertEquals(Status.New.ordinal(), status(Type.PushScheduleAdd));

		service = goOnline(app);
		assertTrue(waitFor(() -> status(Type.PushScheduleAdd) == Status.PushedToTarget.ordinal()));
		Long serverId = new TaskService(app).getTaskById(id).serverId;
		assertEquals("周末爬山", partner.json.getSchedule(serverId).getSubject());
		assertEquals(String.valueOf(serverId),
				partner.got("com.dalbemex.danke.reminder.INTENT_SCHEDULE_PARTNER_CHANGE").getStringExtra("other_key"));
	}

	@Test
	public void changesQueuedWhileServerIsDownGoOutOnceItIsBack() {
		long me = Partner.signUp(app);
		partner = new Partner(app);
		Friend friend = partner.befriend(app, me);
		service = goOnline(app);
		AppServer.stop();
		try {
			assertTrue(waitFor(() -> Partner.sent(app, "com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGOUT") != null));
			IPushManager push = AssistantService.getPushManager(app);
			push.addSchedule(sharedTask(friend, "周六打球"));
			push.addSchedule(sharedTask(friend, "周日看展"));
			Host.settle(500); // the app's own reconnect attempts while the server is down
		} finally {
			AppServer.start();
		}
		assertEquals(Arrays.asList(Status.New.ordinal(), Status.New.ordinal()), statuses(Type.PushScheduleAdd));
		AssistantService.getInstance().checkNetWorkState(); // what the 60 s check does
		assertTrue(Host.waitFor(() -> statuses(Type.PushScheduleAdd).stream()
				.allMatch(s -> s == Status.PushedToTarget.ordinal()), 30000));
	}

	@Test
	public void wifiQueueWaitsForWifiWhileNormalQueueGoesOn() {
		Partner.signUp(app);
		service = goOnline(app);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		IPushManager push = AssistantService.getPushManager(app);
		push.createDownAttachemnt("4242");
		push.addSendFeedbackToServer("移动网络下的意见");
		assertTrue(waitFor(() -> posted("/addUserFeedback", "移动网络下的意见") == 1));
		Host.settle(200);
		assertEquals(Status.New.ordinal(), status(Type.Wifi_Download_Attachment));

		WifiInfo joined = wifi.getConnectionInfo();
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance()); // the radio is on, no network joined yet
		AssistantService.getInstance().checkNetWorkState();
		Host.settle(200);
		assertEquals(Status.New.ordinal(), status(Type.Wifi_Download_Attachment));

		shadowOf(wifi).setConnectionInfo(joined);
		AssistantService.getInstance().checkNetWorkState(); // what the 60 s check does
		assertTrue(waitFor(() -> status(Type.Wifi_Download_Attachment) == Status.PushedToXmppServer.ordinal()));
	}

	@Test
	public void restartResumesEachRowAtItsOwnStep() {
		Partner.signUp(app);
		String mark = UUID.randomUUID().toString();
		storedRow(Type.FeedbackToServer, "未发出 " + mark, Status.New);
		storedRow(Type.FeedbackToServer, "已到服务器 " + mark, Status.PushedToJsonServer);
		storedRow(Type.FeedbackToServer, "已推送 " + mark, Status.PushedToXmppServer);
		service = goOnline(app);
		assertTrue(waitFor(() -> rows(Type.FeedbackToServer).stream()
				.allMatch(r -> r.getStatus() == Status.PushedToXmppServer.ordinal())));
		assertEquals(1, posted("/addUserFeedback", "未发出 " + mark));
		assertEquals(0, posted("/addUserFeedback", "已到服务器 " + mark));
		assertEquals(0, posted("/addUserFeedback", "已推送 " + mark));
	}

	@Test
	public void serverFeedbackMarksOnlyTheRowWithItsSerial() {
		long me = Partner.signUp(app);
		storedRow(Type.SyncFriendInfo, "a", Status.PushedToXmppServer);
		storedRow(Type.SyncFriendInfo, "b", Status.PushedToXmppServer);
		service = goOnline(app);
		TaskWithServer a = rows(Type.SyncFriendInfo).get(0);
		AppServer.push(a.getSerialNumber(), me); // the server's word that the target got it
		assertTrue(waitFor(() -> rows(Type.SyncFriendInfo).get(0).getStatus() == Status.PushedToTarget.ordinal()));
		assertEquals(Status.PushedToXmppServer.ordinal(), rows(Type.SyncFriendInfo).get(1).getStatus().intValue());
	}

	@Test
	public void sameChangeIsQueuedOnceUntilItIsSent() {
		Partner.signUp(app);
		service = goOnline(app);
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false); // holds the row in the queue
		IPushManager push = AssistantService.getPushManager(app);
		push.createDownAttachemnt("77");
		push.createDownAttachemnt("77");
		assertEquals(1, rows(Type.Wifi_Download_Attachment).size());
		wifi.setWifiEnabled(true);
		AssistantService.getInstance().checkNetWorkState();
		assertTrue(waitFor(() -> status(Type.Wifi_Download_Attachment) == Status.PushedToXmppServer.ordinal()));
		push.createDownAttachemnt("77");
		assertEquals(2, rows(Type.Wifi_Download_Attachment).size());
	}

	@Test
	public void repeatedCommandIsHandledOnceButFedBackEachTime() throws Exception {
		List<String> sent = new ArrayList<>();
		List<String> handled = new ArrayList<>();
		PacketListener[] listener = new PacketListener[1];
		XMPPConnection connection = new XMPPConnection(new ConnectionConfiguration("app-server.example", 80, "im.example")) {
			@Override
			public void addPacketListener(PacketListener l, PacketFilter filter) {
				listener[0] = l;
			}

			@Override
			public boolean isConnected() {
				return true;
			}

			@Override
			public void sendPacket(Packet packet) {
				sent.add(((Message) packet).getBody());
			}
		};
		new XmppChatHandler(connection, new XmppChatHandler.Callback() {
			public void binded() {
			}

			public void loggedIn() {
			}

			public void disconnected() {
			}

			public void handlerForCommand(Long id, String cmdStr) {
				handled.add(id + " " + cmdStr);
			}

			public void handlerChatMessage(Long id, String msg) {
			}
		});
		Message m = new Message();
		m.setFrom("server@im.example");
		m.setBody("Command m-1 7 42 com.dalbemex.danke.reminder.INTENT_SCHEDULE_ITEM_CHANGE");
		listener[0].processPacket(m);
		listener[0].processPacket(m); // sent again, e.g. after a new login before the feedback arrived
		m.setBody("Command m-2 7 42 com.dalbemex.danke.reminder.INTENT_SCHEDULE_ITEM_CHANGE");
		listener[0].processPacket(m);
		assertEquals(Arrays.asList("7 42 com.dalbemex.danke.reminder.INTENT_SCHEDULE_ITEM_CHANGE",
				"7 42 com.dalbemex.danke.reminder.INTENT_SCHEDULE_ITEM_CHANGE"), handled);
		assertEquals(Arrays.asList("Feedback m-1", "Feedback m-1", "Feedback m-2"), sent);
	}
}
