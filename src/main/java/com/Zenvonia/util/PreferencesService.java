package com.Zenvonia.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The saved login: LoginActivity fills its fields from it and logs in by itself when both are set.
 */
public class PreferencesService {

	private SharedPreferences preferences;

	public PreferencesService(Context context) {
		preferences = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
	}

	public void save(String username, String password) {
		preferences.edit().putString("username", username).putString("password", password).commit();
	}

	public Map<String, String> getPreferences() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("username", preferences.getString("username", ""));
		params.put("password", preferences.getString("password", ""));
		return params;
	}
}
