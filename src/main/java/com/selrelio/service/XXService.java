/*
 * Holds one XMPP connection for the app. Clients bind, register a status callback and call Login.
 * On a new thread, Login closes any old connection and connects to the host of DataApplication.IP
 * on port 5222, with the domain from the "server" preference. It then reports CONNECTED or
 * DISCONNECTED on the main thread. Incoming messages with a body are stored as INCOMING rows and
 * raise the new-message flag and marker. sendMessage sends and stores an OUTGOING row.
 * ChatProvider's notifications then refresh open chat lists.
 */
package com.selrelio.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.util.DataApplication;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ChatProvider.ChatConstants;
import com.selrelio.util.PreferenceUtils;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.filter.MessageWithBodiesFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jxmpp.jid.impl.JidCreate;

/**
 * 聊天服务：登录聊天服务器，收发消息并存入 ChatProvider
 */
public class XXService extends Service {
	private static final String TAG = "XXService";
	public static final int CONNECTED = 0;
	public static final int DISCONNECTED = -1;
	// 聊天服务器与图书服务器在同一台主机上
	private static final int XMPP_PORT = 5222;

	private IBinder mBinder = new XXBinder();
	/**
	 * One callback at a time; a new registration replaces the old one.
	 */
	private IConnectionStatusCallback mConnectionStatusCallback;
	/**
	 * Posts status callbacks and view changes to the main thread from the login and connection
	 * threads.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Assigned only after login succeeds, so isAuthenticated stays false while an attempt is
	 * running.
	 */
	private XMPPTCPConnection mConnection;

	public class XXBinder extends Binder {
		public XXService getService() {
			return XXService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mConnection != null)
			mConnection.disconnect();
	}

	public void registerConnectionStatusCallback(IConnectionStatusCallback cBack) {
		mConnectionStatusCallback = cBack;
	}

	public void unRegisterConnectionStatusCallback() {
		mConnectionStatusCallback = null;
	}

	public boolean isAuthenticated() {
		return mConnection != null && mConnection.isAuthenticated();
	}

	public void Login(final String account, final String password) {
		new Thread() {
			@Override
			public void run() {
				// The earlier connection is closed and cleared before the new attempt begins.
				if (mConnection != null)
					mConnection.disconnect();
				mConnection = null;
				XMPPTCPConnection connection = null;
				try {
					XMPPTCPConnectionConfiguration config = XMPPTCPConnectionConfiguration.builder()
							.setXmppDomain(PreferenceUtils.getPrefString(XXService.this, "server", ""))
							.setHost(Uri.parse(DataApplication.IP).getHost())
							.setPort(XMPP_PORT)
							.setUsernameAndPassword(account, password)
							.setSecurityMode(SecurityMode.disabled)
							.build();
					connection = new XMPPTCPConnection(config);
					// Registered before connect and login, so messages that arrive right after
					// login also reach the listener.
					connection.addSyncStanzaListener(mMessageListener, MessageWithBodiesFilter.INSTANCE);
					connection.connect().login();
					mConnection = connection;
					postConnectionStatus(CONNECTED, "");
				} catch (Exception e) {
					Log.e(TAG, "login failed", e);
					// Closes a connection that connected but failed to log in.
					if (connection != null)
						connection.disconnect();
					// getMessage may be null, and then the callback receives a null reason.
					postConnectionStatus(DISCONNECTED, e.getMessage());
				}
			}
		}.start();
	}

	public void sendMessage(String user, String message) {
		try {
			// With mConnection null the NullPointerException is caught and logged, and no row is
			// stored.
			mConnection.sendStanza(mConnection.getStanzaFactory().buildMessageStanza()
					.ofType(Message.Type.chat).to(JidCreate.from(user)).setBody(message).build());
			// A row is stored only after sendStanza returns without throwing.
			addChatMessage(ChatConstants.OUTGOING, user, message);
		} catch (Exception e) {
			Log.e(TAG, "send failed", e);
		}
	}

	private StanzaListener mMessageListener = new StanzaListener() {
		@Override
		public void processStanza(Stanza packet) {
			// Runs on the connection's thread for each message the filter passes, so only the
			// insert happens here and the view change is posted.
			Message msg = (Message) packet;
			// The bare jid drops the resource, e.g. a@host/phone becomes a@host, so every resource
			// of a contact shares one conversation.
			addChatMessage(ChatConstants.INCOMING, msg.getFrom().asBareJid().toString(), msg.getBody());
			// Set even when no main screen exists; a value other than 0 shows the new-message
			// hint.
			DataApplication.isMessage = 1;
			mMainHandler.post(new Runnable() {
				@Override
				public void run() {
					// The static view is null when the main screen does not exist.
					if (MainActivity.isMessages != null)
						MainActivity.isMessages.setVisibility(View.VISIBLE);
				}
			});
		}
	};

	private void addChatMessage(int direction, String jid, String message) {
		ContentValues values = new ContentValues();
		values.put(ChatConstants.DIRECTION, direction);
		values.put(ChatConstants.JID, jid);
		values.put(ChatConstants.MESSAGE, message);
		values.put(ChatConstants.DELIVERY_STATUS, direction == ChatConstants.OUTGOING ? 1 : 0);
		// Milliseconds since the epoch; ChatProvider sorts on this value and TimeUtil formats it.
		values.put(ChatConstants.DATE, System.currentTimeMillis());
		getContentResolver().insert(ChatProvider.CONTENT_URI, values);
	}

	private void postConnectionStatus(final int connectedState, final String reason) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				// Checked when the post runs, so a callback unregistered in the meantime is not
				// called.
				if (mConnectionStatusCallback != null)
					mConnectionStatusCallback.connectionStatusChanged(connectedState, reason);
			}
		});
	}
}
