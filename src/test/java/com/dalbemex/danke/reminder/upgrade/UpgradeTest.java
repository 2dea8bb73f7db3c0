package com.dalbemex.danke.reminder.upgrade;

import static com.dalbemex.danke.reminder.Host.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.SettingActivity;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.service.impl.Partner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stub.server.AppServer;

/** The self-upgrade against the stand-in's upgrade file; the version and download rules. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
	private static final File SERVED = new File("stubs/server/data/upgrade/reminder/reminder-1.1.apk");
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
	}

	/** The activity last handed to the host and not yet taken. */
	private Intent started() {
		return shadowOf(app).peekNextStartedActivity();
	}

	/** The push connection has logged in (its login broadcast was sent). */
	private boolean loggedIn() {
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGIN".equals(i.getAction()));
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE));
	}

	@Test
	public void manualCheckShowsNewVersionDownloadsItAndHandsTheApkToTheInstaller() throws Exception {
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.layout_update).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now) != null, 5000);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("1.1", ((android.widget.TextView) d.findViewById(R.id.next_version_number)).getText().toString());

		d.findViewById(R.id.upgrade_now).performClick();
		waitFor(() -> notifications().getNotification(-1) != null, 3000); // the download's progress notice
		assertNotNull(notifications().getNotification(-1));
		waitFor(() -> started() != null, 5000);
		assertNull(notifications().getNotification(-1));
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent install = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(Config.getSelfUpgradePath(app), "upgrade.apk");
		assertEquals(apk.getPath(), install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(SERVED.toPath()), Files.readAllBytes(apk.toPath()));
	}

	@Test
	public void autoCheckAlarmNotifiesThenMainOffersTheUpgrade() throws Exception {
		Robolectric.buildService(com.dalbemex.danke.reminder.service.DalbemexService.class).create(); // first run sets the alarm
		android.app.AlarmManager am = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
		org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(am).getScheduledAlarms().stream()
				.filter(a -> "com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE".equals(shadowOf(a.operation).getSavedIntent().getAction()))
				.findFirst().get();
		assertEquals(15 * 86400000L, alarm.interval);
		java.util.Calendar at = java.util.Calendar.getInstance();
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(app.getResources().getInteger(R.integer.upgrade_morning), at.get(java.util.Calendar.HOUR_OF_DAY));

		alarm.operation.send(); // the main list is not showing: a notice
		waitFor(() -> notifications().getNotification(11534336) != null, 5000);
		android.app.PendingIntent open = notifications().getNotification(11534336).contentIntent;
		Intent main = shadowOf(open).getSavedIntent();
		assertEquals("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE", main.getAction());

		ShadowDialog.reset();
		Robolectric.buildActivity(com.dalbemex.danke.reminder.activity.MainActivity.class, main).setup();
		assertNull(notifications().getNotification(11534336));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now) != null, 5000);
		assertEquals(android.view.View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_auto).getVisibility());

		ShadowDialog.getLatestDialog().dismiss();
		ShadowDialog.reset();
		long me = Partner.signUp(app);
		org.robolectric.android.controller.ServiceController<com.dalbemex.danke.reminder.service.impl.AssistantService> push =
				Robolectric.buildService(com.dalbemex.danke.reminder.service.impl.AssistantService.class).create();
		try {
			waitFor(() -> loggedIn(), 5000);
			AppServer.push("key com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE", me); // the server's push; the list is showing
			waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now) != null, 5000);
		} finally {
			push.destroy();
		}
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now) != null, 5000);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now));
		assertNull(notifications().getNotification(11534336));
	}

	// ------------------------------------------------------------------ rules: version check

	@Test
	public void check_sameVersionIsNotOfferedAndNoNetworkIsSaid() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2; // as served
		SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
		s.findViewById(R.id.layout_update).performClick();
		waitFor(() -> app.getString(R.string.noneeed_update).equals(ShadowToast.getTextOfLatestToast()), 5000);
		assertEquals(app.getString(R.string.noneeed_update), ShadowToast.getTextOfLatestToast());
		assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.upgrade_now));

		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		s.findViewById(R.id.layout_update).performClick();
		assertEquals(app.getString(R.string.network_error_message), ShadowToast.getTextOfLatestToast());
	}

	// ------------------------------------------------------------------ rules: the download

	private final java.util.List<String> heard = new java.util.concurrent.CopyOnWriteArrayList<>();
	private final DownloadListener listener = new DownloadListener() {
		@Override
		public void onFinish(String msgId) {
			heard.add("finish");
		}

		@Override
		public void onError(String msgId) {
			heard.add("error");
		}
	};

	private UpgradeVO upgrade(String file) {
		UpgradeVO vo = new UpgradeVO("提醒");
		vo.setUrl("http://upgrade.example/reminder/" + file);
		vo.setStoreName("upgrade.apk");
		vo.setStorePath(Config.getSelfUpgradePath(app));
		return vo;
	}

	@Test
	public void download_rangesOfSeveralThreadsMakeTheWholeFile_aResumedRangeFetchesOnlyTheRest_aMissingFileFails() throws Exception {
		byte[] served = Files.readAllBytes(SERVED.toPath());
		File apk = new File(Config.getSelfUpgradePath(app), "upgrade.apk");
		java.lang.reflect.Field threads = DownloadThread.class.getDeclaredField("THREADNUM");
		threads.setAccessible(true);
		threads.set(null, 3);
		try {
			new DownloadThread(app, listener, upgrade("reminder-1.1.apk"), new DownloadHandler(app), Config.getShareTmpFolder(app)).run();
		} finally {
			threads.set(null, 1);
		}
		assertEquals("[finish]", heard.toString());
		assertArrayEquals(served, Files.readAllBytes(apk.toPath()));

		DownloadThread downloader = new DownloadThread(app, listener, upgrade("reminder-1.1.apk"), new DownloadHandler(app), Config.getShareTmpFolder(app));
		File part = new File(downloader.saveFile);
		byte[] half = new byte[served.length];
		System.arraycopy(served, 0, half, 0, 100);
		Files.write(part.toPath(), half); // 100 bytes done before
		Filedownlog log = new Filedownlog();
		log.setStartpos(0);
		log.setEndpos(served.length - 1);
		log.setDownlength(100);
		DownloadThreadTask task = new DownloadThreadTask(downloader, part, log);
		task.run();
		assertTrue(task.isFinish());
		assertEquals(served.length, log.getDownlength());
		assertEquals(served.length - 100, downloader.getHasRead());
		assertArrayEquals(served, Files.readAllBytes(part.toPath()));

		heard.clear();
		apk.delete();
		new DownloadThread(app, listener, upgrade("missing.apk"), new DownloadHandler(app), Config.getShareTmpFolder(app)).run();
		Host.settle(50);
		assertEquals("[error]", heard.toString());
		assertEquals("提醒" + app.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
		assertFalse(apk.exists());
	}
}
