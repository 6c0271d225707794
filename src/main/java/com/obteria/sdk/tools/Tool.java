/*
 * Helpers for reading integer manifest meta-data, converting the saved account list between JSON
 * text and maps, saving a bitmap as a PNG in the public pictures folder, and URL-encoding text.
 */
package com.obteria.sdk.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tool {

	/** 游戏manifest中的meta-data,没有时为0 */
	public static int getConfigId(Context context, String name) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// A missing metaData bundle or missing key gives 0, and so does a value that is not
			// stored as an int.
			return info.metaData == null ? 0 : info.metaData.getInt(name, 0);
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	/** 账号列表: json文本转list */
	public static List<HashMap<String, String>> String2UserList(String text) {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray array = new JSONArray(text);
			for (int i = 0; i < array.length(); i++) {
				JSONObject item = array.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				for (Iterator<String> keys = item.keys(); keys.hasNext();) {
					String key = keys.next();
					// Every value is read as a string, so a number 5 becomes "5".
					map.put(key, item.getString(key));
				}
				list.add(map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	/** 账号列表: list转json文本 */
	public static String UserList2String(List<HashMap<String, String>> list) {
		JSONArray array = new JSONArray();
		for (HashMap<String, String> map : list) {
			// Each map becomes one JSON object, so String2UserList can read the text back into the
			// same keys and string values.
			array.put(new JSONObject(map));
		}
		return array.toString();
	}

	/** 保存图片到相册 */
	public static void savePic(Context context, Bitmap bitmap, String name) {
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Creates the pictures folder if it does not exist yet.
		dir.mkdirs();
		File file = new File(dir, name);
		try {
			FileOutputStream out = new FileOutputStream(file);
			// PNG is lossless, so the quality value of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			// Scanning the file adds it to the media store so the gallery lists it.
			MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() },
					new String[] { "image/png" }, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String doEncode(String text) {
		try {
			return URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported, so this fallback to the raw text is not expected to run.
			return text;
		}
	}
}
