/*
 * Base class for the SDK's UI tests. Before each test it starts AccountServer and builds
 * GameActivity, and after each it stops the server and fails if any request arrived in cleartext.
 * Subclasses drive the login dialog by resource name: type sets a field, tap clicks and then idles
 * the main looper so posted work runs, and await polls until a reply from the server's thread has
 * been handled.
 */
package com.obteria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.obteria.sdk.demo.GameActivity;
import com.obteria.sdk.tools.Helper;
import com.obteria.stub.AccountServer;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Starts the stand-in server and the example game; taps and types as a player. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
	protected AccountServer server;
	protected GameActivity game;

	@Before
	public void startServer() throws Exception {
		server = AccountServer.start();
		// setup() runs the activity through create and resume, so onCreate has already made
		// loginDialog before any test step.
		game = Robolectric.buildActivity(GameActivity.class).setup().get();
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
		// Checked after stop; an entry means a request reached the plain http side with a full
		// url.
		assertEquals("no account, password or token in cleartext", Collections.emptyList(), server.cleartext);
	}

	/** the server answers on another thread: run the main looper until done */
	protected void await(BooleanSupplier done) throws InterruptedException {
		// At most 500 rounds with a 20 ms sleep gives about ten seconds. The looper is idled
		// before each check so replies posted to the main thread have run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	protected void awaitToast(String text) throws InterruptedException {
		await(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@SuppressWarnings("unchecked")
	protected <T extends View> T view(Dialog dialog, String name) {
		return (T) dialog.findViewById(Helper.getResId(game, name));
	}

	protected <T extends View> T view(String name) {
		return view(game.loginDialog, name);
	}

	protected String text(String name) {
		return this.<TextView>view(name).getText().toString();
	}

	protected SharedPreferences prefs() {
		return game.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
	}

	protected void type(String name, String text) {
		this.<TextView>view(name).setText(text);
	}

	protected void tap(String name) {
		view(name).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected void login(String name, String password) throws InterruptedException {
		type("wan3456_login_account", name);
		type("wan3456_login_pass", password);
		tap("wan3456_login_login");
	}
}
