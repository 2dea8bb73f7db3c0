/*
 * Stores the app's settings and one-time flags in Android SharedPreferences, mostly in the
 * "remind_setting" file. Public getters and setters pass a fixed key to private getParam/setParam
 * overloads, and the overload used depends on the type of the default or value (boolean, long,
 * int, String). A missing key returns that getter's default. Every write uses commit(). A few
 * values live in their own files (screen_info, float_view_positionData, ring_vibrate_way,
 * birthday_time_value, remind_ring). Some getters migrate data on first read: the server id from
 * share_setting, the reminder ring from a list index, and the ring way from the legacy vibrate
 * mode.
 */
package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.config.Config;
import com.dalbemex.danke.reminder.model.RemindRing;
import com.dalbemex.danke.reminder.model.UserInfo;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Every member is static and each call opens the preference file by name through the given
 * Context, so the class itself holds no state between calls.
 */
public class Setting {
	
	
	  /**
	   * Reads the "is_old_uer" key exactly as spelled; an unset key counts as true.
	   */
	  public static boolean getIsOlder(Context context){
			return getParam(context,"is_old_uer", true);
		}

	  public  static void setIsOlder(Context context,boolean isOld){
			setParam(context, "is_old_uer", isOld);
		}
	  
	    /**
	     * An unset key counts as true.
	     */
	    public static boolean getIsOnLine(Context context){
			return getParam(context,"is_online_user", true);
		}

	  public  static void setIsOnLine(Context context,boolean newLine){
			setParam(context, "is_online_user", newLine);
		}
	  
	  /**
	   * The (long) cast on -1 selects the long overload, so the key is read with getLong; -1 means
	   * no id has been stored.
	   */
	  public static long getEmptyTaskId(Context context){
			return getParam(context, "empty_id", (long)-1);
		}

		public static void setEmptyTaskId(Context context, long taskId){
			setParam(context, "empty_id", taskId);
		}
	
	/**
	 * Defaults to false, unlike most first-run flags below, which default to true.
	 */
	public  static boolean getFirsr(Context context){
		return getParam(context,"first_open_view", false);
	}

	public  static void setFirst(Context context,boolean isfirst){
		setParam(context, "first_open_view", isfirst);
	}

	/**
	 * False until setNetIsOkShowInit stores true.
	 */
	public  static boolean getNetIsOkShowInit(Context context){
		return getParam(context,"net_is_ok_show_init", false);
	}

	public  static void setNetIsOkShowInit(Context context,boolean isfirst){
		setParam(context, "net_is_ok_show_init", isfirst);
	}

	
	/**
	 * Int flag with -1 meaning never stored; callers decide what other values mean.
	 */
	public  static int getIsOverTimeState(Context context){
		return getParam(context,"is_over_time", -1);
	}

	public  static void setIsOverTimeState(Context context,int isfirst){
		setParam(context, "is_over_time", isfirst);
	}
	
	/**
	 * The overload is chosen at compile time from the type of defaultValue, so a key must always
	 * be read with the same type it was written with, because SharedPreferences throws
	 * ClassCastException on a type mismatch.
	 */
	private static boolean getParam(Context context,String tagName,boolean defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		return sp.getBoolean(tagName, defaultValue);
	}
	private static void setParam(Context context,String tagName,boolean value) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(tagName,value);
		// commit() writes synchronously and returns a success flag, which is ignored here; on the
		// main thread it blocks until the disk write finishes.
		editor.commit();
	}
	/**
	 * Long variant, used for ids and millisecond timestamps.
	 */
	private static long getParam(Context context,String tagName,long defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		return sp.getLong(tagName, defaultValue);
	}
	private static void setParam(Context context,String tagName,long value) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(tagName, value);
		editor.commit();
	}
	/**
	 * Int variant; a literal int default such as -1 or 0 lands here rather than in the long
	 * overload.
	 */
	private static int getParam(Context context,String tagName,int defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		return sp.getInt(tagName, defaultValue);
	}

	/**
	 * Used only for the ring path and title, which both default to the empty string.
	 */
	private static String getParam(Context context,String tagName,String defaultValue) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		return sp.getString(tagName, defaultValue);
	}

	
	private static void setParam(Context context,String tagName,int value) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(tagName, value);
		editor.commit();
	}

	private static void setParam(Context context,String tagName,String value) {
		SharedPreferences sp = context.getSharedPreferences("remind_setting", context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(tagName, value);
		editor.commit();
	}


	/**
	 * Returns the stored server id, or 0 if there is none, boxed into a Long. Example:
	 * remind_setting has no id and share_setting holds 42, so 42 is written into remind_setting
	 * and returned, and later calls stop at the first read.
	 */
	public static Long getServerId(Context context) {
		long id = getParam(context, "server_id",0L);
		if(id == 0L) {
			// fall back to the id kept in the older "share_setting" preferences
			SharedPreferences sp = context.getSharedPreferences("share_setting", context.MODE_PRIVATE);
			id = sp.getLong("server_id",0L);
			// Only a positive id is copied over; a 0 or negative value is returned without being
			// saved.
			if(id > 0)
				setServerId(context, id);
		}
		return id;
	}


	/**
	 * False until setUserPass stores true.
	 */
	public static boolean getUserPass(Context context) {
		boolean id = getParam(context, "user_pass",false);
		return id;
	}

	public static void setUserPass(Context context, boolean pass) {
		setParam(context, "user_pass", pass);
	}

	public static void setServerId(Context context, long serverId) {
		setParam(context,"server_id", serverId);
	}



	/**
	 * The key has the same name as the preference file, but it is just a boolean entry inside it;
	 * the default is true.
	 */
	public static boolean getRemind(Context context) {
		return getParam(context, "remind_setting", true);
	}

	public static void setRemind(Context context, boolean isfirst) {
		setParam(context,"remind_setting", isfirst);
	}


	public static boolean getSyncPhotos(Context context) {
		return getParam(context, "sync_photos_setting", true);
	}

	public static void setSyncPhotos(Context context, boolean isfirst) {
		setParam(context,"sync_photos_setting", isfirst);
	}
	
	public static boolean getCallRemind(Context context) {
		return getParam(context, "call_remind_setting", true);
	}

	public static void setCallRemind(Context context, boolean isfirst) {
		setParam(context,"call_remind_setting", isfirst);
	}
	
	public static boolean getAddRemindByPull(Context context){
		return getParam(context,"add_remind_by_pull",true);
	}

	public static void setAddRemindByPull(Context context,boolean byPull){
		setParam(context, "add_remind_by_pull",byPull);
	}

	public static boolean getShakeCompleteTask(Context context){
		return getParam(context, "shake_complete_task", true);
	}

	public static void setShakeCompleteTask(Context context, boolean isShake){
		setParam(context,"shake_complete_task",isShake);
	}

	/**
	 * Unlike the other shake flag, this one defaults to false.
	 */
	public static boolean getShakeOverdueTask(Context context){
		return getParam(context,"shake_overdue_task",false);
	}

	public static void setShakeOverdueTask(Context context, boolean isShake){
		setParam(context,"shake_overdue_task",isShake);
	}

	/**
	 * Defaults to true when never set.
	 */
	public static boolean getNewRingingInSilent(Context context){
		return getParam(context,"ring_in_silent",true);
	}

	public static void setNewRingingInSilent(Context context, boolean ringInSilent){
		setParam(context,"ring_in_silent",ringInSilent);
	}

	/**
	 * Reads the "ring_be_extendable" key; defaults to true.
	 */
	public static boolean getNewRingRiseEnabled(Context context){
		return getParam(context,"ring_be_extendable",true);
	}

	public static void setNewRingRiseEnabled(Context context, boolean ringInSilent){
		setParam(context,"ring_be_extendable",ringInSilent);
	}

	/**
	 * Only reads the flag, which defaults to true; it stays true until setAndSetFirstMainDetail
	 * writes false.
	 */
	public static boolean getAndSetFirstMainDetail(Context context) {
		boolean ret = getParam(context, "first_main_detail",true);
		return ret;
	}
	public static void setAndSetFirstMainDetail(Context context) {
		setParam(context, "first_main_detail", false);
	}
	
	/**
	 * Read-and-clear: the first call returns true and writes false, so every later call returns
	 * false.
	 */
	public static boolean getFirstRunMainOpen(Context context) {
		boolean ret = getParam(context, "first_main_open",true);
		if(ret)
			setParam(context, "first_main_open", false);
		return ret;
	}

	/**
	 * Read only; the flag stays true until setFirstRunMainCloseToDelete writes false.
	 */
	public static boolean getFirstRunMainCloseToDelete(Context context) {
		boolean ret = getParam(context, "first_main_close_to_delete",true);
		return ret;
	}
	public static void setFirstRunMainCloseToDelete(Context context) {
		setParam(context, "first_main_close_to_delete", false);
	}

	/**
	 * Read only; setFirstRunMainCloseToFinsh clears it.
	 */
	public static boolean getFirstRunMainCloseToFinsh(Context context) {
		boolean ret = getParam(context, "first_main_close_to_finsh",true);
		return ret; 
	}
	
	/**
	 * Counter that starts at 1; callers store the updated count through the matching setter.
	 */
	public static int getSecondRunMainCloseToFinsh(Context context) {
		int ret = getParam(context, "second_run_finsh",1);
		return ret; 
	}
	public static void setSecondRunMainCloseToFinsh(Context context,int num) {
		setParam(context, "second_run_finsh", num);
	}

	/**
	 * Counter that starts at 1, like the one above.
	 */
	public static int getSecondRunMainOpen(Context context) {
		int ret = getParam(context, "second_run_open",1);
		return ret; 
	}
	public static void setSecondRunMainOpen(Context context,int num) {
		setParam(context, "second_run_open", num);
	}



	public static void setFirstRunMainCloseToFinsh(Context context) {
		setParam(context, "first_main_close_to_finsh", false);
	}

	/**
	 * True until setFirstRunMainRout writes false.
	 */
	public static boolean getFirstRunMainRoute(Context context) {
		boolean ret = getParam(context, "first_main_route",true);
		return ret;
	}
	public static void setFirstRunMainRout(Context context) {
		setParam(context, "first_main_route", false);
	}
	


	/**
	 * Same read-and-clear pattern as getFirstRunMainOpen: true only on the first call.
	 */
	public static boolean getAndSetFirstRunMainAdd(Context context) {
		boolean ret = getParam(context, "first_main_add",true);
		if(ret)
			setParam(context, "first_main_add", false);
		return ret;
	}

	/**
	 * Read-and-clear: true only on the first call, after which false is stored.
	 */
	public static boolean getAndSetFirstRunMapLocation(Context context) {
		boolean ret = getParam(context, "first_map_location",true);
		if(ret)
			setParam(context, "first_map_location", false);
		return ret;
		
	}
	
	/**
	 * Write-only here; no getter in this class reads "is_create_me".
	 */
	public static void setIsCreateMe(Context mContext, boolean value) {
		setParam(mContext, "is_create_me", value);
	}

	/**
	 * Stores the current wall-clock time in milliseconds as a long, so it must be read back with
	 * getLong.
	 */
	public static void setLastShowUpgradeNotification(Context mContext) {
		setParam(mContext, "last_show_upgrade_notification", new Date().getTime());
	}

	
	public static void setPopLockscreen(Context mContext,boolean pop) {
		setParam(mContext, "pop_remind_lockscreen", pop);
	}
	/**
	 * The caller supplies the default that is used when the flag was never stored.
	 */
	public static boolean getPopLockscreen(Context mContext,boolean pop) {
		return getParam(mContext, "pop_remind_lockscreen", pop);
	}

	/**
	 * Both sizes go through one editor, so they are committed in a single write.
	 */
	public static void setScreenSize(Context mContext, int width, int height) {
		SharedPreferences sp = mContext.getSharedPreferences("screen_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("screen_width", width);
		editor.putInt("screen_height", height);
		editor.commit();
	}
	public static void setStatusBarHeight(Context mContext,int statusBarHeight) {
		SharedPreferences sp = mContext.getSharedPreferences("screen_info", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("screen_status_bar", statusBarHeight);
		editor.commit();
	}
	/**
	 * Both coordinates are committed together to their own preference file.
	 */
	public static void setViewPosition(Context mContext,int positionX,int positionY) {
		SharedPreferences sharedata = mContext.getSharedPreferences("float_view_positionData", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedata.edit();
		editor.putInt("float_view_positionX", positionX);
		editor.putInt("float_view_positionY", positionY);
		editor.commit();
	}
	
	/**
	 * The caller's default is returned until setViewPosition has run.
	 */
	public static int getPositionX(Context mContext,int defaultValue) {
		return mContext.getSharedPreferences("float_view_positionData", Context.MODE_PRIVATE).getInt("float_view_positionX",defaultValue);
	}

	public static int getPositionY(Context mContext,int defaultValue) {
		return mContext.getSharedPreferences("float_view_positionData", Context.MODE_PRIVATE).getInt("float_view_positionY",defaultValue);
	}
	
	public static int getStatusBarHeight(Context mContext) {
		// -1 means the status bar height was never recorded.
		return mContext.getSharedPreferences("screen_info", Context.MODE_PRIVATE).getInt("screen_status_bar",-1);
	}
	
	public static int getScreenWidth(Context mContext) {
		return mContext.getSharedPreferences("screen_info", Context.MODE_PRIVATE).getInt("screen_width",-1);
	}
	
	public static int getScreenHeight(Context mContext) {
		return mContext.getSharedPreferences("screen_info", Context.MODE_PRIVATE).getInt("screen_height",-1);
	}
	
	/**
	 * Legacy ring/vibrate mode in its own file; getNewRingWay reads it to migrate, and -1 means
	 * unset.
	 */
	public static void setRingVibrate(Context mContext,int way) {
		SharedPreferences sp = mContext.getSharedPreferences("ring_vibrate_way", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt("ring_vibrate_way_name", way);
		editor.commit();
	}
	
	public static int getRingVibrate(Context mContext) {
		return mContext.getSharedPreferences("ring_vibrate_way", Context.MODE_PRIVATE).getInt("ring_vibrate_way_name", -1);
	}
	
	public static void setBirthdayTimeValue(Context mContext,long content) {
		SharedPreferences sp = mContext.getSharedPreferences("birthday_time_value", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong("birthday_time_content_value", content);
		editor.commit();
	}
	
	public static long getBirthdayTimeValue(Context mContext) {
		// Returns 0 when nothing has been stored.
		return mContext.getSharedPreferences("birthday_time_value", Context.MODE_PRIVATE).getLong("birthday_time_content_value", 0);
	}
	
	/**
	 * Reads an int "remind_ring_name" from the separate remind_ring file. The String
	 * "remind_ring_name" that setRemindRing writes in remind_setting is a different entry.
	 */
	private static int getRemindRing(Context mContext,int defaultValue) {
		return mContext.getSharedPreferences("remind_ring", Context.MODE_PRIVATE).getInt("remind_ring_name", defaultValue);
	}

	/**
	 * Resolves the saved ring. A stored type ordinal selects the RingType, which is passed with
	 * the saved path and title to RemindRingUtil.getRemindRing. With no ordinal, it falls back to
	 * the legacy index into the system ring list. If nothing resolves, or
	 * RemindRingUtil.ringIsExists rejects the result, RemindRingUtil.getResourceRemindRing
	 * supplies the ring instead.
	 */
	public static RemindRing getRemindRing(Context mContext) {
		int typeValue = getParam(mContext, "remind_ring_type", -1);
		RemindRing rr = null;
		if (typeValue <= -1) {
			// older versions stored only an index into the system rings
			int oldRemindRing = getRemindRing(mContext, -1);
			if (oldRemindRing > -1) {
				List<RemindRing> rrs = RemindRingUtil.getSystemRings(mContext);
				// An index beyond the current list size is ignored instead of indexing out of
				// range, which leaves rr null.
				if (oldRemindRing < rrs.size()) {
					rr = rrs.get(oldRemindRing);
				}
			}
		} else if (typeValue < RemindRing.RingType.values().length) {
			// The ordinal is used only when it is below the enum's size; an out-of-range value
			// leaves rr null and ends at the resource ring.
			RemindRing.RingType type = RemindRing.RingType.values()[typeValue];
			String path = getParam(mContext, "remind_ring_path", "");
			String title = getParam(mContext, "remind_ring_name", "");
			rr = RemindRingUtil.getRemindRing(mContext, type, path, title);
		}
		if (rr == null || !RemindRingUtil.ringIsExists(rr)) {
			rr = RemindRingUtil.getResourceRemindRing(mContext);
		}
		return rr;
	}

	/**
	 * Saves the enum ordinal, so reordering RingType constants changes which type a saved value
	 * maps to. A null ring leaves the stored values untouched, and the three keys are committed as
	 * three separate writes.
	 */
	public static void setRemindRing(Context mContext, RemindRing rr) {
		if (rr != null) {
			setParam(mContext, "remind_ring_type", rr.type.ordinal());
			setParam(mContext, "remind_ring_path", rr.ringPath);
			setParam(mContext, "remind_ring_name", rr.ringTitle);			
		}
	}
	
	/**
	 * Returns 0 when no version has been stored.
	 */
	public static int getCurrentVersion(Context mContext) {
		return getParam(mContext, "current_version", 0);
	}

	public static void setCurrentVersion(Context mContext, int version) {
		setParam(mContext, "current_version", version);
	}
	
	/**
	 * Three quarters of the stored screen width, truncated: 1080 gives 810. If the width was never
	 * stored, -1 × 0.75 = -0.75, which truncates to 0.
	 */
	public static int getIconWidth(Context mContext) {
		return (int) (getScreenWidth(mContext)*0.75f);
	}
	
	/**
	 * Three quarters of the icon width: 810 gives 607.5, truncated to 607; the result is 0 when
	 * the width is unset.
	 */
	public static int getIconHeight(Context mContext) {
		return (int) (getIconWidth(mContext)*0.75f);
	}
	
	/**
	 * The Context is not used. The path is Config.getStampTempPath() plus "crop.jpg", so every
	 * call names the same file.
	 */
	public static File getCropImageFile(Context mContext) {
		String fileStr = Config.getStampTempPath()+File.separator+"crop.jpg";
		return new File(fileStr);
	}
	
	/**
	 * The same fixed temp directory is used, with "photo.jpg" as the file name, so every call
	 * names the same file.
	 */
	public static File getTakePhotoFile(Context mContext) {
		String fileStr = Config.getStampTempPath()+File.separator+"photo.jpg";
		return new File(fileStr);
	}	
	
	/**
	 * Defaults to false.
	 */
	public static boolean getKeepInStatusBar(Context context) {
		return getParam(context, "keep_in_status_bar", false);
	}

	public  static void setKeepInStatusBar(Context context, boolean value) {
		setParam(context, "keep_in_status_bar", value);
	}
	   
	public static boolean getUpgradeAuto(Context context) {
		return getParam(context, "upgrade_auto", true);
	}

	/**
	 * TaskUtil.registerUpgradeAlarm is called with the new value before the flag is stored.
	 */
	public  static void setUpgradeAuto(Context context, boolean value) {
		TaskUtil.registerUpgradeAlarm(context, value);
		setParam(context, "upgrade_auto", value);
	}	
	
	/**
	 * Defaults to true when never set.
	 */
	public static boolean getWillNotRing(Context context) {
		return getParam(context, "will_not_ring", true);
	}

	public  static void setWillNotRing(Context context, boolean value) {
		setParam(context, "will_not_ring", value);
	}
	
	/**
	 * Off by default.
	 */
	public static boolean getAirplaneMode(Context mContext) {
		return getParam(mContext, "airplane_mode", false);
	}

	public static void setAirplaneMode(Context mContext, boolean value) {
		setParam(mContext, "airplane_mode", value);
	}	
	
	/**
	 * The default is today at the default_start_hour resource value with zero minutes, seconds and
	 * millis. The stored millis, or that default, are then placed on today's date with the time of
	 * day kept, so a stored 22:30 from any earlier day becomes 22:30 today.
	 */
	public static long getAirplaneStartTime(Context mContext) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		
		Calendar startCalendar = Calendar.getInstance();
		startCalendar.set(Calendar.HOUR_OF_DAY, mContext.getResources().getInteger(R.integer.default_start_hour));
		startCalendar.set(Calendar.MINUTE, 0);
		startCalendar.set(Calendar.SECOND, 0);
		startCalendar.set(Calendar.MILLISECOND, 0);
		
		long time = getParam(mContext, "airplane_mode_start_time", startCalendar.getTimeInMillis());
		
		// keep the stored time of day, moved to today's date
		Calendar realCalendar = Calendar.getInstance();
		realCalendar.setTimeInMillis(time);
		realCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
		realCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		realCalendar.set(Calendar.DATE, 
				Calendar.getInstance().get(Calendar.DATE));
		
		return realCalendar.getTimeInMillis();
	}
	
	/**
	 * Works like getAirplaneStartTime, but with default_end_hour and the end key. Both times are
	 * placed on today's date independently, so the end can come before the start.
	 */
	public static long getAirplaneEndTime(Context mContext) {
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(System.currentTimeMillis());
		
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.set(Calendar.HOUR_OF_DAY, mContext.getResources().getInteger(R.integer.default_end_hour));
		endCalendar.set(Calendar.MINUTE, 0);
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);
		
		long time = getParam(mContext, "airplane_mode_end_time", endCalendar.getTimeInMillis());
		
		// keep the stored time of day, moved to today's date
		Calendar realCalendar = Calendar.getInstance();
		realCalendar.setTimeInMillis(time);
		realCalendar.set(Calendar.YEAR, now.get(Calendar.YEAR));
		realCalendar.set(Calendar.MONTH, now.get(Calendar.MONTH));
		realCalendar.set(Calendar.DATE, 
				Calendar.getInstance().get(Calendar.DATE));
		
		return realCalendar.getTimeInMillis();
	}	
	
	/**
	 * Accepts any full timestamp; only its time of day matters once the getter moves it to today.
	 */
	public static void setAirplaneStartTime(Context mContext, long value) {
		setParam(mContext, "airplane_mode_start_time", value);
	}
	
	public static void setAirplaneEndTime(Context mContext, long value) {
		setParam(mContext, "airplane_mode_end_time", value);
	}
	
	public static int getVisableImportantDayRemindDays(Context mContext) {
		// The default comes from an integer resource until the user saves a value.
		return getParam(mContext, "visable_importantday_remind_days", mContext.getResources().getInteger(R.integer.default_importantday_visable_days));
	}
	
	public static void setVisableImportantDayRemindDays(Context mContext, int value) {
		setParam(mContext, "visable_importantday_remind_days", value);
	}	
	
	public static int getVisableHolidayRemindDays(Context mContext) {
		// The default is read from the default_holiday_visable_days resource.
		return getParam(mContext, "visable_holiday_remind_days", mContext.getResources().getInteger(R.integer.default_holiday_visable_days));
	}
	
	public static void setVisableHolidayRemindDays(Context mContext, int value) {
		setParam(mContext, "visable_holiday_remind_days", value);
	}
	
	/**
	 * Holidays are enabled unless set otherwise.
	 */
	public static boolean getHolidayEnabled(Context mContext) {
		return getParam(mContext, "enabled_holiday", true);
	}

	public static void setHolidayEnabled(Context mContext, boolean enabled) {
		setParam(mContext, "enabled_holiday", enabled);
	}
	
	/**
	 * False unless a download has set the flag.
	 */
	public static boolean getIsDownloadingMyTasks(Context mContext) {
		return getParam(mContext, "is_download_my_tasks", false);
	}

	public static void setIsDownloadingMyTasks(Context mContext, boolean value) {
		setParam(mContext, "is_download_my_tasks", value);
	}	
	
	/**
	 * Returns 0 when no config server version has been stored.
	 */
	public static int getConfigServerVersion(Context mContext) {
		return getParam(mContext, "configServerVersion", 0);
	}

	public static void setConfigServerVersion(Context mContext, int version) {
		setParam(mContext, "configServerVersion", version);
	}
	
	/**
	 * Read-and-clear: true only on the first call.
	 */
	public static boolean getAndSetFirstRunRepeatPlus(Context mContext) {
		boolean ret = getParam(mContext, "first_run_repeat_plus", true);
		if (ret) {
			setParam(mContext, "first_run_repeat_plus", false);
		}
		return ret;
	}
	
	/**
	 * Read-and-clear: true only on the first call.
	 */
	public static boolean getAndSetFirstRunRepeatSummary(Context mContext) {
		boolean ret = getParam(mContext, "first_run_repeat_summary", true);
		if (ret) {
			setParam(mContext, "first_run_repeat_summary", false);
		}
		return ret;
	}	

	/**
	 * Read-and-clear: true only on the first call.
	 */
	public static boolean getAndSetFirstRunUserChange(Context mContext) {
		boolean ret = getParam(mContext, "first_run_user_change", true);
		if (ret) {
			setParam(mContext, "first_run_user_change", false);
		}
		return ret;
	}
	
	// 提醒铃声方式的设定；首次读取时由旧的铃声/振动设置迁移而来
	public static int getNewRingWay(Context mContext) {
		int oldRingWay = Setting.getRingVibrate(mContext);
		// Migration runs only while new_ring_way is still -1. Legacy 0 maps to way 0 without
		// vibration; -1 and 1 map to way 0 with vibration; 2 maps to way 3 without and 3 to way 3
		// with; 4 and 5 map to ways 0 and 3 with vibration and volume 0; all other mapped cases
		// get volume 5.
		if (getParam(mContext, "new_ring_way", -1) == -1) {
			if(oldRingWay == -1) {
				setParam(mContext, "new_ring_way",0);
				setParam(mContext, "new_vibrate_enabled",true);
				setParam(mContext,"new_ringing_volume",5);
			} else if (oldRingWay == 0) {
				setParam(mContext, "new_ring_way",0);
				setParam(mContext, "new_vibrate_enabled",false);
				setParam(mContext,"new_ringing_volume",5);
			} else if (oldRingWay == 1) {
				setParam(mContext, "new_ring_way",0);
				setParam(mContext, "new_vibrate_enabled",true);
				setParam(mContext,"new_ringing_volume",5);
			} else if (oldRingWay == 2) {
				setParam(mContext, "new_ring_way",3);
				setParam(mContext, "new_vibrate_enabled",false);
				setParam(mContext,"new_ringing_volume",5);
			} else if (oldRingWay == 3) {
				setParam(mContext, "new_ring_way",3);
				setParam(mContext, "new_vibrate_enabled",true);
				setParam(mContext,"new_ringing_volume",5);
			} else if (oldRingWay == 4) {
				setParam(mContext, "new_ring_way",0);
				setParam(mContext, "new_vibrate_enabled",true);
				setParam(mContext,"new_ringing_volume",0);
			} else if (oldRingWay == 5) {
				setParam(mContext, "new_ring_way",3);
				setParam(mContext, "new_vibrate_enabled",true);
				setParam(mContext,"new_ringing_volume",0);
			}
		}

		// The key is read again so the migrated value is returned. A legacy value outside -1..5
		// writes nothing, so -1 comes back and the migration check repeats on every call.
		return getParam(mContext, "new_ring_way", -1);
	}
	
	public static void setNewRingWay(Context mContext, int ringVibrateWay) {
		setParam(mContext, "new_ring_way", ringVibrateWay);
	}
	
	/**
	 * Defaults to true, the same value the migration writes for most legacy modes.
	 */
	public static boolean getNewVibratingEnabled(Context mContext) {
		return getParam(mContext, "new_vibrate_enabled",true);
	}
	
	public static void setNewVibratingEnabled(Context mContext,boolean vibratingEnabled) {
		setParam(mContext, "new_vibrate_enabled", vibratingEnabled);
	}
	
	public static int getAutoSleep(Context mContext) {
		// Defaults to 1 when never set.
		return getParam(mContext, "auto_put_off", 1);
	}
	
	public static void setAutoSleep(Context mContext, int putOffTime) {
		setParam(mContext, "auto_put_off", putOffTime);
	}
	
	// 提醒铃声的音量设置
	public static int getNewRingVolume(Context mContext) {
		// The default 5 is the volume the migration in getNewRingWay writes for audible modes.
		return getParam(mContext, "new_ringing_volume", 5);
	}
	
	public static void setNewRingVolume(Context mContext, int volumeValue) {
		setParam(mContext, "new_ringing_volume", volumeValue);
	}
	
	// 新用户引导次序 
	public static void setGuideSeries(Context mContext, int volumeValue) {
		setParam(mContext, "guide_order", volumeValue);
	}
	
	public static int getGuideSeries(Context mContext) {
		return getParam(mContext, "guide_order", 1);
	}

	/**
	 * Returns 0 when no old id has been stored.
	 */
	public static long getOldServerId(Context mContext) {
		return getParam(mContext, "old_server_id", (long) 0);
	}
	
	public static void setOldServerId(Context mContext, long oldServerId) {
		setParam(mContext, "old_server_id", oldServerId);
	}
	/**
	 * Defaults to true.
	 */
	public static boolean getGeneratedpayOff(Context mContext) {
		return getParam(mContext, "generate_pay_off", true);
	}
	
	public static void setGeneratedpayOff(Context mContext, boolean generated) {
		setParam(mContext, "generate_pay_off", generated);
	}

	public static boolean getFirstRunDalbemexService(
			Context mContext) {
		return getParam(mContext, "first_run_dalbemex_service", true);
	}
	
	public static void setFirstRunDalbemexService(Context mContext, boolean isFirst) {
		setParam(mContext, "first_run_dalbemex_service", isFirst);
	}


	/**
	 * Index defaults to 0, the first task.
	 */
	public static int getWidgetTaskIndex(Context mContext) {
		return getParam(mContext, "widget_current_index", 0);
	}

	public static void setWidgetTaskIndex(Context mContext, int current_index) {
		setParam(mContext, "widget_current_index", current_index);
	}
	
	/**
	 * False until setEnteredNewUser stores true.
	 */
	public static boolean getEnteredNewUser(Context mContext) {
		return getParam(mContext, "entered_new_user_activity", false);
	}
	
	public static void setEnteredNewUser(Context mContext, boolean entered) {
		setParam(mContext, "entered_new_user_activity", entered);
	}
	
	/**
	 * Builds a new UserInfo from three boolean keys, each false if unset.
	 */
	public static UserInfo getUserInfo(Context mContext) {
		UserInfo info = new UserInfo();
		info.isFirstUser = getParam(mContext, "user_info_isfirstuser", false);
		info.isNetFromWrongToOk = getParam(mContext, "user_info_isnetfromwrongtook", false);
		info.isNotLine = getParam(mContext, "user_info_isnotline", false);
		return info;
	}
	
	/**
	 * info must be non-null because its fields are read without a check; the three keys are
	 * committed as separate writes.
	 */
	public static void setUserInfo(Context mContext, UserInfo info) {
		setParam(mContext, "user_info_isfirstuser", info.isFirstUser);
		setParam(mContext, "user_info_isnetfromwrongtook", info.isNetFromWrongToOk);
		setParam(mContext, "user_info_isnotline", info.isNotLine);
		
	}
}
