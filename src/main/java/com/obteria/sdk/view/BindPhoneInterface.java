/*
 * Sends SMS-code and phone-binding requests, both signed with DesTool and posted through
 * HttpUtils_2. Replies are parsed by readData, which shows the server message and returns null
 * unless errno is 1. A successful code request schedules countdown messages on the caller's
 * Handler, which CountDownHandler turns into disabling and relabeling the phone field and code
 * button. A successful bind saves the phone in preferences and reports the data's userid to the
 * listener.
 */
package com.obteria.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.present.BindPhoneListener;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.ToastTool;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 短信验证码与绑定手机请求
 * 
 */
public class BindPhoneInterface {
	private static final int COUNT_DOWN = 60;	//验证码重取秒数
	private Context mContext;
	private SharedPreferences sharedPreferences;

	public BindPhoneInterface(Context context) {
		mContext = context;
		sharedPreferences = context.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
	}

	/**
	 * 获取验证码,成功后在handler上倒计时: what 1 剩余秒数arg1, what 2 结束
	 */
	public void getCode(MyJSONObject js, final Handler handler) {
		post("https://api.gamesdk.example/v3/user/sendsms", js, new HttpUtils_2.HttpSingleListener() {
			@Override
			public void onSuccess(String response) {
				// readData has already shown the error toast, so no countdown starts.
				if (readData(response) == null) {
					return;
				}
				ToastTool.showToast(mContext, "验证码已发送", 2000);
				// Message i is delayed i seconds with arg1 = 60 - i, so the label counts 60, 59 …
				// 1 from second 0 to 59.
				for (int i = 0; i < COUNT_DOWN; i++) {
					handler.sendMessageDelayed(Message.obtain(handler, 1, COUNT_DOWN - i, 0), i * 1000);
				}
				// The what-2 message at 60 seconds ends the countdown and re-enables the controls.
				handler.sendEmptyMessageDelayed(2, COUNT_DOWN * 1000);
			}

			@Override
			public void onFailed(int type) {
				ToastTool.showToast(mContext, "网络连接异常", 2000);
			}
		});
	}

	/**
	 * 绑定手机
	 */
	public void postPhone(MyJSONObject js, final String phone, final BindPhoneListener listener) {
		post("https://api.gamesdk.example/v3/user/bindphone", js, new HttpUtils_2.HttpSingleListener() {
			@Override
			public void onSuccess(String response) {
				JSONObject data = readData(response);
				if (data != null) {
					// The phone is saved only after the server confirms the bind.
					sharedPreferences.edit().putString("phone", phone).commit();
					ToastTool.showToast(mContext, "绑定成功", 2000);
					// optString gives an empty string when userid is absent.
					listener.bindPhoneSuccess(data.optString("userid"));
				}
			}

			@Override
			public void onFailed(int type) {
				ToastTool.showToast(mContext, "网络连接异常", 2000);
			}
		});
	}

	private void post(String url, MyJSONObject js, HttpUtils_2.HttpSingleListener listener) {
		String sign = DesTool.getSign(mContext, js.toString(), sharedPreferences);
		// The signature is added after a question mark, so url must not already contain a query
		// string.
		HttpUtils_2.getInstance().doPost(url + "?sign=" + sign, js, listener);
	}

	/** 返回成功时的data,否则提示msg并返回null */
	private JSONObject readData(String response) {
		LogUtils.d("bindphone------" + response);
		try {
			JSONObject jobj = new JSONObject(response);
			if (jobj.getInt("errno") == 1) {
				JSONObject data = jobj.optJSONObject("data");
				// A success without a data object returns an empty object, so callers can tell
				// success from failure by null alone.
				return data == null ? new JSONObject() : data;
			}
			ToastTool.showToast(mContext, jobj.getString("msg"), 2000);
		} catch (JSONException e) {
			ToastTool.showToast(mContext, "服务器数据错误", 2000);
		}
		return null;
	}

	/**
	 * 验证码倒计时: 倒计时中锁定手机号与获取按钮
	 */
	public static class CountDownHandler extends Handler {
		/**
		 * The no-argument Handler constructor binds to the creating thread's looper, so this
		 * handler must be built on the main thread, as the click handlers do.
		 */
		private EditText phone;
		private Button getCode;

		public CountDownHandler(EditText phone, Button getCode) {
			this.phone = phone;
			this.getCode = getCode;
		}

		@Override
		public void handleMessage(Message msg) {
			// Any message other than 2 keeps both controls disabled; what 2 re-enables them and
			// restores the label.
			phone.setEnabled(msg.what == 2);
			getCode.setEnabled(msg.what == 2);
			getCode.setText(msg.what == 2 ? "获取验证码" : "可重取(" + msg.arg1 + ")");
		}
	}
}
