package com.Zenvonia.util;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the open screens so that the whole app can be closed at once.
 */
public class ExitApplication {

	private static ExitApplication instance = new ExitApplication();
	private List<Activity> activities = new LinkedList<Activity>();

	public static ExitApplication getInstance() {
		return instance;
	}

	public void addActivity(Activity activity) {
		activities.add(activity);
	}

	public void exit() {
		for (Activity activity : activities) {
			activity.finish();
		}
		activities.clear();
	}
}
