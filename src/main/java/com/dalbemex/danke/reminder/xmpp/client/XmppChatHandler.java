package com.dalbemex.danke.reminder.xmpp.client;

import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingDeque;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * XMPP消息监听处理类。该类处理XMPP消息监听处理
 * 
 */

public class XmppChatHandler {
	private static final String TAG = XmppChatHandler.class.getSimpleName();
	private static final Object VALUE = new Object();

	private XMPPConnection connection;
	/** 用来判断消息是否已经处理过了 **/
	private Map<String, Object> msgMap;
	private Queue<String> msgQueue;
	//认证成功后本端的JID
	private String jid;

	//反馈消息回调
	private Map<String, IXmppCommandCallback> msgCallbacks;

	private final Callback callback;

	public XmppChatHandler(XMPPConnection connection, Callback callback) {
		this.callback = callback;
		this.connection = connection;
		XmppPacketListenner xpl = new XmppPacketListenner();
		this.connection.addPacketListener(xpl, null);
		msgCallbacks = new HashMap<String, IXmppCommandCallback>();
		msgMap = new ConcurrentHashMap<String, Object>();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD_MR1)
			msgQueue = new LinkedList<String>();
		else
			msgQueue = new LinkedBlockingDeque<String>();
	}

	public void addMsgCallback(String msgId, IXmppCommandCallback msgCallback) {
		msgCallbacks.put(msgId, msgCallback);
	}

	public void msgCallback(String msgId) {
		IXmppCommandCallback cc = msgCallbacks.get(msgId);
		if (cc != null) {
			cc.commandSendedToServer();
			msgCallbacks.remove(msgId);
		}
	}

	public void init() {
		if (connection.isConnected()) {
			if (!connection.isAnonymous()) {
				try {
					connection.loginAnonymously();
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			XmppConnectionListener xcl = new XmppConnectionListener();
			connection.addConnectionListener(xcl);
		}
	}

	public Message createMessage(String text) {
		Message msg = new Message();
		msg.setFrom(jid);
		msg.setTo("server@im.example");
		msg.setBody(text);
		return msg;
	}

	//发送文字消息
	public void pushTextToServer(String text) {
		if (connection.isConnected()) {
			Message msg = createMessage(text);
			connection.sendPacket(msg);
		}
	}

	//创建消息接收回应
	private String createFeedback(String msgId) {
		return new StringBuilder().append(ChatCommand.Feedback.name()).append(" ").append(msgId).toString();
	}

	//消息解析处理
	private void parseMessage(Message message) {
		String[] result = message.getBody().split(" ", 4);
		String theCommand = result[0];
		String msgId = result[1];
		Long sender = null;
		String msg = null;
		if (result.length > 2) {
			sender = Long.valueOf(result[2]);// message sender
			msg = result[3];// message
		}
		ChatCommand command = ChatCommand.valueOf(theCommand);
		if (command == ChatCommand.Login) {
			callback.loggedIn();
		} else if (command == ChatCommand.Command) {
			pushTextToServer(createFeedback(msgId));
			if (!msgMap.containsKey(msgId)) {//处理没有处理过的消息
				msgMap.put(msgId, VALUE);
				msgQueue.add(msgId);
				if (msgQueue.size() > 1000) {
					String k = msgQueue.poll();
					msgMap.remove(k);
				}
				callback.handlerForCommand(sender, msg);
			}
		} else if (command == ChatCommand.Message) {
			callback.handlerChatMessage(sender, msg);
			pushTextToServer(createFeedback(msgId));
		} else if (command == ChatCommand.Feedback) {
			msgCallback(msgId);
		}
	}

	private enum ChatCommand {
		Login, Command, Message, Feedback, LoginByDevice
	}

	public interface Callback {
		void binded();

		void loggedIn();

		void disconnected();

		void handlerForCommand(Long id, String cmdStr);

		void handlerChatMessage(Long id, String msg);
	}

	private class XmppPacketListenner implements PacketListener {
		@Override
		public void processPacket(Packet packet) {
			if (packet instanceof IQ) {
				IQ iq = (IQ) packet;
				if ((iq.getType() == IQ.Type.RESULT)
						&& iq.getChildElementXML().startsWith("<query xmlns=\"jabber:iq:auth\">")) {
					jid = iq.getTo();// auth success
					callback.binded();
				}
			} else if (packet instanceof Message) {
				Message msg = (Message) packet;
				if (msg.getFrom().equals("server@im.example")) {
					parseMessage(msg);
				}
			}
		}
	}

	private class XmppConnectionListener implements ConnectionListener {
		@Override
		public void connectionClosed() {
			Log.i(TAG, "connection close");
			callback.disconnected();
		}

		@Override
		public void connectionClosedOnError(Exception e) {
			Log.i(TAG, "connection close on error");
			callback.disconnected();
		}

		@Override
		public void reconnectionSuccessful() {
			Log.i(TAG, "reconnection success");
		}

		@Override
		public void reconnectingIn(int seconds) {
			Log.i(TAG, "reconnecting in " + seconds);
		}

		@Override
		public void reconnectionFailed(Exception e) {
			Log.i(TAG, "reconnection failed");
		}
	}
}
