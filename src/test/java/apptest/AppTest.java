/*
 * Before each test, starts a book server, points the app's static session in DataApplication at
 * it, clears the rest of the session and installs the Host so services bind; after each test,
 * stops the server. Subclasses register and log in through the services directly, drive screens
 * built by Robolectric, and poll with waitFor. waitFor runs the main looper between checks, so
 * posted UI work and background replies can land.
 */
package apptest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import bookserver.BookServer;
import host.Host;
import host.HostRunner;

/** Each test gets a fresh book server stand-in, the app's host and a logged-out app. */
@RunWith(HostRunner.class)
public abstract class AppTest {
	protected BookServer server;
	protected Application app;

	@Before
	public void startServer() throws Exception {
		server = BookServer.start(0);
		// The app keeps its session in static fields that can outlive one test, so each is reset
		// here to the logged-out state.
		DataApplication.IP = server.baseUrl();
		DataApplication.TOKEN = "";
		DataApplication.USERID = "";
		DataApplication.NickName = "";
		DataApplication.Avatar = "";
		DataApplication.isMessage = 0;
		DataApplication.serverVersions = 0;
		app = RuntimeEnvironment.getApplication();
		Host.install(app);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Registers a new user through the services and returns the phone number (user name). */
	protected static String register(String nickName, String password) {
		// Builds eleven digits from "13" and a nine-digit number: for example, nanoTime %
		// 900000000 = 23456789 gives 123456789 and the phone 13123456789.
		String phone = "13" + String.valueOf(100000000L + System.nanoTime() % 900000000L);
		UserService users = new UserService();
		String code = users.GetVerificationCode(phone);
		// The code goes back without its first and last characters, so it must be at least two
		// characters long.
		users.SendVerificationCode(phone, code.substring(1, code.length() - 1));
		users.registerPost(phone, nickName, password, password);
		return phone;
	}

	static List<Parameter> tokenForm(String phone, String password) {
		return Arrays.asList(new Parameter("grant_type", "password"), new Parameter("username", phone),
				new Parameter("password", password));
	}

	/** Logs in through the services as LoginActivity does, without the chat. */
	protected static void logIn(String phone, String password) {
		// The token is stored first; then getUserInfo is called with an empty argument to fetch
		// the user's ID.
		DataApplication.TOKEN = new UserService().isExistUserPost(tokenForm(phone, password));
		DataApplication.USERNAME = phone;
		DataApplication.USERID = new UserService().getUserInfo("").getUserid();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Starts the screen that the given one asked for, as the device would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		// Reading the next started intent removes it from the shadow's queue, so a second call
		// sees the start after it.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertTrue("no screen started", intent != null);
		assertTrue(intent.getComponent().getClassName(), type.getName().equals(intent.getComponent().getClassName()));
		return (T) Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		// Runs up to 100 rounds of 100 ms, about ten seconds, then makes one final check that
		// fails the test if the condition still does not hold.
		for (int i = 0; i < 100 && !condition.call(); i++) {
			Host.run(100);
		}
		assertTrue("condition not met in time", condition.call());
	}

	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static Object field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the runtime class, so a field declared in a superclass
		// throws NoSuchFieldException.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertTrue("no view " + id, view != null);
		view.performClick();
	}
}
