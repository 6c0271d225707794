package com.obteria.sdk.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obteria.sdk.SdkTest;
import com.obteria.stub.AccountServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SdkTest {

	@Test
	public void loginHandsUidTstampAndSignToTheGame() throws Exception {
		server.addUser("player_one", "secret123");
		login("player_one", "secret123");
		await(() -> game.result.getText().length() > 0);
		JSONObject given = server.user("player_one").login;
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
}
