/*
 * Static fields hold the book server's base URL, the logged-in user's session values, the last
 * location, the search range, a new-message flag and update data. Static helpers check
 * connectivity, test and shorten strings, scale bitmaps and format numbers. XXService reads IP for
 * the chat host and sets isMessage; DownloadService reads apkname and versionsUrl.
 */
package com.Zenvonia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.DecimalFormat;

/**
 * State shared by every screen and service, and the small text and image helpers they use.
 */
public class DataApplication {
	// 图书服务器地址，以 "/" 结尾；聊天服务器在同一台主机上
	public static String IP = "http://127.0.0.1:8805/";
	public static String TOKEN = "";
	public static String USERNAME = "";
	public static String USERID = "";
	public static String PhoneNumber = "";
	public static String Avatar = "";
	public static String Signature = "";
	public static String NickName = "";
	public static double Longitude;
	public static double Latitude;
	// 附近搜索的范围，单位公里
	public static int distance = 10;
	// 不为0时书架上显示新消息提示
	public static int isMessage = 0;
	public static String apkname;
	public static int serverVersions;
	public static String versionsUrl;

	// 网络是否可用
	public static boolean detect(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no network, which counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean IsNullOrWhiteSpace(String value) {
		// trim drops leading and trailing characters up to space, so "   " counts as blank too.
		return value == null || value.trim().length() == 0;
	}

	public static boolean isMobileNum(String mobiles) {
		// Matches 11 digits: 1, then 3 to 9, then nine more, e.g. 13000000000 matches and
		// 12000000000 does not; null throws.
		return mobiles.matches("^1[3-9]\\d{9}$");
	}

	public static Bitmap zoomImg(Bitmap bm, int newWidth, int newHeight) {
		Matrix matrix = new Matrix();
		// Scales x and y separately, so the aspect ratio is not kept: 200x100 to 50x50 scales by
		// 0.25 and 0.5.
		matrix.postScale((float) newWidth / bm.getWidth(), (float) newHeight / bm.getHeight());
		return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
	}

	// 过长的文字截断后加省略号
	public static String subString(String text) {
		// E.g. a 20-character title returns its first 14 characters plus "...", 17 in all.
		if (text.length() > 14) {
			return text.substring(0, 14) + "...";
		}
		return text;
	}

	// 服务器时间 2014-05-20T10:30:00.123 显示为 2014-05-20 10:30
	public static String dateReplace(String date) {
		date = date.replace("T", " ");
		// Cutting at 16 drops seconds and fractions; shorter strings come back unchanged.
		if (date.length() > 16) {
			return date.substring(0, 16);
		}
		return date;
	}

	public static String keepTwo(double number) {
		// Always shows two decimals: 1.5 gives "1.50", 0.126 gives "0.13".
		return new DecimalFormat("0.00").format(number);
	}
}
