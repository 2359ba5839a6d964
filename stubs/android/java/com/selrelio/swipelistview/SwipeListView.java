/*
 * Stand-in for the swipe list view library's SwipeListView, which no registry serves. The library
 * lets rows slide aside to show a back view; this one is a plain ListView whose row taps reach the
 * listener's onClickFrontView(position). No row ever opens, so closeOpenedItems has nothing to do.
 */
package com.selrelio.swipelistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

public class SwipeListView extends ListView {

	public SwipeListView(Context context) {
		super(context);
	}

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSwipeListViewListener(final BaseSwipeListViewListener listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onClickFrontView(position);
			}
		});
	}

	public void closeOpenedItems() {
	}
}
