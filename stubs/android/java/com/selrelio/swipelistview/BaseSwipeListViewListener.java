/*
 * Stand-in for the swipe list view library's BaseSwipeListViewListener, which no registry serves:
 * a listener class whose methods do nothing until overridden.
 */
package com.selrelio.swipelistview;

public class BaseSwipeListViewListener {

	public void onClickFrontView(int position) {
	}

	public void onClickBackView(int position) {
	}
}
