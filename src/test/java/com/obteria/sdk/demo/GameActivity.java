/*
 * Minimal host activity. onCreate shows one TextView, registers a Wan3456.userListener that writes
 * uid, tstamp, sign and identify status into it, and builds a LoginDialog; tests read result to
 * see a finished login.
 */
package com.obteria.sdk.demo;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.obteria.sdk.Wan3456;
import com.obteria.sdk.inter.UserListener;
import com.obteria.sdk.view.LoginDialog;

/**
 * 示例游戏: 设置登录回调,打开登录窗口,显示登录结果
 */
public class GameActivity extends Activity {
	public TextView result;
	public LoginDialog loginDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		result = new TextView(this);
		setContentView(result);
		Wan3456.userListener = new UserListener() {
			@Override
			public void onLoginSuccess(int uid, int tstamp, String sign, int identifyStatus) {
				result.setText("uid=" + uid + " tstamp=" + tstamp + " sign=" + sign + " identify=" + identifyStatus);
			}
		};
		loginDialog = new LoginDialog(this);
	}
}
