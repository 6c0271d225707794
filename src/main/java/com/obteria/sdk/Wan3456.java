/*
 * Holds process-wide static SDK state: flags for hiding and login, the game's login listener, and
 * two switch values.
 */
package com.obteria.sdk;

import com.obteria.sdk.inter.UserListener;

/**
 * SDK全局状态
 * 
 */
public class Wan3456 {
	public static boolean isHide;	//隐藏logo
	public static boolean isLogin;
	public static UserListener userListener;	//游戏登录回调
	public static int cp_bind_phone_switch;
	public static int cp_identify_switch;
}
