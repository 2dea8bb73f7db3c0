package com.dalbemex.danke.reminder.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.dalbemex.danke.reminder.Host;
import com.dalbemex.danke.reminder.xmpp.client.XmppClient;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.FriendVO;
import com.dalbemex.dankeassistant.server.json.vo.SchedulePartnerVO;
import com.dalbemex.dankeassistant.server.json.vo.ScheduleVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.AppServer;

/** The app's own server client (DaJsonServiceImpl) and push client (XmppClient) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AppServerTest {
	private final IDaJsonService server = new DaJsonServiceImpl();

	@Before
	public void setUp() {
		Host.reset();
		AppServer.start();
	}

	/** A context that keeps the broadcasts one push client sends. */
	private static class Phone extends ContextWrapper {
		final List<Intent> received = Collections.synchronizedList(new ArrayList<Intent>());

		Phone() {
			super(RuntimeEnvironment.getApplication());
		}

		@Override
		public void sendBroadcast(Intent intent) {
			received.add(intent);
		}

		Intent last(String action) {
			synchronized (received) {
				for (int i = received.size() - 1; i >= 0; i--) {
					if (action.equals(received.get(i).getAction())) return received.get(i);
				}
			}
			return null;
		}
	}

	private static String device() {
		return "dev-" + System.nanoTime();
	}

	private ClientVO newClient(String device) {
		Result<ClientVO> r = server.createNewClient(device);
		assertEquals(0, r.errorCode);
		assertNotNull(r.t);
		return r.t;
	}

	private static long id(ClientVO c) {
		return Long.parseLong(c.getId());
	}

	private static XmppClient logIn(Phone phone, ClientVO c, String device) {
		XmppClient x = new XmppClient(phone, id(c), device);
		x.connect();
		// the flag turns just before the login broadcast goes out on the push thread
		Host.waitFor(() -> x.isLogined() && phone.last("com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGIN") != null, 2000);
		assertTrue("not logged in", x.isLogined());
		assertNotNull(phone.last("com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGIN"));
		return x;
	}

	private static Intent await(Phone phone, String action) {
		for (int i = 0; i < 100 && phone.last(action) == null; i++) Host.settle(20);
		return phone.last(action);
	}

	@Test
	public void clientIsCreatedForItsDevice() {
		String dev = device();
		assertEquals(Boolean.FALSE, server.clientIsExists(dev).t);
		ClientVO c = newClient(dev);
		assertEquals(Boolean.TRUE, server.clientIsExists(dev).t);
		assertEquals(c.getId(), server.getOldClient(dev).t.getId());
		assertEquals(c.getId(), server.getClientById(id(c)).getId());
	}

	@Test
	public void friendRequestOfOneUserIsAcceptedByTheOther() {
		ClientVO a = newClient(device()), b = newClient(device());
		assertTrue(server.getMyFriends(id(a)).isEmpty());
		// accepting with no request pending fails
		assertTrue(!server.acceptFriend(id(b), id(a)));

		assertTrue(server.requestFriend(id(a), id(b)));
		assertTrue(server.acceptFriend(id(b), id(a)));

		List<FriendVO> ofA = server.getMyFriends(id(a)), ofB = server.getMyFriends(id(b));
		assertEquals(1, ofA.size());
		assertEquals(b.getId(), ofA.get(0).getFriend().getId());
		assertEquals(1, ofB.size());
		assertEquals(a.getId(), ofB.get(0).getFriend().getId());
	}

	@Test
	public void scheduleAddedByOneIsFetchedByThePartner() {
		ClientVO a = newClient(device()), b = newClient(device());
		ScheduleVO s = new ScheduleVO();
		s.setOwnerId(a.getId());
		s.setSubject("周五一起去看电影");
		s.setStartTime(String.valueOf(System.currentTimeMillis() + 3600000L));
		SchedulePartnerVO p = new SchedulePartnerVO();
		p.setPartnerId(b.getId());
		s.setPartners(new ArrayList<SchedulePartnerVO>(Collections.singletonList(p)));
		ScheduleVO added = server.addSchedule(s);
		assertNotNull(added.getId());

		List<ScheduleVO> ofB = server.getMySchedule(id(b));
		assertEquals(1, ofB.size());
		assertEquals(added.getId(), ofB.get(0).getId());
		assertEquals("周五一起去看电影", server.getSchedule(Long.valueOf(added.getId())).getSubject());
		assertEquals(Long.valueOf(b.getId()), server.getSchedulePartners(Long.valueOf(added.getId())).getPartners().get(0).getPartnerId());
	}

	@Test
	public void commandOfOneLoggedInClientReachesTheOther() {
		String devA = device(), devB = device();
		ClientVO a = newClient(devA), b = newClient(devB);
		Phone phoneA = new Phone(), phoneB = new Phone();
		XmppClient xa = logIn(phoneA, a, devA);
		XmppClient xb = logIn(phoneB, b, devB);
		try {
			final AtomicBoolean sent = new AtomicBoolean();
			xa.broadcastCommand("s1", Collections.singletonList(id(b)),
					"77 com.dalbemex.danke.reminder.INTENT_SCHEDULE_ADD_SCHEDULE", () -> sent.set(true));

			Intent got = await(phoneB, "com.dalbemex.danke.reminder.INTENT_SCHEDULE_ADD_SCHEDULE");
			assertNotNull("command did not reach the other client", got);
			assertEquals(id(a), got.getLongExtra("friendsid", 0));
			assertEquals("77", got.getStringExtra("other_key"));
			assertTrue("sender got no feedback", sent.get());
			assertEquals(null, phoneA.last("com.dalbemex.danke.reminder.INTENT_SCHEDULE_ADD_SCHEDULE"));
		} finally {
			xa.disConnect();
			xb.disConnect();
		}
	}

	@Test
	public void commandToAnOfflineUserIsHeldUntilThatUserLogsIn() {
		String devA = device(), devB = device();
		ClientVO a = newClient(devA), b = newClient(devB);
		Phone phoneA = new Phone(), phoneB = new Phone();
		XmppClient xa = logIn(phoneA, a, devA);
		XmppClient xb = null;
		try {
			xa.broadcastCommand("s2", Collections.singletonList(id(b)),
					"78 com.dalbemex.danke.reminder.INTENT_SCHEDULE_UPDATE_SCHEDULE", null);
			Host.settle(200);
			xb = logIn(phoneB, b, devB);
			Intent got = await(phoneB, "com.dalbemex.danke.reminder.INTENT_SCHEDULE_UPDATE_SCHEDULE");
			assertNotNull("held command not delivered on login", got);
			assertEquals("78", got.getStringExtra("other_key"));
		} finally {
			xa.disConnect();
			if (xb != null) xb.disConnect();
		}
	}
}
