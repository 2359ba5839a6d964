package com.selrelio.app;

import android.app.Application;
import android.content.pm.PackageManager;

/**
 * The application: knows the installed version and whether an update download was asked for.
 */
public class XXApp extends Application {
	public static int currentVersionCode;
	private boolean isDownload;

	@Override
	public void onCreate() {
		super.onCreate();
		try {
			currentVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	public boolean isDownload() {
		return isDownload;
	}

	public void setDownload(boolean isDownload) {
		this.isDownload = isDownload;
	}
}
