package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.dialog.FirstLoginDialog;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.AssistantService;
import com.dalbemex.danke.reminder.service.impl.FriendManager;
import com.dalbemex.danke.reminder.util.DeviceUtil;
import com.dalbemex.danke.reminder.util.DigestUtils;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private TwoUsers host;

	@Before
	public void setUp() {
		host = new TwoUsers();
	}

	@After
	public void tearDown() {
		host.tearDown();
	}

	/** A new nickname and a camera avatar, saved on back, reach the server and my friend is told. */
	@Test
	public void editProfileAndAvatar() throws Exception {
		String told = "com.dalbemex.danke.reminder.INTENT_MESSAGE_GET_NEW_SCHEDULE_ACTION";
		TwoUsers.Peer friend = host.peer();
		new FriendDBService(host.app).addFriend(FriendManager.convertClientVO2Friend(friend.me), new AttendeeService(host.app));
		long myId = host.signUp();
		friend.json.requestFriend(friend.id(), myId);
		friend.json.acceptFriend(myId, friend.id());
		assertTrue(TwoUsers.await(() -> friend.heard(told) != null, 5000));
		friend.heard.clear();

		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		((EditText) a.findViewById(R.id.edit_userinfo_nickname_edit)).setText("小明");
		a.findViewById(R.id.img_userinfo_camera).performClick();
		Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		cropped(180);
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		a.onBackPressed();
		host.runServices();

		assertTrue(TwoUsers.await(() -> friend.heard(told) != null, 5000));
		ClientVO onServer = friend.json.getClientById(myId);
		Friend me = new FriendDBService(host.app).getFriendById(IFriendDBService.MEID);
		assertEquals("小明", onServer.getName());
		assertEquals(DigestUtils.md5Hex(new File(me.getPhotoLocal())), onServer.getPhotoMd5());
		assertEquals("true", onServer.getIsFriendRecommend());
		assertEquals(myId, friend.heard(told).getLongExtra("friendsid", -1));
	}

	/** A new account from the profile screen, a password for it, then going offline stops the push service. */
	@Test
	public void accountControls() {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		a.findViewById(R.id.new_account).performClick();
		assertTrue(TwoUsers.await(() -> Setting.getServerId(host.app) > 0 && ShadowDialog.getLatestDialog() instanceof FirstLoginDialog, 5000));
		host.runServices();
		long myId = Setting.getServerId(host.app);
		assertEquals(myId, Long.parseLong(new DaJsonServiceImpl().getOldClient(DeviceUtil.getDeviceId(host.app)).t.getId()));
		assertTrue(host.running(AssistantService.class));

		((EditText) a.findViewById(R.id.edit_userinfo_pass_edit)).setText("pw1");
		((EditText) a.findViewById(R.id.edit_userinfo_pass_edit_two)).setText("pw1");
		a.findViewById(R.id.text_save_pass).performClick();
		assertTrue(TwoUsers.await(() -> Setting.getUserPass(host.app), 3000));
		assertTrue(new DaJsonServiceImpl().clientIsHasPassword(myId));

		a.findViewById(R.id.layout_user_is_line).performClick();
		a.onBackPressed();
		host.runServices();
		assertFalse(Setting.getIsOnLine(host.app));
		assertFalse(host.running(AssistantService.class));
	}

	/** A friend's new name and avatar, announced by them, are fetched into my friend list. */
	@Test
	public void friendsNewProfileArrives() throws Exception {
		long myId = host.signUp();
		TwoUsers.Peer friend = host.peer();
		new FriendDBService(host.app).addFriend(FriendManager.convertClientVO2Friend(friend.me), new AttendeeService(host.app));
		friend.me.setName("阿红");
		friend.json.updateClient(friend.me);
		byte[] photo = { 1, 2, 3, 4, 5, 6, 7, 8 };
		friend.json.updatePhoto(friend.id(), photo);
		friend.push("com.dalbemex.danke.reminder.INTENT_MESSAGE_GET_NEW_SCHEDULE_ACTION", myId);

		FriendDBService friends = new FriendDBService(host.app);
		assertTrue(TwoUsers.await(() -> "阿红".equals(friends.getFriendByServerId(friend.me.getId()).getName()), 5000));
		Friend f = friends.getFriendByServerId(friend.me.getId());
		assertEquals(DigestUtils.md5Hex(photo), DigestUtils.md5Hex(new File(f.getPhotoLocal())));
	}

	/** The upload of my profile ending re-reads the profile screen left open (async_userinfo_finish). */
	@Test
	public void openProfileIsReadAgainWhenTheUploadEnds() {
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		a.findViewById(R.id.new_account).performClick();
		TwoUsers.await(() -> shadowOf(host.app).peekNextStartedService() != null, 5000);
		EditText qq = (EditText) a.findViewById(R.id.edit_userinfo_qq_edit);
		qq.setText("12345");
		host.runServices();
		assertTrue(TwoUsers.await(() -> qq.getText().length() == 0, 5000));
	}

	/** Setting a password needs both fields alike; changing it needs the old one; no answer says the network failed. */
	@Test
	public void passwordRules() {
		long myId = host.signUp();
		DaJsonServiceImpl json = new DaJsonServiceImpl();
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		password(a, null, "p1", "p2");
		assertEquals(a.getString(R.string.user_pass_is_not_same), ShadowToast.getTextOfLatestToast());
		assertFalse(json.clientIsHasPassword(myId));
		password(a, null, "p1", "p1");
		assertTrue(TwoUsers.await(() -> Setting.getUserPass(host.app), 3000));

		a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		password(a, "bad", "p3", "p3");
		assertTrue(TwoUsers.await(() -> a2s(R.string.user_pass_error).equals(ShadowToast.getTextOfLatestToast()), 3000));
		AppServer.stop(); // no answer is the network's fault, not the old password's
		try {
			password(a, "p1", "p3", "p3");
			assertTrue(TwoUsers.await(() -> a2s(R.string.waiting_network).equals(ShadowToast.getTextOfLatestToast()), 3000));
		} finally {
			AppServer.start();
		}
		assertNotNull(json.bindClient(client(myId, "p1")).t);
		password(a, "p1", "p3", "p3");
		assertTrue(TwoUsers.await(() -> json.bindClient(client(myId, "p3")).t != null, 3000));
	}

	/** A device the server already knows gets its old account back, friends included. */
	@Test
	public void restoreOldAccount() {
		DaJsonServiceImpl json = new DaJsonServiceImpl();
		long old = Long.parseLong(json.createNewClient(DeviceUtil.getDeviceId(host.app)).t.getId());
		TwoUsers.Peer friend = host.peer();
		friend.json.requestFriend(friend.id(), old);
		json.acceptFriend(old, friend.id());

		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		assertTrue(TwoUsers.await(() -> a.findViewById(R.id.old_account).getVisibility() == View.VISIBLE, 3000));
		a.findViewById(R.id.old_account).performClick();
		assertTrue(TwoUsers.await(() -> shadowOf(host.app).peekNextStartedService() != null, 5000));
		assertEquals(old, (long) Setting.getServerId(host.app));
		assertNotNull(new FriendDBService(host.app).getFriendByServerId(friend.me.getId()));
	}

	/** Logging in binds this device to another account: a wrong password is refused, the right one loads it. */
	@Test
	public void logInToAnotherAccount() {
		TwoUsers.Peer other = host.peer();
		other.json.changePassword(other.id(), null, "pw");
		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		a.findViewById(R.id.old_login_account).performClick();
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.edit_login_account_name)).setText(other.me.getId());
		((EditText) login.findViewById(R.id.edit_login_account_pass)).setText("bad");
		login.findViewById(R.id.tip_login_ok).performClick();
		TextView title = (TextView) login.findViewById(R.id.text_title);
		assertTrue(TwoUsers.await(() -> a2s(R.string.interface_login_error).equals(title.getText().toString()), 3000));
		((EditText) login.findViewById(R.id.edit_login_account_pass)).setText("pw");
		login.findViewById(R.id.tip_login_ok).performClick();
		assertTrue(TwoUsers.await(() -> !login.isShowing(), 5000));
		assertEquals(other.id(), (long) Setting.getServerId(host.app));
	}

	/** Switching to another account wipes this account's tasks and friends, then loads the other's. */
	@Test
	public void switchAccount() {
		TwoUsers.Peer old = host.peer();
		new FriendDBService(host.app).addFriend(FriendManager.convertClientVO2Friend(old.me), new AttendeeService(host.app));
		long myId = host.signUp();
		Task task = new Task();
		task.subject = "旧账号的提醒";
		task.startTime = System.currentTimeMillis() + 3600000L;
		long taskId = new TaskService(host.app).addTask(task).taskId;
		TwoUsers.Peer other = host.peer();
		other.json.changePassword(other.id(), null, "pw");
		TwoUsers.Peer otherFriend = host.peer();
		otherFriend.json.requestFriend(otherFriend.id(), other.id());
		other.json.acceptFriend(other.id(), otherFriend.id());

		UserInfoActivity a = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
		Host.settle(200);
		a.findViewById(R.id.account_change).performClick();
		Dialog change = ShadowDialog.getLatestDialog();
		change.findViewById(R.id.tip_ok).performClick();
		change.findViewById(R.id.tip_ok).performClick();
		((EditText) change.findViewById(R.id.edit_account_name)).setText(String.valueOf(myId));
		((EditText) change.findViewById(R.id.edit_account_pass)).setText("none");
		change.findViewById(R.id.tip_ok).performClick();
		TextView title = (TextView) change.findViewById(R.id.text_new_info_title);
		assertTrue(TwoUsers.await(() -> a2s(R.string.interface_is_not_same_account_title).equals(title.getText().toString()), 3000));
		((EditText) change.findViewById(R.id.edit_account_name)).setText(other.me.getId());
		((EditText) change.findViewById(R.id.edit_account_pass)).setText("pw");
		change.findViewById(R.id.tip_ok).performClick();
		assertTrue(TwoUsers.await(() -> Setting.getServerId(host.app) == other.id() && !change.isShowing(), 5000));
		FriendDBService friends = new FriendDBService(host.app);
		assertNull(friends.getFriendByServerId(old.me.getId()));
		assertNotNull(friends.getFriendByServerId(otherFriend.me.getId()));
		assertNull(new TaskService(host.app).getTaskById(taskId));
	}

	private static void password(UserInfoActivity a, String old, String pass, String again) {
		a.findViewById(R.id.edit_userinfo_pass_edit).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		Host.settle(100);
		EditText[] fields = { a.findViewById(R.id.edit_userinfo_pass_edit), a.findViewById(R.id.edit_userinfo_pass_edit_two),
				a.findViewById(R.id.edit_userinfo_pass_edit_three) };
		String[] typed = old == null ? new String[] { pass, again, "" } : new String[] { old, pass, again };
		for (int i = 0; i < 3; i++) fields[i].setText(typed[i]);
		a.findViewById(R.id.text_save_pass).performClick();
		Host.settle(100);
	}

	private static ClientVO client(long id, String password) {
		ClientVO c = new ClientVO();
		c.setId(String.valueOf(id));
		c.setPassword(password);
		return c;
	}

	private String a2s(int id) {
		return host.app.getString(id);
	}

	/** What the crop screen leaves behind: a square picture in the crop file. */
	private void cropped(int size) throws Exception {
		File out = Setting.getCropImageFile(host.app);
		out.getParentFile().mkdirs();
		Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xff3366cc);
		try (FileOutputStream o = new FileOutputStream(out)) {
			bmp.compress(Bitmap.CompressFormat.JPEG, 90, o);
		}
	}
}
