package com.dalbemex.danke.reminder.xmpp.client;

/**
 * 数据发布回调，当消息发送到服务器后进行回调
 */
public interface IXmppCommandCallback {
	void commandSendedToServer();
}
