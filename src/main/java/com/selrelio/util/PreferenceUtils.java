/*
 * Reads and writes string values in the app's default shared preferences, so every caller with a
 * Context shares one key space.
 */
package com.selrelio.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PreferenceUtils {

	public static String getPrefString(Context context, String key, String defaultValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
	}

	public static void setPrefString(Context context, String key, String value) {
		// commit writes synchronously before returning, and its success flag is ignored.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}
}
