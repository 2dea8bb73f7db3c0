package com.dalbemex.danke.reminder.util.async;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

import com.dalbemex.danke.reminder.adapter.BasePhotoLoader;

/**
 * Loads the thumbnails of the photo picker grid by image id (MediaStore.Images) on the base
 * loader's worker thread.
 */
public class LoaderImageThumbnail extends BasePhotoLoader {
    private final Context context;

    public LoaderImageThumbnail(Context context, int defaultResourceId) {
        super(defaultResourceId);
        this.context = context;
    }

    @Override
    protected LoaderThread createLoadThread() {
        return new ThumbnailLoaderThread();
    }

    private class ThumbnailLoaderThread extends LoaderThread {

        public ThumbnailLoaderThread() {
            super("LoaderImageThumbnail");
        }

        @Override
        public Bitmap loadPhoto(Object imageId) {
            try {
                return MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        (Long) imageId, MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch (Throwable e) {
                e.printStackTrace();
                return null;
            }
        }
    }
}
