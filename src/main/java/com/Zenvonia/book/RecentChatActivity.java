/*
 * Lists recent chats from ChatProvider in a SwipeListView through RecentChatAdapter. The list is
 * requeried on resume and on every provider change while the screen is resumed. Opening or backing
 * out of the screen resets DataApplication.isMessage and hides MainActivity's isMessages view.
 * Tapping a row opens WinmsdActivity for the account whose JID local part is "10000", and
 * ChatActivity for every other JID. When the activity is finishing, the rows stored under that
 * fixed system JID are deleted.
 */
package com.Zenvonia.book;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;

import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.WinmsdActivity;
import com.selrelio.adapter.RecentChatAdapter;
import com.selrelio.db.ChatProvider;
import com.selrelio.service.XXService;
import com.selrelio.swipelistview.BaseSwipeListViewListener;
import com.selrelio.swipelistview.SwipeListView;
import com.selrelio.util.XMPPHelper;

public class RecentChatActivity extends Activity {
	/**
	 * Handler for the observer, so onChange requeries on the main thread, where this handler is
	 * created.
	 */
	private Handler mainHandler = new Handler();
	private RecentChatAdapter mRecentChatAdapter;
	private ContentResolver mContentResolver;
	/**
	 * Registered in onResume and unregistered in onPause, so the list only follows changes while
	 * visible.
	 */
	private ContentObserver mChatObserver = new ChatObserver();

	private SwipeListView mSwipeListView;

	private XXService mXxService;
	@Override
	public void onBackPressed() {
		// Back goes through onClickBack, so the unread indicator is cleared either way.
		onClickBack(null);
	}
	public void onClickBack(View v){
		finish();
		DataApplication.isMessage = 0;
		MainActivity.isMessages.setVisibility(View.GONE);
	}
	public void onClickShake(View v){
		finish();
		Intent intent = new Intent(RecentChatActivity.this,MainActivity.class);
		startActivity(intent);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(RecentChatActivity.this, XXService.class);
        startService(intent);
		setContentView(R.layout.recent_chat_fragment);
		mContentResolver = getContentResolver();
		mRecentChatAdapter = new RecentChatAdapter(this);
		mSwipeListView = (SwipeListView) findViewById(R.id.recent_listview);
		mSwipeListView.setEmptyView(findViewById(R.id.recent_empty));
		mSwipeListView.setAdapter(mRecentChatAdapter);
		mSwipeListView.setSwipeListViewListener(mSwipeListViewListener);
		DataApplication.isMessage = 0;
		MainActivity.isMessages.setVisibility(View.GONE);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Requeries first, because changes made while paused were not observed.
		mRecentChatAdapter.requery();
		// With true, changes to any URI under CONTENT_URI also trigger the observer.
		mContentResolver.registerContentObserver(ChatProvider.CONTENT_URI, true,
				mChatObserver);
	}

	@Override
	public void onPause() {
		super.onPause();
		mContentResolver.unregisterContentObserver(mChatObserver);
		// isFinishing separates leaving for good from a plain pause; only the first deletes the
		// system account's chat rows.
		if (isFinishing())
			mContentResolver.delete(ChatProvider.CONTENT_URI, ChatProvider.ChatConstants.JID
					+ " = ?", new String[] { "10000@203.0.113.10" });
	}



	private class ChatObserver extends ContentObserver {
		public ChatObserver() {
			super(mainHandler);
		}

		public void onChange(boolean selfChange) {
			mRecentChatAdapter.requery();
		}
	}

	BaseSwipeListViewListener mSwipeListViewListener = new BaseSwipeListViewListener() {
		@Override
		public void onClickFrontView(int position) {
			Cursor cursor = mRecentChatAdapter.getCursor();
			// Assumes the list position maps one-to-one onto the adapter cursor's rows.
			cursor.moveToPosition(position);
			String jid = cursor.getString(cursor.getColumnIndex(ChatProvider.ChatConstants.JID));
			Log.v("jid", jid);
			// Local part of the JID; for example "10000@host" gives "10000", which picks the
			// system screen.
			String fromName = jid.split("@")[0];
			if ("10000".equals(fromName)) {
				startActivity(new Intent(RecentChatActivity.this,WinmsdActivity.class));
			} else{
				 // Passes the full JID as the intent data and the JID split from its server as the
				 // username extra.
				 Uri userNameUri = Uri.parse(jid);
				 Intent toChatIntent = new Intent(RecentChatActivity.this,
				 ChatActivity.class);
				 toChatIntent.setData(userNameUri);
				 toChatIntent.putExtra(ChatActivity.INTENT_EXTRA_USERNAME,
				 XMPPHelper.splitJidAndServer(jid));
				 startActivity(toChatIntent);
			}
		}

		@Override
		public void onClickBackView(int position) {
			// Tapping a row's back view closes every swiped-open row.
			mSwipeListView.closeOpenedItems();
		}
	};
	
	ServiceConnection mServiceConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName name, IBinder service) {
            mXxService = ((XXService.XXBinder) service).getService();
        }

        public void onServiceDisconnected(ComponentName name) {
            mXxService.unRegisterConnectionStatusCallback();
            mXxService = null;
        }
    };
}
