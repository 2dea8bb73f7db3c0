package com.dalbemex.danke.reminder.contact;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.adapter.BasePhotoLoader;
import com.dalbemex.danke.reminder.util.DBUtil;

/**
 * Loads contact photos by photo id (the contacts data row holding the photo) on the base loader's
 * worker thread.
 */
public class ContactPhotoLoader extends BasePhotoLoader {
    private final Context context;

    public ContactPhotoLoader(Context context, int defaultResourceId) {
        super(defaultResourceId);
        this.context = context;
    }

    /**
     * Photo id 0 means the contact has no photo: the default image is shown.
     */
    public void loadPhoto(ImageView view, int photoId) {
        super.loadPhoto(view, photoId == 0 ? null : Integer.valueOf(photoId));
    }

    @Override
    protected LoaderThread createLoadThread() {
        return new ContactLoaderThread();
    }

    private class ContactLoaderThread extends LoaderThread {

        public ContactLoaderThread() {
            super("ContactPhotoLoader");
        }

        @Override
        public Bitmap loadPhoto(Object photoId) {
            Cursor cursor = null;
            try {
                cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO},
                        ContactsContract.Data._ID + "=?", new String[]{photoId.toString()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    byte[] data = cursor.getBlob(0);
                    if (data != null) {
                        return BitmapFactory.decodeByteArray(data, 0, data.length);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                DBUtil.close(cursor);
            }
            return null;
        }
    }
}
