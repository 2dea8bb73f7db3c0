package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.model.Task;
import com.dalbemex.danke.reminder.service.impl.FriendManager;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {
	private static final String PREFIX = "com.dalbemex.danke.assistant.";
	private TwoUsers host;

	@Before
	public void setUp() {
		host = new TwoUsers();
	}

	@After
	public void tearDown() {
		host.tearDown();
	}

	/** A friend on both sides: on the server and in this device's friend list. */
	private TwoUsers.Peer friendOf(long myId) {
		TwoUsers.Peer friend = host.peer();
		friend.json.requestFriend(friend.id(), myId);
		friend.json.acceptFriend(myId, friend.id());
		new FriendDBService(host.app).addFriend(FriendManager.convertClientVO2Friend(friend.json.getClientById(friend.id())),
				new AttendeeService(host.app));
		return friend;
	}

	private static View page(UserFriendActivity a, int index) {
		ViewPager pager = (ViewPager) a.findViewById(R.id.more_pager);
		pager.setCurrentItem(index);
		Host.settle(100);
		Fragment f = ((FragmentPagerAdapter) pager.getAdapter()).getItem(index);
		return f.getView();
	}

	/** My friend is listed; deleting them removes them here and on the server, and they are told. */
	@Test
	public void friendListAndDelete() {
		long myId = host.signUp();
		TwoUsers.Peer friend = friendOf(myId);

		UserFriendActivity a = Robolectric.buildActivity(UserFriendActivity.class).setup().get();
		ListView list = (ListView) page(a, 0).findViewById(R.id.list_friend_data);
		assertTrue(TwoUsers.await(() -> list.getChildCount() == 1, 3000));
		View row = list.getChildAt(0);
		assertEquals(friend.me.getId(), ((TextView) row.findViewById(R.id.text_account)).getText().toString());
		row.performClick();
		row.findViewById(R.id.delete_layout).performClick();

		assertTrue(TwoUsers.await(() -> friend.heard(PREFIX + "delete_friend") != null, 5000));
		assertEquals(myId, friend.heard(PREFIX + "delete_friend").getLongExtra("friendsid", -1));
		assertNull(new FriendDBService(host.app).getFriendByServerId(friend.me.getId()));
		assertTrue(friend.json.getMyFriends(myId).isEmpty());
		assertTrue(TwoUsers.await(() -> list.getChildCount() == 0, 2000));
	}

	/** Searching finds the other user; "add" with a message sends them a friend request. */
	@Test
	public void searchAndRequestFriend() {
		long myId = host.signUp();
		TwoUsers.Peer other = host.peer();

		UserFriendActivity a = Robolectric.buildActivity(UserFriendActivity.class).setup().get();
		View row = search(page(a, 1), other.me.getId());
		row.findViewById(R.id.text_add).performClick();
		((EditText) row.findViewById(R.id.edittext_friend_add_request)).setText("我是小明");
		row.findViewById(R.id.textbutton_friend_add).performClick();
		host.runServices();

		assertTrue(TwoUsers.await(() -> other.heard(PREFIX + "request_friend") != null, 5000));
		Intent request = other.heard(PREFIX + "request_friend");
		assertEquals(myId, request.getLongExtra("friendsid", -1));
		assertEquals("我是小明", other.json.getUserMessage(Long.valueOf(request.getStringExtra("other_key"))).getContent());
	}

	/** Search marks me and my friends instead of offering "add", and loads the next page at the end of the list. */
	@Test
	public void searchRules() {
		long myId = host.signUp();
		TwoUsers.Peer friend = friendOf(myId);
		String word = "查找" + myId;
		for (int i = 0; i < 11; i++) {
			ClientVO c = friend.json.createNewClient("search-" + word + "-" + i).t;
			c.setName(word + i);
			friend.json.updateClient(c);
		}

		UserFriendActivity a = Robolectric.buildActivity(UserFriendActivity.class).setup().get();
		View search = page(a, 1);
		ListView list = (ListView) search.findViewById(R.id.friend_list);
		View mine = search(search, String.valueOf(myId));
		assertEquals(a.getString(R.string.is_me), ((TextView) mine.findViewById(R.id.text_friend_not_add)).getText().toString());
		assertEquals(View.GONE, mine.findViewById(R.id.text_add).getVisibility());
		View theirs = search(search, friend.me.getId());
		assertEquals(a.getString(R.string.friend_have_added), ((TextView) theirs.findViewById(R.id.text_friend_not_add)).getText().toString());

		search(search, word);
		assertEquals(10, list.getAdapter().getCount() - list.getFooterViewsCount());
		list.setSelection(10);
		assertTrue(TwoUsers.await(() -> list.getAdapter().getCount() == 11, 3000));
	}

	/** Searches for the text and returns the first result row, once it shows a user with that text in id or name. */
	private static View search(View page, String text) {
		((EditText) page.findViewById(R.id.edit_contact_search_editorinfo)).setText(text);
		page.findViewById(R.id.img_icon_friend_add).performClick();
		ListView list = (ListView) page.findViewById(R.id.friend_list);
		assertTrue(TwoUsers.await(() -> (((TextView) list.getChildAt(0).findViewById(R.id.text_friend_account)).getText().toString()
				+ ((TextView) list.getChildAt(0).findViewById(R.id.text_friend_name)).getText()).contains(text), 3000));
		return list.getChildAt(0);
	}

	/** A friend request arrives as a notice and a main-list message; "accept" makes us friends and tells them. */
	@Test
	public void answerFriendRequest() throws Exception {
		long myId = host.signUp();
		TwoUsers.Peer other = host.peer();
		request(other, myId, "我是小红");
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		assertTrue(TwoUsers.await(() -> events.getEventByFriendId((int) other.id()) != null, 5000));
		SchedulingEvent invite = events.getEventByFriendId((int) other.id());
		assertEquals(SchedulingType.FRIENDINVITE.getValue(), (int) invite.type);
		assertEquals("我是小红", invite.des);

		MainActivity main = openFromNotice(12222);
		View accept = messageButton(main, invite.title, R.id.txt_item_untreated_sure);
		assertEquals("接受", ((TextView) accept).getText().toString());
		accept.performClick();

		assertTrue(TwoUsers.await(() -> other.heard(PREFIX + "accept_friend") != null, 5000));
		assertEquals(myId, other.heard(PREFIX + "accept_friend").getLongExtra("friendsid", -1));
		assertNotNull(new FriendDBService(host.app).getFriendByServerId(other.me.getId()));
		assertEquals(other.me.getId(), other.json.getMyFriends(myId).get(0).getFriend().getId());
		assertNull(events.getEventByFriendId((int) other.id()));
	}

	/** The other user asks to be my friend, with a message, as the app's RequestFriend job does. */
	private static void request(TwoUsers.Peer from, long to, String text) {
		from.json.requestFriend(from.id(), to);
		UserMessageVO message = new UserMessageVO();
		message.setContent(text);
		message = from.json.addUserMessage(message);
		from.push(message.getId() + " " + PREFIX + "request_friend", to);
	}

	/** Taps the notice with this id, then opens the screen it starts, as the host does. */
	private MainActivity openFromNotice(int id) throws Exception {
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(TwoUsers.await(() -> shadowOf(nm).getNotification(id) != null, 3000));
		shadowOf(nm).getNotification(id).contentIntent.send();
		Host.settle(100);
		Intent open = shadowOf(host.app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, open).setup().get();
		Host.settle(300);
		return main;
	}

	/** The button of the main list's message row that shows this message. */
	private static View messageButton(MainActivity main, String message, int button) {
		ArrayList<View> found = new ArrayList<>();
		main.getWindow().getDecorView().findViewsWithText(found, message, View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.getId() == R.id.txt_item_untreated_msg) return ((View) v.getParent()).findViewById(button);
		}
		throw new AssertionError("no message row " + message);
	}

	/** "Reject" on the message tells the other user, with the app's reason. */
	@Test
	public void rejectFriendRequest() {
		long myId = host.signUp();
		TwoUsers.Peer other = host.peer();
		request(other, myId, "加个好友");
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		assertTrue(TwoUsers.await(() -> events.getEventByFriendId((int) other.id()) != null, 5000));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		SchedulingEvent invite = events.getEventByFriendId((int) other.id());
		openMessages(main);
		View reject = messageButton(main, invite.title, R.id.txt_item_untreated_deny);
		assertEquals("拒绝", ((TextView) reject).getText().toString());
		reject.performClick();

		assertTrue(TwoUsers.await(() -> other.heard(PREFIX + "reject_friend") != null, 5000));
		Intent told = other.heard(PREFIX + "reject_friend");
		assertEquals(myId, told.getLongExtra("friendsid", -1));
		assertEquals(main.getString(R.string.about), other.json.getUserMessage(Long.valueOf(told.getStringExtra("other_key"))).getContent());
		assertNull(events.getEventByFriendId((int) other.id()));
		assertTrue(other.json.getMyFriends(myId).isEmpty());
	}

	/** Events from the other user: their accept makes them my friend, their reject shows its message, their delete removes them. */
	@Test
	public void friendEventsArrive() {
		long myId = host.signUp();
		TwoUsers.Peer a = host.peer();
		new DaJsonServiceImpl().requestFriend(myId, a.id());
		a.json.acceptFriend(a.id(), myId);
		a.push(PREFIX + "accept_friend", myId);
		FriendDBService friends = new FriendDBService(host.app);
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		assertTrue(TwoUsers.await(() -> events.getEventByFriendId((int) a.id()) != null, 5000));
		assertEquals(SchedulingType.FRIENDFB.getValue(), (int) events.getEventByFriendId((int) a.id()).type);
		assertNotNull(friends.getFriendByServerId(a.me.getId()));

		TwoUsers.Peer b = host.peer();
		UserMessageVO why = new UserMessageVO();
		why.setContent("不认识你");
		b.push(b.json.addUserMessage(why).getId() + " " + PREFIX + "reject_friend", myId);
		assertTrue(TwoUsers.await(() -> events.getEventByFriendId((int) b.id()) != null, 5000));
		assertEquals("不认识你", events.getEventByFriendId((int) b.id()).des);

		a.push(PREFIX + "delete_friend", myId);
		assertTrue(TwoUsers.await(() -> friends.getFriendByServerId(a.me.getId()) == null, 5000));
	}

	/** A second request from the same user replaces the pending one, with its new message. */
	@Test
	public void secondRequestReplacesThePendingOne() {
		long myId = host.signUp();
		TwoUsers.Peer other = host.peer();
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		request(other, myId, "第一次");
		assertTrue(TwoUsers.await(() -> events.getEventByFriendId((int) other.id()) != null, 5000));
		request(other, myId, "第二次");
		assertTrue(TwoUsers.await(() -> "第二次".equals(events.getEventByFriendId((int) other.id()).des), 5000));
		assertEquals(1, events.getEventByType(SchedulingType.FRIENDINVITE.getValue()).size());
	}

	/** What I do on my other device (accept a request, delete a friend) is done here too. */
	@Test
	public void myOtherDeviceKeepsFriendsInStep() {
		long myId = host.signUp();
		new DaJsonServiceImpl().changePassword(myId, null, "pw");
		TwoUsers.Peer myPhone = host.device(myId, "pw");
		TwoUsers.Peer other = host.peer();
		request(other, myId, "你好");
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		FriendDBService friends = new FriendDBService(host.app);
		assertTrue(TwoUsers.await(() -> events.getEventByFriendId((int) other.id()) != null, 5000));

		myPhone.json.acceptFriend(myId, other.id());
		myPhone.push(other.id() + " " + PREFIX + "ACCEPT_FRIEND_FOR_SYNC", myId);
		assertTrue(TwoUsers.await(() -> friends.getFriendByServerId(other.me.getId()) != null
				&& events.getEventByFriendId((int) other.id()) == null, 5000));

		myPhone.push(other.id() + " " + PREFIX + "DELETE_FRIEND_FOR_SYNC", myId);
		assertTrue(TwoUsers.await(() -> friends.getFriendByServerId(other.me.getId()) == null, 5000));
	}

	/** A number in my address book that belongs to a user of the app becomes a suggestion; taking it sends a request. */
	@Test
	public void discoverFriendsInAddressBook() {
		long myId = host.signUp();
		TwoUsers.Peer other = host.peer();
		other.me.setPhoneNumber("13800138000");
		other.json.updateClient(other.me);
		TwoUsers.AddressBook.install("小红", "138 0013 8000");

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		host.runServices();
		host.runServices();
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		assertTrue(TwoUsers.await(() -> events.getContactTypeByContactId((int) other.id()) != null, 5000));
		SchedulingEvent found = events.getContactTypeByContactId((int) other.id());
		assertEquals(SchedulingType.CONTACT.getValue(), (int) found.type);
		assertTrue(found.title, found.title.contains("小红"));

		openMessages(main);
		View add = messageButton(main, found.title, R.id.txt_item_untreated_deny);
		assertEquals("接受", ((TextView) add).getText().toString());
		add.performClick();
		assertTrue(TwoUsers.await(() -> other.heard(PREFIX + "request_friend") != null, 5000));
		assertEquals(myId, other.heard(PREFIX + "request_friend").getLongExtra("friendsid", -1));
	}

	/** A suggested friend's photo stays with the message when I ignore it in the main list. */
	@Test
	public void ignoringASuggestedFriendKeepsTheirPhoto() {
		host.signUp();
		SchedulingEventDBService events = new SchedulingEventDBService(host.app);
		SchedulingEvent found = new SchedulingEvent();
		found.title = "通讯录里的小红也在用贴心提醒";
		found.contactId = 4242;
		found.state = SchedulingState.DEFAULT.getValue();
		found.type = SchedulingType.CONTACT.getValue();
		found.photoUri = "http://example.com/photo/4242.png";
		events.addEvent(found);
		assertEquals(found.photoUri, events.getAllUnreadEvent().get(0).photoUri);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		openMessages(main);
		messageButton(main, found.title, R.id.txt_item_untreated_sure).performClick();
		assertTrue(events.getAllUnreadEvent().isEmpty());
		assertEquals(found.photoUri, events.getContactTypeByContactId(4242).photoUri);
	}

	/** Expands the main list's message row, as a tap on it does. */
	private static void openMessages(MainActivity main) {
		Host.waitFor(() -> messageRow(main) != null, 5000); // the row comes with the list's next refresh
		View row = messageRow(main);
		if (row == null) {
			throw new AssertionError("no message row");
		}
		row.performClick();
		Host.settle(300);
	}

	private static View messageRow(MainActivity main) {
		Task messages = new TaskService(main).getTaskByTaskMolds(TaskMolds.MESSAGE.getValue());
		for (View v : all(main.getWindow().getDecorView())) {
			if (messages != null && v.getId() == R.id.storkeLayout && Long.valueOf(messages.taskId).equals(v.getTag())) {
				return v;
			}
		}
		return null;
	}

	private static List<View> all(View v) {
		List<View> out = new ArrayList<>();
		out.add(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}
}
