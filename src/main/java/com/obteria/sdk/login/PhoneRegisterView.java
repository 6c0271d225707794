/*
 * A phone registration page built on RegisterView: it reuses the parent's agreement handling,
 * registration fields and registration callbacks, and replaces the layout and input checks.
 * Confirm copies the phone into user_name and the password into user_pwd. register() then checks
 * the phone, SMS code, password and agreement, and after that a weekly limit kept in shared
 * preferences. The request body adds device identifiers, the channel id and the encrypted
 * password, is signed, and its result comes back through RegistCallback to this object's
 * RegistListener methods.
 */
package com.obteria.sdk.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.impl.RegistCallback;
import com.obteria.sdk.tools.AESHelper;
import com.obteria.sdk.tools.ApkInfo;
import com.obteria.sdk.tools.DesTool;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.HttpUtils_2;
import com.obteria.sdk.tools.LoginCheckVild;
import com.obteria.sdk.tools.ToastTool;
import com.obteria.sdk.tools.Tool;
import com.obteria.sdk.view.BindPhoneInterface;
import com.obteria.sdk.view.LoginDialog;

import java.util.Calendar;

import org.json.JSONException;

/**
 * 手机注册,注册成功后同普通注册登录
 * 
 */
public class PhoneRegisterView extends RegisterView {
	private EditText edit_phone;
	private EditText edit_code;
	private EditText edit_pwd;
	private Button getCode;

	public PhoneRegisterView(Context context, LoginDialog loginDialog) {
		super(context, loginDialog);
	}

	@Override
	public View initView() {
		View v = LayoutInflater.from(mContext).inflate(Helper.getLayoutId(mContext, "wan3456_view_phoneregist"),
				null, false);
		edit_phone = (EditText) v.findViewById(Helper.getResId(mContext, "wan3456_regist_phone"));
		edit_code = (EditText) v.findViewById(Helper.getResId(mContext, "wan3456_regist_code"));
		edit_pwd = (EditText) v.findViewById(Helper.getResId(mContext, "wan3456_regist_pass"));
		getCode = (Button) v.findViewById(Helper.getResId(mContext, "wan3456_regist_getcode"));
		// read_btn is a RegisterView field; setting it here lets the parent's agreement toggle
		// work on this layout.
		read_btn = (ImageButton) v.findViewById(Helper.getResId(mContext, "wan3456_regist_agreement_check"));
		// Every clickable id is routed to this object's onClick, and the two agreement ids fall
		// through to RegisterView.
		String[] ids = { "wan3456_regist_getcode", "wan3456_regist_confirm", "wan3456_regist_back",
				"wan3456_regist_agreement_check", "wan3456_regist_agreement_btn" };
		for (String id : ids) {
			v.findViewById(Helper.getResId(mContext, id)).setOnClickListener(this);
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == Helper.getResId(mContext, "wan3456_regist_getcode")) {
			if (!LoginCheckVild.isMobileNO(edit_phone.getText().toString())) {
				ToastTool.showToast(mContext, "电话号码格式错误!", 2000);
				return;
			}
			try {
				MyJSONObject js = new MyJSONObject();
				js.put("phone", edit_phone.getText().toString());
				// Type 3 is the value this page sends; the password reset page sends 2.
				js.put("type", 3);
				new BindPhoneInterface(mContext).getCode(js, new BindPhoneInterface.CountDownHandler(edit_phone, getCode));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (v.getId() == Helper.getResId(mContext, "wan3456_regist_confirm")) {
			// The phone number also serves as the account name passed to the shared registration
			// flow.
			user_name = edit_phone.getText().toString();
			user_pwd = edit_pwd.getText().toString();
			register();
		} else if (v.getId() == Helper.getResId(mContext, "wan3456_regist_back")) {
			mLoginDialog.initLoginView();
		} else {// 协议勾选与协议页
			super.onClick(v);
		}
	}

	@Override
	protected void register() {
		// Confirm does not check the phone itself, so it is checked here before the code, password
		// and agreement.
		String code = edit_code.getText().toString();
		if (!LoginCheckVild.isMobileNO(user_name)) {
			ToastTool.showToast(mContext, "电话号码格式错误!", 2000);
			return;
		}
		if (!LoginCheckVild.isCheckNO(code)) {
			ToastTool.showToast(mContext, "验证码格式错误!", 2000);
			return;
		}
		if (!LoginCheckVild.checkValid(user_pwd, 13)) {
			ToastTool.showToast(mContext, "密码格式错误,正确格式：6-20位字母数字！", 2000);
			return;
		}
		if (!has_read) {
			ToastTool.showToast(mContext, "是否同意游戏协议？", 2000);
			return;
		}
		//注册成功后计入本周注册次数
		Calendar ca = Calendar.getInstance();
		// The key joins the calendar year and the week of the year with an underscore, so each new
		// week reads a fresh count.
		week = ca.get(Calendar.YEAR) + "_" + ca.get(Calendar.WEEK_OF_YEAR);
		// A missing key reads as 0.
		registTime = sharedPreferences.getInt(week, 0);
		// Ten or more registrations under this week's key block the attempt before any network
		// call.
		if (registTime >= 10) {
			ToastTool.showToast(mContext, "注册达到上限", 2500);
			return;
		}
		try {
			dialog = Helper.loadingDialog(mContext, "正在注册...");
			MyJSONObject js = new MyJSONObject();
			// Stored values win, and the fallbacks come from manifest meta-data or device lookups.
			// Java evaluates the fallback arguments first, so those lookups run even when a stored
			// value exists, and getRandomId saves a new id when none is stored.
			js.put("channel_ad_id", sharedPreferences.getInt("channel_ad_id",
					Tool.getConfigId(mContext, "channelAdId")));
			js.put("random_id", sharedPreferences.getString("random_id", ApkInfo.getRandomId(mContext, sharedPreferences)));
			js.put("imei", sharedPreferences.getString("imei", ApkInfo.getImei(mContext)));
			js.put("mac", sharedPreferences.getString("mac", ApkInfo.getMac(mContext)));
			js.put("phone", user_name);
			js.put("sms_code", code);
			js.put("password", AESHelper.encrypt(user_pwd, mContext, sharedPreferences));
			js.put("sdk_version", "3.6.0");
			String sign = DesTool.getSign(mContext, js.toString(), sharedPreferences);
			// RegistCallback sends the response to registCallback and failures to registFail on
			// this object, which gets them from RegisterView.
			HttpUtils_2.getInstance().doPost(-1, "https://api.gamesdk.example/v3/user/phoneregister?sign=" + sign, js,
					new RegistCallback(this));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
