/*
 * Base screen that forwards its onResume and onPause calls to every BackPressHandler in a static
 * list shared by all subclasses.
 */
package com.selrelio.activity;

import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;

public class BaseActivity extends FragmentActivity {

	/**
	 * Because the list is static, a registered handler receives events from every BaseActivity
	 * instance, and nothing here removes it.
	 */
	public static ArrayList<BackPressHandler> mListeners = new ArrayList<BackPressHandler>();

	@Override
	protected void onResume() {
		super.onResume();
		if (mListeners.size() > 0) {
			for (BackPressHandler bph : mListeners) {
				bph.activityOnResume();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (mListeners.size() > 0) {
			for (BackPressHandler bph : mListeners) {
				bph.activityOnPause();
			}
		}
	}

	public interface BackPressHandler {
		void activityOnResume();
		void activityOnPause();
	}
}
