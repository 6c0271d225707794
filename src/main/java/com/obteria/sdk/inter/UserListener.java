/*
 * A login callback that receives the user id, timestamp, signature and identity-verification
 * status.
 */
package com.obteria.sdk.inter;

/**
 * 游戏登录回调,由游戏设置到Wan3456.userListener
 * 
 */
public interface UserListener {
	void onLoginSuccess(int uid, int tstamp, String sign, int identifyStatus);
}
