/*
 * Tests the real-name certification and password recovery flows of the login dialog against
 * AccountServer. Each test starts from the login view, opens a sub-view with its button, and
 * checks toasts, the game's result text and the fields the server stored on the user.
 */
package com.obteria.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.obteria.sdk.SdkTest;
import com.obteria.stub.AccountServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class CertificationTest extends SdkTest {

	@Test
	public void realNameLogin() throws Exception {
		server.addUser("player_one", "secret123");
		tap("wan3456_login_cer");
		type("wan3456_login_account", "player_one");
		type("wan3456_login_pass", "secret123");
		tap("wan3456_login_finish");
		// Validation runs before any request: an empty name and then an empty ID number each stop
		// at a toast, and the empty path list below confirms nothing was sent.
		assertEquals("姓名不能为空", ShadowToast.getTextOfLatestToast());
		type("wan3456_login_name", "张三");
		tap("wan3456_login_finish");
		assertEquals("身份证号码不能为空", ShadowToast.getTextOfLatestToast());
		assertTrue(server.paths.isEmpty());
		type("wan3456_login_num", "11010519491231002X");
		tap("wan3456_login_finish");
		// This path also logs in, so the game's listener fires with identify status 1.
		await(() -> game.result.getText().toString().endsWith("identify=1"));
		assertEquals("11010519491231002X", server.user("player_one").idCard);
	}

	@Test
	public void cancelReturnsToTheLoginView() {
		tap("wan3456_login_cer");
		tap("wan3456_login_cancel");
		assertTrue(view("wan3456_login_login").isShown());
	}

	@Test
	public void askTwoMayIgnoreAndLogsIn() throws Exception {
		// identifyAsk 2 is passed on as identify_ask in the login reply; the test expects the
		// certification view with a visible ignore button instead of a finished login.
		server.addUser("player_one", "secret123").identifyAsk = 2;
		login("player_one", "secret123");
		await(() -> view("wan3456_certificat_ignore") != null);
		assertEquals("根据国家规定,游戏用户需要进行实名认证", text("wan3456_certification_tip"));
		assertEquals(View.VISIBLE, view("wan3456_certificat_ignore").getVisibility());
		tap("wan3456_certificat_ignore");
		// Only the uid part is compared, because tstamp and sign change with each login.
		assertEquals("uid=" + server.user("player_one").uid, game.result.getText().toString().split(" ")[0]);
		assertTrue(prefs().getString("userlist", "")
				.contains("player_one"));
	}

	@Test
	public void askThreeMustCertifyWithTheToken() throws Exception {
		AccountServer.User user = server.addUser("player_one", "secret123");
		user.identifyAsk = 3;
		login("player_one", "secret123");
		await(() -> view("wan3456_certificat_sumbit") != null);
		assertEquals(View.GONE, view("wan3456_certificat_ignore").getVisibility());
		type("wan3456_login_name", "张三");
		// A 15-digit number fails the server's 17-digits-plus-check-character rule, so the toast
		// arrives after a reply and needs awaitToast.
		type("wan3456_login_num", "110105194912310");
		tap("wan3456_certificat_sumbit");
		awaitToast("身份证号码格式错误");
		type("wan3456_login_num", "11010519491231002X");
		tap("wan3456_certificat_sumbit");
		await(() -> game.result.getText().toString().endsWith("identify=1"));
		assertEquals("张三", user.trueName);
		// Certification after a login goes through the token-checked setidcard path, and exactly
		// one request is logged after it.
		assertEquals("/v3/user/setidcard", server.paths.get(server.paths.size() - 2));
	}

	@Test
	public void findPasswordWithTheSmsCode() throws Exception {
		server.addUser("player_one", "secret123").phone = "13800138000";
		tap("wan3456_login_findpass");
		type("wan3456_findpass_mobile", "138001380");
		tap("wan3456_findpass_getcode");
		assertEquals("电话号码格式错误!", ShadowToast.getTextOfLatestToast());
		type("wan3456_findpass_mobile", "13800138000");
		tap("wan3456_findpass_getcode");
		// The button switching to the 60-second countdown shows that the sendsms reply was
		// handled.
		await(() -> text("wan3456_findpass_getcode").equals("可重取(60)"));
		type("wan3456_findpass_newpass", "newpass123");
		type("wan3456_findpass_code", "abc");
		tap("wan3456_findpass_confirm");
		assertEquals("验证码格式错误!", ShadowToast.getTextOfLatestToast());
		type("wan3456_findpass_code", server.smsCode("13800138000"));
		tap("wan3456_findpass_confirm");
		await(() -> view("wan3456_login_login") != null);
		login("player_one", "secret123");
		awaitToast("密码错误");
		login("player_one", "newpass123");
		await(() -> game.result.getText().length() > 0);
	}

	@Test
	public void findPasswordBackReturnsToTheLoginView() {
		tap("wan3456_login_findpass");
		tap("wan3456_findpass_back");
		assertTrue(view("wan3456_login_login").isShown());
	}
}
