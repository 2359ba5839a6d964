/*
 * Logs the action of each broadcast it receives and does nothing more; getRegistrationID returns
 * the registration id from the JPush library.
 */
package com.selrelio.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送消息的接收者；登录时把推送注册号交给服务器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "MyReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive - " + intent.getAction());
	}

	public static String getRegistrationID(Context context) {
		return JPushInterface.getRegistrationID(context);
	}
}
