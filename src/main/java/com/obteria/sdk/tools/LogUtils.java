/*
 * Writes info and debug logs under one tag; i puts the given number in front of its message.
 */
package com.obteria.sdk.tools;

import android.util.Log;

public class LogUtils {
	private static final String TAG = "wan3456";

	public static void i(int line, String mes) {
		Log.i(TAG, line + ": " + mes);
	}

	public static void d(String mes) {
		Log.d(TAG, mes);
	}
}
