/*
 * Lists one row per contact from ChatProvider. SELECTION keeps, for each jid, the row with the
 * highest _ID, the last inserted one, and SORT_ORDER puts the newest dates first. A contact whose
 * name equals NOTICE_NAME shows a fixed label and no text. The adapter registers no observer
 * (flags 0), so requery has to be called to refresh.
 */
package com.selrelio.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.hanlinshushe.R;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ChatProvider.ChatConstants;
import com.selrelio.util.TimeUtil;
import com.selrelio.util.XMPPHelper;

/**
 * 最近聊天：每个联系人的最后一条消息，新的在前
 */
public class RecentChatAdapter extends CursorAdapter {
	/**
	 * E.g. rows 1 (jid a), 2 (b), 3 (a) leave ids 2 and 3.
	 */
	private static final String SELECTION = ChatConstants._ID + " IN (SELECT MAX(" + ChatConstants._ID
			+ ") FROM " + ChatProvider.TABLE_NAME + " GROUP BY " + ChatConstants.JID + ")";
	private static final String SORT_ORDER = ChatConstants.DATE + " DESC";
	/**
	 * Compared with the name split from the jid, not the full jid.
	 */
	private static final String NOTICE_NAME = "10000";

	private ContentResolver mContentResolver;
	private LayoutInflater mInflater;

	public RecentChatAdapter(Context context) {
		super(context, null, 0);
		mContentResolver = context.getContentResolver();
		mInflater = LayoutInflater.from(context);
		requery();
	}

	public void requery() {
		// changeCursor closes the previous cursor.
		changeCursor(mContentResolver.query(ChatProvider.CONTENT_URI, null, SELECTION, null, SORT_ORDER));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		return mInflater.inflate(R.layout.recent_chat_item, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String jid = cursor.getString(cursor.getColumnIndex(ChatConstants.JID));
		String name = XMPPHelper.splitJidAndServer(jid);
		boolean notice = NOTICE_NAME.equals(name);
		// 通知的内容是 JSON，在通知页里显示
		((TextView) view.findViewById(R.id.recent_name)).setText(notice ? context.getString(R.string.notices) : name);
		((TextView) view.findViewById(R.id.recent_message)).setText(notice ? ""
				: cursor.getString(cursor.getColumnIndex(ChatConstants.MESSAGE)));
		((TextView) view.findViewById(R.id.recent_time)).setText(TimeUtil.getChatTime(cursor.getLong(cursor
				.getColumnIndex(ChatConstants.DATE))));
	}
}
