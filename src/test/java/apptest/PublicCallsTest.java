/*
 * Calls service and HTTP helper methods directly, with no screen, against the running test server.
 * Reviews are added through shelve and read back in two forms, and SyncHttp is run with and
 * without the token in DataApplication. The HTTP helpers are checked on error statuses and after
 * the server is stopped, and BaseActivity's static handler list is checked for resume and pause
 * calls.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.Zenvonia.domain.BookBean;
import com.Zenvonia.domain.Commtent;
import com.Zenvonia.domain.Parameter;
import com.Zenvonia.service.BookService;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.NewHttp;
import com.Zenvonia.util.SyncHttp;
import com.selrelio.activity.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The public calls that no screen uses. */
public class PublicCallsTest extends AppTest {
	/**
	 * The book that every shelve call and lookup uses.
	 */
	static final String ISBN = "9787020024759";

	/**
	 * Logs in as the given phone and puts the book on that user's shelf with a review; 201 is the
	 * created status the server answers with.
	 */
	static void shelve(String phone, String review) {
		logIn(phone, "secret1");
		assertEquals(201, new BookService().postUserBook(Arrays.asList(new Parameter("longitude", "116.3"),
				new Parameter("latitude", "39.9"), new Parameter("BookId", ISBN), new Parameter("Review", review))));
	}

	// A blank nickname shows the user name in getBookInfoAndCommtent; getBookCommtent always gives the user name.
	@Test
	public void bookReviewsAndUserByName() throws Exception {
		// The second account has a one-space nickname, the blank case the comment above describes.
		String named = register("读者", "secret1"), blank = register(" ", "secret1");
		shelve(named, "好书");
		// After this call the logged-in user, and so DataApplication.USERID, is the blank-named
		// account, whose review must come second.
		shelve(blank, "一般");
		// The test expects reviews in the order they were posted.
		List<Commtent> reviews = new BookService().getBookCommtent(ISBN);
		assertEquals(2, reviews.size());
		assertEquals("好书", reviews.get(0).getContent());
		assertEquals(named, reviews.get(0).getUsername());
		assertEquals(DataApplication.USERID, reviews.get(1).getUserid());
		BookBean book = new BookService().getBookInfoAndCommtent(ISBN);
		assertEquals("围城", book.getTitle());
		assertEquals("钱钟书", book.getAuthor());
		// commtents is read by reflection, so the cast to a typed list is unchecked.
		@SuppressWarnings("unchecked")
		List<Commtent> shown = (List<Commtent>) field(book, "commtents");
		assertEquals("读者", shown.get(0).getUsername());
		assertEquals(blank, shown.get(1).getUsername());
		assertEquals("一般", shown.get(1).getContent());
		assertEquals("读者", new UserService().getUserInfoByUserName(named).getNickname());
		// An unregistered number gives null rather than an empty user, and an unknown book id
		// gives an empty list.
		assertNull(new UserService().getUserInfoByUserName("10000000000"));
		assertTrue(new BookService().getBookCommtent("0").isEmpty());
	}

	@Test
	public void syncHttpSendsTokenOnlyWhenSet() throws Exception {
		String phone = register("读者", "secret1");
		String ip = DataApplication.IP;
		// The token request answers with JSON; its access_token, once placed in
		// DataApplication.TOKEN, is what SyncHttp sends with each request.
		DataApplication.TOKEN = new JSONObject(SyncHttp.httpPost(ip + "Token", tokenForm(phone, "secret1")))
				.getString("access_token");
		assertTrue(SyncHttp.httpGet(ip + "odata/ApplicationUser").contains(phone));
		assertTrue(SyncHttp.httpGet(ip + "odata/Book", ISBN).contains("围城"));
		// UpdateUserInfo answers 200, and the new signature is then read back through UserService.
		assertEquals(200, SyncHttp.httpPostInt(ip + "api/Account/UpdateUserInfo",
				Arrays.asList(new Parameter("Signature", "签名"))));
		assertEquals("签名", new UserService().getUserInfo("").getSignature());
		DataApplication.TOKEN = "";
		// Without a token the server refuses, and SyncHttp reports that as its marker followed by
		// 401.
		assertTrue(SyncHttp.httpGet(ip + "odata/ApplicationUser").endsWith("401"));
	}

	// Non-200: SyncHttp gives a marker and the status, NewHttp's GET null; no server: SyncHttp throws, NewHttp gives null or 0.
	@Test
	public void httpHelpersReportFailures() throws Exception {
		String ip = DataApplication.IP;
		String notFound = SyncHttp.httpGet(ip + "odata/Book('0')");
		// Everything before the three status digits is the marker, which must be non-empty and not
		// JSON so it cannot pass for a body; a marker of n characters gives an n+3 character
		// result for this 404.
		String marker = notFound.substring(0, notFound.length() - 3);
		assertTrue(notFound.endsWith("404") && !marker.isEmpty() && !marker.startsWith("{"));
		assertEquals(marker + "400", SyncHttp.httpPost(ip + "Token", tokenForm("10000000000", "x")));
		assertNull(NewHttp.httpGet(ip + "odata/Book('0')"));
		// From here no server listens, so every call fails at connection time.
		server.stop();
		assertNull(NewHttp.httpGet(ip + "odata/Book"));
		assertEquals(0, NewHttp.httpDelete(ip + "odata/UserBook('" + ISBN + "')"));
		assertEquals(0, NewHttp.httpPostInt(ip + "odata/Praise", tokenForm("10000000000", "x")));
		try {
			SyncHttp.httpGet(ip + "odata/Book");
			fail("no exception");
		} catch (Exception e) {
			// SyncHttp wraps the connection failure, so the exception it throws carries a cause.
			assertNotNull(e.getCause());
		}
	}

	@Test
	public void baseActivityTellsHandlersOfResumeAndPause() {
		// final so the anonymous handler can add to it.
		final List<String> heard = new ArrayList<String>();
		// mListeners is static and shared by every BaseActivity, so the handler is removed in
		// finally whatever the assertion does.
		BaseActivity.mListeners.add(new BaseActivity.BackPressHandler() {
			public void activityOnResume() {
				heard.add("resume");
			}

			public void activityOnPause() {
				heard.add("pause");
			}
		});
		try {
			// setup drives the activity through resume and pause follows, so exactly one resume
			// and then one pause are expected.
			Robolectric.buildActivity(BaseActivity.class).setup().pause();
			assertEquals(Arrays.asList("resume", "pause"), heard);
		} finally {
			BaseActivity.mListeners.clear();
		}
	}
}
