/*
 * Tests what follows a successful login: the bind-phone dialog for paying users, the game's own
 * bind-phone call, the notice dialog and the float menu's red-point state. The helpers work on
 * whichever Dialog is stored in dialog, since view(String) only reads the login dialog.
 * loginAndAwait waits until the latest dialog has the expected class, and loginToTheGame clears
 * the result first so its wait sees this login's callback.
 */
package com.obteria.sdk.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.obteria.sdk.SdkTest;
import com.obteria.stub.AccountServer;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AfterLoginTest extends SdkTest {
	private Dialog dialog;

	private String dialogText(String name) {
		return this.<TextView>view(dialog, name).getText().toString();
	}

	private void set(String name, String value) {
		this.<TextView>view(dialog, name).setText(value);
	}

	private void press(String name) {
		view(dialog, name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Dialog loginAndAwait(String name, Class<? extends Dialog> shown) throws Exception {
		game.loginDialog = new LoginDialog(game);
		login(name, "secret123");
		// getLatestDialog is polled because the dialog appears only after the login reply is
		// handled.
		await(() -> shown.isInstance(ShadowDialog.getLatestDialog()));
		return dialog = ShadowDialog.getLatestDialog();
	}

	private void loginToTheGame(String name) throws Exception {
		game.result.setText("");
		game.loginDialog = new LoginDialog(game);
		login(name, "secret123");
		await(() -> game.result.getText().length() > 0);
	}

	private long count(String path) {
		// Counts how often one path was requested, for example floatparams once per login.
		return server.paths.stream().filter(path::equals).count();
	}

	@Test
	public void payingUserBindsAPhoneThenLogsIn() throws Exception {
		AccountServer.User user = server.addUser("player_one", "secret123");
		// payUser 1 makes the reply's is_pay_user 1, and the test expects a phone to be asked for
		// before the game hears of the login.
		user.payUser = 1;
		loginAndAwait("player_one", BindPhoneDialog.class);
		assertEquals("", game.result.getText().toString());
		set("wan3456_bindphone_phone", "13800138000");
		press("wan3456_bindphone_getcode");
		await(() -> dialogText("wan3456_bindphone_getcode").equals("可重取(60)"));
		// idleFor advances the looper's clock: one second moves the countdown from 60 to 59, and
		// sixty more end it and restore the button text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("可重取(59)", dialogText("wan3456_bindphone_getcode"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", dialogText("wan3456_bindphone_getcode"));
		set("wan3456_bindphone_code", server.smsCode("13800138000"));
		press("wan3456_bindphone_submit");
		await(() -> game.result.getText().length() > 0);
		assertEquals("13800138000", user.phone);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void bindPhoneRefusals() throws Exception {
		server.addUser("player_one", "secret123").payUser = 1;
		loginAndAwait("player_one", BindPhoneDialog.class);
		int sent = server.paths.size();
		set("wan3456_bindphone_phone", "2380013800");
		press("wan3456_bindphone_submit");
		assertEquals("电话号码格式错误!", ShadowToast.getTextOfLatestToast());
		set("wan3456_bindphone_phone", "13800138000");
		set("wan3456_bindphone_code", "12");
		press("wan3456_bindphone_submit");
		assertEquals("验证码格式错误!", ShadowToast.getTextOfLatestToast());
		// Both format errors are caught before sending; only the well-formed but wrong code
		// reaches the server.
		assertEquals(sent, server.paths.size());
		set("wan3456_bindphone_code", "000000");
		press("wan3456_bindphone_submit");
		awaitToast("验证码错误");
		press("wan3456_bindphone_back");// 返回: 不绑定,直接登录
		assertTrue(game.result.getText().toString().startsWith("uid=" + server.user("player_one").uid));
		assertEquals("", server.user("player_one").phone);
	}

	@Test
	public void theGameBindsAPhoneItself() throws Exception {
		AccountServer.User user = server.addUser("player_one", "secret123");
		loginToTheGame("player_one");
		int[] bound = { 0 };
		// The one-element array lets the lambda write a result the test can read. The test expects
		// the callback to receive the user's uid.
		BindPhoneDialog bind = new BindPhoneDialog(game, result -> bound[0] = result);
		// This dialog is never shown; press clicks its views directly, and the request uses the
		// token from the earlier login.
		bind.setType(BindPhoneDialog.BINDPHONE_CALLBACK_TYPE);
		dialog = bind;
		set("wan3456_bindphone_phone", "13900139000");
		press("wan3456_bindphone_getcode");
		await(() -> server.smsCode("13900139000") != null);
		set("wan3456_bindphone_code", server.smsCode("13900139000"));
		press("wan3456_bindphone_submit");
		await(() -> bound[0] != 0);
		assertEquals(user.uid, bound[0]);
		assertEquals("13900139000", prefs().getString("phone", ""));
	}

	@Test
	public void noticeLoadsTheSignedUrlAndRemembersNoMore() throws Exception {
		AccountServer.User user = server.addUser("player_one", "secret123");
		user.showMsgModal = 1;
		loginAndAwait("player_one", NoticeDialog.class);
		String url = shadowOf((WebView) view(dialog, "wan3456_notice_webview")).getLastLoadedUrl();
		// The url is expected to carry an uppercase hex sign, zero channel and server ids, and
		// this login's token, which is new on each login.
		assertTrue(url, url.matches("https://api\\.notice\\.example/v3/usersdkmessage/show\\?sign=[0-9A-F]+"
				+ "&channel_ad_id=0&server_id=0&token=" + user.token));
		press("wan3456_notice_quit");// 未勾选: 不发送
		assertFalse(dialog.isShowing());
		loginAndAwait("player_one", NoticeDialog.class);
		assertEquals(0, count("/v3/usersdkmessage/setnomore"));
		this.<CheckBox>view(dialog, "wan3456_notice_checkbox").setChecked(true);
		press("wan3456_notice_quit");
		// Quitting with the box ticked sends setnomore. Once the server notes it, show_msg_modal
		// is 0, so the next login goes straight to the game.
		await(() -> user.noMoreNotice);
		loginToTheGame("player_one");
		assertFalse(ShadowDialog.getLatestDialog() instanceof NoticeDialog);
	}

	@Test
	public void floatStateIsKeptAfterEachLogin() throws Exception {
		server.addUser("player_one", "secret123");
		server.addUser("player_two", "secret123");
		loginToTheGame("player_one");
		// The first login knows no update times, so every section is newer and gets a red point.
		// The saved times come from the floatparams reply, kept as a string or an int as the reply
		// typed them.
		await(() -> prefs().getInt("isred_mes", 0) == 1);
		assertEquals("1700000200", prefs().getString("ac_update_time", ""));
		assertEquals(1700000400, prefs().getInt("message_update_time", 0));
		loginToTheGame("player_one");// 已知最新: 无红点
		// The count condition makes the wait see this login's floatparams reply rather than the
		// state left by the first.
		await(() -> count("/v3/user/floatparams") == 2 && prefs().getInt("isred_mes", 1) == 0);
		loginToTheGame("player_two");// 新用户: 从重置开始
		// The second user starts from reset times, so red points return, including the first
		// section's isred.
		await(() -> count("/v3/user/floatparams") == 3 && prefs().getInt("isred_mes", 0) == 1);
		assertEquals(1, prefs().getInt("isred", 0));
	}
}
