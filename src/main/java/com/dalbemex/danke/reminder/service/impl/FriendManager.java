/*
 * Keeps local friends and friend-related scheduling events in step with friend broadcasts. The
 * constructor registers one receiver for every FriendActions string, guarded by a broadcast
 * permission. Each broadcast is handled on a new thread that picks the other client from the
 * intent extras and dispatches to the request, accept, reject, delete or sync handlers. Those
 * handlers upsert or delete friends through the friend DB service, add or remove FRIENDINVITE and
 * FRIENDFB events, refresh tasks and show notifications. destroy must be called to unregister the
 * receiver. Private helpers read phone numbers and display names from the device contacts.
 */
package com.dalbemex.danke.reminder.service.impl;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.provider.ContactsContract;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.AttendeeService;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.ISchedulingEvent;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.NoticeStatus;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.NotificationUtil;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;
import com.dalbemex.dankeassistant.server.json.vo.UserMessageVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class FriendManager {

	/**
	 * Kept so that unregisterReceiver removes the same instance that registerReceiver registered.
	 */
	private FriendManageReceiver friendManagerReciever;
	private IDaJsonService jsonService;
	private IFriendDBService friendService;
	private Context context;
	private AttendeeService attendeeService;
	private ISchedulingEvent eventService;
	/**
	 * Server id of this client. The *_FOR_SYNC actions are applied only when the broadcast's
	 * "friendsid" extra equals it.
	 */
	private Long clientServerId;

	/**
	 * Single-column projection, which is why getPhoneNumber reads column 0.
	 */
	private final String[] LOAD_PHONE_PROJECTION = { ContactsContract.CommonDataKinds.Phone.NUMBER };

	/**
	 * Each constant's index equals its ordinal (0 to 6), so getFriendActions(int) can index
	 * values() directly. The action string is the intent action that the receiver listens for.
	 */
	public static enum FriendActions {

		REQUEST_FRIEND(0, "com.dalbemex.danke.assistant.request_friend"),
		ACCEPT_FRIEND(1, "com.dalbemex.danke.assistant.accept_friend"),
		DELETE_FRIEND(2, "com.dalbemex.danke.assistant.delete_friend"),
		REJECT_FRIEND(3, "com.dalbemex.danke.assistant.reject_friend"),
		DELETE_FRIEND_FOR_SYNC(4,
				"com.dalbemex.danke.assistant.DELETE_FRIEND_FOR_SYNC"),
		ACCEPT_FRIEND_FOR_SYNC(5,
				"com.dalbemex.danke.assistant.ACCEPT_FRIEND_FOR_SYNC"),
		REJECT_FRIEND_FOR_SYNC(6,
				"com.dalbemex.danke.assistant.REJECT_FRIEND_FOR_SYNC");

		private FriendActions(final int index, final String action) {
			this.index = index;
			this.action = action;
		}

		public final int index;
		public final String action;

		/**
		 * Linear scan over all constants. An unknown or null action returns null, and the receiver
		 * then ignores the broadcast.
		 */
		public static FriendActions getFriendActions(final String action) {
			for (final FriendActions fa : FriendActions.values()) {
				if (fa.action.equals(action)) {
					return fa;
				}
			}
			return null;
		}

		/**
		 * Out-of-range indexes return null. For example, 7 gives null and 3 gives REJECT_FRIEND.
		 */
		public static FriendActions getFriendActions(final int index) {
			if (index >= 0 && index < FriendActions.values().length) {
				return FriendActions.values()[index];
			}
			return null;
		}

		@Override
		public String toString() {
			return action;
		}

	}

	/**
	 * The receiver is registered right away, so every constructed manager needs a matching destroy
	 * call.
	 */
	public FriendManager(final Context context, final Long clientServerId) {
		this.context = context;
		friendService = new FriendDBService(context);
		jsonService = new DaJsonServiceImpl();
		attendeeService = new AttendeeService(context);
		eventService = new SchedulingEventDBService(context);
		this.clientServerId = clientServerId;
		registerReceiver();
	}

	public void destroy() {
		unregisterReceiver();
		// The context is cleared only after unregistering, because unregisterReceiver still needs
		// it.
		context = null;
	}

	private class FriendManageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// The handlers call the JSON service and the database, so they run off the thread that
			// delivers onReceive.
			new Thread() {
				@Override
				public void run() {
					final String action = intent.getAction();
					final Intent sintent = new Intent();
					sintent.putExtras(intent.getExtras());
					// Defaults to -1 when the extra is absent. That value never passes the
					// oppositeId > 0 checks in addFriend and removeFriend.
					final Long oppositeId = intent.getLongExtra("friendsid", -1);
					// For request and reject this carries a user-message id. For the sync actions
					// it carries the friend's server id.
					String otherKey = intent.getStringExtra("other_key");
					final FriendActions friendAction = FriendActions.getFriendActions(action);
					ClientVO vo;
					if (friendAction != null) {
						switch (friendAction) {
						case REQUEST_FRIEND:
							vo = jsonService.getClientById(oppositeId);
							requestFriend(otherKey, vo);
							break;
						case ACCEPT_FRIEND:
							vo = jsonService.getClientById(oppositeId);
							acceptFriend(oppositeId, vo);
							break;
						case DELETE_FRIEND:
							removeFriend(oppositeId);
							break;
						case REJECT_FRIEND:
							vo = jsonService.getClientById(oppositeId);
							rejectFriend(otherKey, vo);
							break;
						case DELETE_FRIEND_FOR_SYNC:
							// For sync actions, friendsid names this client and other_key names
							// the friend. For example, friendsid 42 matching clientServerId 42
							// with other_key "7" calls removeFriend(7). A non-numeric key makes
							// Long.valueOf throw, which ends this worker thread.
							if (FriendManager.this.clientServerId.equals(oppositeId)) {
								String key = intent.getStringExtra("other_key");
								if (StringUtil.isNotNullOrEmpty(key)) {
									Long did = Long.valueOf(key);
									removeFriend(did);
								}
							}
							break;
						case ACCEPT_FRIEND_FOR_SYNC:
							if (FriendManager.this.clientServerId.equals(oppositeId)) {
								// Here other_key is parsed without the empty check that the delete
								// case uses.
								acceptFriendForSync(Long.valueOf(otherKey));
							}
							break;
						case REJECT_FRIEND_FOR_SYNC:
							if (FriendManager.this.clientServerId.equals(oppositeId)) {
								rejectFriendForSync(Long.valueOf(otherKey));
							}
							break;
						}
					}
				}
			}.start();
		}
	}

	/**
	 * The filter is built from values(), so any constant added to FriendActions is received
	 * automatically. Only senders holding the named permission are delivered.
	 */
	private void registerReceiver() {
		friendManagerReciever = new FriendManageReceiver();
		final IntentFilter filter = new IntentFilter();
		for (final FriendActions fa : FriendActions.values()) {
			filter.addAction(fa.action);
		}
		context.registerReceiver(friendManagerReciever, filter,
				"com.dalbemex.danke.reminder.permission.BROADCAST", null);
	}

	private void unregisterReceiver() {
		context.unregisterReceiver(friendManagerReciever);
	}

	/**
	 * Upsert keyed by the client's server id: a new Friend is inserted with the attendee service,
	 * and an existing one is overwritten and updated. It is synchronized so that two concurrent
	 * accept threads cannot both find no friend and insert twice.
	 */
	private synchronized void addFriend(final Long oppositeId) {
		if (oppositeId > 0) {
			final ClientVO vo = jsonService.getClientById(oppositeId);
			if (vo == null) {
				return;
			}
			Friend f = friendService.getFriendByServerId(vo.getId());
			if (f == null) {
				f = convertClientVO2Friend(vo);
				friendService.addFriend(f, attendeeService);
			} else {
				convertClientVO2Friend(f, vo);

				friendService.updateFriend(f);
			}
		}
	}

	/**
	 * Runs on another thread. It refetches the client and deletes by vo.getId(), so a failed
	 * server lookup leaves the local friend in place.
	 */
	private void removeFriend(final Long oppositeId) {
		if (oppositeId > 0) {
			new Thread() {
				@Override
				public void run() {
					final ClientVO vo = jsonService.getClientById(oppositeId);
					if (vo != null) {
						final Friend f = friendService.getFriendByServerId(vo.getId());
						if (f != null) {
							friendService.deleteFriend(f, attendeeService);
						}
					}
				}
			}.start();
		}
	}

	/**
	 * Mutates f in place and returns the same instance. Pinyin is overwritten only when the server
	 * sends one, and the sort key is its upper-cased first letter. For example, "zhang" gives "Z",
	 * and a null or empty pinyin gives "#".
	 */
	public static Friend convertClientVO2Friend(final Friend f, final ClientVO vo) {
		f.setGender(vo.getGender());
		f.setGmailAccount(vo.getGmailAccount());
		f.setImageIndex(vo.getImageIndex());
		f.setIsFriendRecommend(vo.getIsFriendRecommend());
		f.setIsRecommendFromGmail(vo.getIsRecommendFromGmail());
		f.setLastLocateTime(vo.getLastLocateTime());
		f.setLatitude(vo.getLatitude());
		f.setLongitude(vo.getLongitude());
		f.setName(vo.getName());
		f.setOnline(vo.getOnline());
		f.setPhoneNumber(vo.getPhoneNumber());
		f.setPhotoUri(vo.getPhotoUri());
		f.setVersion(Integer.valueOf(vo.getVersion()));
		f.setWeibo(vo.getWeibo());
		f.setQq(vo.getQq());
		if (vo.getPinyin() != null) {
			f.setPinyin(vo.getPinyin());
		}
		f.setServerId(vo.getId());
		if (f.getPinyin() != null && f.getPinyin().length() > 0) {
			f.setSortkey(f.getPinyin().substring(0, 1).toUpperCase());
		} else {
			f.setSortkey("#");
		}
		return f;
	}

	public static Friend convertClientVO2Friend(final ClientVO vo) {
		final Friend f = new Friend();
		return convertClientVO2Friend(f, vo);
	}

	/**
	 * addFriend does its own server lookup before this method records the FRIENDFB event. The
	 * event's friendId is the int parsed from the client's string id, and the other friend events
	 * use the same key.
	 */
	private void acceptFriend(final long oppositeId, final ClientVO vo) {
		this.addFriend(oppositeId);
		if (vo != null) {
			final int friendId = Integer.valueOf(vo.getId());
			final SchedulingEvent event = new SchedulingEvent();
			event.friendId = friendId;
			event.state = SchedulingState.DEFAULT.getValue();
			event.type = SchedulingType.FRIENDFB.getValue();
			event.title = context.getString(R.string.rmdr_friendfb_accept, vo.getName());
			event.userName = vo.getName();
			eventService.addEvent(event);
			TaskService.refreshTasks(context);
			NotificationUtil.showSystemNotice(context, NoticeStatus.FriendAccept.getValue());
		}
	}

	/**
	 * The user message is fetched and then deleted on the server whether or not the fetch returned
	 * it. Its content becomes the event description, which stays null when msgId is null.
	 */
	private void rejectFriend(final String msgId, final ClientVO vo) {
		String msg = null;
		if (msgId != null) {
			final Long umId = Long.valueOf(msgId);
			final UserMessageVO um = jsonService.getUserMessage(umId);
			jsonService.delUserMessage(umId);
			if (um != null) {
				msg = um.getContent();
			}
		}
		if (vo != null) {
			final int friendId = Integer.valueOf(vo.getId());
			final SchedulingEvent event = new SchedulingEvent();
			event.friendId = friendId;
			event.state = SchedulingState.DEFAULT.getValue();
			event.type = SchedulingType.FRIENDFB.getValue();
			event.title = context.getString(R.string.rmdr_friendfb_reject, vo.getName());
			event.userName = vo.getName();
			event.des = msg;
			eventService.addEvent(event);
			TaskService.refreshTasks(context);
			NotificationUtil.showSystemNotice(context, NoticeStatus.FriendReject.getValue());
		}
	}

	private void requestFriend(final String msgId, final ClientVO vo) {
		String msg = null;
		if (msgId != null) {
			final Long umId = Long.valueOf(msgId);
			final UserMessageVO um = jsonService.getUserMessage(umId);
			jsonService.delUserMessage(umId);
			if (um != null) {
				msg = um.getContent();
			}
		}
		if (vo != null) {
			final int friendId = Integer.valueOf(vo.getId());
			String content;
			// Keeps at most one pending invite per friend. A repeated request replaces the old
			// event, so the latest message is kept.
			if (eventService.getEventByFriendId(friendId) == null) {
				final SchedulingEvent event = new SchedulingEvent();
				event.friendId = friendId;
				event.state = SchedulingState.DEFAULT.getValue();
				event.type = SchedulingType.FRIENDINVITE.getValue();
				event.userName = vo.getName();
				event.title = context.getString(R.string.rmdr_friend_reqests_new, vo.getName());
				content = event.title;
				event.des = msg;
				eventService.addEvent(event);
				TaskService.refreshTasks(context);
			} else {
				final SchedulingEvent event = new SchedulingEvent();
				event.friendId = friendId;
				event.state = SchedulingState.DEFAULT.getValue();
				event.type = SchedulingType.FRIENDINVITE.getValue();
				event.userName = vo.getName();
				event.title = context.getString(R.string.rmdr_friend_reqests_new, vo.getName());
				content = event.title;
				event.des = msg;
				// updateEvent matches rows by contact_id, which friend events leave empty, so the
				// pending request is replaced instead.
				eventService.delEventById(eventService.getEventByFriendId(friendId).id);
				eventService.addEvent(event);
				TaskService.refreshTasks(context);
			}
			// Shown in both branches with the same title text.
			NotificationUtil.showAddFriend(context, vo.getName(), content);
		}
	}

	/**
	 * clientId is the friend's server id. It is upserted like addFriend but without
	 * synchronization. Afterwards, any pending event for that friend is removed, and tasks are
	 * refreshed only if one existed.
	 */
	private void acceptFriendForSync(final Long clientId) {
		final ClientVO vo = jsonService.getClientById(clientId);
		if (vo != null) {
			Friend f = friendService.getFriendByServerId(clientId.toString());
			if (f == null) {
				f = convertClientVO2Friend(vo);
				friendService.addFriend(f, attendeeService);
			} else {
				convertClientVO2Friend(f, vo);

				friendService.updateFriend(f);
			}
			final int friendId = Integer.valueOf(vo.getId());
			final SchedulingEvent se = eventService.getEventByFriendId(friendId);
			if (se != null) {
				eventService.delEventById(se.id);
				TaskService.refreshTasks(context);
			}
		}
	}

	/**
	 * Only the pending event is removed and the friend table is left alone. intValue matches the
	 * int friendId used when events are created.
	 */
	private void rejectFriendForSync(final Long clientId) {
		final SchedulingEvent se = eventService.getEventByFriendId(clientId.intValue());
		if (se != null) {
			eventService.delEventById(se.id);
			TaskService.refreshTasks(context);
		}
	}

	// 获取联系人姓名和联系人电话号码对应的集合

	private HashMap<String, String> getContactName(final Context mContext) {
		// Runs one name query per number, using the raw number, before stripping dashes and spaces
		// for the key. For example, "555-0100 22" becomes "555010022". Numbers that collapse to
		// the same key keep the last name seen.
		final ArrayList<String> lists = getPhoneNumber(mContext);
		String name;
		String number;
		final HashMap<String, String> maps = new HashMap<String, String>();
		for (final Iterator<String> iterator = lists.iterator(); iterator.hasNext();) {
			number = iterator.next();
			name = getContactNameByPhone(mContext, number);
			number = number.replace("-", "").replace(" ", "");
			maps.put(number, name);
		}
		return maps;
	}

	// 获取所有联系人电话号码

	private ArrayList<String> getPhoneNumber(final Context mContext) {
		final ArrayList<String> numbers = new ArrayList<String>();
		Cursor cursor = null;
		try {
			// Returns every phone row. A null cursor or an exception yields an empty or partial
			// list, and the cursor is closed in finally.
			cursor = mContext.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					LOAD_PHONE_PROJECTION, null, null, null);

			if (cursor != null) {

				while (cursor.moveToNext()) {

					final String number = cursor.getString(0);
					numbers.add(number);

				}
			}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}

		return numbers;
	}

	// 获取联系人姓名和电话号码对应的集合的辅助函数

	private String getContactNameByPhone(final Context mContext, final String phoneNumber) {
		// Exact match against the stored NUMBER format, so a stripped number may not match a
		// contact saved with dashes. Returns the first row's display name, or null if there is no
		// match.
		String contactName = null;

		final ContentResolver cr = mContext.getContentResolver();

		final Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME },
				ContactsContract.CommonDataKinds.Phone.NUMBER + " = ?", new String[] { phoneNumber },
				null);

		if (pCur.moveToNext()) {
			contactName = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
		}
		pCur.close();

		return contactName;
	}

	// 根据电话号码取得对应的姓名

	private String getNamebyPhoneNumber(final Context mContext, final String phoneNumber) {
		// Builds the map from the context field rather than mContext. phoneNumber must be in the
		// stripped form used for the keys, and the result is null when it is absent.
		String s = null;
		final HashMap<String, String> maps = getContactName(context);
		Iterator<String> iterator;
		for (iterator = maps.keySet().iterator(); iterator.hasNext();) {
			if (iterator.next().equals(phoneNumber)) {
				s = maps.get(phoneNumber);
				break;
			}
		}

		return s;
	}

}
