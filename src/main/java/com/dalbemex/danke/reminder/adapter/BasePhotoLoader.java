package com.dalbemex.danke.reminder.adapter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base class for loaders that load photos into image views on a worker thread.
 */
public abstract class BasePhotoLoader implements Handler.Callback {
    /**
     * Cache for bitmap image data. The key is the photo id, value is a holder
     * for either image or placeholder.
     * 加载到的内存里面Soft Reference原来的Reference比较大ConcurrentHashMap外加连接时候的安全性*
     */
    private final ConcurrentHashMap<Object, BitmapHolder> mBitmapCache =
        new ConcurrentHashMap<Object, BitmapHolder>();
    /**
     * Pending requests to load photos.
     */
    private final ConcurrentHashMap<ImageView, Object> mPendingRequests =
        new ConcurrentHashMap<ImageView, Object>();
    /**
     * Handler for messages sent to the UI thread.
     */
    private final Handler mMainThreadHandler = new Handler(this);
    /**
     * Thread responsible for loading photos. Created upon the first request.
     */
    private LoaderThread mLoaderThread;

    /**
     * Indicates whether the loader thread is requested, but doesn't exist yet.
     */
    private boolean mLoadingRequested;

    /**
     * Flag indicating that loading process has been paused.
     */
    private boolean mPaused;
    /**
     * Default image.
     * 当图片找不到的时候的默认ID这个是个固定值*
     */
    private final int mDefaultResourceId;

    /**
     * The default image is shown for null ids, for cache misses while loading, and for decodes
     * that returned null.
     */
    public BasePhotoLoader(int defaultResourceId) {
        mDefaultResourceId = defaultResourceId;
    }

    /**
     * Load photo into the supplied image view.  If the photo is already cached,
     * it is displayed immediately.  Otherwise a request is sent to load the photo.
     * 加载图片，先读缓存如果有的话就不加载直接读缓存上面会有图片马上加载*
     */
    public void loadPhoto(ImageView view, Object photoId) {
        // Remove any pending requests for the view
    	// 如果没取到图片加载默认的图片，同时内部变量移除*    
        if (photoId == null) {
            // Dropping the pending entry keeps processLoadedImages from later targeting this
            // reused view.
            view.setImageResource(mDefaultResourceId);
            mPendingRequests.remove(view);
        } else {
        	//先从内存中读
	        boolean loaded = loadCachedPhoto(view, photoId);
	        if (loaded) {
	        	//如果读取成功移除内部变量一体存在内部状态里面*
	            mPendingRequests.remove(view);
	        } else {
	        	//压入等待队列*
	            mPendingRequests.put(view, photoId);
	            // While paused, requests stay queued; resume() starts them.
	            if (!mPaused) {
	                // Send a request to start loading photos
	                requestLoading();
	            }
	        }
	        
        }
        
    }

    /**
     * Quits the worker and clears both maps. mPaused stays true, so later loadPhoto calls only
     * queue until resume().
     */
    public void stop() {
        pause();

        if (mLoaderThread != null) {
        	//工作线程关闭*
            mLoaderThread.quit();
            mLoaderThread = null;
        }
        
        mPendingRequests.clear();
        mBitmapCache.clear();
    }

    public void pause() {
        mPaused = true;
    }

    /**
     * Resumes loading process if it was paused.
     */
    public void resume() {
        mPaused = false;
        if (mPendingRequests.isEmpty()) {
            return;
        } else {
            requestLoading();
        }
    }

    /**
     * Handles messages in the main thread: loading requests and notifications
     * that images have been loaded.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MESSAGE_REQUEST_LOADING: {
                // Cleared first so that a new request can be posted while this one is being
                // handled.
                mLoadingRequested = false;
                if (!mPaused) {
                    // The worker thread is created lazily, on the main thread, at the first
                    // request.
                    if (mLoaderThread == null) {
                        mLoaderThread = createLoadThread();
                        mLoaderThread.start();
                    }
                    mLoaderThread.requestLoading();
                }
                return true;
            }

            case MESSAGE_PHOTOS_LOADED: {
                if (!mPaused) {
                    processLoadedImages();
                }
                return true;
            }

            case MESSAGE_PHOTO_LOADED: {
                if (!mPaused) {
                    Object v = msg.obj;
                    if (v instanceof ImageObjectPair){
                    	ImageObjectPair iop = (ImageObjectPair) v;
                     	processLoadedImage(iop.iv,iop.obj);
                    }    
                }
                return true;
            }
        }
        return false;
    }

    private class ImageObjectPair{
    	public ImageView iv;
    	public Object obj;
    }
    
    /**
     * Creates the loader thread.
     */
    protected abstract LoaderThread createLoadThread();
    
    /**
     * Shows one photo as soon as it is cached. The two-argument remove drops the pending entry
     * only if the view still maps to this id, so a newer request for a recycled view stays
     * pending.
     */
    private void processLoadedImage(ImageView iv, Object id){
    	 if(iv!=null && id.equals(mPendingRequests.get(iv))){
    	    boolean loaded = loadCachedPhoto(iv, id);
            if (loaded) {
                mPendingRequests.remove(iv, id);
            }  
    	 }
    }
    /**
     * Batch sweep after the worker finishes. Anything still pending, whether added during loading
     * or skipped, starts another round.
     */
    private void processLoadedImages() {
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView view = iterator.next();
            Object photoId = mPendingRequests.get(view);
            boolean loaded = loadCachedPhoto(view, photoId);
            if (loaded) {
               iterator.remove();
            } 
        }
        if (!mPendingRequests.isEmpty()) {
            requestLoading();
        }
    }

    /**
     * mLoadingRequested collapses repeated calls into one queued message until handleMessage
     * clears it.
     */
    private void requestLoading() {
        if (!mLoadingRequested) {
            mLoadingRequested = true;
            mMainThreadHandler.sendEmptyMessage(MESSAGE_REQUEST_LOADING);
        }
    }

    /**
     * Checks if the photo is present in cache.  If so, sets the photo on
     * the view.
     * 检查是否有缓存的东西，相当于是存储上面先得到然后放在下面执行*
     * @return false if the photo needs to be (re)loaded from the provider
     */
    private boolean loadCachedPhoto(ImageView view, Object photoId) {
        // Missing gets a new NEEDED holder. LOADED with a null ref means the decode returned null:
        // show the default and count it as loaded. LOADED whose soft reference was reclaimed falls
        // through to be reloaded.
        BitmapHolder holder = mBitmapCache.get(photoId);
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(photoId, holder);
        } else if (holder.state == BitmapHolder.LOADED) {
            if (holder.bitmapRef == null) {
                // The bitmap was cached but the decoding has failed for some reason
                view.setImageResource(mDefaultResourceId);
                return true;
            }
            Bitmap cachedBitmap = holder.bitmapRef.get();
            if (cachedBitmap != null) {
                view.setImageBitmap(cachedBitmap);
                return true;
            }
            holder.bitmapRef = null;
        }
        // Placeholder shown while the photo is loading.
        view.setImageResource(mDefaultResourceId);
        holder.state = BitmapHolder.NEEDED;
        return false;
    }

    /**
     * 得到所有图片加载的坐标，加载但未完成加载的就不会回显*
     * Obtains the list of photos to load.
     */
    private void obtainPhotoIdsToLoad(ArrayList<Object> photoIdsToLoad, ArrayList<Object> photoIdsToBack,Map<Object, ImageView> oimap) {
        // Runs on the loader thread while the main thread may still modify mPendingRequests.
        photoIdsToLoad.clear();
        photoIdsToBack.clear();
        oimap.clear();
        /*
         * Since the call is made from the loader thread, the map could be
         * changing during the iteration.  That's not really a problem:
         * ConcurrentHashMap will allow those changes to happen without throwing
         * exceptions.  Since we may miss some requests in the situation of
         * concurrent change, we will need to check the map again once loading
         * is complete.
         */
        Iterator<ImageView> iterator = mPendingRequests.keySet().iterator();
        while (iterator.hasNext()) {
            ImageView v = iterator.next();
            Object id = mPendingRequests.get(v);

            if(id==null){
            	 // The photo has already been loaded, so we can skip it
                continue;
            }else{
           	    //图片在内存中都只有ID所以回滚要回滚ID
	            BitmapHolder holder = mBitmapCache.get(id);
	            // Only NEEDED holders are claimed and moved to LOADING. An id requested by several
	            // views is therefore loaded once, and oimap keeps the first view met.
	            if (holder != null && holder.state == BitmapHolder.NEEDED) {
	                holder.state = BitmapHolder.LOADING;
	                photoIdsToLoad.add(id);
	                photoIdsToBack.add(id);
	                oimap.put(id, v);
	            }
            }
        }
    }

    /**
     * Store the supplied bitmap in cache.
     */
    private void cacheBitmap(Object photoId, Bitmap bitmap) {
        // While paused, results are discarded and the holder state is left unchanged.
        if (mPaused) {
            return;
        } 
        BitmapHolder holder = mBitmapCache.get(photoId);
        if (holder == null) {
            holder = new BitmapHolder();
            mBitmapCache.put(photoId, holder);
        }
        // A null bitmap still marks the holder LOADED, so loadCachedPhoto shows the default
        // instead of retrying. SoftReference lets the GC reclaim bitmaps, which are then reloaded
        // on demand.
        if (bitmap != null) {
            holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
        }
        holder.state = BitmapHolder.LOADED;
    }

    /**
     * Per-id state, moving NEEDED → LOADING → LOADED.
     */
    private static class BitmapHolder {
        final static int NEEDED = 0;
        final static int LOADING = 1;
        final static int LOADED = 2;

        volatile int state;
        SoftReference<Bitmap> bitmapRef;
    }

    /**
     * Worker thread that loads the pending photos.
     */
    public abstract class LoaderThread extends HandlerThread
            implements Handler.Callback {
    	//内部工作的线程*
        private Handler mLoaderThreadHandler;
        //图片组A*
        private final ArrayList<Object> mPhotoIds = new ArrayList<Object>();
        //图片组B*
        private final ArrayList<Object> mPhotoIdsBack = new ArrayList<Object>();
        //图片与视图的对应关系*
        private final Map<Object,ImageView> mPhotoViewMap = new HashMap<Object,ImageView>();

        public LoaderThread(String name) {
            super(name);
        }

        /**
         * Sends a message to this thread to load requested photos.
         */
        public void requestLoading() {
            // Created lazily because getLooper() needs the thread started. The main thread calls
            // this only after start().
            if (mLoaderThreadHandler == null) {
                mLoaderThreadHandler = new Handler(getLooper(), this);
            }
           	mLoaderThreadHandler.sendEmptyMessage(MESSAGE_LOAD_PHOTOS);
           
        }

        /**
         * Receives the above message, loads photos and then sends a message
         * to the main thread to process them.
         * 控制机制
         */
        @Override
        public boolean handleMessage(Message msg) {
            // Each message loads one batch, then asks the main thread to sweep the remaining
            // requests.
            loadPhotos();
            mMainThreadHandler.sendEmptyMessage(MESSAGE_PHOTOS_LOADED);
            return true;
        }

        /**
         * Subclasses will override this method to load the photo for the given id.
         */
        public abstract Bitmap loadPhoto(Object photoId);

        /**
         * Loads the pending photos and places them in the cache.
         */
        private void loadPhotos() {
            obtainPhotoIdsToLoad(mPhotoIds,mPhotoIdsBack,mPhotoViewMap);

            int count = mPhotoIds.size();
            if (count == 0) {
                // No photos to load.
                return;
            }
            
            Bitmap photo;
            for (int i = 0; i < count; i++) {
            	// Iterates over mPhotoIdsBack because mPhotoIds shrinks inside this loop.
            	Object id = mPhotoIdsBack.get(i);
                if(id==null){
                	Log.i("BBB", "CCC");
                }
                photo = loadPhoto(id);
 
                //解码加载图片
                cacheBitmap(id, photo);
                // Each handled id is removed here; ids left in mPhotoIds after the loop are marked
                // LOADED with no bitmap.
                mPhotoIds.remove(id);
                // Ask the UI thread to display it
                Message mMsg = mMainThreadHandler.obtainMessage();
                ImageObjectPair iop = new ImageObjectPair();
                mMsg.what = MESSAGE_PHOTO_LOADED;
                iop.iv = mPhotoViewMap.get(id);
                iop.obj = id;
                mMsg.obj = iop;
                mMainThreadHandler.sendMessage(mMsg);

            }
            count = mPhotoIds.size();
            for (int i = 0; i < count; i++) {
            	Object id = mPhotoIds.get(i);
                cacheBitmap(id, null);
            }
        }
    }
    /**
     * MESSAGE_LOAD_PHOTOS is handled on the loader thread; the other three on the main thread.
     */
    private static final int MESSAGE_LOAD_PHOTOS = 0;
    private static final int MESSAGE_REQUEST_LOADING = 1;
    private static final int MESSAGE_PHOTOS_LOADED = 2;
    private static final int MESSAGE_PHOTO_LOADED = 3;
}
