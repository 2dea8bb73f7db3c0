/*
 * Stores and reads friend records through the content provider at FriendDBProvider.CONTENT_URI,
 * mapping rows to Friend objects and back by reflection. Each name in FRIEND_COLUMNS is both a
 * column and a Friend field. Inserting and deleting a friend also touches attendee data. addFriend
 * reads the new row back and passes its server id and local id to AttendeeService. deleteFriend
 * removes the friend's attendee rows from the database directly and resets the attendee link to 0.
 * The row with _id 1 is left out by getAllFriends and kept by deleteAllFriend. createMe builds the
 * user's own record, inserts it, then records in Setting that it exists.
 */
package com.dalbemex.danke.reminder.common.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.AccountUtil;
import com.dalbemex.danke.reminder.util.DBUtil;
import com.dalbemex.danke.reminder.util.Setting;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FriendDBService implements IFriendDBService {

	private Context context;

	public FriendDBService(Context context) {
		this.context = context;
	}

	/**
	 * Gender is stored as the constant's name() text, so createMe writes "Male" into the gender
	 * column.
	 */
	public enum Gender {
		Male, Female
	};

	/**
	 * The position of each name matters. cursorToFriend reads index 0 (_id) and index 1 (version)
	 * as ints and every later column as a String. Each name must match a field declared on Friend,
	 * or the reflective copy throws and that column is silently skipped.
	 */
	private static final String[] FRIEND_COLUMNS = { "_id", "version",
			"server_id", "name", "phone_number",
			"gender", "photo_index", "photo_uri",
			"photo_local", "online", "placeLatitude",
			"placeLongitude", "last_location_time", "gmail_account",
			"sortkey", "pinyin", "isFriendRecommend",
			"isRecommendFromGmail", "weibo", "qq", };

	@Override
	public void addFriend(Friend friend, AttendeeService attendeeService) {
		if (friend == null)
			return;

		Uri uri = FriendDBProvider.CONTENT_URI;

		ContentValues values = new ContentValues();

		// Copy every column except _id from the friend's same-named field
		for (int i = 1; i < FRIEND_COLUMNS.length; i++) {
			String columnName = FRIEND_COLUMNS[i];
			try {
				// getDeclaredField finds only fields declared on Friend itself, not inherited
				// ones. Any reflection failure is printed, and that single column is left out of
				// the insert.
				Field field = friend.getClass().getDeclaredField(columnName);
				field.setAccessible(true);
				Object object = field.get(friend);
				// Null fields are omitted, so the provider's defaults apply to them. Non-null
				// values are stored as their toString text; for example, a version of 0 is written
				// as "0".
				if (object != null) {
					values.put(columnName, object.toString());
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

		}

		// insert returns the URI of the new row. Reading that row back yields the _id the provider
		// assigned, which AttendeeService needs.
		Uri friendUri = context.getContentResolver().insert(uri, values);
		Friend curFriend = getFriendByUri(friendUri);
		// The server id must be numeric here, because Long.valueOf throws on null or other text
		// after the row has already been inserted. createMe passes a null service, so this step is
		// skipped for the user's own record.
		if (curFriend != null && attendeeService != null)
			attendeeService.updateAttendeeFriend(Long.valueOf(curFriend.getServerId()), curFriend.getId().longValue());
	}

	/**
	 * A null cursor gives an empty list. The caller stays responsible for closing the cursor.
	 */
	private List<Friend> cursorToFriend(Cursor cursor) {
		List<Friend> friends = new ArrayList<Friend>();
		if (cursor == null) {
			return friends;
		}
		// Column indexes are looked up once per cursor rather than once per row. A column missing
		// from the cursor maps to -1.
		Map<String, Integer> columnIndex = new HashMap<String, Integer>();
		for (int i = 0; i < FRIEND_COLUMNS.length; i++) {
			String columnName = FRIEND_COLUMNS[i];
			Integer index = cursor.getColumnIndex(columnName);
			columnIndex.put(columnName, index);
		}

		while (cursor.moveToNext()) {
			int id = columnIndex.get("_id");
			Friend friend = new Friend();
			friend.setId(cursor.getInt(id));
			int version = columnIndex.get("version");
			friend.setVersion(cursor.getInt(version));

			// Remaining columns are stored as strings in same-named fields
			for (int i = 2; i < FRIEND_COLUMNS.length; i++) {
				String columnName = FRIEND_COLUMNS[i];
				// Each of these fields must be declared as String. Setting a String into a field
				// of another type throws, the exception is caught, and the field keeps its
				// default.
				String columnValue = cursor.getString(columnIndex.get(columnName));

				try {
					Field field = friend.getClass().getDeclaredField(columnName);
					field.setAccessible(true);
					field.set(friend, columnValue);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			friends.add(friend);
		}
		return friends;
	}

	@Override
	public List<Friend> getFriendsByName(String name) {
		Uri uri = FriendDBProvider.CONTENT_URI;
		List<Friend> friends = null;
		Cursor cursor = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("name");
			sb.append(" like ? or ");
			sb.append("pinyin");
			sb.append(" like ?");

			// Matches the text anywhere in either the name or the pinyin. For example, "li" finds
			// "Alice". Any % or _ characters in name also act as wildcards. If the query throws,
			// the method returns null rather than an empty list.
			String pattern = "%" + name + "%";
			cursor = context.getContentResolver().query(uri, FRIEND_COLUMNS, sb.toString(),
					new String[] { pattern, pattern }, null);
			friends = cursorToFriend(cursor);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}

		return friends;

	}

	@Override
	public void deleteFriend(Friend friend, AttendeeService attendeeService) {
		// Deletes the friend row through the provider, then deletes attendee rows straight from
		// the shared database, where friend_id holds the local _id.
		Uri uri = Uri.withAppendedPath(FriendDBProvider.CONTENT_URI, friend.getId().toString());
		context.getContentResolver().delete(uri, null, null);

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("friend_id");
		whereClause.append("=?");

		String whereArgs[] = new String[] { "" + friend.getId() };
		SQLiteDatabase db = DBOpenHelper.getInstance(context).getWritableDatabase();

		db.delete("attendee", whereClause.toString(), whereArgs);
		// The attendee link is reset only when the server id is all digits, so Long.valueOf cannot
		// throw here.
		if (friend.getServerId() != null && friend.getServerId().matches("^\\d+$"))
			attendeeService.updateAttendeeFriend(Long.valueOf(friend.getServerId()), 0L);
	}

	public void deleteAllFriend() {

		Uri uri = FriendDBProvider.CONTENT_URI;
		// Rows with _id up to 1 survive this delete, which keeps the row with _id 1.
		context.getContentResolver().delete(uri, "_id > ?", new String[] { "1" });
	}

	@Override
	public List<Friend> getAllFriends() {
		Uri uri = FriendDBProvider.CONTENT_URI;
		List<Friend> list = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver()
					.query(uri, FRIEND_COLUMNS, "_id > 1 ", null, null);
			list = cursorToFriend(cursor);

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}

		return list;
	}

	@Override
	public void updateFriend(Friend friend) {
		if (friend == null)
			return;

		// Unlike addFriend, every listed column is written, so a null getter stores NULL over the
		// old value. The row is chosen by the _id in the URI path, and _id itself is not changed.
		Uri uri = Uri.withAppendedPath(FriendDBProvider.CONTENT_URI, friend.getId().toString());

		ContentValues values = new ContentValues();

		values.put("gender", friend.getGender());
		values.put("gmail_account", friend.getGmailAccount());
		values.put("isFriendRecommend", friend.getIsFriendRecommend());
		values.put("isRecommendFromGmail", friend.getIsRecommendFromGmail());
		values.put("last_location_time", friend.getLastLocateTime());
		values.put("placeLatitude", friend.getLatitude());
		values.put("placeLongitude", friend.getLongitude());
		values.put("name", friend.getName());
		values.put("online", friend.getOnline());
		values.put("phone_number", friend.getPhoneNumber());
		values.put("photo_index", friend.getImageIndex());
		values.put("photo_local", friend.getPhotoLocal());
		values.put("photo_uri", friend.getPhotoUri());
		values.put("pinyin", friend.getPinyin());
		values.put("qq", friend.getQq());
		values.put("server_id", friend.getServerId());
		values.put("sortkey", friend.getSortkey());
		values.put("version", friend.getVersion());
		values.put("weibo", friend.getWeibo());

		context.getContentResolver().update(uri, values, null, null);
	}

	@Override
	public Friend getFriendById(Integer friendId) {
		Uri uri = Uri.withAppendedPath(FriendDBProvider.CONTENT_URI, friendId.toString());
		return getFriendByUri(uri);
	}

	private Friend getFriendByUri(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, FRIEND_COLUMNS, null, null, null);
			List<Friend> friends = cursorToFriend(cursor);

			// Returns null unless exactly one row matches; both zero rows and several rows give
			// null.
			if (friends.size() != 1)
				return null;
			return friends.get(0);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}

		return null;
	}

	@Override
	public Friend getFriendByServerId(String severId) {
		Uri uri = FriendDBProvider.CONTENT_URI;

		StringBuilder whereClause = new StringBuilder();
		whereClause.append("server_id");
		whereClause.append(" = ? ");
		Cursor cursor = null;

		try {
			cursor = context.getContentResolver().query(uri, FRIEND_COLUMNS, whereClause.toString(),
					new String[] { severId }, null);
			// If several rows share the server id, this returns whichever row the provider lists
			// first, since no sort order is given.
			List<Friend> friends = cursorToFriend(cursor);
			DBUtil.close(cursor);
			if (friends.size() < 1)
				return null;
			return friends.get(0);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cursor);
		}
		return null;
	}

	@Override
	public synchronized Friend createMe() {
		Friend me = createMe(context);
		addFriend(me, null);
		Setting.setIsCreateMe(context, true);
		return me;
	}

	public static Friend createMe(Context context) {
		Friend me = new Friend();

		me.setId(IFriendDBService.MEID);
		me.setGender(Gender.Male.name());
		me.setGmailAccount(null);
		me.setName(AccountUtil.createNickName());
		me.setPhoneNumber(AccountUtil.getPhoneNumber(context));
		me.setPinyin(me.getName());
		me.setIsFriendRecommend("true");
		me.setIsRecommendFromGmail("true");
		// Picks an avatar index from the remainder modulo 9. For example, nextInt giving -20 leads
		// to abs 20, then 20 % 9 = 2, so the index is "2".
		me.setImageIndex(String.valueOf(Math.abs(new Random().nextInt()) % 9));
		me.setVersion(0);

		// The sort key is the uppercased first letter of the pinyin (here the name) when it is A
		// to Z. For example, "anna" gives "A", while "7up" or an empty name falls through to "#".
		if (me.getPinyin().length() > 0) {
			char c = me.getPinyin().toUpperCase().charAt(0);
			if (c >= 'A' && c <= 'Z')
				me.setSortkey(new Character(c).toString());
		}
		if (me.getSortkey() == null)
			me.setSortkey("#");
		return me;
	}

}
