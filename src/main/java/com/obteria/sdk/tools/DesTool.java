/*
 * Produces the request signature: the JSON text is encrypted with DES (ECB, PKCS5 padding) using a
 * fixed key and written as uppercase hex, two characters per byte.
 */
package com.obteria.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 请求签名: DES加密请求json,十六进制输出,可直接拼在url上
 * 
 */
public class DesTool {
	private static final String KEY = "obt3456k";

	public static String getSign(Context context, String json, SharedPreferences sharedPreferences) {
		try {
			Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("UTF-8"), "DES"));
			byte[] bytes = cipher.doFinal(json.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				// Masking with 0xff keeps each byte in the range 0-255, so a byte of -1 becomes FF
				// instead of a sign-extended value.
				sb.append(String.format("%02X", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
