/*
 * Reads images from the device's external media store and builds small thumbnails.
 * getImageInfoList walks the images newest first and reads each file's pixel size by decoding only
 * its header. It skips images smaller than the requested width or height and hands each remaining
 * one to a callback as an ImageInfo, stopping when the callback returns true. getImageThumbnai
 * fetches the store's micro thumbnail for one image id, and fetches it again downsampled if it is
 * over 200 pixels on a side.
 */
package com.dalbemex.danke.reminder.service;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.net.Uri;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.Images.Thumbnails;
import android.util.Log;

import com.dalbemex.danke.reminder.model.ImageInfo;
import com.dalbemex.danke.reminder.util.DBUtil;

public class ImageManager {
	
	public interface LoadImageCallback {
		/**
		 * 
		 * @param image
		 * @return
		 *	Return true if it's over here.
		 */
		public boolean onLoadImageInfo(ImageInfo image);
	}

	/**
	 * Every file is decoded for its bounds on the caller's thread, so the time grows with the
	 * number of images. The elapsed seconds are logged at the end.
	 */
	public static void getImageInfoList(Context context, LoadImageCallback callback,int width,int height) {
		long t1 = System.currentTimeMillis();
		Cursor cur = null;
		final String[] IMAGE_PROJECTION = new String[] {Media._ID,  
				Media.DATA,  
				Media.TITLE,  
				Media.DISPLAY_NAME,
				Media.MIME_TYPE,
				Media.BUCKET_ID,  
				Media.BUCKET_DISPLAY_NAME, 
				Media.SIZE,
				Media.DATE_ADDED,
				Media.DATE_MODIFIED,
				Media.ORIENTATION
		};//选自TAble的字段名。  
		String selection = null;//设定条件  
		String[] selectionArgs = null;
		String orderBy =  Media.DATE_ADDED + " desc";//默认排序  
		boolean brk = false;
		try {
			Uri mImageUri = Media.EXTERNAL_CONTENT_URI;  
			cur = context.getContentResolver().query(mImageUri, IMAGE_PROJECTION, selection, selectionArgs, orderBy);
			int colIDIndex = cur.getColumnIndex(Media._ID);
			int colDataIndex = cur.getColumnIndex(Media.DATA);
			int colTitleIndex = cur.getColumnIndex(Media.TITLE);
			int colDispNameIndex = cur.getColumnIndex(Media.DISPLAY_NAME);
			int colMiEoTypelnIndex = cur.getColumnIndex(Media.MIME_TYPE);
			int colBucketIDIndex = cur.getColumnIndex(Media.BUCKET_ID);
			int colBucketDispNameIndex = cur.getColumnIndex(Media.BUCKET_DISPLAY_NAME);
			int colSizeIndex = cur.getColumnIndex(Media.SIZE);
			while (cur.moveToNext()) {
				long id = cur.getLong(colIDIndex);
				String data = cur.getString(colDataIndex);
				ImageSize imageSize = getImageSize(data);
				// An image is kept only when both sides meet the minimum. For a minimum of
				// 480x800, a 600x700 image is skipped.
				if(imageSize.width < width || imageSize.height < height) {
					continue;
				}
				String title = cur.getString(colTitleIndex);
				String displayName = cur.getString(colDispNameIndex);
				String mimeType = cur.getString(colMiEoTypelnIndex);
				long bucketId = cur.getLong(colBucketIDIndex);
				String bucketDisplayName = cur.getString(colBucketDispNameIndex);
				long size = cur.getLong(colSizeIndex);
				ImageInfo im = new ImageInfo();
				im.id = id;
				im.title = title;
				im.displayName = displayName;
				im.data = data;
				im.mimeType = mimeType;
				im.bucketId = bucketId;
				im.bucketDisplayName = bucketDisplayName;
				im.size = size;
				if(callback != null) {
					// A true return ends the scan after this image. With a null callback, every
					// row is still read and sized.
					if(callback.onLoadImageInfo(im)) {
						brk = true;
					}
				}
				if (brk) {
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			DBUtil.close(cur);
		}
		long t2 = System.currentTimeMillis();
		Log.v("cui", " difference:   "+((double)(t2-t1)/1000));
	}
	
	public static Bitmap getImageThumbnai(Context context,long imageId) {
		Bitmap thumbnail = null;
		try {
			thumbnail = Thumbnails.getThumbnail(context.getContentResolver(), imageId, Thumbnails.MICRO_KIND,
					null);
			if(thumbnail != null) {
				int w = thumbnail.getWidth();
				int h = thumbnail.getHeight();
				BitmapFactory.Options opt = new BitmapFactory.Options();
				int rate = 1;
				// Halves both sides until each fits within 200, doubling the sample rate each
				// time. For 512x384 this gives 256x192 and then 128x96, so the rate is 4.
				while (w > 200 || h > 200) {
					w = w / 2;
					h = h / 2;
					rate *= 2;
				}
				if (rate > 1) {
					// The first bitmap is freed before the downsampled one replaces it. Any
					// exception makes the method return null.
					thumbnail.recycle();
					opt.inSampleSize = rate;
					thumbnail = Thumbnails.getThumbnail(context.getContentResolver(), imageId, Thumbnails.MICRO_KIND,
							opt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			thumbnail = null;
		}
		return thumbnail;
	}
	
	private static class ImageSize {
		int width = 0;
		int height = 0;
	}
	
	private static ImageSize getImageSize(String filePath) {
		ImageSize imageSize = new ImageSize();
		try {
			Options opt = new Options();
			opt.inJustDecodeBounds = true;
			// With inJustDecodeBounds no pixel memory is allocated; only outWidth and outHeight
			// are filled. If decoding throws, both sides stay 0.
			BitmapFactory.decodeFile(filePath, opt);
			imageSize.width = opt.outWidth;
			imageSize.height = opt.outHeight;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return imageSize;
	}
}
