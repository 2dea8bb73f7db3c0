package com.dalbemex.danke.reminder.activity;

import static com.dalbemex.danke.reminder.Host.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.service.impl.Partner;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.UUID;

import stub.server.AppServer;

/** Settings synced with the server stand-in, manual sync of all reminders, feedback. */
@RunWith(RobolectricTestRunner.class)
public class SyncAndFeedbackTest {
	private static final String SYNC = "com.dalbemex.danke.reminder.INTENT_ACTION_SYNC_CONFIG";
	private Application app;
	private ServiceController<AssistantService> service;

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
	}

	/** The push service, started as the main screen starts it. */
	private void startPush() {
		service = Robolectric.buildService(AssistantService.class).create();
	}

	private static SettingActivity settings() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/** My other phone: the app's own XmppClient logged in as me from another device; keeps what it is told. */
	static final class OtherDevice extends android.content.ContextWrapper {
		final java.util.List<Intent> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
		final com.dalbemex.danke.reminder.xmpp.client.XmppClient client;

		OtherDevice(Context base, long me) {
			super(base);
			String device = "other-" + UUID.randomUUID();
			DaJsonServiceImpl json = new DaJsonServiceImpl();
			json.changePassword(me, "", "pw"); // the account gets a password and the other phone binds to it
			com.dalbemex.dankeassistant.server.json.vo.ClientVO bind = new com.dalbemex.dankeassistant.server.json.vo.ClientVO();
			bind.setId(String.valueOf(me));
			bind.setPassword("pw");
			bind.setDeviceId(device);
			json.bindClient(bind);
			client = new com.dalbemex.danke.reminder.xmpp.client.XmppClient(this, me, device);
			client.connect();
		}

		@Override
		public void sendBroadcast(Intent intent) {
			heard.add(intent);
		}

		boolean heard(String action) {
			return heard.stream().anyMatch(i -> action.equals(i.getAction()));
		}
	}


	@Test
	public void settingsGoUpOnLeavingAndComeDownWhenAnotherDeviceChangedThem() {
		long me = Partner.signUp(app);
		startPush();
		OtherDevice other = new OtherDevice(app, me);
		DaJsonServiceImpl server = new DaJsonServiceImpl();
		try {
			SettingActivity s = settings();
			s.findViewById(R.id.keep_in_status_bar).performClick();
			s.findViewById(R.id.img_setting).performClick(); // leaving: newer here, so up it goes
			waitFor(() -> other.heard(SYNC), 8000);
			UserConfigVO up = server.getUserConfigByClientId(me);
			assertEquals("true", up.getKeepInStatusBar());
			assertEquals(Setting.getConfigServerVersion(app), Integer.parseInt(up.getVersion()));
			assertTrue(other.heard(SYNC)); // my other devices are told

			s = settings();
			up.setKeepInStatusBar("false"); // the other device changes them on the server and says so
			up.setBirthdayTime("30");
			UserConfigVO saved = server.saveUserConfig(up);
			other.client.broadcastCommand(UUID.randomUUID().toString(), Arrays.asList(me), "key " + SYNC, null);
			waitFor(() -> Setting.getConfigServerVersion(app) == Integer.parseInt(saved.getVersion()), 8000);
			assertFalse(Setting.getKeepInStatusBar(app));
			assertEquals(30, Setting.getVisableImportantDayRemindDays(app));
			Host.settle(50);
			assertEquals("提前30天", ((android.widget.TextView) s.findViewById(R.id.text_birthday_current)).getText().toString());
		} finally {
			other.client.disConnect();
		}
	}


	@Test
	public void syncAllBringsDownServerOnlyRemindersAndQueuesUnsentOnes() {
		long me = Partner.signUp(app);
		DaJsonServiceImpl server = new DaJsonServiceImpl();
		com.dalbemex.dankeassistant.server.json.vo.ScheduleVO onServer = new com.dalbemex.dankeassistant.server.json.vo.ScheduleVO();
		onServer.setOwnerId(String.valueOf(me));
		onServer.setSubject("还书给图书馆");
		onServer.setCategory_id("1");
		onServer.setStatus("0");
		onServer.setStartTime(String.valueOf(System.currentTimeMillis() + 86400000L));
		long serverId = Long.parseLong(server.addSchedule(onServer).getId());
		com.dalbemex.danke.reminder.model.Task local = new com.dalbemex.danke.reminder.model.Task();
		local.subject = "买菜";
		local.categoryId = 1;
		local.molds = com.dalbemex.danke.reminder.enums.TaskMolds.INVITED.getValue(); // as the main list makes them
		local.group = com.dalbemex.danke.reminder.enums.GroupMode.LATER;
		local.startTime = System.currentTimeMillis() + 3600000L;
		local.creationTime = System.currentTimeMillis();
		long localId = new com.dalbemex.danke.reminder.common.db.TaskService(app).addTask(local).taskId;

		SettingActivity s = settings();
		s.findViewById(R.id.sync_all_remind).performClick();
		waitFor(() -> app.getString(R.string.sync_tasks_successed).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(app.getString(R.string.sync_tasks_successed), ShadowToast.getTextOfLatestToast());
		com.dalbemex.danke.reminder.model.Task down = new com.dalbemex.danke.reminder.common.db.TaskService(app).getByServerId(serverId);
		assertEquals("还书给图书馆", down.subject);
		assertEquals(com.dalbemex.danke.reminder.enums.TaskMolds.INVITED.getValue(), down.molds.intValue());
		assertTrue(new com.dalbemex.danke.reminder.common.db.TaskWithServerDBService(app).getAllTasks().stream().anyMatch(t ->
				t.getType() == com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type.PushScheduleAdd.ordinal()
						&& String.valueOf(localId).equals(t.getKey())));
	}

	// ------------------------------------------------------------------ rules

	@Test
	public void sync_needsAnAccount_equalConfigVersionsChangeNothing_newerLocalOverwritesTheServer() {
		SettingActivity s = settings();
		s.findViewById(R.id.sync_all_remind).performClick(); // no account yet
		assertEquals(app.getString(R.string.cloud_trun_off_alert), ShadowToast.getTextOfLatestToast());

		long me = Partner.signUp(app);
		int days = Setting.getVisableImportantDayRemindDays(app);
		DaJsonServiceImpl server = new DaJsonServiceImpl();
		UserConfigVO there = new UserConfigVO();
		there.setClientId(String.valueOf(me));
		there.setBirthdayTime("15");
		int v = Integer.parseInt(server.saveUserConfig(there).getVersion());
		Setting.setConfigServerVersion(app, v); // in step with the server
		startPush();
		AssistantService.getPushManager(app).syncConfig();
		waitFor(() -> new com.dalbemex.danke.reminder.common.db.TaskWithServerDBService(app).getAllTasks().stream().anyMatch(t ->
				t.getType() == com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Type.SyncConfig.ordinal()
						&& t.getStatus() == com.dalbemex.danke.reminder.common.db.ITaskWithServerDBService.Status.PushedToXmppServer.ordinal()), 5000);
		assertEquals(days, Setting.getVisableImportantDayRemindDays(app)); // nothing pulled
		assertEquals(String.valueOf(v), server.getUserConfigByClientId(me).getVersion()); // nothing pushed

		Setting.setConfigServerVersion(app, v + 5); // newer here: the server takes the phone's values
		AssistantService.getPushManager(app).syncConfig();
		waitFor(() -> Setting.getConfigServerVersion(app) == v + 1, 5000);
		assertEquals(v + 1, Setting.getConfigServerVersion(app));
		assertEquals(String.valueOf(days), server.getUserConfigByClientId(me).getBirthdayTime());
	}


	@Test
	public void feedbackReachesTheServer() {
		long me = Partner.signUp(app);
		startPush();
		SettingActivity s = settings();
		s.findViewById(R.id.layout_feedback).performClick();
		Intent i = shadowOf(s).getNextStartedActivity();
		FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class, i).setup().get();
		String words = "提醒很好用 " + me;
		((EditText) f.findViewById(R.id.edit_content)).setText(words);
		f.findViewById(R.id.text_send).performClick();
		assertTrue(f.isFinishing());
		waitFor(() -> Arrays.toString(AppServer.posted("/addUserFeedback")).contains(words), 8000);
		String posted = Arrays.stream(AppServer.posted("/addUserFeedback")).filter(p -> p.contains(words)).findFirst().orElse(null);
		assertNotNull(posted);
		assertTrue(posted, posted.contains("\"clientId\":\"" + me + "\""));
	}
}

