/*
 * Shows the stored messages for one jid from ChatProvider and sends new ones through a bound
 * XXService. onCreate loads the cursor and registers an observer on the whole chat URI. Any insert
 * or delete, for any contact, then requeries and jumps to the last row. XXService.sendMessage
 * stores the outgoing row itself, so a sent message appears through that observer. onDestroy
 * removes the observer, unbinds and closes the cursor.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.hanlinshushe.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ChatProvider.ChatConstants;
import com.selrelio.service.XXService;
import com.selrelio.util.TimeUtil;

/**
 * 与一个用户的聊天窗口：jid 来自 intent 的 data，标题来自 INTENT_EXTRA_USERNAME
 */
public class ChatActivity extends Activity {
	public static final String INTENT_EXTRA_USERNAME = ChatActivity.class.getName() + ".username";

	private String mWithJabberID;
	private String mUserName;
	private ListView mMsgListView;
	private EditText mChatEditText;
	private ChatAdapter mChatAdapter;
	private XXService mXxService;
	/**
	 * Built with a Handler on the main thread, so onChange and the requery run there.
	 */
	private ContentObserver mChatObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			setChatCursor();
		}
	};

	private ServiceConnection mServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Binding completes after onCreate returns, so mXxService stays null until this runs;
			// onClickSend checks for that.
			mXxService = ((XXService.XXBinder) service).getService();
		}

		public void onServiceDisconnected(ComponentName name) {
			mXxService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// The full data string is both the query filter and the send target; rows show only when
		// their jid equals it exactly.
		mWithJabberID = getIntent().getDataString();
		mUserName = getIntent().getStringExtra(INTENT_EXTRA_USERNAME);
		((TextView) findViewById(R.id.chat_title)).setText(mUserName);
		mMsgListView = (ListView) findViewById(R.id.chat_listview);
		mChatEditText = (EditText) findViewById(R.id.chat_input);
		mChatAdapter = new ChatAdapter(this);
		mMsgListView.setAdapter(mChatAdapter);
		setChatCursor();
		// true also covers item URIs such as CONTENT_URI/5 that hang below the chat URI.
		getContentResolver().registerContentObserver(ChatProvider.CONTENT_URI, true, mChatObserver);
		bindService(new Intent(this, XXService.class), mServiceConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		getContentResolver().unregisterContentObserver(mChatObserver);
		unbindService(mServiceConnection);
		// changeCursor closes the old cursor; passing null leaves the adapter empty.
		mChatAdapter.changeCursor(null);
	}

	public void onClickBack(View v) {
		finish();
	}

	public void onClickSend(View v) {
		String message = mChatEditText.getText().toString();
		// Input that is only blanks is dropped; other text is sent untrimmed.
		if ("".equals(message.trim()))
			return;
		if (mXxService == null || !mXxService.isAuthenticated()) {
			Toast.makeText(this, "聊天未连接", Toast.LENGTH_SHORT).show();
			return;
		}
		mXxService.sendMessage(mWithJabberID, message);
		// Cleared once sendMessage returns; failures inside it are only logged there.
		mChatEditText.setText("");
	}

	private void setChatCursor() {
		// No sort order is passed, so ChatProvider's default applies: oldest date first, newest
		// last.
		mChatAdapter.changeCursor(getContentResolver().query(ChatProvider.CONTENT_URI, null,
				ChatConstants.JID + " = ?", new String[] { mWithJabberID }, null));
		// The newest row is the last one, so this shows the latest message.
		mMsgListView.setSelection(mChatAdapter.getCount() - 1);
	}

	private class ChatAdapter extends CursorAdapter {

		public ChatAdapter(Context context) {
			// Flags 0: no cursor yet and no auto-requery, so refreshes come only from the
			// observer.
			super(context, null, 0);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return LayoutInflater.from(context).inflate(R.layout.chat_item, parent, false);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			// The from_me column holds INCOMING 0 or OUTGOING 1, as XXService.addChatMessage
			// writes it.
			boolean fromMe = cursor.getInt(cursor.getColumnIndex(ChatConstants.DIRECTION)) == ChatConstants.OUTGOING;
			((LinearLayout) view).setGravity(fromMe ? Gravity.RIGHT : Gravity.LEFT);
			((TextView) view.findViewById(R.id.chat_from)).setText(fromMe ? "我" : mUserName);
			((TextView) view.findViewById(R.id.chat_content)).setText(cursor.getString(cursor
					.getColumnIndex(ChatConstants.MESSAGE)));
			((TextView) view.findViewById(R.id.chat_time)).setText(TimeUtil.getChatTime(cursor.getLong(cursor
					.getColumnIndex(ChatConstants.DATE))));
		}
	}
}
