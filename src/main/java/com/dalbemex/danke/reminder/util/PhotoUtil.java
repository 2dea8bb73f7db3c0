/*
 * Produces avatar bitmaps for friends and attendees, falling back to a bundled default image
 * whenever nothing better can be decoded. getAttendeePhoto hands off to getFriendPhotoProLocal
 * when the attendee has a friend. That method tries a stored local path, then a cached file named
 * by server id, then a download from the app server whose result it caches. getFriendPhotoProHttp
 * skips the cache and downloads each time. File reads and downloads all run on the calling thread.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.model.Attendee;
import com.dalbemex.danke.reminder.model.Friend;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

public class PhotoUtil {
	/**
	 * 获取默认头像，图片索引目前未使用
	 */
	public static Bitmap getBitmapByIndex(Context context,int intRes){
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.default_person_image);
		return bitmap;
	}
	
	/**
	 * 获取Attendee的头像。
	 * 可能读取文件或访问网络，应放到非UI线程中调用。
	 */
	public static Bitmap getAttendeePhoto(Context context,Attendee attendee){
		Bitmap photo = null;			
		if(attendee.friend!=null){
			photo = getFriendPhotoProLocal(context, attendee.friend);
		}else{
			if(attendee.serverId>0){
				// The cache file is named by the server id, with no extension, inside the friend
				// photo directory; getFriendPhotoProLocal writes to the same name.
				String photoPath = Config.getFriendPhotoPath()+File.separator+attendee.serverId+"";
				File file = new File(photoPath);
				// Missing or empty files, and files that fail to decode, fall through to the
				// default image.
				if(file.exists()&&file.length()>0){
					photo = BitmapFactory.decodeFile(photoPath);
					if(photo!=null){
						return photo;
					}
				}
				
			}
			photo = PhotoUtil.getBitmapByIndex(context, 0);
		}
		return photo;
	}
	
	/**
	 * 获取好友头像，优先使用本地缓存，下载后保存到本地
	 */
	public static Bitmap getFriendPhotoProLocal(Context context,Friend friend){
		Bitmap photo = null;		
		if(friend == null){
			photo = getBitmapByIndex(context,0);
		}else if(StringUtil.isNotNullOrEmpty(friend.getPhotoLocal())){
			photo = BitmapFactory.decodeFile(friend.getPhotoLocal()); 
			if(photo == null){
				photo = getBitmapByIndex(context,0);
			}
		}else if(StringUtil.isNotNullOrEmpty(friend.getImageIndex())){
			int intRes = Integer.valueOf(friend.getImageIndex());
			photo = getBitmapByIndex(context,intRes);
		}else{						
			if(StringUtil.isNotNullOrEmpty(friend.getPhotoUri())){
				// The cache path is computed before the existence check so the save below writes
				// to the same file.
				String photoPath = Config.getFriendPhotoPath()+File.separator+friend.getServerId()+"";
				File file = new File(photoPath);
				if(file.exists()&&file.length()>0){
					photo = BitmapFactory.decodeFile(photoPath);
				}else{
					URL myFileUrl =null ;  
				     
					String str = friend.getPhotoUri();  
					// The literal text "null" is treated the same as an absent URI.
					if(str!=null&&!str.toString().equals("")&&!str.toString().equalsIgnoreCase("null")){
						try {  
							// The URI is appended to a fixed server base, so it is expected to
							// begin with a slash, as in "/photo/7.jpg".
							myFileUrl = new URL("http://api.reminder.example:80/DaServer"+str.toString());  
			        	 
							InputStream in = myFileUrl.openStream();
							try {
								photo =BitmapFactory.decodeStream(in);
							} finally {
								in.close();
							}
						} catch (Exception e) {                              
							e.printStackTrace();  
						} 
					}
				}					
				
				// A bitmap from either the cache or the download is written back to the cache
				// path. A failed decode or download yields the default image, and nothing is
				// saved.
				if(photo != null){
					FileUtil.saveBitmap(photo, photoPath);
				}else{
					photo = getBitmapByIndex(context,0);
				}		 
			}else{
				photo = getBitmapByIndex(context,0);
			}			
		}
		return photo;
	}
	
	/**
	 * 获取好友头像，本地没有时直接从服务器下载
	 */
	public static Bitmap getFriendPhotoProHttp(Context context,Friend friend){
		Bitmap photo = null;		
		if(friend == null){
			photo = getBitmapByIndex(context,0);
		}else if(StringUtil.isNotNullOrEmpty(friend.getPhotoLocal())){
			photo = BitmapFactory.decodeFile(friend.getPhotoLocal()); 
			if(photo == null){
				photo = getBitmapByIndex(context,0);
			}
		}else{					
			// This method has no image-index branch and never reads or writes the cache, so every
			// call without a local path downloads again.
			if(StringUtil.isNotNullOrEmpty(friend.getPhotoUri())){				
				URL myFileUrl =null ;  				     
				String str = friend.getPhotoUri();  
				if(str!=null&&!str.toString().equals("")&&!str.toString().equalsIgnoreCase("null")){
					try {  
						myFileUrl = new URL("http://api.reminder.example:80/DaServer"+str.toString());  	        	 
						InputStream in = myFileUrl.openStream();
						try {
							photo = BitmapFactory.decodeStream(in);
						} finally {
							in.close();
						}
					} catch (Exception e) {                              
						e.printStackTrace();  
					} 
				}				
				if(photo == null){
					photo = getBitmapByIndex(context,0);
				}		 
			}else{
				photo = getBitmapByIndex(context,0);
			}			
		}
		return photo;
	}
}
