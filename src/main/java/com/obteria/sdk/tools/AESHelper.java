/*
 * Encrypts and decrypts password text with AES in ECB mode with PKCS5 padding, using a fixed key.
 * The text form is Base64 without line breaks.
 */
package com.obteria.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 密码加解密
 * 
 */
public class AESHelper {
	private static final String KEY = "obteriasdk3456ak";

	public static String encrypt(String text, Context context, SharedPreferences sharedPreferences) throws Exception {
		byte[] bytes = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes("UTF-8"));
		return Base64.encodeToString(bytes, Base64.NO_WRAP);
	}

	public static String decrypt(String text, Context context, SharedPreferences sharedPreferences) throws Exception {
		// Reverses encrypt by decoding the Base64 and then decrypting; bad Base64 or bad padding
		// throws.
		byte[] bytes = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
		return new String(bytes, "UTF-8");
	}

	/**
	 * A new Cipher is built for every call. The UTF-8 bytes of the key string are used directly,
	 * so their length must be a valid AES key size.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(KEY.getBytes("UTF-8"), "AES"));
		return cipher;
	}
}
