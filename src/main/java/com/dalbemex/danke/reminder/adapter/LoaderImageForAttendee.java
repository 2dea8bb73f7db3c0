package com.dalbemex.danke.reminder.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.enums.AttendeeType;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.util.FileUtil;
import com.dalbemex.danke.reminder.util.PhotoUtil;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Loads attendee photos off the UI thread and caches them per Attendee. UI-thread message 1 starts
 * a load round and message 2 means photos are ready. A HandlerThread does the actual reads.
 */
public class LoaderImageForAttendee implements Handler.Callback{

	private static final String[] EMPTY_STRING_ARRAY = new String[0];

	/**
	 * Lookups go through Attendee equality, so an equal Attendee object hits the same entry. The
	 * map is read and written by both the UI thread and the loader thread.
	 */
	private final ConcurrentHashMap<Attendee, BitmapHolder> mBitmapCache = new ConcurrentHashMap<Attendee, BitmapHolder>();

	/**
	 * Holds the cached bitmaps and the loading status.
	 */
	private static class BitmapHolder {
		// 0 = not loaded, 1 = loading, 2 = loaded
		volatile int state;
		SoftReference<Bitmap> bitmapRef;
	}

	/**
	 * A map from ImageView to the corresponding photo ID. Please note that this
	 * photo ID may change before the photo loading request is started.
	 */
	private final ConcurrentHashMap<ImageView, Attendee> mPendingRequests = new ConcurrentHashMap<ImageView, Attendee>();
	private final Context mContext;
	/**
	 * Handler for messages sent to the UI thread.
	 */
	private final Handler mMainThreadHandler = new Handler(this);
	/**
	 * Thread responsible for loading photos. Created upon the first request.
	 */
	private LoaderThread mLoaderThread;
	/**
	 * Whether a loading request has been sent and not yet handled.
	 */
	private boolean mLoadingRequested;
	/**
	 * Whether the adapter is paused.
	 */
	private boolean mPaused;
	private final int mDefaultResourceId;

	public LoaderImageForAttendee(Context context, int defaultResourceId) {
		mDefaultResourceId = defaultResourceId;
		mContext = context;
	}

	/**
	 * Load photo into the supplied image view. If the photo is already
	 * cached, it is displayed immediately. Otherwise a request is sent to load
	 * the photo.
	 */
	public void loadPhoto(ImageView view, Attendee id) {
		if (id == null ) {
			// No photo is needed
			mPendingRequests.remove(view);
		} else {
			boolean loaded = loadCachedPhoto(view, id);
			if (loaded) {
				mPendingRequests.remove(view);
			} else {
				mPendingRequests.put(view, id);
				if (!mPaused) {
					// Send a request to start loading photos
					requestLoading();
				}
			}
		}
	}

	/**
	 * Checks if the photo is present in cache. If so, sets the photo on the
	 * view.
	 *
	 * @return false if the photo needs to be (re)loaded.
	 */
	private boolean loadCachedPhoto(ImageView view, Attendee id) {
		// A new holder starts in state 0 so the next load round picks it up. Attendees without a
		// holder are never queued.
		BitmapHolder holder = mBitmapCache.get(id);
		if (holder == null) {
			holder = new BitmapHolder();
			mBitmapCache.put(id, holder);
		} else if (holder.state == 2) {
			// State 2 with no reference means loading finished without a photo. Show the default
			// and report it done so it is not retried.
			if (holder.bitmapRef == null) {
				view.setImageResource(mDefaultResourceId);
				return true;
			} else {
				Bitmap bitmap = holder.bitmapRef.get();
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
					return true;
				} else {
					// The soft reference was cleared by the GC. Drop it and fall through to state
					// 0 so the photo is loaded again.
					holder.bitmapRef = null;
				}
			}
		}
		view.setImageResource(mDefaultResourceId);
		// Any state other than a usable 2, including 1 left over from a paused round, goes back to
		// 0 and is queued again.
		holder.state = 0;
		return false;
	}

	/** Stops loading images, kills the image loader thread and clears all caches. */
	public void stop() {
		pause();

		if (mLoaderThread != null) {
			mLoaderThread.quit();
			mLoaderThread = null;
		}

		mPendingRequests.clear();
		mBitmapCache.clear();
	}

	/**
	 * Temporarily stops loading photos.
	 */
	public void pause() {
		mPaused = true;
	}

	/**
	 * Sends a message to the UI handler to request photo loading.
	 */
	private void requestLoading() {
		// Repeated calls collapse into one pending message 1 until handleMessage clears the flag.
		if (!mLoadingRequested) {
			mLoadingRequested = true;
			mMainThreadHandler.sendEmptyMessage(1);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = true;
		switch (msg.what) {
		case 1:
			// loading requested
			mLoadingRequested = false;
			if (!mPaused) {
				if (mLoaderThread == null) {
					// The loader thread is created lazily, on the first unpaused request.
					mLoaderThread = new LoaderThread(mContext.getContentResolver());
					mLoaderThread.start();
				}
				mLoaderThread.requestLoading();
			}
			break;
			case 2:
				// photos loaded
				if (!mPaused) {
					processLoadedImages();
				}
				break;
			default:
				handled = false;
				break;
			}
		return handled;
	}
	
	private void processLoadedImages() {
		Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
		while (iterator.hasNext()) {
			ImageView view = iterator.next();
			Attendee id = mPendingRequests.get(view);
			boolean loaded = loadCachedPhoto(view, id);
			if (loaded) {
				iterator.remove();
			}
		}

		// Views whose photo is still missing start another round. These include views requested
		// while the thread was busy.
		if (!mPendingRequests.isEmpty()) {
			requestLoading();
		}
	}
	
	/**
	 * The thread that performs loading of photos.
	 */
	private class LoaderThread extends HandlerThread
			implements Handler.Callback {
		private Handler mLoaderThreadHandler;
		private final StringBuilder mStringBuilder = new StringBuilder();
		/**
		 * Ids of photos to be loaded.
		 */
		private final ArrayList<Attendee> mPhotoIds = new ArrayList<Attendee>();
		/**
		 * Ids of photos, which have been requested for loading.
		 */
		private final ArrayList<Attendee> mPhotoIdsAsStrings = new ArrayList<Attendee>();

		private final ContentResolver mResolver;

		public LoaderThread(ContentResolver resolver) {
			super("ContactPhotoLoader");
			mResolver = resolver;
		}

		/**
		 * Sends a message to this thread to load requested photos.
		 */
		public void requestLoading() {
			// getLooper() waits until the started thread has its looper, so the handler can be
			// built right after start().
			if (mLoaderThreadHandler == null) {
				mLoaderThreadHandler = new Handler(getLooper(), this);
			}
			mLoaderThreadHandler.sendEmptyMessage(0);
		}

		/**
		 * Receives the above message, loads photos and then sends a message to
		 * the main thread to process them.
		 */
		@Override
		public boolean handleMessage(Message msg) {
			loadPhotosFromDatabase();
			mMainThreadHandler.sendEmptyMessage(2);
			return true;
		}
		private void loadPhotosFromDatabase() {
			// Fills both lists with the same attendees and moves them to state 1, so a second
			// round does not queue them twice.
			obtainPhotoIdsToLoad(mPhotoIds, mPhotoIdsAsStrings);
			int count = mPhotoIds.size();
			if (count == 0) {
				return;
			}
			Attendee id;
			Bitmap bitmap = null;
			for (int i = 0; i < count; i++) {
				id = mPhotoIdsAsStrings.get(i);
				bitmap = loadThumbnaiDrawable(id);
				cacheBitmap(id, bitmap);
				mPhotoIds.remove(id);
			}

			// Remaining photos are cached without a bitmap.
			count = mPhotoIds.size();
			for (int i = 0; i < count; i++) {
				cacheBitmap(mPhotoIds.get(i), null);
			}

		}
		
	}
	/**
	 * Saves the photo in the cache.
	 */
	private void cacheBitmap(Attendee id, Bitmap bitmap) {
		// Results arriving while paused are dropped. Their holders stay at 1 until loadCachedPhoto
		// resets them.
		if (mPaused) {
			return;
		}
		BitmapHolder holder = mBitmapCache.get(id);
		if (holder == null) {
			holder = new BitmapHolder();
			mBitmapCache.put(id, holder);
		}
		// Marked loaded even with no bitmap, so a missing photo shows the default instead of being
		// requested forever.
		if (bitmap != null) {
			holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
		}
		holder.state = 2;
	}
	private void obtainPhotoIdsToLoad(ArrayList<Attendee> photoIds,
			ArrayList<Attendee> photoIdsAsStrings) {

		photoIds.clear();
		photoIdsAsStrings.clear();
		Iterator<Attendee> iterator = mPendingRequests.values().iterator();
		while (iterator.hasNext()) {
			Attendee id = iterator.next();
			BitmapHolder holder = mBitmapCache.get(id);
			// State 1 means the photo is already being loaded by an earlier round.
			if (holder != null && holder.state == 0) {
				holder.state = 1;
				photoIds.add(id);

				photoIdsAsStrings.add(id);

			}
		}
	}
	private Bitmap loadThumbnaiDrawable(Attendee obj) {
		Bitmap bitmap = null;
		// Address-book contacts are read through the contacts photo stream. Every other type goes
		// through PhotoUtil.
		if (obj.type==AttendeeType.CONTACT|| obj.type==AttendeeType.CONTACT_PHONENUMBER) {
			bitmap = loadSystemContactsPhoto(obj);
		} else {
			bitmap=PhotoUtil.getAttendeePhoto(mContext, obj);
		}
		return bitmap;
	}
	private Bitmap loadSystemContactsPhoto(Attendee attendee) {
		Bitmap returnBitmap=null;
		InputStream is=null;
		try {
			Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, attendee.contactId);
			is = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(),uri);
			if(is!=null){
				returnBitmap=BitmapFactory.decodeStream(is);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		} finally{
			FileUtil.close(is);
		}
		return returnBitmap;
 

	}
}
