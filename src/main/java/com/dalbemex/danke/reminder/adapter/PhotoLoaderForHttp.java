/*
 * Loads friend photos on a background loader thread. loadPhoto stores the Friend in a shared
 * concurrent map and passes only its id to the base loader; the worker thread maps that id back to
 * the Friend and builds the bitmap with PhotoUtil.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.PhotoUtil;

import java.util.concurrent.ConcurrentHashMap;
import java.util.Map;

public class PhotoLoaderForHttp extends BasePhotoLoader {
	private Map<Integer, Friend> friendMap;
	private Context context;

	public PhotoLoaderForHttp(Context context, int defaultResourceId) {
		super(defaultResourceId);
		this.context = context;
		this.friendMap = new ConcurrentHashMap<Integer, Friend>();
	}

	public void loadPhoto(ImageView imageView, Friend friend) {
		if (friend != null) {
			// Stored before delegating so the entry exists when the worker looks up this id; a
			// later friend with the same id replaces it.
			this.friendMap.put(friend.getId(), friend);
			super.loadPhoto(imageView, friend.getId());
		}
	}

	@Override
	protected LoaderThread createLoadThread() {
		return new HttpLoaderThread("PhotoLoaderForHttp");
	}

	private class HttpLoaderThread extends LoaderThread {

		public HttpLoaderThread(String name) {
			super(name);
		}

		@Override
		public Bitmap loadPhoto(Object loadOption) {
			if (loadOption != null && loadOption instanceof Integer) {
				Integer friendId = (Integer) loadOption;
				if (friendMap.containsKey(friendId)) {
					Bitmap photoBitmap = PhotoUtil.getFriendPhotoProLocal(context, friendMap.get(friendId));
					return photoBitmap;
				}
			}
			return null;
		}
	}
}
