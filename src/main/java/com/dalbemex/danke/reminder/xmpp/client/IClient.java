package com.dalbemex.danke.reminder.xmpp.client;

import java.util.List;

/**
 * XMPP物理连接接口。定义XMPP接口功能。
 */
public interface IClient {
	boolean connect();

	void broadcastCommand(String wsName, List<Long> all, String actionString, IXmppCommandCallback dataSyncCommandRequestCallback);

	boolean isConnected();

	boolean isLogined();

	void disConnect();

	void login();

	void logined();

	void disConnected();
}
