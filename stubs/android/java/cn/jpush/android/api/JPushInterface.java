/*
 * Stand-in for the push SDK's JPushInterface (cn.jpush.android.api), which no registry serves.
 * Only getRegistrationID is offered: the SDK hands out an id for this install from its push
 * service; here the id is made once at random, without any network, and kept in
 * SharedPreferences so it stays the same for the install.
 */
package cn.jpush.android.api;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class JPushInterface {
	private static final String PREFS = "push_registration";
	private static final String KEY = "registration_id";

	public static synchronized String getRegistrationID(Context context) {
		SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = preferences.getString(KEY, null);
		if (id == null) {
			id = UUID.randomUUID().toString().replace("-", "");
			preferences.edit().putString(KEY, id).commit();
		}
		return id;
	}
}
