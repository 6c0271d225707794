/*
 * Hosts the login flow in one dialog that cannot be dismissed by the back key or an outside touch,
 * swapping its content among login, register, find-account and certification views. Each view
 * receives the dialog so it can switch screens. Callers fill user_name, user_pwd and dataObject
 * (through setData) before savaData, which persists the account list and login fields to
 * "yssdk_info" and sets global login state on Wan3456. checkToBind should follow savaData because
 * it reads is_pay_user from preferences. It then either opens the bind-phone dialog for paying
 * users with no phone, or reports login success and may show the notice dialog.
 */
package com.obteria.sdk.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;

import com.obteria.sdk.Wan3456;
import com.obteria.sdk.activity.BindPhoneActivity;
import com.obteria.sdk.login.CertificationView;
import com.obteria.sdk.login.FindAccountView;
import com.obteria.sdk.login.LoginCertificationView;
import com.obteria.sdk.login.LoginView;
import com.obteria.sdk.login.PhoneRegisterView;
import com.obteria.sdk.login.RegisterView;
import com.obteria.sdk.tools.InterTool;
import com.obteria.sdk.tools.LogUtils;
import com.obteria.sdk.tools.ScreenUtils;
import com.obteria.sdk.tools.Tool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录窗口
 * 
 */
public class LoginDialog extends BaseDialog {
	private Context mContext;
	private SharedPreferences sharedPreferences;

	/**
	 * Read by savaData; user_name must be non-null because it is compared with equals.
	 */
	public String user_name;
	public String user_pwd;

	/**
	 * The login response. savaData and checkToBind read required keys such as userid, tstamp, sign
	 * and phone, and throw JSONException if any is missing.
	 */
	public JSONObject dataObject;
	public List<HashMap<String, String>> list;

	/**
	 * Only stored and returned by setIgnore and getIgnore; nothing else here reads it.
	 */
	private boolean isIgnore;

	public LoginDialog(Context context) {
		super(context);

		this.mContext = context;

		setCancelable(false);
		setCanceledOnTouchOutside(false);
		initUI(context);

		// Only landscape is resized, to 48% of the width with content-wrapped height, e.g.
		// (int)(0.48*1920) = 921. Portrait keeps the layout's own size.
		if (ScreenUtils.isLandscape()) {
			getWindow().setLayout((int) (0.48 * ScreenUtils.getScreenWidth()), ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Assigned after initUI, so initRegistView, which reads it, only works once the
		// constructor has finished.
		sharedPreferences = context.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
	}

	@Override
	public void initUI(Context context) {
		super.initUI(context);
		initLoginView();
	}

	public void initLoginView() {
		// Each switch builds a new view and replaces the whole content, so state from the previous
		// screen is not kept.
		LoginView loginView = new LoginView(mContext, this);
		setContentView(loginView.initView());
	}

	public void initRegistView() {
		// A missing key or 1 selects plain registration; any other value selects phone
		// registration.
		int register_type = sharedPreferences.getInt("register_type", 1);
		if (register_type == 1) {// 普通注册
			RegisterView rView = new RegisterView(mContext, this);
			setContentView(rView.initView());
		} else {// 手机注册

			PhoneRegisterView prView = new PhoneRegisterView(mContext, this);
			setContentView(prView.initView());
		}
	}

	public void initFindAccountView() {
		FindAccountView fAccountView = new FindAccountView(mContext, this);
		setContentView(fAccountView.initView());
	}

	public void initCerView() {
		CertificationView cerView = new CertificationView(mContext, this);
		setContentView(cerView.initView());

	}
	
	public void initLoginCerView(){
		LoginCertificationView cerView = new LoginCertificationView(mContext, this);
		setContentView(cerView.initView());
	}

	/**
	 * Rebuilds the saved account list with the current account first, stores the login response
	 * fields, and commits synchronously.
	 */
	public void savaData() throws JSONException {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		String stringlist = sharedPreferences.getString("userlist", null);
		if (stringlist != null) {
			list = Tool.String2UserList(stringlist);
		}
		HashMap<String, String> map = new HashMap<String, String>();

		map.put("username", user_name);
		map.put("userpass", user_pwd);

		if (list.size() > 0) {// 避免重复登录
			for (int i = 0; i < list.size(); i++) {
				HashMap<String, String> map1 = list.get(i);
				if (user_name.equals(map1.get("username"))) {// 重复登录先删除
					list.remove(i);
				}
			}
		}

		if (list.size() > 10) {// 用户账号列表保存抵达10条的时候先删后加
			for (int i = 10; i < list.size(); i++) {
				list.remove(i);
			}
		}
		// The newest login goes to index 0, so the most recent account comes first in the stored
		// list.
		list.add(0, map);

		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("name", user_name);
		editor.putString("password", user_pwd);
		// getInt and getString fail on missing keys. The opt calls below fall back to 0 or "",
		// except identify_status, which defaults to 2.
		editor.putInt("uid", dataObject.getInt("userid"));
		editor.putString("phone", dataObject.getString("phone"));
		editor.putBoolean("hasCount", true);
		editor.putString("bind_qq", dataObject.getString("qq"));
		editor.putString("token", dataObject.getString("token"));
		editor.putInt("is_pay_user", dataObject.getInt("is_pay_user"));
		editor.putInt("login_tstamp", dataObject.getInt("tstamp"));
		editor.putString("login_sign", dataObject.getString("sign"));
		editor.putString("identify_msg", dataObject.getString("identify_msg"));
		editor.putInt("identify_status", dataObject.optInt("identify_status", 2));
		editor.putString("bind_phone_tip", dataObject.optString("bind_phone_tip"));
		editor.putInt("show_msg_modal", dataObject.optInt("show_msg_modal"));
		editor.putString("msg_url", dataObject.optString("msg_url"));
		editor.putInt("notice_id", dataObject.optInt("user_sdk_message_id"));
		editor.putString("wechat_url", dataObject.optString("wechat_guide_page_url"));
		
		
		
		// The preferences still hold the previous uid because the editor is not committed yet. A
		// different user resets every red-dot flag and update time so the new account starts
		// clean.
		if (sharedPreferences.getInt("uid", 0) != dataObject.getInt("userid")) {
			editor.putInt("isred_mes", 0);
			editor.putInt("isred_kf", 0);
			editor.putInt("isred_ac", 0);
			editor.putInt("isred", 0);
			editor.putInt("isred_peck", 0);
			editor.putString("recommend_update_time", "0");
			editor.putString("ac_update_time", "0");
			editor.putString("peck_update_time", "0");
			editor.putInt("message_update_time", 0);
			editor.putInt("service_update_time", 0);
		}

		String userListString = Tool.UserList2String(list);

		editor.putString("userlist", userListString);
		// commit writes synchronously, so the values are on disk before the global flags are set
		// and before checkToBind reads them.
		editor.commit();

		// Static state on Wan3456, shared across the SDK.
		Wan3456.isLogin = true;
		Wan3456.cp_bind_phone_switch = dataObject.optInt("cp_bind_phone_switch");
		Wan3456.cp_identify_switch = dataObject.optInt("cp_identify_switch");

	}

	/**
	 * 检查是否跳转到绑定手机界面
	 * 
	 * @param type
	 * @throws JSONException
	 */
	public void checkToBind(int type) throws JSONException {
		// Closes the login dialog first, whichever branch follows.
		cancel();
		sharedPreferences = mContext.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
		String sign = this.dataObject.getString("sign");
		/* 判断是否为付费用户,跳转绑定手机界面 */
		if (sharedPreferences.getInt("is_pay_user", 0) == 1 && this.dataObject.getString("phone").equals("")) {
			BindPhoneDialog bindPhoneDialog = new BindPhoneDialog(mContext, null);
			// Login mode makes closing or completing the bind dialog report login success through
			// BindPhoneDialog.onBackClick.
			bindPhoneDialog.setType(BindPhoneDialog.LOGIN_CALLBACK_TYPE);
		} else { // 不跳转,返回用户登录成功
			// With no listener registered, neither login success nor the notice is delivered.
			if (Wan3456.userListener != null) {
				// 给用户返回登录成功
				int identify_status = sharedPreferences.getInt("identify_status", 0);
				LogUtils.d("实名认证状态值------->" + identify_status);
					// Reports values taken directly from the response, while identify_status comes
					// from preferences with a fallback of 0.
					Wan3456.userListener.onLoginSuccess(this.dataObject.getInt("userid"), this.dataObject.getInt("tstamp"), sign, identify_status);
					InterTool.getInstance(mContext).getFloatParams(mContext);
					int show_msg_modal = dataObject.optInt("show_msg_modal", 0);
					if(show_msg_modal == 1){
						showNoticeDialog();
					}
			}
		}
	}

	public void showNoticeDialog() {
		NoticeDialog noticeDialog = new NoticeDialog(mContext);
		// The cancel callback has an empty body, so closing the notice triggers no further step.
		noticeDialog.setDialogCancelCallback(new BindPhoneActivity.DialogCancelCallback() {
			
			@Override
			public void dialogCancel() {
			}
		});
	}
	
	
	public void setData(JSONObject dataObject) {
		this.dataObject = dataObject;
	}

	public void setIgnore(boolean isIgnore) {
		this.isIgnore = isIgnore;
	}

	public boolean getIgnore() {
		return this.isIgnore;
	}
}
