/*
 * Builds a login form that also asks for a real name and an ID card number, checks the input, and
 * sends the credentials and identity in one signed POST. initView must run before any click,
 * because onClick reads the edit fields it binds. onClick keeps the account name and password in
 * fields, opens a loading dialog and posts with this object as the listener. onSuccess or onFailed
 * then closes that dialog; on a successful reply, the response data and the kept credentials go to
 * the LoginDialog, which picks the next screen. The cancel button goes back to the plain login
 * view.
 */
package com.obteria.sdk.login;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.tools.AESHelper;
import com.obteria.sdk.tools.ApkInfo;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.LoginCheckVild;
import com.obteria.sdk.tools.ToastTool;
import com.obteria.sdk.tools.Tool;
import com.obteria.sdk.view.LoginDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCertificationView implements View.OnClickListener,
		HttpUtils_2.HttpSingleListener {
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private LoginDialog mLoginDialog;
	private EditText nameEt;
	private EditText numEt;
	private Button ignoreBtn;
	private Button sumbitBtn;
	private Dialog dialog;
	private EditText accountEt;
	private EditText pswEt;
	/**
	 * Set on each submit and read again in onSuccess, which copies them into the LoginDialog, so
	 * they always hold the latest submitted values.
	 */
	private String user_name;
	private String user_pwd;

	public LoginCertificationView(Context context, LoginDialog loginDialog) {
		mContext = context;
		mLoginDialog = loginDialog;
		// Uses the same preference file name as LoginView, so stored device values and the
		// remember settings are shared between the two screens.
		sharedPreferences = mContext.getSharedPreferences("yssdk_info",
				Context.MODE_PRIVATE);

	}

	public View initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(
				Helper.getLayoutId(mContext, "wan3456_view_login_cer"), null,
				false);

		accountEt = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_account"));
		pswEt = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_pass"));
		nameEt = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_name"));
		numEt = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_num"));
		sumbitBtn = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_finish"));
		ignoreBtn = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_cancel"));

		sumbitBtn.setOnClickListener(this);
		ignoreBtn.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Helper.getResId(mContext, "wan3456_login_finish")) {
			user_name = accountEt.getText().toString();
			user_pwd = pswEt.getText().toString();
			String name = nameEt.getText().toString();
			String num = numEt.getText().toString();
			// The account and password format checks run first, and each stops at its own toast;
			// the name and ID number are only checked for emptiness, not format.
			if (!LoginCheckVild.checkValid(user_name, 12)) {
				ToastTool.showToast(
						mContext,
						"用户名格式错误,正确格式:3-18位字母数字或下划线！", 2000);
			} else if (!LoginCheckVild.checkValid(user_pwd, 13)) {
				ToastTool.showToast(
						mContext,
						"密码格式错误,正确格式：6-20位字母数字！", 2000);
			} else {
				if (TextUtils.isEmpty(name)) {
					ToastTool.showToast(mContext, "姓名不能为空", 0);
				} else if (TextUtils.isEmpty(num)) {
					ToastTool.showToast(mContext, "身份证号码不能为空", 0);
				} else {
					try {
						dialog = Helper.loadingDialog(mContext, "正在登录...");
						MyJSONObject js = new MyJSONObject();
						// A getter's fallback argument is evaluated before the call, so
						// Tool.getConfigId and the ApkInfo lookups run even when a stored value
						// exists; the stored value wins when present.
						js.put("channel_ad_id", sharedPreferences.getInt(
								"channel_ad_id",
								Tool.getConfigId(mContext, "channelAdId")));
						js.put(
								"random_id",
								sharedPreferences.getString("random_id",
										ApkInfo.getRandomId(mContext,sharedPreferences)));
						js.put("imei", sharedPreferences.getString("imei",
								ApkInfo.getImei(mContext)));
						js.put("mac", sharedPreferences.getString("mac",
								ApkInfo.getMac(mContext)));
						js.put("username", user_name);
						// Only the encrypted form is sent; the plain text stays in user_pwd for
						// the LoginDialog.
						js.put("password",
								AESHelper.encrypt(user_pwd, mContext,
										sharedPreferences));
						js.put("sdk_version", "3.6.0");
						js.put("true_name", name);
						js.put("id_card", num);
						js.put("type", "login");
						// The signature is computed from the finished object's text, so a field
						// put after this line would be sent but not covered by the signature.
						String str = DesTool.getSign(mContext, js.toString(),
								sharedPreferences);
						HttpUtils_2.getInstance()
								.doPost(
										-1,
										"https://api.example/v3/user/setidcardandlogin?sign="
												+ str, js, this);
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else if (v.getId() == Helper
				.getResId(mContext, "wan3456_login_cancel")) {
			mLoginDialog.initLoginView();
		}
	}

	@Override
	public void onFailed(int i) {
		// Closes the loading dialog opened by onClick before showing the error; the int argument
		// is not used.
		dialog.cancel();
		ToastTool.showToast(mContext, "网络连接异常", 2000);
	}

	@Override
	public void onSuccess(String content) {
		dialog.cancel();
		if (TextUtils.isEmpty(content)) {
			ToastTool.showToast(mContext, "网络异常,请稍后再试！", 2500);
		} else {
			LogUtils.i(35, "登录------" + content);
			try {
				JSONObject jobj = new JSONObject(content);
				String msg = jobj.getString("msg");
				int type = jobj.getInt("errno");
				// An errno of 1 counts as success; any other value shows the server's msg text and
				// leaves this view in place.
				if (type != 1) {
					ToastTool.showToast(mContext, msg, 2500);
				} else {
					JSONObject dataObject = jobj.getJSONObject("data");
					// A missing identify_ask counts as 1. For example, a reply of {identify_ask:2}
					// sets ignore to true and opens the certification view, while a reply without
					// that key saves the login and calls checkToBind.
					int fcmStatus = dataObject.optInt("identify_ask", 1);
					mLoginDialog.setData(dataObject);
					mLoginDialog.user_name = user_name;
					mLoginDialog.user_pwd = user_pwd;
					if (fcmStatus == 1) {
						mLoginDialog.savaData();
						// getInt throws if identify_status is missing; the catch below then shows
						// the data error toast.
						mLoginDialog.checkToBind(dataObject
								.getInt("identify_status"));
					} else if (fcmStatus == 2) {
						mLoginDialog.setIgnore(true);
						mLoginDialog.initCerView();
					} else {
						mLoginDialog.setIgnore(false);
						mLoginDialog.initCerView();
					}
				}
			} catch (JSONException e) {
				ToastTool.showToast(mContext, "服务器数据错误1！", 2000);
				e.printStackTrace();
			}

		}
	}
}
