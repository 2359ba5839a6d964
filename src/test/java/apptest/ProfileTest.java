/*
 * Covers the profile screen and the password change screen, reached from a logged-in main screen
 * or started directly. Profile edits are checked both on the server, through UserService, and in
 * DataApplication, and log out must keep the user name but blank the saved password. Password
 * changes are checked field by field and end with a real login using the new or the unchanged
 * password.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.Zenvonia.book.AboutMeActivity;
import com.Zenvonia.book.ChangeDatePasswordActivity;
import com.Zenvonia.book.LoginActivity;
import com.Zenvonia.book.MainActivity;
import com.Zenvonia.book.ShowAvatarActivity;
import com.Zenvonia.domain.UserBean;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.DataApplication;
import com.Zenvonia.util.PreferencesService;
import com.hanlinshushe.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The profile and the password change. */
public class ProfileTest extends AppTest {

	/**
	 * getNextStartedActivity removes the intent it returns, so each call checks a different start;
	 * with nothing started the chained call throws a NullPointerException.
	 */
	static String started(Activity from) {
		return shadowOf(from).getNextStartedActivity().getComponent().getClassName();
	}

	/**
	 * Fills the old, new and repeated password fields in that order.
	 */
	static void fill(Activity a, String old, String pw, String again) {
		type(a, R.id.oldpassword, old);
		type(a, R.id.newpassword, pw);
		type(a, R.id.newpasswordalgin, again);
	}

	@Test
	public void profileSavedOnLeavingAndLogOutForgetsPassword() throws Exception {
		String phone = register("读者", "secret1");
		logIn(phone, "secret1");
		// A password is saved first so the logout step can show that it is wiped.
		new PreferencesService(app).save(phone, "secret1");
		MainActivity main = start(MainActivity.class, null);
		main.onClickSeting(null);
		AboutMeActivity about = next(main, AboutMeActivity.class);
		click(about, R.id.about_avatar);
		ShowAvatarActivity avatars = next(about, ShowAvatarActivity.class);
		GridView grid = (GridView) avatars.findViewById(R.id.showavatarGridView);
		// Clicking grid position 2 picks the third avatar, which the app records as 3.png.
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		assertEquals("3.png", DataApplication.Avatar);
		about = next(avatars, AboutMeActivity.class);
		type(about, R.id.aboutNikeNameedit, "新名字");
		type(about, R.id.aboutsignatureedit, "爱读书");
		// Leaving by the back button is what saves the profile; the save completes in the
		// background, so wait until the main screen is started.
		click(about, R.id.backbutton);
		AboutMeActivity leaving = about;
		waitFor(() -> shadowOf(leaving).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), started(about));
		// Reads the logged-in user's profile back from the server.
		UserBean me = new UserService().getUserInfo("");
		assertEquals("新名字", me.getNickname());
		assertEquals("爱读书", me.getSignature());
		assertEquals("3.png", me.getAvatar());
		assertEquals("新名字", DataApplication.NickName);

		main.onClickSeting(null);
		about = next(main, AboutMeActivity.class);
		// Logout opens the login screen and finishes the main screen that opened the profile.
		click(about, R.id.logout);
		assertEquals(LoginActivity.class.getName(), started(about));
		assertTrue(main.isFinishing());
		assertEquals(phone, new PreferencesService(app).getPreferences().get("username"));
		assertEquals("", new PreferencesService(app).getPreferences().get("password"));
	}

	@Test
	public void changedPasswordLogsIn() throws Exception {
		String phone = register("读者", "secret1");
		logIn(phone, "secret1");
		AboutMeActivity about = start(AboutMeActivity.class, null);
		click(about, R.id.aboutchangepassword);
		ChangeDatePasswordActivity change = next(about, ChangeDatePasswordActivity.class);
		fill(change, "secret1", "secret9", "secret9");
		// Success is announced by a toast once the server replies.
		change.onClickSavePassword(null);
		waitForToast("修改成功");
		// With the token cleared, the login screen's automatic login must succeed, so the saved
		// password must now be the new one.
		DataApplication.TOKEN = "";
		LoginTest.awaitMain(start(LoginActivity.class, null));
		assertFalse(DataApplication.TOKEN.isEmpty());
	}

	@Test
	public void passwordFieldChecksAndWrongOldPassword() throws Exception {
		logIn(register("读者", "secret1"), "secret1");
		ChangeDatePasswordActivity change = start(ChangeDatePasswordActivity.class, null);
		// Each row holds the old, new and repeated password and the toast expected for it. The
		// later rows reach the length and match checks only because the earlier fields are filled;
		// the fourth row passes 12345, five characters, and gets the six-character message.
		String[][] steps = { { "", "", "", "用户名不能为空" }, { "secret1", "", "", "密码不能为空" },
				{ "secret1", "secret9", "", "密码不能为空" }, { "secret1", "12345", "12345", "密码 必须至少包含 6 个字符" },
				{ "secret1", "secret9", "secret8", "两次输入的密码不一致" } };
		for (String[] s : steps) {
			fill(change, s[0], s[1], s[2]);
			// Reset so the latest toast belongs to this click alone, since two rows expect the
			// same message.
			ShadowToast.reset();
			change.onClickSavePassword(null);
			assertEquals(s[3], ShadowToast.getTextOfLatestToast());
		}
		// The mismatch leaves the repeat field emptied.
		assertEquals("", text(change, R.id.newpasswordalgin));
		fill(change, "wrong11", "secret9", "secret9");
		change.onClickSavePassword(null);
		// The wrong old password is refused by the server; logging in with the original password
		// afterwards shows it was not changed.
		waitForToast("密码不正确");
		logIn(DataApplication.USERNAME, "secret1");
		assertFalse(DataApplication.TOKEN.isEmpty());
	}
}
