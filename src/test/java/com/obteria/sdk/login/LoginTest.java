/*
 * Tests the account login view. A successful login hands the server's values to the game, bad
 * input is refused before sending, failures show as toasts, and saved accounts and the remember
 * and show-password buttons persist across new LoginDialog instances. LoginCheckVild's format
 * rules are also checked directly.
 */
package com.obteria.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obteria.sdk.SdkTest;

import static org.robolectric.Shadows.shadowOf;

import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.obteria.sdk.Wan3456;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.LoginCheckVild;
import com.obteria.sdk.view.LoginDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTest {

	@Test
	public void loginHandsUidTstampAndSignToTheGame() throws Exception {
		server.addUser("player_one", "secret123");
		login("player_one", "secret123");
		await(() -> game.result.getText().length() > 0);
		JSONObject given = server.user("player_one").login;
		// identify=0 because a newly added user has identifyStatus 0. The test expects the dialog
		// to close without asking for certification.
		assertEquals("uid=" + given.getInt("userid") + " tstamp=" + given.getInt("tstamp") + " sign="
				+ given.getString("sign") + " identify=0", game.result.getText().toString());
		assertFalse(game.loginDialog.isShowing());
	}

	@Test
	public void wrongPasswordShowsTheServersMsg() throws Exception {
		server.addUser("player_one", "secret123");
		login("player_one", "wrong1234");
		awaitToast("密码错误");
		assertEquals("", game.result.getText().toString());
	}

	@Test
	public void aBadNameShowsTheFormatAndSendsNothing() throws Exception {
		login("ab", "secret123");
		assertEquals("用户名格式错误,正确格式:3-18位字母数字或下划线！", ShadowToast.getTextOfLatestToast());
		login("player_one", "short");
		assertEquals("密码格式错误,正确格式：6-20位字母数字！", ShadowToast.getTextOfLatestToast());
		// The name rule is 3-18 letters, digits or underscores and the password rule 6-20 letters
		// or digits. Both refusals happen before any request.
		assertTrue(server.paths.isEmpty());
	}

	@Test
	public void noServerShowsANetworkError() throws Exception {
		// With the server stopped the connection fails, and the test expects a network error
		// toast.
		server.stop();
		login("player_one", "secret123");
		awaitToast("网络连接异常");
	}

	@Test
	public void savedAccountsFillBothFieldsFromThePopup() throws Exception {
		server.addUser("player_one", "secret123");
		server.addUser("player_two", "secret456");
		for (String name : new String[] { "player_one", "player_two", "player_one" }) {
			// Each round needs a fresh LoginDialog because the previous one closed after its
			// login.
			game.loginDialog = new LoginDialog(game);
			login(name, name.equals("player_one") ? "secret123" : "secret456");
			await(() -> !game.loginDialog.isShowing());
		}
		game.loginDialog = new LoginDialog(game);
		type("wan3456_login_account", "");
		type("wan3456_login_pass", "");
		// With both fields empty, the more button opens a PopupWindow whose content view is the
		// saved-account ListView.
		tap("wan3456_login_account_more");
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView();
		assertEquals(2, list.getCount());// 重复登录只保存一次,最近的在前
		// Position 1 is player_two, the older entry, because the repeated player_one moved to the
		// front. Choosing it fills both fields and closes the popup.
		list.performItemClick(null, 1, 1);
		assertEquals("player_two", this.<EditText>view("wan3456_login_account").getText().toString());
		assertEquals("secret456", this.<EditText>view("wan3456_login_pass").getText().toString());
		assertFalse(popup.isShowing());
	}

	@Test
	public void rememberAndShowPasswordToggle() throws Exception {
		server.addUser("player_one", "secret123");
		// After this tap the button shows wan3456_re_check, and the following login saves only the
		// account name.
		tap("wan3456_login_remember");// 新安装: 默认记住,第一次点击取消
		assertDrawable("wan3456_login_remember", "wan3456_re_check");
		login("player_one", "secret123");
		await(() -> !game.loginDialog.isShowing());
		game.loginDialog = new LoginDialog(game);
		assertEquals("player_one", this.<EditText>view("wan3456_login_account").getText().toString());
		assertEquals("", this.<EditText>view("wan3456_login_pass").getText().toString());
		tap("wan3456_login_remember");
		assertDrawable("wan3456_login_remember", "wan3456_re_checked");
		game.loginDialog = new LoginDialog(game);
		// Turning remembering back on is enough for the next dialog to fill the password, without
		// another login.
		assertEquals("secret123", this.<EditText>view("wan3456_login_pass").getText().toString());

		tap("wan3456_login_pass_see");
		// Showing the password removes the PasswordTransformationMethod; a second tap puts it
		// back.
		assertFalse(this.<EditText>view("wan3456_login_pass").getTransformationMethod() instanceof PasswordTransformationMethod);
		assertDrawable("wan3456_login_pass_see", "wan3456_pwd_see");
		tap("wan3456_login_pass_see");
		assertTrue(this.<EditText>view("wan3456_login_pass").getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void savaDataKeepsEachSwitchUnderItsOwnKey() throws Exception {
		server.addUser("player_one", "secret123");
		login("player_one", "secret123");
		await(() -> !game.loginDialog.isShowing());
		JSONObject data = new JSONObject(server.user("player_one").login.toString());
		// The two switches get different values, 0 and 1, so each assertion passes only when each
		// value is read from its own key.
		game.loginDialog.setData(data.put("cp_bind_phone_switch", 0).put("cp_identify_switch", 1));
		game.loginDialog.savaData();
		assertEquals(0, Wan3456.cp_bind_phone_switch);
		assertEquals(1, Wan3456.cp_identify_switch);
	}

	@Test
	public void checkValidRules() {
		// The second argument picks the rule. With 12, an 18-character name passes, 19 fails and a
		// hyphen fails. With 13, 6-20 letters or digits pass, and an underscore, 5 characters or
		// 21 characters fail.
		assertTrue(LoginCheckVild.checkValid("abc", 12));
		assertTrue(LoginCheckVild.checkValid("a_b_c_d_e_f_g_h_i9", 12));
		assertFalse(LoginCheckVild.checkValid("a_b_c_d_e_f_g_h_i90", 12));
		assertFalse(LoginCheckVild.checkValid("ab-c", 12));
		assertTrue(LoginCheckVild.checkValid("abc123", 13));
		assertFalse(LoginCheckVild.checkValid("abc_123", 13));
		assertFalse(LoginCheckVild.checkValid("abc12", 13));
		assertFalse(LoginCheckVild.checkValid("abcdefghij12345678901", 13));
		// isMobileNO wants 11 digits and refuses a number starting with 12; isCheckNO accepts six
		// digits and refuses a letter.
		assertTrue(LoginCheckVild.isMobileNO("13800138000"));
		assertFalse(LoginCheckVild.isMobileNO("12800138000"));
		assertFalse(LoginCheckVild.isMobileNO("1380013800"));
		assertTrue(LoginCheckVild.isCheckNO("123456"));
		assertFalse(LoginCheckVild.isCheckNO("12345a"));
	}

	private void assertDrawable(String button, String drawable) {
		ImageButton b = view(button);
		// Compares the resource id the button's current drawable was created from with the id
		// Helper finds by name.
		assertEquals(Helper.getResDraw(game, drawable), shadowOf(b.getDrawable()).getCreatedFromResId());
	}
}
