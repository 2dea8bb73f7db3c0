package com.dalbemex.danke.reminder.xmpp.client;

import android.content.Context;
import android.content.Intent;

/** 
 * 该类处理与XMPP以及业务层的交互
 * 
 */

public class XmppChatCallback implements XmppChatHandler.Callback {
	private Context context;
	private IClient client;

	public XmppChatCallback(Context context, IClient client) {
		this.context = context;
		this.client = client;
	}

	@Override
	public void binded() {
		client.login();
	}

	@Override
	public void loggedIn() {
		client.logined();
		Intent intent = new Intent();
		intent.setAction("com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGIN");
		context.sendBroadcast(intent);
	}

	@Override
	public void disconnected() {
		client.disConnected();
		Intent intent = new Intent();
		intent.setAction("com.dalbemex.danke.reminder.INTENT_XMPP_USER_LOGOUT");
		context.sendBroadcast(intent);
	}

	@Override
	public void handlerForCommand(Long id, String cmdStr) {
		String[] params = cmdStr.split(" ");
		if (params.length == 1) {
			if (id > 0) {//所有用户广播,非系统消息
				Intent intent = new Intent();
				intent.setAction(cmdStr);
				intent.setPackage(context.getPackageName());
				intent.putExtra("friendsid", id.longValue());
				context.sendBroadcast(intent);
			} else {
				//发送消息到达服务器反馈
				Intent intent = new Intent();
				intent.setAction("com.dalbemex.danke.reminder.INTENT_MESSAGE_FEEDBACK");
				intent.putExtra("messageSerialNumber", cmdStr);
				intent.putExtra("friendsid", id.longValue());//服务器固定传入该字段
				context.sendBroadcast(intent);
			}
		} else {
			if (params.length == 2) {
				String key = params[0];
				String cmd = params[1];
				//可以处理的消息的范围
				if ((id > 0)//某个用户的消息,非系统消息
						|| "com.dalbemex.danke.reminder.INTENT_MESSAGE_SYSTEM_FROM_SERVER".equals(cmd)//常量消息
						|| "com.dalbemex.danke.reminder.INTENT_ACTION_UPDATE_HOLIDAY".equals(cmd)
						|| "com.dalbemex.danke.reminder.INTENT_ACTION_CAN_UPGRADE".equals(cmd)
						|| "com.dalbemex.danke.reminder.INTENT_ACTION_SYSTEM_REMIND_PUSH".equals(cmd)) {
					Intent intent = new Intent();
					intent.setAction(cmd);
					intent.setPackage(context.getPackageName());
					intent.putExtra("friendsid", id.longValue());//固定为服务器传入值
					intent.putExtra("other_key", key);
					context.sendBroadcast(intent);
				}
			}
		}
	}

	@Override
	public void handlerChatMessage(Long id, String msgStr) {
	}
}
