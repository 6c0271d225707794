/*
 * Tests the registration views: account registration, quick registration with a server-made
 * account, phone registration with an SMS code, the agreement dialog, and the clear and back
 * buttons. week() builds the year_week key under which the test expects the SDK to count this
 * week's registrations in its preferences.
 */
package com.obteria.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Environment;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.obteria.sdk.SdkTest;

import java.io.File;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends SdkTest {

	private String week() {
		// The key is YEAR and WEEK_OF_YEAR joined by an underscore, with no zero padding.
		// Calendar.getInstance uses the default locale's rule for the first day of the week.
		Calendar ca = Calendar.getInstance();
		return ca.get(Calendar.YEAR) + "_" + ca.get(Calendar.WEEK_OF_YEAR);
	}

	private void register(String name, String password) {
		tap("wan3456_login_regist");
		type("wan3456_regist_account", name);
		type("wan3456_regist_pass", password);
		tap("wan3456_regist_confirm");
	}

	@Test
	public void registerSavesTheScreenshotCountsTheWeekAndLogsIn() throws Exception {
		register("new_player", "secret123");
		await(() -> game.result.getText().length() > 0);
		// Registration logs in at once: the new uid is stored in preferences, and the server
		// decrypted the same password that was typed.
		assertEquals(server.user("new_player").uid, prefs().getInt("uid", 0));
		assertEquals("secret123", server.user("new_player").password);
		assertEquals(1, prefs().getInt(week(), 0));
		// The test expects a screenshot named after the account in the public Pictures folder,
		// handed to the media scanner.
		File pic = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "new_player.png");
		assertTrue(pic.length() > 0);
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(pic.getAbsolutePath()));
	}

	@Test
	public void registerRefusals() throws Exception {
		server.addUser("taken_name", "secret123");
		register("taken_name", "secret123");
		awaitToast("该账号已被注册");
		// Requests sent so far; the two refusals below must add none.
		int sent = server.paths.size();
		// Unticking the agreement box blocks confirm with a toast, and ticking it again lifts the
		// block.
		tap("wan3456_regist_agreement_check");
		tap("wan3456_regist_confirm");
		assertEquals("是否同意游戏协议？", ShadowToast.getTextOfLatestToast());
		tap("wan3456_regist_agreement_check");
		// A count of ten for this week is refused locally as the registration limit.
		prefs().edit().putInt(week(), 10).commit();
		type("wan3456_regist_account", "eleventh");
		tap("wan3456_regist_confirm");
		assertEquals("注册达到上限", ShadowToast.getTextOfLatestToast());
		assertEquals(sent, server.paths.size());
	}

	@Test
	public void quickRegisterFillsTheNameAndPasswordTheServerMade() throws Exception {
		tap("wan3456_login_regist");
		tap("wan3456_regist_fast");
		await(() -> text("wan3456_regist_account").length() > 0);
		String name = text("wan3456_regist_account");
		// The server makes an eight-character base-36 password and sends it encrypted; the view is
		// expected to show it in plain form.
		assertTrue(text("wan3456_regist_pass").matches("[a-z0-9]{8}"));
		tap("wan3456_regist_confirm");
		await(() -> game.result.getText().length() > 0);
		assertEquals(text("wan3456_regist_pass"), server.user(name).password);
	}

	@Test
	public void agreementOpensInADialogThatBackCloses() {
		tap("wan3456_login_regist");
		tap("wan3456_regist_agreement_btn");
		Dialog agreement = ShadowDialog.getLatestDialog();
		ViewGroup content = agreement.findViewById(android.R.id.content);
		// The agreement dialog's content root holds a WebView as its first child, and only the
		// url's prefix is checked.
		assertTrue(shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl()
				.startsWith("http://api.gamesdk.example/v3/user/agreement"));
		agreement.onBackPressed();
		assertFalse(agreement.isShowing());
	}

	@Test
	public void clearButtonsAndBack() {
		tap("wan3456_login_regist");
		type("wan3456_regist_account", "someone");
		type("wan3456_regist_pass", "secret123");
		tap("wan3456_regist_account_clear");
		tap("wan3456_regist_pass_clear");
		assertEquals("", text("wan3456_regist_account") + text("wan3456_regist_pass"));
		tap("wan3456_goback_login");
		assertTrue(view("wan3456_login_login").isShown());
	}

	@Test
	public void phoneRegisterWithTheSmsCode() throws Exception {
		// register_type 2 switches the register view to the phone form before it opens.
		prefs().edit().putInt("register_type", 2).commit();
		tap("wan3456_login_regist");
		type("wan3456_regist_phone", "1380013800");
		tap("wan3456_regist_getcode");
		assertEquals("电话号码格式错误!", ShadowToast.getTextOfLatestToast());
		type("wan3456_regist_phone", "13800138000");
		tap("wan3456_regist_getcode");
		await(() -> server.smsCode("13800138000") != null && text("wan3456_regist_getcode").equals("可重取(60)"));
		assertFalse(this.<Button>view("wan3456_regist_getcode").isEnabled());
		type("wan3456_regist_code", "12345");
		type("wan3456_regist_pass", "secret123");
		tap("wan3456_regist_confirm");
		assertEquals("验证码格式错误!", ShadowToast.getTextOfLatestToast());
		type("wan3456_regist_code", server.smsCode("13800138000"));
		tap("wan3456_regist_confirm");
		await(() -> game.result.getText().length() > 0);
		// Phone registration uses the phone number as the account name, which is also saved as the
		// preferences' name.
		assertEquals("13800138000", server.user("13800138000").phone);
		assertEquals("13800138000", prefs().getString("name", ""));
	}
}
