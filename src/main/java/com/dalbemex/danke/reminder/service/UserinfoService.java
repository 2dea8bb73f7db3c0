/*
 * Background Android service that keeps contact-derived scheduling events in line with the phone's
 * address book. onCreate sets up shared helpers, runs one sync at once and schedules a daily
 * repeating broadcast, and a receiver registered in initParams turns each such broadcast into
 * another sync. Each sync runs on a thread pool and removes contact events whose number has left
 * the address book. If enabled, it then asks the server which contacts are clients and stores
 * events for new ones, and finally updates friend events and refreshes tasks. onDestroy stops the
 * pool, the receiver and the alarm.
 */
package com.dalbemex.danke.reminder.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.common.db.FriendDBService;
import com.dalbemex.danke.reminder.common.db.IFriendDBService;
import com.dalbemex.danke.reminder.common.db.SchedulingEventDBService;
import com.dalbemex.danke.reminder.common.db.TaskService;
import com.dalbemex.danke.reminder.enums.SchedulingState;
import com.dalbemex.danke.reminder.enums.SchedulingType;
import com.dalbemex.danke.reminder.json.DaJsonServiceImpl;
import com.dalbemex.danke.reminder.json.IDaJsonService;
import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.model.SchedulingEvent;
import com.dalbemex.danke.reminder.util.AccountUtil;
import com.dalbemex.danke.reminder.util.ContactUtils;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.StringUtil;
import com.dalbemex.dankeassistant.server.json.vo.ClientVO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UserinfoService extends Service {

	private ContentResolver mResolver;

	private final String[] LOAD_PHONE_PROJECTION = new String[] { Phone.NUMBER };

	private List<ClientVO> contactFriendList;

	private ExecutorService executorService;

	private Context mContext;

	private IDaJsonService jsonService;

	/**
	 * Read once in initParams from the stored user record, so a change to that setting takes
	 * effect only when the service is created again.
	 */
	private boolean isSyncContactFriend;

	private IFriendDBService friendService;

	private SchedulingEventDBService schDbService;

	@Override
	public void onCreate() {
		super.onCreate();
		// initParams must run first, because the sync and the alarm use the context, executor and
		// database services it creates.
		initParams();
		syncContactFriend();
		initContactFriendSyncAlarm();
	}

	private void initContactFriendSyncAlarm() {
		// One day in milliseconds (86,400,000). It is used as the repeat interval and to move a
		// start time that has passed to the next day.
		long hourPerMillis = 24*60*60*1000;
		int hour = getResources().getInteger(R.integer.sync_contact_friend_time_of_day);
		Calendar contactClientSyncCalendar = Calendar.getInstance();
		contactClientSyncCalendar.set(Calendar.HOUR_OF_DAY, hour);
		contactClientSyncCalendar.set(Calendar.MINUTE, 0);
		contactClientSyncCalendar.set(Calendar.SECOND, 0);
		Intent intentAlarm = new Intent("com.dalbemex.danke.reminder.receiver.RefreshContactClientReceiver.INTENT_REFRESH_CONTACT_CLIENT");
		PendingIntent contactClientSyncSender = PendingIntent.getBroadcast(mContext, 0,
				intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager contactClientSyncAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
		// If today's trigger time is still ahead, the first broadcast comes today; otherwise it
		// comes tomorrow. With a resource value of 3 and a current time of 10:00, it first fires
		// at 03:00 the next day and then every 24 hours.
		if(Calendar.getInstance().before(contactClientSyncCalendar)) {
			contactClientSyncAlarmManager.setRepeating(AlarmManager.RTC, contactClientSyncCalendar.getTimeInMillis(),
					hourPerMillis, contactClientSyncSender);
		}else {
			contactClientSyncAlarmManager.setRepeating(AlarmManager.RTC, contactClientSyncCalendar.getTimeInMillis()+hourPerMillis,
					hourPerMillis, contactClientSyncSender);
		}
	}
	
	/**
	 * Registered in initParams, so alarm broadcasts start a sync only while this service is alive.
	 */
	private BroadcastReceiver syncContactClientReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.dalbemex.danke.reminder.receiver.RefreshContactClientReceiver.INTENT_REFRESH_CONTACT_CLIENT")) {
				syncContactFriend();
			}
		}
	};

	/**
	 * Keeps only numbers that pass ContactUtils.isPhoneNumber, with dashes and spaces removed, so
	 * "138-0000 1111" becomes "13800001111". The set merges duplicates, and it is empty when the
	 * query fails.
	 */
	private Set<String> loadContactList() {
		Set<String> phoneList = new HashSet<String>();
		Cursor phoneCursor = null;
		try {
			phoneCursor = mResolver.query(Phone.CONTENT_URI,
					LOAD_PHONE_PROJECTION, null, null, null);
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					String phoneNumber = phoneCursor.getString(0);
					if (ContactUtils.isPhoneNumber(phoneNumber)) {
						phoneNumber = phoneNumber.replace("-", "").replace(" ","");
						phoneList.add(phoneNumber);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(phoneCursor);
		}
		return phoneList;
	}

	/**
	 * Unlike loadContactList, keeps every raw number, unfiltered and with duplicates, because
	 * getContactName looks names up by the stored form.
	 */
	private ArrayList<String> getPhoneNumber() {
		Cursor phoneCursor = null;
		ArrayList<String> AllPhoneNumbList = new ArrayList<String>();
		try {
			phoneCursor = mResolver.query(Phone.CONTENT_URI,
					LOAD_PHONE_PROJECTION, null, null, null);
			if (phoneCursor != null) {
				while (phoneCursor.moveToNext()) {
					String phoneNumb = phoneCursor.getString(0);
					AllPhoneNumbList.add(phoneNumb);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(phoneCursor);
		}
		return AllPhoneNumbList;
	}

	private HashMap<String, String> getContactName() {

		ArrayList<String> contactPhoneNunmList = getPhoneNumber();
		HashMap<String, String> phoneNumNameMap = new HashMap<String, String>();
		for (String numberString : contactPhoneNunmList) {
			// The name lookup uses the raw number, which matches the stored column. Only the map
			// key is normalised, so it matches the numbers sent to the server.
			String name = getContactNameByPhone(numberString);
			numberString = numberString.replace("-", "").replace(" ","");
			phoneNumNameMap.put(numberString, name);
		}
		return phoneNumNameMap;
	}

	/**
	 * Runs on the executor, off the main thread. It drops contact events whose number left the
	 * address book. Only when isSyncContactFriend is set does it ask the server about the remaining
	 * numbers and add events for new clients. Then it refreshes friend events and tasks.
	 */
	private void syncContactFriend() {
		// The Thread is never started. It is passed to the executor as a Runnable and runs on a
		// pool thread, so two syncs can run at the same time.
		Thread t = new Thread() {
			public void run() {
				Set<String> phoneList = loadContactList();
				String myPhoneNumber = AccountUtil.getPhoneNumber(mContext);
				if (StringUtil.isNotNullOrEmpty(myPhoneNumber)) {
					// The user's own number is removed so it is not sent to the server. The match
					// is exact, so that number must already be in the normalised form.
					phoneList.remove(myPhoneNumber);
				}

				ArrayList<SchedulingEvent> contactEvents = schDbService
						.getEventByType(SchedulingType.CONTACT.getValue());
				for (SchedulingEvent Event : contactEvents) {
					// For contact events, des holds the client's phone number (set below), so an
					// event whose number is missing from the set is deleted.
					if(!phoneList.contains(Event.des)) {
						schDbService.delEventByPhoneNumber(Event.des);
					}
				}

				HashMap<String, String> phoneNumNameMap = getContactName();

				if (isSyncContactFriend && phoneList.size() > 0) {
					contactFriendList = jsonService.getClientsByPhones(new ArrayList<String>(
							phoneList));
					if (contactFriendList != null && phoneList.size() > 0) {
						boolean isContactClientUpdate = false;
						for (ClientVO client : contactFriendList) {
							// Set for every list entry, even null entries or clients that already
							// have an event. The refresh broadcast therefore goes out whenever the
							// server returns a non-empty list.
							isContactClientUpdate = true;
							SchedulingEvent schedulingEvent = new SchedulingEvent();
							if (client != null) {
								schedulingEvent.title = mContext.getString(
												R.string.contact_friend_scheduling_event_title,
												getNamebyPhoneNumber(
														phoneNumNameMap,
														client.getPhoneNumber()), client.getName(),
												client.getId());
								schedulingEvent.contactId = Integer
										.valueOf(client.getId());
								schedulingEvent.state = SchedulingState.DEFAULT
												.getValue();
								schedulingEvent.type = SchedulingType.CONTACT
										.getValue();
								schedulingEvent.userName = client.getName();
								schedulingEvent.des = client.getPhoneNumber();
								// Deduplicates by client id, so a client that already has a
								// contact event is not added again.
								if(schDbService.getContactTypeByContactId(schedulingEvent.contactId) == null) {
									schDbService.addEvent(schedulingEvent);
								}
							}
						}
						if (isContactClientUpdate) {
							Intent intent = new Intent();
							intent.setAction("com.dalbemex.danke.reminder.INTENT_REFRESH_CONTACT_FRIEND_ACTION");
							mContext.sendBroadcast(intent);
						}
					}
				}
				
				List<Friend> todoFriendList = friendService.getAllFriends();
				for(Friend friend:todoFriendList) {
					// Runs for every stored friend. A server id that does not parse as an int
					// throws out of this task, and refreshTasks is then not reached.
					schDbService.updateToAcceptByServerId(Integer.parseInt(friend.getServerId()));
				}
				TaskService.refreshTasks(mContext);
			};
		};
		executorService.execute(t);
	}

	private void initParams() {
		mContext = getApplicationContext();
		mResolver = mContext.getContentResolver();
		executorService = Executors.newFixedThreadPool(5);
		jsonService = new DaJsonServiceImpl ();
		friendService = new FriendDBService(mContext);
		isSyncContactFriend = isContactFriendCommend();
		schDbService = new SchedulingEventDBService(mContext);
		registerReceiver(syncContactClientReceiver, new IntentFilter(
				"com.dalbemex.danke.reminder.receiver.RefreshContactClientReceiver.INTENT_REFRESH_CONTACT_CLIENT"));
	}

	/**
	 * True only when the current user's stored flag is exactly the string "true"; null or any
	 * other value gives false. The record for IFriendDBService.MEID must exist, since its getter
	 * is called directly.
	 */
	private boolean isContactFriendCommend() {
		// 是否同步通讯录好友
		boolean isSyncContactFriend = false;
		Friend currentUser = friendService
				.getFriendById(IFriendDBService.MEID);
		String isFriendRecommend = currentUser.getIsFriendRecommend();
		if (isFriendRecommend != null && isFriendRecommend.equals("true")) {
			isSyncContactFriend = true;
		}
		return isSyncContactFriend;
	}

	public UserinfoService() {
	}

	@Override
	public void onDestroy() {
		// shutdownNow interrupts a running sync and drops any queued ones. destroyAlarm runs
		// before mContext is cleared because it builds its PendingIntent from that context.
		executorService.shutdownNow();
		unregisterReceiver(syncContactClientReceiver);
		destroyAlarm();
		contactFriendList = null;
		binder = null;
		mResolver = null;
		mContext = null;
		super.onDestroy();
	}
	
	private void destroyAlarm() {
		// Uses the same action and request code 0 as initContactFriendSyncAlarm, so this
		// PendingIntent matches the scheduled one and cancel removes it.
		Intent intentAlarm = new Intent("com.dalbemex.danke.reminder.receiver.RefreshContactClientReceiver.INTENT_REFRESH_CONTACT_CLIENT");
		PendingIntent pIntent = PendingIntent.getBroadcast(mContext, 0,
				intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(pIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Declares no methods, so a bound client can only hold the connection. After onDestroy, onBind
	 * returns null.
	 */
	public class MyBind extends Binder {
	}

	private IBinder binder = new MyBind();

	/**
	 * Matches data1, the number column, exactly against the given form. Returns the first row's
	 * display name, or null when no row matches.
	 */
	private String getContactNameByPhone(String phone) {
		String strPhoneNumber = null;
		ContentResolver cr = getContentResolver();
		Cursor cursor = cr.query(Phone.CONTENT_URI, new String[] {
				Phone.DISPLAY_NAME }, "data1 = ?", new String[] { phone }, null);
		if (cursor.moveToNext()) {
			strPhoneNumber = cursor.getString(cursor
					.getColumnIndex(Phone.DISPLAY_NAME));
		}
		cursor.close();
		return strPhoneNumber;
	}

	/**
	 * Scans the keys for an exact match and returns its name. Returns null when the server's
	 * number is not a key in the same normalised form, and that null is then passed to the event
	 * title format.
	 */
	private String getNamebyPhoneNumber(HashMap<String, String> phoneNumNameMap, String phoneNumebr) {
		Iterator<String> iters = phoneNumNameMap.keySet().iterator();
		while(iters.hasNext()) {
			String phoneString = (String)iters.next();
			if(phoneString.equals(phoneNumebr)){
				String nameString = phoneNumNameMap.get(phoneNumebr);
				return nameString;
			}
		}
		return null;
	}
}
