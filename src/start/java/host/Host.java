package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.Zenvonia.service.DownloadService;
import com.hanlinshushe.R;
import com.selrelio.service.XXService;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

/**
 * What a device does for the app and Robolectric does not: it creates the app's services and hands
 * their binders to bindService, knows the shake sound, and reports the resumed screen as the top of
 * the running task.
 */
public final class Host {

	public static void install(final Application app) {
		bind(app, XXService.class, false);
		bind(app, DownloadService.class, true);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.hanlinshushe/" + R.raw.shake),
				new MediaInfo(100, 0));
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityResumed(Activity activity) {
				ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
				task.topActivity = activity.getComponentName();
				ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
				shadowOf(am).setTasks(Collections.singletonList(task));
			}

			public void onActivityCreated(Activity activity, Bundle state) {}
			public void onActivityStarted(Activity activity) {}
			public void onActivityPaused(Activity activity) {}
			public void onActivityStopped(Activity activity) {}
			public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
			public void onActivityDestroyed(Activity activity) {}
		});
	}

	// XXService is bound with several intents, so its binder is the default one.
	private static void bind(Application app, Class<? extends Service> type, boolean byIntent) {
		Intent intent = new Intent(app, type);
		ComponentName name = new ComponentName(app, type);
		IBinder binder = Robolectric.setupService(type).onBind(intent);
		if (byIntent) {
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, binder);
		} else {
			shadowOf(app).setComponentNameAndServiceForBindService(name, binder);
		}
	}

	/** Lets the app's worker threads and the main looper run for about this long. */
	public static void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
