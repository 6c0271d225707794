/*
 * Lets a user reset a password by phone: first request an SMS code, then submit the phone, code
 * and new password. The phone number is read and checked on every click except back, so both the
 * code button and confirm need a valid mobile number first. Requesting a code is handed to
 * BindPhoneInterface, whose CountDownHandler disables the phone field and code button during the
 * countdown. The reset request carries the AES-encrypted password and a DES signature, and its
 * callbacks run on the main thread and go back to the login view when errno is 1.
 */
package com.obteria.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.tools.AESHelper;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.LoginCheckVild;
import com.obteria.sdk.tools.ToastTool;
import com.obteria.sdk.view.BindPhoneInterface;
import com.obteria.sdk.view.LoginDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手机找回密码
 * 
 */
public class FindAccountView implements View.OnClickListener,
		HttpUtils_2.HttpSingleListener {
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private LoginDialog mLoginDialog;
	private EditText edit_phone;
	private EditText edit_code;
	private EditText edit_pwd;
	private Button getCode;
	private Dialog dialog;

	public FindAccountView(Context context, LoginDialog loginDialog) {
		mContext = context;
		mLoginDialog = loginDialog;
		sharedPreferences = mContext.getSharedPreferences("yssdk_info",
				Context.MODE_PRIVATE);
	}

	public View initView() {
		View v = LayoutInflater.from(mContext).inflate(
				Helper.getLayoutId(mContext, "wan3456_view_findpass"), null,
				false);
		edit_phone = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_findpass_mobile"));
		edit_code = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_findpass_code"));
		edit_pwd = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_findpass_newpass"));
		getCode = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_findpass_getcode"));
		getCode.setOnClickListener(this);
		v.findViewById(Helper.getResId(mContext, "wan3456_findpass_confirm"))
				.setOnClickListener(this);
		v.findViewById(Helper.getResId(mContext, "wan3456_findpass_back"))
				.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		String phone = edit_phone.getText().toString();
		// Back is handled before validation, so an empty or bad phone never stops the user from
		// leaving the page.
		if (v.getId() == Helper.getResId(mContext, "wan3456_findpass_back")) {
			mLoginDialog.initLoginView();
		} else if (!LoginCheckVild.isMobileNO(phone)) {
			ToastTool.showToast(mContext, "电话号码格式错误!", 2000);
		} else if (v.getId() == Helper.getResId(mContext,
				"wan3456_findpass_getcode")) {
			try {
				MyJSONObject js = new MyJSONObject();
				js.put("phone", phone);
				// Type 2 is the value this page sends; the phone registration page sends 3.
				js.put("type", 2);
				// A new BindPhoneInterface is made for each request, and the handler ties the
				// countdown messages to this page's phone field and button.
				new BindPhoneInterface(mContext).getCode(js,
						new BindPhoneInterface.CountDownHandler(edit_phone,
								getCode));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == Helper.getResId(mContext,
				"wan3456_findpass_confirm")) {
			findPass(phone);
		}
	}

	/**
	 * Checks run in the order code, then password, so only the first failing field is reported.
	 * For example, code 123456 with password abc fails the 6-20 letters-and-digits rule, and
	 * nothing is sent.
	 */
	private void findPass(String phone) {
		String code = edit_code.getText().toString();
		String pwd = edit_pwd.getText().toString();
		if (!LoginCheckVild.isCheckNO(code)) {
			ToastTool.showToast(mContext, "验证码格式错误!", 2000);
		} else if (!LoginCheckVild.checkValid(pwd, 13)) {
			ToastTool.showToast(mContext, "密码格式错误,正确格式：6-20位字母数字！",
					2000);
		} else {
			try {
				dialog = Helper.loadingDialog(mContext, "正在提交...");
				MyJSONObject js = new MyJSONObject();
				js.put("phone", phone);
				js.put("sms_code", code);
				// encrypt declares a checked Exception, which is why the catch below is broad.
				js.put("password",
						AESHelper.encrypt(pwd, mContext, sharedPreferences));
				String str = DesTool.getSign(mContext, js.toString(),
						sharedPreferences);
				HttpUtils_2.getInstance().doPost(-1,
						"https://api.example/v3/user/findpass?sign=" + str, js,
						this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onFailed(int i) {
		dialog.cancel();
		ToastTool.showToast(mContext, "网络连接异常", 2000);
	}

	@Override
	public void onSuccess(String content) {
		dialog.cancel();
		LogUtils.i(35, "找回密码------" + content);
		try {
			JSONObject jobj = new JSONObject(content);
			// The server message is shown whether the reset succeeded or not.
			ToastTool.showToast(mContext, jobj.getString("msg"), 2500);
			// Only errno 1 leaves this page; otherwise the user can correct the input and try
			// again.
			if (jobj.getInt("errno") == 1) {
				mLoginDialog.initLoginView();
			}
		} catch (JSONException e) {
			ToastTool.showToast(mContext, "网络异常,请稍后再试！", 2500);
		}
	}
}
