/*
 * Watches the phone's call state and, while a call rings, shows a floating ReminderFloatView above
 * other apps. The constructor registers the listener with TelephonyManager, builds the window
 * LayoutParams and inflates the view once. onCallStateChanged then adds or removes that one view
 * through showFloatWindow and hideFloatWindow, and isShow records whether the view is attached.
 * When the view fires ShowPutOffDialog, the call is ended, the window is hidden and
 * EndCallPutoffRemindActivity opens with the ringing number. No window appears unless
 * Setting.getCallRemind returns true.
 */
package com.dalbemex.danke.reminder.listener;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;

import com.dalbemex.danke.reminder.R;
import com.dalbemex.danke.reminder.activity.EndCallPutoffRemindActivity;
import com.dalbemex.danke.reminder.ui.ReminderFloatView;
import com.dalbemex.danke.reminder.util.FlurryUtil;
import com.dalbemex.danke.reminder.util.Setting;
import com.dalbemex.danke.reminder.util.StringUtil;

import java.lang.reflect.Method;

public class DalbemexPhoneListener extends PhoneStateListener {
	private WindowManager windowManager;
	private TelephonyManager tel;
	private LayoutInflater inflater;
	private WindowManager.LayoutParams wl;
	private int width;
	private int height;
	private int mState;
	private int statusBarHeight;
	private boolean isShow = false;
	private ReminderFloatView view = null;

	public DalbemexPhoneListener(Context c) {
		this.mContext = c;
		statusBarHeight = Setting.getStatusBarHeight(c);
		width = (int) c.getResources().getDimensionPixelSize(R.dimen.float_width);
		height = (int) c.getResources().getDimensionPixelSize(R.dimen.float_height);
		windowManager = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		tel = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
		tel.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
		createLayoutParma(c, width, height);
		inflater = LayoutInflater.from(c);
		view = (ReminderFloatView) inflater.inflate(R.layout.float_content, null);
		// The callback sets the static isHold flag before ending the call, and it reads the
		// phoneNumber stored by the latest ringing event.
		view.initView(c, statusBarHeight, windowManager, wl, new ShowPutOffDialog() {
			
			@Override
			public void show() {
				isHold = true;
				endCall();
				hideFloatWindow();
				
				if(StringUtil.isNotNullOrEmpty(phoneNumber)){
					Intent intent = new Intent(mContext, EndCallPutoffRemindActivity.class);
					intent.putExtra("phoneNumber", phoneNumber);
					// FLAG_ACTIVITY_NEW_TASK is needed because mContext need not be an Activity.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mContext.startActivity(intent);
				}
				FlurryUtil.onEvent(mContext, "OnCallClickAddReminder",null);
			}
		});
	}
	
	private Context mContext;

	private String phoneNumber;
	
	@Override
	public void onCallStateChanged(int state, String incomingNumber) {
		
		// The state is recorded even when call reminders are turned off.
		this.mState= state;
		
		if (!Setting.getCallRemind(mContext)) {
			return;
		}
		switch (state) {
		case TelephonyManager.CALL_STATE_IDLE:
			hideFloatWindow();
			break;
		case TelephonyManager.CALL_STATE_OFFHOOK:
			hideFloatWindow();
			break;
		// Only a ringing call with a non-empty number shows the window, so a number is always
		// there to pass on.
		case TelephonyManager.CALL_STATE_RINGING:
			if (StringUtil.isNotNullOrEmpty(incomingNumber)) {
				phoneNumber = incomingNumber;
				showFloatWindow();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Uses the saved position when both coordinates are stored, with -1 meaning unset, and
	 * otherwise centres the window with a 50 px upward bias. For example, a 1080x1920 screen and a
	 * 600x300 window give x=240 and y=(1920-300-50)/2=785.
	 */
	public void createLayoutParma(Context c, int w, int h) {
		int x = Setting.getPositionX(c, -1);
		int y = Setting.getPositionY(c, -1);
		wl = new WindowManager.LayoutParams();
		wl.type = WindowManager.LayoutParams.TYPE_PHONE;
		wl.format = PixelFormat.RGBA_8888;
		wl.gravity = Gravity.LEFT | Gravity.TOP;
		wl.width = w;
		wl.height = h ;
		if (x != -1 && y != -1) {
			wl.x = x;
			wl.y = y;
		} else {
			wl.x = (Setting.getScreenWidth(c)  - w) / 2;
			wl.y = (Setting.getScreenHeight(c) - h - 50) / 2;
		}
		wl.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
	}

	/**
	 * Removing the view first keeps it from being added twice, which WindowManager refuses.
	 */
	private void showFloatWindow() {
		if (isShow) {
			hideFloatWindow();
		}
		windowManager.addView(view, wl);
		isShow = true;
	}

	/**
	 * isShow is cleared even when nothing was removed, so repeated calls from IDLE and OFFHOOK
	 * have no effect.
	 */
	private void hideFloatWindow() {
		if (isShow && view != null) {
			windowManager.removeView(view);
		}
		isShow = false;
	}
	
	public static boolean isHold = false;

	public interface ShowPutOffDialog {
		void show();
	}
	
	/**
	 * Reaches TelephonyManager's hidden getITelephony accessor through reflection and calls
	 * endCall on the object it returns. Any failure is only printed, so the call keeps going.
	 */
	private void endCall(){   
		try {
			Method method = tel.getClass().getDeclaredMethod("getITelephony");    	    
			method.setAccessible(true);
			Object obj = method.invoke(tel);
			
			method.setAccessible(false);
			method = obj.getClass().getMethod("endCall");
			method.invoke(obj);
		} catch (Throwable e) {    	       
			e.printStackTrace();    	       
		}   
	} 
}
