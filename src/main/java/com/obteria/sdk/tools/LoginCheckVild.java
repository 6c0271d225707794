/*
 * Regular-expression checks for user input, each returning false for null; matches requires the
 * whole string to fit the pattern.
 */
package com.obteria.sdk.tools;

/**
 * 输入校验
 * 
 */
public class LoginCheckVild {

	/**
	 * @param type 12:用户名 3-18位字母数字或下划线; 13:密码 6-20位字母数字
	 */
	public static boolean checkValid(String text, int type) {
		if (text == null) {
			return false;
		}
		if (type == 12) {
			return text.matches("[A-Za-z0-9_]{3,18}");
		} else if (type == 13) {
			return text.matches("[A-Za-z0-9]{6,20}");
		}
		// Any other type is rejected.
		return false;
	}

	public static boolean isMobileNO(String mobile) {
		// Eleven digits: a 1, then 3-9, then nine more digits, so 13812345678 passes and
		// 12812345678 fails.
		return mobile != null && mobile.matches("1[3-9][0-9]{9}");
	}

	/** 短信验证码 */
	public static boolean isCheckNO(String code) {
		return code != null && code.matches("[0-9]{6}");
	}
}
