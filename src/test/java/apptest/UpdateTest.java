package apptest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.Zenvonia.book.LoginActivity;
import com.Zenvonia.book.MainActivity;
import com.Zenvonia.service.DownloadService;
import com.Zenvonia.util.DataApplication;
import com.selrelio.app.XXApp;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import host.Host;

/** The version file read at login, the update offer and the download. */
public class UpdateTest extends BookTest {

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		reader("Reader");
		start(LoginActivity.class, new Intent(app, LoginActivity.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return DataApplication.serverVersions == 2;
			}
		});
		assertEquals(1, XXApp.currentVersionCode);
		final MainActivity main = start(MainActivity.class, new Intent(app, MainActivity.class));
		download();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return main.isFinishing();
			}
		});
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(new File("stubs/bookserver/data/Android/hanlinshushe.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}

	@Test
	public void noOfferForTheSameVersionAndAFailedDownloadInstallsNothing() throws Exception {
		reader("Reader");
		DataApplication.serverVersions = XXApp.currentVersionCode;
		start(MainActivity.class, new Intent(app, MainActivity.class));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		DataApplication.serverVersions = XXApp.currentVersionCode + 1;
		DataApplication.apkname = "missing.apk";
		DataApplication.versionsUrl = server.baseUrl() + "Android/missing.apk";
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		download();
		Host.run(1000);
		assertFalse(main.get().isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
		main.pause().stop().destroy();
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	private static void download() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
