/*
 * Stores chat messages in one SQLite table behind a content URI. Query, insert and delete act on
 * that table whatever URI is passed. Each insert and delete notifies CONTENT_URI, which
 * ChatActivity's observer and every cursor returned by query listen on. Update throws, so rows
 * change only by insert and delete.
 */
package com.selrelio.db;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 聊天记录：每条收发的消息一行
 */
public class ChatProvider extends ContentProvider {
	public static final String AUTHORITY = "com.selrelio.provider.Chats";
	public static final String TABLE_NAME = "chats";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE_NAME);

	private static final String DATABASE_NAME = "chat.db";
	/**
	 * Raising it runs onUpgrade, which drops the table and every stored message.
	 */
	private static final int DATABASE_VERSION = 1;

	private SQLiteOpenHelper mOpenHelper;

	public static final class ChatConstants implements BaseColumns {
		public static final String DATE = "date";
		/**
		 * Stored in column "from_me"; its values are INCOMING and OUTGOING below.
		 */
		public static final String DIRECTION = "from_me";
		public static final String JID = "jid";
		public static final String MESSAGE = "message";
		/**
		 * Stored in column "read"; XXService writes 1 for outgoing and 0 for incoming messages.
		 */
		public static final String DELIVERY_STATUS = "read";

		public static final int INCOMING = 0;
		public static final int OUTGOING = 1;
	}

	@Override
	public boolean onCreate() {
		mOpenHelper = new ChatDatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// The uri does not narrow the rows, so only selection filters the table.
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null,
				sortOrder == null ? ChatConstants.DATE + " ASC" : sortOrder);
		// Ties the cursor to CONTENT_URI, so notifyChange from insert or delete reaches it.
		cursor.setNotificationUri(getContext().getContentResolver(), CONTENT_URI);
		return cursor;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		long rowId = db.insert(TABLE_NAME, null, values);
		// db.insert returns -1 on failure; nothing is notified and null is returned.
		if (rowId < 0)
			return null;
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return Uri.withAppendedPath(CONTENT_URI, String.valueOf(rowId));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		int count = db.delete(TABLE_NAME, selection, selectionArgs);
		// Notifies even when no row was deleted.
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("update " + uri);
	}

	@Override
	public String getType(Uri uri) {
		// The same directory type is returned for every URI.
		return "vnd.android.cursor.dir/vnd.selrelio.chat";
	}

	private static class ChatDatabaseHelper extends SQLiteOpenHelper {

		public ChatDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// AUTOINCREMENT keeps _ID rising and never reused, so RecentChatAdapter's MAX(_ID) is
			// the last inserted message per jid.
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" + ChatConstants._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + ChatConstants.DATE + " INTEGER, "
					+ ChatConstants.DIRECTION + " INTEGER, " + ChatConstants.JID + " TEXT, "
					+ ChatConstants.MESSAGE + " TEXT, " + ChatConstants.DELIVERY_STATUS + " INTEGER);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
	}
}
