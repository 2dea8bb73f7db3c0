/*
 * Loads friend avatars into image views through BasePhotoLoader, keyed by the friend's server id.
 * loadPhoto stores the Friend under that id before queuing the key. The thread made by
 * createLoadThread looks the Friend up again and fetches its photo with
 * PhotoUtil.getFriendPhotoProHttp. The map is synchronized because loadPhoto writes it while the
 * loader thread reads it.
 */
package com.dalbemex.danke.reminder.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.dalbemex.danke.reminder.model.Friend;
import com.dalbemex.danke.reminder.util.PhotoUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class FriendSearchAdapterPhotoLoader extends BasePhotoLoader {
    private Context mContext;
    private Map<String,Friend> friendMap;

    public FriendSearchAdapterPhotoLoader(Context context, int defaultId) {
        super(defaultId);
        mContext = context;
        friendMap=Collections.synchronizedMap(new HashMap<String, Friend>());
    }

    public void loadPhoto(ImageView imageView,Friend f){
        // A null friend is ignored and nothing is queued.
        if(f!=null){
            friendMap.put(f.getServerId(),f);
            super.loadPhoto(imageView,f.getServerId());
        }
    }

    private class FriendPhotoLoadThread extends LoaderThread {

        public FriendPhotoLoadThread() {
            super("FriendSearchAdapterPhotoLoader");
        }

        @Override
        public Bitmap loadPhoto(Object key) {
            // Keys that are not Strings, or were never stored through loadPhoto, yield null.
            if(key instanceof String){
                String zid=(String)key;
                if(friendMap.containsKey(zid)){
                    return PhotoUtil.getFriendPhotoProHttp(mContext,friendMap.get(zid));
                }
            }
            return null;
        }
    }

    @Override
    protected LoaderThread createLoadThread() {
        return new FriendPhotoLoadThread();
    }
}
