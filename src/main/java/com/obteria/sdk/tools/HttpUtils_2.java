/*
 * Sends JSON POST requests. Each doPost starts a new thread that writes the body, reads the whole
 * response as UTF-8 text, then posts the result to the main looper so listeners can touch views.
 * One lazily created shared instance holds the main-thread Handler. Any IOException, including a
 * 10-second connect or read timeout and an error status that makes getInputStream throw, becomes
 * onFailed with the caller's type.
 */
package com.obteria.sdk.tools;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * POST请求,后台线程发送,主线程回调
 * 
 */
public class HttpUtils_2 {
	private static HttpUtils_2 instance;
	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public interface HttpSingleListener {
		void onSuccess(String response);

		void onFailed(int type);
	}

	public static synchronized HttpUtils_2 getInstance() {
		if (instance == null) {
			instance = new HttpUtils_2();
		}
		return instance;
	}

	/**
	 * The short form passes -1 as the failure type.
	 */
	public void doPost(String url, JSONObject body, HttpSingleListener listener) {
		doPost(-1, url, body, listener);
	}

	public void doPost(final int type, final String url, final JSONObject body, final HttpSingleListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String response = post(url, body.toString());
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onSuccess(response);
						}
					});
				} catch (IOException e) {
					LogUtils.d("请求失败 " + url + " " + e);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							listener.onFailed(type);
						}
					});
				}
			}
		}).start();
	}

	private String post(String url, String body) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads in 4 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) != -1;) {
				bytes.write(buf, 0, n);
			}
			in.close();
			return bytes.toString("UTF-8");
		} finally {
			// disconnect runs even when writing or reading throws.
			conn.disconnect();
		}
	}
}
