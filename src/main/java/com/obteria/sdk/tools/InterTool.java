/*
 * Fetches floating-window state after login: it sends the saved token and the last known update
 * times for several sections. It then stores every field of the response's data object back into
 * the yssdk_info preferences. Those stored values become the next request's inputs, so each
 * request sends whatever the server last returned.
 */
package com.obteria.sdk.tools;

import android.content.Context;
import android.content.SharedPreferences;

import com.obteria.sdk.bean.MyJSONObject;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录后获取悬浮窗状态(红点,各栏目更新时间)
 * 
 */
public class InterTool {
	private static InterTool instance;

	public static synchronized InterTool getInstance(Context context) {
		if (instance == null) {
			instance = new InterTool();
		}
		return instance;
	}

	public void getFloatParams(Context context) {
		final SharedPreferences sharedPreferences = context.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
		try {
			MyJSONObject js = new MyJSONObject();
			// A missing token is sent as an empty string.
			js.put("token", sharedPreferences.getString("token", ""));
			// Three times are read as strings with a default of "0" and two as ints with a default
			// of 0; saveFloatParams stores Integer values with putInt and everything else as
			// strings.
			js.put("recommend_update_time", sharedPreferences.getString("recommend_update_time", "0"));
			js.put("ac_update_time", sharedPreferences.getString("ac_update_time", "0"));
			js.put("peck_update_time", sharedPreferences.getString("peck_update_time", "0"));
			js.put("message_update_time", sharedPreferences.getInt("message_update_time", 0));
			js.put("service_update_time", sharedPreferences.getInt("service_update_time", 0));
			String sign = DesTool.getSign(context, js.toString(), sharedPreferences);
			HttpUtils_2.getInstance().doPost("https://api.gamesdk.example/v3/user/floatparams?sign=" + sign, js,
					new HttpUtils_2.HttpSingleListener() {
						@Override
						public void onSuccess(String response) {
							saveFloatParams(sharedPreferences, response);
						}

						@Override
						public void onFailed(int type) {
							LogUtils.d("悬浮窗状态获取失败");
						}
					});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void saveFloatParams(SharedPreferences sharedPreferences, String response) {
		try {
			JSONObject jobj = new JSONObject(response);
			// Any errno other than 1 logs the message and leaves the preferences untouched.
			if (jobj.getInt("errno") != 1) {
				LogUtils.d(jobj.optString("msg"));
				return;
			}
			JSONObject data = jobj.getJSONObject("data");
			SharedPreferences.Editor editor = sharedPreferences.edit();
			for (Iterator<String> keys = data.keys(); keys.hasNext();) {
				String key = keys.next();
				Object value = data.get(key);
				// JSON numbers that fit in an int arrive as Integer and are stored as ints; longs,
				// decimals, booleans and nested values are stored as their string form.
				if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else {
					editor.putString(key, String.valueOf(value));
				}
			}
			// commit writes synchronously on the main thread, because HttpUtils_2 delivers
			// callbacks there.
			editor.commit();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
