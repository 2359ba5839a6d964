/*
 * Runs registration across its two screens: phone number and verification code first, then
 * nickname and password, which returns to the login screen. The success path checks the saved
 * preferences and a real login. The refusal path walks the local checks in order and ends with a
 * number that is already registered.
 */
package apptest;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.Zenvonia.book.LoginActivity;
import com.Zenvonia.book.RegisterActivity;
import com.Zenvonia.book.RegisterBeforActivity;
import com.Zenvonia.service.UserService;
import com.Zenvonia.util.PreferencesService;
import com.hanlinshushe.R;

import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Registering. */
public class RegisterTest extends AppTest {

	@Test
	public void registerSavesCredentialsAndReturnsToLogin() throws Exception {
		// An 11-digit number starting with 15 that changes with the clock, so it is unlikely to be
		// taken already; the added part lies between 100000000 and 999999999, and a remainder of
		// 23456789 gives 15123456789.
		String phone = "15" + (100000000L + System.nanoTime() % 900000000L);
		RegisterBeforActivity before = start(RegisterBeforActivity.class, null);
		type(before, R.id.registerbeforphone, phone);
		before.onClickSendPhone(null);
		// The code comes back from the server and is shown in a text view as six digits, which the
		// test copies into the input field.
		waitFor(() -> text(before, R.id.verificationcodeeditText).matches("\\d{6}"));
		type(before, R.id.verificationcode, text(before, R.id.verificationcodeeditText));
		before.onClickNext(null);
		waitFor(() -> shadowOf(before).peekNextStartedActivity() != null);
		RegisterActivity register = next(before, RegisterActivity.class);
		type(register, R.id.registertwoNickName, "新读者");
		type(register, R.id.registertwopassword, "secret1");
		type(register, R.id.registertwopasswordalgin, "secret1");
		// The right bar button submits the form.
		click(register, R.id.rightBarButton);
		// On success both credentials are saved, the same ones the login screen reads.
		waitForToast("注册成功!马上登录");
		Map<String, String> saved = new PreferencesService(app).getPreferences();
		assertEquals(phone, saved.get("username"));
		assertEquals("secret1", saved.get("password"));
		waitFor(() -> shadowOf(register).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), shadowOf(register).getNextStartedActivity().getComponent().getClassName());
		logIn(phone, "secret1");
		assertEquals("新读者", new UserService().getUserInfo("").getNickname());
	}

	@Test
	public void badPhoneCodeNicknameAndPasswordsAreRefused() throws Exception {
		RegisterBeforActivity before = start(RegisterBeforActivity.class, null);
		// Seven digits fail the local phone check, and next with no code is refused before any
		// server call.
		type(before, R.id.registerbeforphone, "1234567");
		before.onClickSendPhone(null);
		assertEquals("手机号码不正确", ShadowToast.getTextOfLatestToast());
		before.onClickNext(null);
		assertEquals("请输入验证码", ShadowToast.getTextOfLatestToast());
		type(before, R.id.registerbeforphone, "13900000000");
		// A wrong code is refused by the server, so its toast is awaited.
		type(before, R.id.verificationcode, "1");
		before.onClickNext(null);
		waitForToast("验证码不正确");

		String phone = register("读者", "secret1");
		// The second screen takes the phone number from the phonenumber extra; an already
		// registered one is passed so that the final submit is refused.
		RegisterActivity register = start(RegisterActivity.class,
				new Intent(app, RegisterActivity.class).putExtra("phonenumber", phone));
		// Each row is nickname, password, repeat and the expected toast, and the checks run in
		// that order. 12345 has five characters, one short of the minimum.
		String[][] steps = { { "", "", "", "昵称不能为空" }, { "新读者", "", "", "密码不能为空" },
				{ "新读者", "secret1", "", "重复密码不能为空" }, { "新读者", "12345", "12345", "密码 必须至少包含 6 个字符" },
				{ "新读者", "secret1", "secret2", "两次输入的密码不一致" } };
		for (String[] s : steps) {
			type(register, R.id.registertwoNickName, s[0]);
			type(register, R.id.registertwopassword, s[1]);
			type(register, R.id.registertwopasswordalgin, s[2]);
			click(register, R.id.rightBarButton);
			assertEquals(s[3], ShadowToast.getTextOfLatestToast());
		}
		// The mismatch empties the password field.
		assertEquals("", text(register, R.id.registertwopassword));
		type(register, R.id.registertwopassword, "secret1");
		type(register, R.id.registertwopasswordalgin, "secret1");
		click(register, R.id.rightBarButton);
		waitForToast("该手机号已被注册");
		// A refused registration saves no password.
		assertEquals("", new PreferencesService(app).getPreferences().get("password"));
	}
}
