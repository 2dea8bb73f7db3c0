/*
 * Sends a text message through the default SmsManager, but only when the number is non-empty and
 * the SIM reports SIM_STATE_READY; an absent SIM, or any other state, sends nothing. The sent and
 * delivered PendingIntents wrap empty broadcast Intents, so they target no particular receiver.
 */
package com.dalbemex.danke.reminder.util;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

public class SmsUtil {

	public static void sendMessage(Context context, String phoneNumber, String msg) {
		if (!StringUtil.isNullOrEmpty(phoneNumber)) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			int simState = tm.getSimState();
			if (simState == TelephonyManager.SIM_STATE_ABSENT) {
			} else if (simState == TelephonyManager.SIM_STATE_READY) {
		        // 手机卡已经准备好  
		        Intent intent_sent = new Intent();  
		        PendingIntent sentPI = PendingIntent.getBroadcast(context, 0,  
		                intent_sent, 0);  
		       
		        Intent intent_sent_out = new Intent();  
		        PendingIntent deliveredPI = PendingIntent.getBroadcast(context,  
		                0, intent_sent_out, 0);  
		       
		        //获取短信管理器  
		        SmsManager smsm = SmsManager.getDefault();
				if (!StringUtil.isNullOrEmpty(phoneNumber)) {
					// Sends a single-part message with a null service-centre address.
					smsm.sendTextMessage(phoneNumber, null, msg, sentPI, deliveredPI);
				}
			}			
		}
	}
}
