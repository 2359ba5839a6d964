/*
 * The client binds, passes its callback with addCallback, then calls start. DownloadThread writes
 * the response to apkname and sends messages 1, 2 or 3 to the handler. The handler is created with
 * the service on the main thread, so the callback and the install run there. The callback must be
 * added before start, because messages 1 and 2 call it without a null check.
 */
package com.Zenvonia.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.util.DataApplication;
import com.selrelio.app.XXApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本APK的服务：在后台线程下载DataApplication.versionsUrl，
 * 把进度(Integer 0..100)和最后的"finish"在主线程交给回调，然后交给系统安装并停止自己。
 * A failed download reports nothing, marks the binder canceled and stops the service.
 */
@SuppressLint("HandlerLeak")
public class DownloadService extends Service {
	private DownloadBinder binder = new DownloadBinder();
	private MainActivity.ICallbackResult callback;
	/**
	 * Set only by message 3, after a failed download; the bound client reads it through
	 * isCanceled.
	 */
	private boolean canceled = false;
	private File apkFile;

	// what 1: 进度, what 2: 下载完成
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				callback.OnBackResult(msg.obj);
				break;
			case 2:
				callback.OnBackResult("finish");
				((XXApp) getApplication()).setDownload(false);
				installApk();
				stopSelf();
				break;
			case 3:
				canceled = true;
				stopSelf();
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	public class DownloadBinder extends Binder {

		public void addCallback(MainActivity.ICallbackResult callback) {
			DownloadService.this.callback = callback;
		}

		public void start() {
			new DownloadThread().start();
		}

		public boolean isCanceled() {
			return canceled;
		}
	}

	/*
	 * 下载线程
	 */
	private class DownloadThread extends Thread {

		@Override
		public void run() {
			// Null when external storage is unavailable; the internal files directory is used
			// instead.
			File dir = getExternalFilesDir(null);
			if (dir == null) {
				dir = getFilesDir();
			}
			apkFile = new File(dir, DataApplication.apkname);
			try {
				HttpURLConnection con = (HttpURLConnection) new URL(DataApplication.versionsUrl).openConnection();
				con.connect();
				// -1 when the server sends no length; progress then stays 0 until the forced 100
				// below.
				int length = con.getContentLength();
				InputStream in = con.getInputStream();
				FileOutputStream out = new FileOutputStream(apkFile);
				byte[] buffer = new byte[8192];
				int count = 0;
				int lastProgress = -1;
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
					count += read;
					// Long arithmetic keeps count * 100 from overflowing for files over about 21
					// MB; e.g. 3,000,000 of 12,000,000 bytes gives 25.
					int progress = length > 0 ? (int) (count * 100L / length) : 0;
					// Sends one message per new percentage rather than one per 8 KB buffer.
					if (progress != lastProgress) {
						lastProgress = progress;
						handler.sendMessage(handler.obtainMessage(1, progress));
					}
				}
				out.close();
				in.close();
				con.disconnect();
				// The client always sees 100 before "finish", e.g. when the length was unknown and
				// progress stayed at 0.
				if (lastProgress != 100) {
					handler.sendMessage(handler.obtainMessage(1, 100));
				}
				handler.sendEmptyMessage(2);
			} catch (Exception e) {
				e.printStackTrace();
				// Any network or file failure ends here, with no callback call.
				handler.sendEmptyMessage(3);
			}
		}
	}

	/*
	 * 交给系统安装
	 */
	private void installApk() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The APK MIME type makes the system package installer handle the view intent; NEW_TASK is
		// required because a Service, not an Activity, starts it.
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
