package com.dalbemex.danke.reminder.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.RemindContactService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.enums.GroupMode;
import com.dalbemex.danke.reminder.enums.TaskMolds;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.RemindContact;
import com.dalbemex.danke.reminder.model.Task;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ParticipantsTest {
	private Application app;

	@Before
	public void setUp() {
		Host.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** A task of the main list; creator 0 is the user, another id a friend who shared it. */
	private long addTask(String subject, long creator) {
		Task task = new Task();
		task.creator = creator;
		task.subject = subject;
		task.categoryId = 1;
		task.group = GroupMode.TODAY;
		task.molds = TaskMolds.INVITED.getValue();
		task.isNotifyed = true;
		task.creationTime = System.currentTimeMillis();
		return new TaskService(app).addTask(task).taskId;
	}

	/** The main list's row for the task, as the list shows it. */
	static View rowOf(MainActivity main, long taskId) {
		ListView list = main.returnList();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			View line = row.findViewById(R.id.storkeLayout);
			if (line != null && Long.valueOf(taskId).equals(line.getTag())) {
				return row;
			}
		}
		return null;
	}

	/** The phone's address book (the device's contacts provider): one contact with one number. */
	public static class AddressBook extends Host.Provider {

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(projection);
			if (uri.toString().startsWith(ContactsContract.CommonDataKinds.Phone.CONTENT_URI.toString())) {
				c.addRow(new Object[] {7, "老李", "LAO LI", 0, 71, 2, "13800000001"});
			} else if ("7".equals(args[0])) {
				c.addRow(new Object[] {"老李"});
			}
			return c;
		}
	}

	@Test
	public void choosesContactAndFriendAsParticipants() {
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		// the contacts page is offered only with a ready SIM card
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimState(TelephonyManager.SIM_STATE_READY);
		long id = addTask("聚餐", 0L);
		Friend friend = new Friend();
		friend.setName("小王");
		friend.setServerId("501");
		new FriendDBService(app).addFriend(friend, new AttendeeService(app));

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		View row = rowOf(main, id);
		assertNotNull(row);
		row.findViewById(R.id.storkeLayout).performClick();
		Host.settle(300);
		row = rowOf(main, id);
		row.findViewById(R.id.setInvite).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AttendeeActivity.class.getName(), started.getComponent().getClassName());

		// turned while open: the screen is built again, with both pages
		AttendeeActivity attendee = Robolectric.buildActivity(AttendeeActivity.class, started).setup().recreate().get();
		Host.settle(300);
		// the first pick is a phone contact, confirmed in the tip dialog
		attendee.findViewById(R.id.contact_TextView).performClick();
		ListView contacts = (ListView) attendee.findViewById(android.R.id.list);
		contacts.performItemClick(contacts.getChildAt(0), 0, contacts.getAdapter().getItemId(0));
		ShadowDialog.getLatestDialog().findViewById(R.id.text_tip_msg_center_item).performClick();
		// then a friend
		attendee.findViewById(R.id.friend_linear).performClick();
		GridView grid = (GridView) attendee.findViewById(R.id.gridview_friends);
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		attendee.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Host.settle(200);

		List<Attendee> chosen = new AttendeeService(app).getAttendeeByTaskId(id, false);
		assertEquals(2, chosen.size());
		List<RemindContact> invites = RemindContactService.queryContactByTaskId(id, app);
		assertEquals(1, invites.size());
		assertEquals("13800000001", invites.get(0).remind_contact_phone);
		assertTrue(invites.get(0).remind_contact_content.contains("聚餐"));
	}

	@Test
	public void viewsParticipantsAndCallsOrTextsThem() {
		Friend friend = new Friend();
		friend.setName("小张");
		friend.setServerId("900");
		friend.setPhoneNumber("13900000009");
		new FriendDBService(app).addFriend(friend, new AttendeeService(app));
		long id = addTask("小张邀请你打球", 900L);

		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Host.settle(300);
		rowOf(main, id).findViewById(R.id.storkeLayout).performClick();
		Host.settle(300);
		rowOf(main, id).findViewById(R.id.img_item_show_back_people).performClick();
		Intent started = shadowOf(main).getNextStartedActivity();
		assertEquals(AttendeeViewActivity.class.getName(), started.getComponent().getClassName());

		AttendeeViewActivity view = Robolectric.buildActivity(AttendeeViewActivity.class, started).setup().get();
		Host.settle(300);
		ListView people = (ListView) view.findViewById(R.id.animeListView);
		assertEquals(1, people.getAdapter().getCount());
		people.getChildAt(0).findViewById(R.id.participators_call).performClick();
		Intent call = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13900000009", call.getDataString());
		people.getChildAt(0).findViewById(R.id.participators_msg).performClick();
		Intent text = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, text.getAction());
		assertEquals("smsto:13900000009", text.getDataString());
	}

	/** Opened for a task that no longer exists, the participants screens (choosing, and the reminder's list) close without a crash. */
	@Test
	public void participantsOfAMissingTaskJustClose() {
		Intent open = new Intent(app, AttendeeActivity.class).putExtra("taskId", 999L);
		assertTrue(Robolectric.buildActivity(AttendeeActivity.class, open).setup().destroy().get().isFinishing());
		open = new Intent(app, PartiActivity.class).putExtra("taskId", 999L);
		assertTrue(Robolectric.buildActivity(PartiActivity.class, open).setup().destroy().get().isFinishing());
	}

	/** A partner who is not my friend, listed twice for the task, is one participant. */
	@Test
	public void partnerListedTwiceIsOneParticipant() {
		long id = addTask("爬山", 0L);
		List<Attendee> partners = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			Attendee partner = new Attendee();
			partner.name = "老周";
			partner.type = AttendeeType.OTHER;
			partner.serverId = 77;
			partners.add(partner);
		}
		new AttendeeService(app).createOrUpdateAttendee(id, partners);
		assertEquals(1, new AttendeeService(app).getAttendeeByTaskId(id, false).size());
	}
}
