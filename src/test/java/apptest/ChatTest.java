/*
 * Tests the app's chat against an XMPP server on this machine. The app's user logs in through a
 * bound XXService, while other accounts connect with Smack as separate clients, and the message
 * bodies they receive go into heard. Stored messages are read back, and sometimes seeded, straight
 * through ChatProvider, so tests can check direction and text or fill the recent-chats and notices
 * screens without a live chat. Notices are JSON messages from account 10000, and their type picks
 * the text shown. Every Smack connection that reader opens goes into readers and is closed after
 * each test.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.Zenvonia.book.MainActivity;
import com.Zenvonia.book.RecentChatActivity;
import com.Zenvonia.util.DataApplication;
import com.hanlinshushe.R;
import com.selrelio.activity.ChatActivity;
import com.selrelio.activity.WinmsdActivity;
import com.selrelio.db.ChatProvider;
import com.selrelio.db.ChatProvider.ChatConstants;
import com.selrelio.service.XXService;
import com.selrelio.util.PreferenceUtils;

import java.io.File;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.jivesoftware.smack.ConnectionConfiguration.SecurityMode;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Test;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.Host;

/** Chat with a reader, recent chats and notices, against prosody. */
public class ChatTest extends AppTest {
	/**
	 * Notices are stored under the jid of sender 10000, so a query by this jid returns only
	 * notices.
	 */
	static final String NOTICES = "10000@203.0.113.10";
	final List<XMPPTCPConnection> readers = new ArrayList<>();
	/**
	 * Smack delivers messages on its own threads while waitFor reads on the test thread, so a
	 * copy-on-write list is used.
	 */
	final List<String> heard = new CopyOnWriteArrayList<>();
	/**
	 * Set by onServiceConnected once bindService delivers the binder that Host registered.
	 */
	XXService chat;
	String me;

	@After
	public void disconnect() {
		for (XMPPTCPConnection c : readers)
			c.disconnect();
	}

	static String jid(String user) {
		return user + "@203.0.113.10";
	}

	/** A new user logged in to the book server, and to the chat through XXService as LoginActivity does it. */
	void logInToChat() throws Exception {
		me = register("我", "secret1");
		logIn(me, "secret1");
		// Written before binding and Login, so the server preference is already in place when the
		// service logs in.
		PreferenceUtils.setPrefString(app, "server", "203.0.113.10");
		app.bindService(new Intent(app, XXService.class), new ServiceConnection() {
			public void onServiceConnected(ComponentName n, IBinder b) {
				chat = ((XXService.XXBinder) b).getService();
			}

			public void onServiceDisconnected(ComponentName n) {}
		}, Context.BIND_AUTO_CREATE);
		// The connection callback arrives through the main looper, which waitFor keeps running.
		waitFor(() -> chat != null);
		// The chat password is the phone itself, the same user = password rule the other clients
		// follow.
		chat.Login(me, me);
		waitFor(() -> chat.isAuthenticated());
	}

	/** Another chat client (user = password) with a chat to the app's user; what it hears goes to heard. */
	Chat reader(String user) throws Exception {
		// Opens a plain connection to local port 5222 with security disabled; its domain matches
		// the app user's jid so messages route between the two.
		XMPPTCPConnection c = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
				.setXmppDomain("203.0.113.10").setHost("127.0.0.1").setPort(5222)
				.setUsernameAndPassword(user, user).setSecurityMode(SecurityMode.disabled).build());
		readers.add(c);
		c.connect().login();
		ChatManager chats = ChatManager.getInstanceFor(c);
		// Every chat, whether created here or started by the other side, gets a listener, so
		// replies arriving on any thread reach heard.
		chats.addChatListener((ch, local) -> ch.addMessageListener((x, m) -> heard.add(m.getBody())));
		return chats.createChat(JidCreate.entityBareFrom(jid(me)));
	}

	/** The notice sender 10000, its chat account made as the book server makes readers' accounts. */
	Chat noticeSender() throws Exception {
		// Registers account 10000 with password 10000 through the chat server's control tool and
		// the repository's config; output is discarded and the wait is capped at 30 seconds.
		new ProcessBuilder("prosodyctl", "--config", new File("stubs/prosody/prosody.cfg.lua").getAbsolutePath(),
				"register", "10000", "203.0.113.10", "10000").redirectOutput(Redirect.DISCARD)
				.redirectError(Redirect.DISCARD).start().waitFor(30, TimeUnit.SECONDS);
		return reader("10000");
	}

	static String notice(String nick, int type, String title) {
		// For example, notice("小明", 3, "好书") gives
		// {"user":{"Nickname":"小明"},"type":3,"title":"好书"}. In these tests, type 3 shows
		// 评论您:<title>, type 0 shows 给您点了个赞, and type 1 shows no text.
		return "{\"user\":{\"Nickname\":\"" + nick + "\"},\"type\":" + type + ",\"title\":\"" + title + "\"}";
	}

	/** The stored messages with one jid, oldest first, as "direction:text". */
	List<String> rows(String jid) {
		List<String> rows = new ArrayList<>();
		Cursor c = app.getContentResolver().query(ChatProvider.CONTENT_URI, null, ChatConstants.JID + " = ?",
				new String[] { jid }, null);
		// Each row reads as "direction:text"; in these tests incoming messages read 0 and outgoing
		// ones 1, as in "0:在吗".
		while (c.moveToNext())
			rows.add(c.getInt(c.getColumnIndex(ChatConstants.DIRECTION)) + ":" + c.getString(c.getColumnIndex(ChatConstants.MESSAGE)));
		c.close();
		return rows;
	}

	/** A message stored as XXService stores one. */
	void store(String jid, int direction, String message) {
		ContentValues v = new ContentValues();
		v.put(ChatConstants.JID, jid);
		v.put(ChatConstants.DIRECTION, direction);
		v.put(ChatConstants.MESSAGE, message);
		v.put(ChatConstants.DELIVERY_STATUS, 0);
		// Adding the count already stored for this jid makes dates rise even within one
		// millisecond: a third message gets now + 2.
		v.put(ChatConstants.DATE, System.currentTimeMillis() + rows(jid).size());
		app.getContentResolver().insert(ChatProvider.CONTENT_URI, v);
	}

	static View row(ListView list, int i) {
		// Builds a fresh row view from the adapter instead of reading laid-out children, so no
		// layout pass is needed.
		return list.getAdapter().getView(i, null, list);
	}

	static void tap(ListView list, int i) {
		list.performItemClick(row(list, i), i, list.getAdapter().getItemId(i));
	}

	/** The recent chats screen as the shelf's message button opens it. */
	ActivityController<RecentChatActivity> openRecent(MainActivity main) {
		// Calls the message button's handler directly with a null view, then checks that it
		// started the recent-chats screen.
		main.onClickMessage(null);
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(RecentChatActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(RecentChatActivity.class, i).setup();
	}

	/** Taps a row; the device pauses the list before the next screen starts. */
	static <T extends Activity> T tapAndGo(ActivityController<RecentChatActivity> recent, int i, Class<T> type) {
		tap((ListView) recent.get().findViewById(R.id.recent_listview), i);
		recent.pause();
		return next(recent.get(), type);
	}

	@Test
	public void chatMessageReachesReaderAndReplyShowsInOpenChat() throws Exception {
		logInToChat();
		String other = register("书友", "secret2");
		Chat toMe = reader(other);
		ChatActivity page = start(ChatActivity.class, new Intent(app, ChatActivity.class)
				.setData(Uri.parse(jid(other))).putExtra(ChatActivity.INTENT_EXTRA_USERNAME, other));
		((TextView) page.findViewById(R.id.chat_input)).setText("借我这本书吗");
		click(page, R.id.chat_send);
		waitFor(() -> heard.contains("借我这本书吗"));
		// A successful send clears the input box.
		assertEquals("", text(page, R.id.chat_input));
		toMe.sendMessage("好的");
		toMe.sendMessage("明天下午来拿");
		ListView list = page.findViewById(R.id.chat_listview);
		// Three rows: the sent message and both replies, in order.
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("我 借我这本书吗", text(row(list, 0), R.id.chat_from) + " " + text(row(list, 0), R.id.chat_content));
		assertEquals(other + " 好的", text(row(list, 1), R.id.chat_from) + " " + text(row(list, 1), R.id.chat_content));
		// The store records 1 for the outgoing message and 0 for each reply.
		assertEquals(List.of("1:借我这本书吗", "0:好的", "0:明天下午来拿"), rows(jid(other)));
	}

	@Test
	public void blankTextIsIgnoredAndSendingWithoutChatLoginIsRefused() throws Exception {
		ChatActivity page = start(ChatActivity.class, new Intent(app, ChatActivity.class)
				.setData(Uri.parse(jid("13900000000"))).putExtra(ChatActivity.INTENT_EXTRA_USERNAME, "13900000000"));
		// There is no logInToChat here, so XXService is never logged in; the short run lets the
		// page finish starting.
		Host.run(200);
		((TextView) page.findViewById(R.id.chat_input)).setText("  ");
		click(page, R.id.chat_send);
		// A whitespace-only message is dropped without any toast.
		assertNull(ShadowToast.getTextOfLatestToast());
		((TextView) page.findViewById(R.id.chat_input)).setText("你好");
		click(page, R.id.chat_send);
		assertEquals("聊天未连接", ShadowToast.getTextOfLatestToast());
		// A refused send keeps the typed text and stores nothing.
		assertEquals("你好", text(page, R.id.chat_input));
		assertTrue(rows(jid("13900000000")).isEmpty());
	}

	@Test
	public void recentChatsShowLatestPerContactAndOpenChatOrNotices() throws Exception {
		logInToChat();
		MainActivity main = start(MainActivity.class, null);
		// The unread marker is a static view on MainActivity and stays hidden until a message
		// arrives.
		assertEquals(View.GONE, MainActivity.isMessages.getVisibility());
		String other = register("书友", "secret2");
		Chat fromReader = reader(other);
		fromReader.sendMessage("在吗");
		waitFor(() -> MainActivity.isMessages.getVisibility() == View.VISIBLE && rows(jid(other)).size() == 1);
		fromReader.sendMessage("明天还书");
		waitFor(() -> rows(jid(other)).size() == 2);
		noticeSender().sendMessage(notice("小明", 0, ""));
		waitFor(() -> rows(NOTICES).size() == 1);
		Host.run(300);
		ActivityController<RecentChatActivity> recent = openRecent(main);
		// Opening recent chats hides the marker and resets the unread flag to 0.
		assertEquals(View.GONE, MainActivity.isMessages.getVisibility());
		assertEquals(0, DataApplication.isMessage);
		ListView list = recent.get().findViewById(R.id.recent_listview);
		assertEquals(2, list.getAdapter().getCount());
		// The notices row comes first, named 通知 with no message text; the other contact's row
		// shows only the later of its two messages.
		assertEquals("通知|", text(row(list, 0), R.id.recent_name) + "|" + text(row(list, 0), R.id.recent_message));
		assertEquals(other + "|明天还书", text(row(list, 1), R.id.recent_name) + "|" + text(row(list, 1), R.id.recent_message));
		ChatActivity page = tapAndGo(recent, 1, ChatActivity.class);
		assertEquals(jid(other), page.getIntent().getDataString());
		assertEquals(other, text(page, R.id.chat_title));
		// tapAndGo left the recent screen paused, so it is resumed before the second tap.
		recent.resume();
		tapAndGo(recent, 0, WinmsdActivity.class);
	}

	@Test
	public void noticesStayForTheirPageAndGoWhenRecentChatsClose() throws Exception {
		logIn(register("我", "secret1"), "secret1");
		// Logged in only to the book server; setting the unread flag by hand makes the marker
		// visible at start.
		DataApplication.isMessage = 1;
		MainActivity main = start(MainActivity.class, null);
		assertEquals(View.VISIBLE, MainActivity.isMessages.getVisibility());
		store(jid("13900000000"), ChatConstants.INCOMING, "在吗");
		store(NOTICES, ChatConstants.INCOMING, notice("小明", 3, "好书"));
		store(jid("13900000000"), ChatConstants.OUTGOING, "在");
		ActivityController<RecentChatActivity> recent = openRecent(main);
		ListView list = recent.get().findViewById(R.id.recent_listview);
		// The contact comes first here because its 在 was stored after the notice, whereas in the
		// previous test the notices row led because the notice arrived last.
		assertEquals("在", text(row(list, 0), R.id.recent_message));
		WinmsdActivity notices = tapAndGo(recent, 1, WinmsdActivity.class);
		ListView shown = notices.findViewById(R.id.winmsdlistview);
		waitFor(() -> shown.getAdapter() != null);
		assertEquals(1, shown.getAdapter().getCount());
		notices.onClickBack(null);
		recent.resume();
		recent.get().onClickBack(null);
		// Leaving recent chats after the notices page deletes the notices, while the two chat
		// messages stay.
		recent.pause();
		assertTrue(rows(NOTICES).isEmpty());
		assertEquals(List.of("0:在吗", "1:在"), rows(jid("13900000000")));
	}

	@Test
	public void noticesShowNameTimeAndCommentOrLikeText() throws Exception {
		logInToChat();
		Chat notices = noticeSender();
		notices.sendMessage(notice("小明", 3, "写得真好"));
		waitFor(() -> rows(NOTICES).size() == 1);
		notices.sendMessage(notice("小红", 0, ""));
		String other = register("书友", "secret2");
		reader(other).sendMessage("在吗");
		waitFor(() -> rows(NOTICES).size() == 2 && rows(jid(other)).size() == 1);
		WinmsdActivity page = start(WinmsdActivity.class, null);
		ListView list = page.findViewById(R.id.winmsdlistview);
		// The other reader's chat message is kept out of the notices list, which counts only the
		// two notices.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		String first = text(row(list, 0), R.id.winmsdname) + " " + text(row(list, 0), R.id.winmsdtime) + " "
				+ text(row(list, 0), R.id.winmsdconntent);
		// The time shows as HH:mm because the notice arrived today.
		assertTrue(first, first.matches("小明 \\d\\d:\\d\\d 评论您:写得真好"));
		assertEquals("小红 给您点了个赞", text(row(list, 1), R.id.winmsdname) + " " + text(row(list, 1), R.id.winmsdconntent));
	}

	@Test
	public void noticesOfOtherTypeOrBadJsonShowBlankRows() throws Exception {
		store(NOTICES, ChatConstants.INCOMING, notice("小明", 1, "好书"));
		store(NOTICES, ChatConstants.INCOMING, "不是JSON");
		WinmsdActivity page = start(WinmsdActivity.class, null);
		ListView list = page.findViewById(R.id.winmsdlistview);
		waitFor(() -> list.getAdapter() != null);
		// Type 1 keeps the name but shows no text, and a non-JSON body leaves both blank.
		assertEquals("小明|", text(row(list, 0), R.id.winmsdname) + "|" + text(row(list, 0), R.id.winmsdconntent));
		assertEquals("|", text(row(list, 1), R.id.winmsdname) + "|" + text(row(list, 1), R.id.winmsdconntent));
	}

	@Test
	public void noticesCursorClosesWithThePage() throws Exception {
		ActivityController<WinmsdActivity> page = Robolectric.buildActivity(WinmsdActivity.class).setup();
		ListView list = page.get().findViewById(R.id.winmsdlistview);
		waitFor(() -> list.getAdapter() != null);
		Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
		page.get().onClickBack(null);
		page.pause().stop().destroy();
		// Leaving and destroying the page closes the cursor the list adapter was showing.
		assertTrue(shown.isClosed());
	}
}
