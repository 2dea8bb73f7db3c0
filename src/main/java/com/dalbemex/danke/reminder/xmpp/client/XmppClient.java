package com.dalbemex.danke.reminder.xmpp.client;

import android.content.Context;
import android.util.Log;

import java.util.List;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

/**
 * XMPP连接管理，管理XMPP的连接和登录. XmppClient为XMPP连接的客户端，主要是指连接服务器、登录，以及和接口文件XmppChatHandler的交互
 * 
 */

public class XmppClient implements IClient {
	private XMPPConnection connection;
	private XmppChatHandler handler;

	private enum ChatCommand {
		Login, Command, Message, Feedback, LoginByDevice
	}

	private String deviceId;
	private Long userId;
	private boolean isLogined = false;

	public XmppClient(Context context, Long id, String deviceId) {
		// 服务器地址、端口以及服务名(登录帐号的域名)
		ConnectionConfiguration conf = new ConnectionConfiguration("app-server.example", 80, "im.example");
		conf.setSASLAuthenticationEnabled(false);
		conf.setSecurityMode(ConnectionConfiguration.SecurityMode.disabled);
		connection = new XMPPConnection(conf);

		XmppChatHandler.Callback callback = new XmppChatCallback(context, this);
		handler = new XmppChatHandler(connection, callback);
		this.deviceId = deviceId;
		this.userId = id;
		isLogined = false;
		try {
			connection.connect();
			Log.d("XmppClient", "connected");
		} catch (XMPPException e) {
			e.printStackTrace();
			Log.e("XmppClient", "connected error");
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public synchronized boolean connect() {
		try {
			if (connection.isConnected()) {
				handler.init();
				return true;
			} else {
				connection.connect();
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * 向服务器推送数据
	 * 
	 * @param toList
	 *            推送到多个目的用户
	 * @param extra 附加参数
	 * @param callback 用于处理请求是否被发送
	 */
	public void broadcastCommand(String msgSerialNumber, List<Long> toList, String extra,
			IXmppCommandCallback callback) {
		String toListStr;
		if (toList == null)
			toListStr = "[]";
		else
			toListStr = toList.toString().replace(" ", "");
		String s = (extra == null ? "" : extra);
		String _msg = new StringBuilder().append(ChatCommand.Command.name()).append(" ").append(msgSerialNumber)
				.append(" ").append(toListStr).append(" ").append(s).toString();
		if (callback != null)//该方法被多个线程调用，需要设置回调
			handler.addMsgCallback(msgSerialNumber, callback);
		handler.pushTextToServer(_msg);

	}

	public void disConnect() {
		if (connection != null)
			try {
				connection.disconnect();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		isLogined = false;
	}

	public void login() {
		String _msg = new StringBuilder().append(ChatCommand.LoginByDevice.name()).append(" ").append(userId)
				.append(" ").append(deviceId).toString();
		Message msg = handler.createMessage(_msg);
		connection.sendPacket(msg);
		isLogined = false;
	}

	@Override
	public boolean isConnected() {
		return connection != null && connection.isConnected();
	}

	@Override
	public boolean isLogined() {
		return isLogined;
	}

	@Override
	public void logined() {
		isLogined = true;
	}

	@Override
	public void disConnected() {
		isLogined = false;
	}

}
