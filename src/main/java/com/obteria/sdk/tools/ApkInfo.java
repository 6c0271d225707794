/*
 * Supplies device identifiers for request bodies: a saved random UUID, the telephony device id and
 * the Wi-Fi MAC address.
 */
package com.obteria.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * 设备信息
 * 
 */
public class ApkInfo {

	/**
	 * A UUID is generated only on first use and committed under random_id, so later calls return
	 * the same value.
	 */
	public static String getRandomId(Context context, SharedPreferences sharedPreferences) {
		String randomId = sharedPreferences.getString("random_id", null);
		if (randomId == null) {
			randomId = UUID.randomUUID().toString();
			sharedPreferences.edit().putString("random_id", randomId).commit();
		}
		return randomId;
	}

	public static String getImei(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String imei = tm.getDeviceId();
			// The device id and MAC fall back to an empty string instead of null, so request
			// bodies always get a string.
			return imei == null ? "" : imei;
		} catch (SecurityException e) {// 无权限
			return "";
		}
	}

	public static String getMac(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String mac = wm.getConnectionInfo().getMacAddress();
		return mac == null ? "" : mac;
	}
}
