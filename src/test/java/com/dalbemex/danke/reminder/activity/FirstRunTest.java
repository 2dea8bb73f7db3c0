package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.DBOpenHelper;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ImportantEventService;
import com.dalbemex.danke.reminder.dialog.ErrorDialog;
import com.dalbemex.danke.reminder.dialog.FirstLoginDialog;
import com.dalbemex.danke.reminder.dialog.LoadingDialog;
import com.dalbemex.danke.reminder.enums.ImportantSource;
import com.dalbemex.danke.reminder.enums.ImportantType;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.model.ImportantEntity;
import com.dalbemex.danke.reminder.service.DalbemexService;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;
import com.dalbemex.dankeassistant.server.json.vo.UserConfigVO;

import java.util.Calendar;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import stub.server.AppServer;

/** The first run from the launcher to the main list, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {
	private Application app;
	private String device;
	private final DaJsonServiceImpl server = new DaJsonServiceImpl();

	@Before
	public void setUp() {
		Host.reset();
		AppServer.start();
		app = RuntimeEnvironment.getApplication();
		// The host created the application before Host.reset(), while the previous test's database helper was
		// still held: run its start again on this test's database (it creates the "me" friend row there).
		app.onCreate();
		device = "dev-" + System.nanoTime();
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(device);
	}

	/** The next activity the given one started. */
	private static Intent next(Activity a) {
		Intent i = shadowOf(a).getNextStartedActivity();
		while (i != null && i.getComponent() == null) {
			i = shadowOf(a).getNextStartedActivity();
		}
		assertNotNull("no activity started by " + a, i);
		return i;
	}

	private static String target(Intent i) {
		return i.getComponent().getShortClassName().replace(".activity.", "");
	}

	private static <T extends Activity> T open(Class<T> type, Intent i) {
		return Robolectric.buildActivity(type, i.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
	}

	/** Lets the app's threads and looper run until the condition holds (at most 10 s). */
	private static void waitFor(BooleanSupplier done) {
		Host.waitFor(done, 10000);
	}

	private static boolean loading() {
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof LoadingDialog && d.isShowing()) return true;
		}
		return false;
	}

	/** The splash as the launcher starts it, left to route on by itself. */
	private Activity launch() {
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(RemindWelcomeActivity.class, launcher).setup().get();
		waitFor(splash::isFinishing);
		return splash;
	}

	private long count(String sql, String... args) {
		Cursor c = DBOpenHelper.getInstance(app).getReadableDatabase().rawQuery(sql, args);
		try {
			c.moveToFirst();
			return c.getLong(0);
		} finally {
			c.close();
		}
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}


	@Test
	public void splashStoresScreenStartsServiceAndOpensGuide() {
		Activity splash = launch();

		assertTrue(Setting.getScreenWidth(app) > 0);
		assertTrue(Setting.getScreenHeight(app) > 0);
		assertEquals(DalbemexService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("WelcomeActivity", target(next(splash)));
		assertTrue(splash.isFinishing());
		assertEquals(1, Setting.getCurrentVersion(app));
	}

	@Test
	public void splashRoutesByGuideOrderAndStoredVersion() throws Exception {
		Setting.setGuideSeries(app, 2);
		Intent i = next(launch());
		assertEquals("VersionUpdateActivity", target(i));
		assertFalse(i.getBooleanExtra("isUpdate", true));

		Setting.setGuideSeries(app, 3);
		Setting.setIsOlder(app, true);
		i = next(launch());
		assertEquals("UserInitActivity", target(i));
		assertTrue(i.getBooleanExtra("isOldUser", false));

		// 4 while the first-run switches were left open: back to them, with the flags they were given
		Setting.setGuideSeries(app, 4);
		open(NewUserActivity.class, new Intent().putExtra("isFirstUser", true));
		i = next(launch());
		assertEquals("NewUserActivity", target(i));
		assertTrue(i.getBooleanExtra("isFirstUser", false));

		Setting.setEnteredNewUser(app, false);
		assertEquals("MainActivity", target(next(launch())));

		// an installed update (the stored version is older) shows the version note first, whatever the guide says
		Setting.setGuideSeries(app, 1);
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		i = next(launch());
		assertEquals("VersionUpdateActivity", target(i));
		assertTrue(i.getBooleanExtra("isUpdate", false));
		assertEquals(2, Setting.getCurrentVersion(app));
	}


	@Test
	public void guideHasFivePagesAndTheLastButtonOpensTheVersionNote() {
		Intent i = next(launch());
		WelcomeActivity guide = open(WelcomeActivity.class, i);
		ViewPager pager = guide.findViewById(R.id.view_pager);
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals(5, ((LinearLayout) guide.findViewById(R.id.layout_point)).getChildCount());

		// every key is swallowed: back does not leave the guide
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		guide.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(guide.isFinishing());

		for (int page = 1; page < 5; page++) {
			pager.setCurrentItem(page, true);
			Host.settle(50);
		}
		assertEquals(4, pager.getCurrentItem());
		guide.findViewById(R.id.welcomeInCampusBtn).performClick();

		assertEquals("VersionUpdateActivity", target(next(guide)));
		assertEquals(2, Setting.getGuideSeries(app));
		assertTrue(guide.isFinishing());
	}


	@Test
	public void versionNoteAsksTheServerWhetherThisDeviceHasAnAccount() {
		Setting.setGuideSeries(app, 2);
		VersionUpdateActivity note = open(VersionUpdateActivity.class, next(launch()));
		note.findViewById(R.id.verion_confirm).performClick();
		waitFor(note::isFinishing);

		Intent i = next(note);
		assertEquals("UserInitActivity", target(i));
		assertFalse(i.getBooleanExtra("isOldUser", true));
		assertEquals(3, Setting.getGuideSeries(app));
	}

	@Test
	public void knownDeviceIsOldUserUpdateAndOfflineGoStraightToMain() {
		assertNotNull(server.createNewClient(device).t);
		VersionUpdateActivity note = open(VersionUpdateActivity.class, new Intent());
		note.findViewById(R.id.verion_confirm).performClick();
		waitFor(note::isFinishing);
		Intent i = next(note);
		assertEquals("UserInitActivity", target(i));
		assertTrue(i.getBooleanExtra("isOldUser", false));
		UserInitActivity init = open(UserInitActivity.class, i);
		assertEquals(View.VISIBLE, init.findViewById(R.id.layout_histroy_user).getVisibility());

		note = open(VersionUpdateActivity.class, new Intent().putExtra("isUpdate", true));
		note.findViewById(R.id.verion_confirm).performClick();
		assertEquals("MainActivity", target(next(note)));
		assertEquals(4, Setting.getGuideSeries(app));

		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		note = open(VersionUpdateActivity.class, new Intent());
		note.findViewById(R.id.verion_confirm).performClick();
		assertEquals("MainActivity", target(next(note)));
	}


	@Test
	public void newAccountChoiceOpensTheFirstRunSwitches() {
		UserInitActivity init = open(UserInitActivity.class, new Intent().putExtra("isOldUser", false));
		assertEquals(View.GONE, init.findViewById(R.id.layout_histroy_user).getVisibility());
		init.findViewById(R.id.text_new_account).performClick();

		Intent i = next(init);
		assertEquals("NewUserActivity", target(i));
		assertTrue(i.getBooleanExtra("isFirstUser", false));
		assertEquals(4, Setting.getGuideSeries(app));
		assertTrue(Setting.getNetIsOkShowInit(app));
		assertTrue(init.isFinishing());
	}

	@Test
	public void historyLoginAndOfflineChoices() {
		UserInitActivity init = open(UserInitActivity.class, new Intent().putExtra("isOldUser", true));
		init.findViewById(R.id.text_get_histroy_usr).performClick();
		Intent i = next(init);
		assertEquals("MainActivity", target(i));
		assertTrue(i.getBooleanExtra("isOldUser", false));

		init = open(UserInitActivity.class, new Intent().putExtra("isOldUser", true));
		init.findViewById(R.id.text_old_account).performClick();
		assertEquals("UserInitLoginActivity", target(next(init)));
		assertFalse(init.isFinishing());

		Setting.setIsOverTimeState(app, 3);
		init = open(UserInitActivity.class, new Intent().putExtra("isOldUser", true));
		init.findViewById(R.id.text_not_online).performClick();
		i = next(init);
		assertEquals("NewUserActivity", target(i));
		assertTrue(i.getBooleanExtra("isNotLine", false));
		assertEquals(-1, Setting.getIsOverTimeState(app));
		assertFalse(Setting.getNetIsOkShowInit(app));
		assertEquals(4, Setting.getGuideSeries(app));
	}


	/** An account made on another device, given a password there. */
	private ClientVO accountWithPassword(String password) {
		ClientVO other = server.createNewClient("other-" + System.nanoTime()).t;
		assertTrue(server.changePassword(Long.valueOf(other.getId()), "", password).t);
		return other;
	}

	private UserInitLoginActivity loginScreen() {
		UserInitActivity init = open(UserInitActivity.class, new Intent());
		init.findViewById(R.id.text_old_account).performClick();
		return open(UserInitLoginActivity.class, next(init));
	}

	private void logIn(UserInitLoginActivity login, String id, String password) {
		((EditText) login.findViewById(R.id.edit_account_name)).setText(id);
		((EditText) login.findViewById(R.id.edit_account_pass)).setText(password);
		login.findViewById(R.id.text_login).performClick();
		Host.settle(50);
		waitFor(() -> !loading());
	}

	@Test
	public void loginWithIdAndPasswordBindsThisDeviceAndOpensMain() {
		ClientVO account = accountWithPassword("secret1");
		UserInitLoginActivity login = loginScreen();
		logIn(login, account.getId(), "secret1");

		Intent i = next(login);
		assertEquals("MainActivity", target(i));
		assertTrue(i.getBooleanExtra("isOldLogin", false));
		assertTrue(UserInitActivity.activity.isFinishing());
		// the server now knows this device as that account, and the main screen takes the bound account on
		assertEquals(account.getId(), server.getOldClient(device).t.getId());
		open(MainActivity.class, i);
		Host.settle(50);
		waitFor(() -> !loading());
		assertEquals(Long.valueOf(account.getId()), Setting.getServerId(app));
	}

	@Test
	public void wrongPasswordShowsTheErrorDialogAndStays() {
		ClientVO account = accountWithPassword("secret2");
		UserInitLoginActivity login = loginScreen();
		logIn(login, account.getId(), "wrong");

		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ErrorDialog);
		assertTrue(d.isShowing());
		assertEquals(app.getString(R.string.error_dialog_msg_2), text(d, R.id.account_tip_content));
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}


	@Test
	public void switchesAreWrittenToSettingAndStartOpensMain() {
		NewUserActivity first = open(NewUserActivity.class, new Intent().putExtra("isFirstUser", true));
		boolean call = Setting.getCallRemind(app), pull = Setting.getAddRemindByPull(app),
				holiday = Setting.getHolidayEnabled(app), card = Setting.getGeneratedpayOff(app),
				upgrade = Setting.getUpgradeAuto(app);
		for (int id : new int[] {R.id.switch_phone_relative, R.id.switch_pull_relative, R.id.switch_holiday_relative,
				R.id.switch_creditCard_relative, R.id.switch_autoUpgrade_relative}) {
			first.findViewById(id).performClick();
		}
		assertEquals(!call, Setting.getCallRemind(app));
		assertEquals(!pull, Setting.getAddRemindByPull(app));
		assertEquals(!holiday, Setting.getHolidayEnabled(app));
		assertEquals(!card, Setting.getGeneratedpayOff(app));
		assertEquals(!upgrade, Setting.getUpgradeAuto(app));
		assertFalse(upgradeAlarm());
		// switching auto upgrade back on registers its alarm
		first.findViewById(R.id.switch_autoUpgrade_relative).performClick();
		assertTrue(Setting.getUpgradeAuto(app));
		assertTrue(upgradeAlarm());

		first.findViewById(R.id.init_start).performClick();
		Intent i = next(first);
		assertEquals("MainActivity", target(i));
		assertTrue(i.getBooleanExtra("isFirstUser", false));
		assertEquals(5, Setting.getGuideSeries(app));
		assertFalse(Setting.getEnteredNewUser(app));
		assertTrue(Setting.getUserInfo(app).isFirstUser);
	}

	private boolean upgradeAlarm() {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if ("com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				return true;
			}
		}
		return false;
	}


	@Test
	public void newUserGetsAnAccountOnTheServerAndEndsOnTheMainList() {
		// a contact's birthday three days ahead, as the contacts import keeps it
		Calendar birthday = Calendar.getInstance();
		birthday.add(Calendar.DAY_OF_MONTH, 3);
		ImportantEntity e = new ImportantEntity();
		e.setImFriendName("王芳");
		e.setSourceId(ImportantSource.CONTACT.getValue());
		e.setTypeId(ImportantType.BIRTHDAY.getValue());
		e.setType_data_id("4242");
		e.setYear(1990);
		e.setMonth(birthday.get(Calendar.MONTH) + 1);
		e.setDate(birthday.get(Calendar.DAY_OF_MONTH));
		new ImportantEventService(app).addImportant(e);

		MainActivity main = open(MainActivity.class, new Intent().putExtra("isFirstUser", true));
		waitFor(() -> !loading());

		ClientVO mine = server.getOldClient(device).t;
		assertNotNull("no client for this device on the server", mine);
		long id = Long.parseLong(mine.getId());
		assertEquals(id, Setting.getServerId(app).longValue());
		assertEquals(mine.getId(), new FriendDBService(app).getFriendById(IFriendDBService.MEID).getServerId());
		assertEquals(-1, Setting.getIsOverTimeState(app));
		assertTrue(count("select count(*) from holiday_task") > 0);
		assertEquals(1, count("select count(*) from task where category_id=4 and data_hash='4242'"));
		assertEquals("(" + id + ")", ((TextView) main.findViewById(R.id.txt_home_account)).getText().toString());
		assertTrue(ShadowDialog.getLatestDialog() instanceof FirstLoginDialog);
		assertEquals(View.VISIBLE, main.findViewById(R.id.listview).getVisibility());
		// the imported birthday is listed when the load ends, and the staged account data is gone
		assertNotNull(Host.rowOf(main, count("select _id from task where category_id=4 and data_hash='4242'")));
		assertEquals(0, count("select count(*) from dataTemp"));
	}

	@Test
	public void serverUnreachableKeepsThePreviousAccountShowsTheErrorAndRetriesLater() throws Exception {
		Setting.setServerId(app, 777L);
		Setting.setNetIsOkShowInit(app, true);
		MainActivity main;
		AppServer.stop();
		try {
			main = open(MainActivity.class, new Intent().putExtra("isFirstUser", true));
			waitFor(() -> !loading());
		} finally {
			AppServer.start();
		}
		assertEquals(777L, Setting.getServerId(app).longValue());
		assertEquals(1, Setting.getIsOverTimeState(app));
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof ErrorDialog);
		assertEquals(app.getString(R.string.error_dialog_msg_3), text(d, R.id.account_tip_content));

		// the retry alarm, once it fires with the server back, takes the user to the account choice again
		PendingIntent retry = null;
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms()) {
			if ("com.dalbemex.danke.reminder.INTENT_ACTION_INIT_ALERT".equals(shadowOf(a.operation).getSavedIntent().getAction())) {
				retry = a.operation;
			}
		}
		assertNotNull("no retry alarm", retry);
		d.dismiss();
		retry.send();
		waitFor(main::isFinishing);
		Intent i = next(main);
		assertEquals("UserInitActivity", target(i));
		assertTrue(i.getBooleanExtra("isNetFromWrongToOk", false));
	}

	@Test
	public void oldUserRestoresFriendsSchedulesAndConfig() {
		ClientVO mine = server.createNewClient(device).t;
		ClientVO friend = server.createNewClient("friend-" + System.nanoTime()).t;
		long me = Long.parseLong(mine.getId()), fid = Long.parseLong(friend.getId());
		assertTrue(server.requestFriend(fid, me));
		assertTrue(server.acceptFriend(me, fid));
		ScheduleVO s = new ScheduleVO();
		s.setOwnerId(mine.getId());
		s.setSubject("还书给图书馆");
		s.setCategory_id("1");
		s.setStatus("0");
		s.setStartTime(String.valueOf(System.currentTimeMillis() + 86400000L));
		assertNotNull(server.addSchedule(s));
		UserConfigVO config = new UserConfigVO();
		config.setClientId(mine.getId());
		config.setAutoPopRemind("false");
		assertNotNull(server.saveUserConfig(config));

		MainActivity main = open(MainActivity.class, new Intent().putExtra("isOldUser", true));
		waitFor(() -> !loading());

		assertEquals(me, Setting.getServerId(app).longValue());
		assertNotNull(new FriendDBService(app).getFriendByServerId(friend.getId()));
		assertEquals(1, count("select count(*) from task where subject=?", "还书给图书馆"));
		assertFalse(Setting.getRemind(app));
		assertEquals(-1, Setting.getIsOverTimeState(app));
		assertEquals("(" + me + ")", ((TextView) main.findViewById(R.id.txt_home_account)).getText().toString());
	}
}
