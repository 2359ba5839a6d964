/*
 * Lists the stored chat messages for one fixed contact id. onCreate starts an asynchronous
 * content-provider query, and when it completes the cursor goes to a WinmsdAdapter and the list
 * scrolls to the last row. The cursor is closed through changeCursor(null) either in onDestroy or,
 * if the screen was destroyed before the query returned, in the callback.
 */
package com.selrelio.activity;

import android.app.Activity;
import android.content.AsyncQueryHandler;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.Zenvonia.book.MainActivity;
import com.hanlinshushe.R;
import com.selrelio.adapter.WinmsdAdapter;
import com.selrelio.db.ChatProvider;

public class WinmsdActivity extends Activity{
	/**
	 * These columns are both queried and passed to the adapter, so the adapter sees exactly this
	 * set.
	 */
	private static final String[] PROJECTION_FROM = new String[] {
		"_id", "date",
		"from_me", "jid",
		"message", "read" };

	/**
	 * The conversation id used as the only row filter.
	 */
	private String mWithJabberID = "10000@203.0.113.10";
    private ListView winmsdlistview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.winmsd);
		winmsdlistview = (ListView) findViewById(R.id.winmsdlistview);
		
		setChatWindowAdapter();
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The list's cursor is closed with the screen.
		if (winmsdlistview.getAdapter() != null)
			((WinmsdAdapter) winmsdlistview.getAdapter()).changeCursor(null);
	}
	
    public void onClickBack(View v) {
        finish(); 
    }
    /**
     * MainActivity.mTabPager must already be non-null, because it is switched to page index 1
     * before MainActivity is started.
     */
    public void onClickShake(View v) {
        finish();
        MainActivity.mTabPager.setCurrentItem(1);
		startActivity(new Intent(WinmsdActivity.this, MainActivity.class));
    }
	private void setChatWindowAdapter() {
		String selection = "jid='" + mWithJabberID + "'";
		
		new AsyncQueryHandler(getContentResolver()) {

			@Override
			protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
				ListAdapter adapter = new WinmsdAdapter(WinmsdActivity.this, cursor,
						PROJECTION_FROM);
				winmsdlistview.setAdapter(adapter);
				// A screen closed before the query returned closes the cursor here.
				if (isDestroyed())
					((WinmsdAdapter) adapter).changeCursor(null);
				// Selects the last row, so a cursor of five rows selects index 4; an empty cursor
				// gives -1.
				winmsdlistview.setSelection(adapter.getCount() - 1);
			}
		}.startQuery(0, null, ChatProvider.CONTENT_URI, PROJECTION_FROM,
				selection, null, null);
	}

}
