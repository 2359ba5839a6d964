/*
 * Drives the login screen under Robolectric against the running test server. It covers a
 * successful login that leads to the main screen, a later start that logs in again from saved
 * credentials, the local and server-side refusals, and a chat login that fails after the chat
 * server setting is changed. awaitMain is also used by ProfileTest after a password change.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.Zenvonia.book.LoginActivity;
import com.Zenvonia.book.MainActivity;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.PreferencesService;
import com.hanlinshushe.R;
import com.selrelio.app.MyReceiver;
import com.selrelio.service.XXService;
import com.selrelio.util.PreferenceUtils;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Logging in. */
public class LoginTest extends AppTest {

	/** Waits for the chat login to open the main screen, as LoginActivity asks. */
	static MainActivity awaitMain(Activity login) throws Exception {
		// peek does not remove the started intent, so it is still there for next to read; the
		// login completes asynchronously, hence the poll rather than a single check.
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return next(login, MainActivity.class);
	}

	@Test
	public void logInOpensShakeTabAndNextStartLogsInBySelf() throws Exception {
		// register gives the new account's phone number, which serves as the user name below.
		String phone = register("读者", "secret1");
		// the device's position, which the shake and new books use
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// With the permission granted, this last known network fix is the position the app picks
		// up, and its 116.4/39.9 are checked against DataApplication afterwards.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(116.4);
		fix.setLatitude(39.9);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
		// setup drives the activity through create, start and resume; the controller is kept so
		// the screen can be destroyed later.
		ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = screen.get();
		type(login, R.id.username, phone);
		type(login, R.id.password, "secret1");
		click(login, R.id.loginButton);
		awaitMain(login);
		// Destroying the screen must release what it held: the bound service connection and the
		// status callback set on the chat service.
		screen.destroy();
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(field(login, "mServiceConnection")));
		assertNull(field(field(login, "mXxService"), "mConnectionStatusCallback"));
		// Index 1 of the tab pager is the shake tab.
		assertEquals(1, MainActivity.mTabPager.getCurrentItem());
		assertEquals(116.4, DataApplication.Longitude, 1e-9);
		assertEquals(39.9, DataApplication.Latitude, 1e-9);
		assertFalse(DataApplication.TOKEN.isEmpty());
		assertEquals(phone, DataApplication.PhoneNumber);
		assertEquals("读者", DataApplication.NickName);
		// The push registration id reaches the server after the main screen opens, so poll until
		// the first stored user carries it.
		waitFor(() -> MyReceiver.getRegistrationID(app).equals(field(((List<?>) field(server, "users")).get(0), "registrationId")));
		// Clearing the token makes the second start prove that a fresh login runs from the saved
		// credentials without any typing.
		DataApplication.TOKEN = "";
		LoginActivity again = start(LoginActivity.class, null);
		awaitMain(again);
		assertFalse(DataApplication.TOKEN.isEmpty());
	}

	@Test
	public void emptyFieldsAndWrongPasswordAreRefused() throws Exception {
		String phone = register("读者", "secret1");
		LoginActivity login = start(LoginActivity.class, null);
		// The blank-field checks are local, so their toasts are present right after the click; the
		// wrong-password message comes from the server and must be awaited.
		click(login, R.id.loginButton);
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, phone);
		click(login, R.id.loginButton);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "secret2");
		click(login, R.id.loginButton);
		waitForToast("用户名或密码错误");
		// A refused login leaves the saved password blank.
		assertEquals("", new PreferencesService(app).getPreferences().get("password"));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void refusedChatLoginShowsReasonOnLoginScreen() throws Exception {
		String phone = register("读者", "secret1");
		LoginActivity login = start(LoginActivity.class, null);
		// Changing the stored server setting makes the chat login fail; Login is then called on
		// the service directly instead of through the button.
		PreferenceUtils.setPrefString(login, "server", "203.0.113.10");
		((XXService) field(login, "mXxService")).Login(phone, "secret1");
		String failed = login.getString(R.string.request_failed);
		// The toast must be the request_failed text followed by something more, the reason the
		// failure carried.
		waitFor(() -> {
			CharSequence t = ShadowToast.getTextOfLatestToast();
			return t != null && t.toString().startsWith(failed) && t.length() > failed.length();
		});
		// The screen stays open and starts nothing.
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
