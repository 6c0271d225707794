/*
 * Builds the main account login screen. It fills in the saved account, and also the saved password
 * when the remember flag is on, from the yssdk_info preferences. Each click is sent either to a
 * helper or to a LoginDialog screen switch. doLogin checks the fields, keeps the name and password
 * in fields, opens a loading dialog and sends a signed POST with this object as the HTTP listener.
 * onSuccess and onFailed close that dialog; on success, the response data and the credentials go
 * to the LoginDialog. initView must run before any click, because the handlers use the views it
 * binds.
 */
package com.obteria.sdk.login;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obteria.sdk.Wan3456;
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

import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginView implements View.OnClickListener, HttpUtils_2.HttpSingleListener,
		TextView.OnEditorActionListener {
	private Context mContext;
	private SharedPreferences sharedPreferences;
	private LoginDialog mLoginDialog;
	private EditText edit_name;
	private EditText edit_pwd;
	private ImageButton remember_btn;
	private ImageButton see_btn;
	private ImageButton more_btn;
	private Button toregist_btn;
	private Button login_btn;
	/**
	 * Both flags start false. more flips the drop-down icon, and see tracks whether the password
	 * shows as plain text.
	 */
	private boolean more;
	private boolean see;
	private Dialog dialog;
	private String user_pwd;
	private String user_name;
	private TextView certificat_txt;
	private TextView to_find_txt;
	/**
	 * Saved accounts parsed from the userlist preference. It stays null when nothing is stored and
	 * is passed unchanged to the account popup.
	 */
	private List<HashMap<String, String>> list;

	public LoginView(Context context, LoginDialog loginDialog) {
		mContext = context;
		mLoginDialog = loginDialog;
		sharedPreferences = mContext.getSharedPreferences("yssdk_info",
				Context.MODE_PRIVATE);

	}

	public View initView() {
		LayoutInflater inflater = LayoutInflater.from(mContext);
		View v = inflater.inflate(
				Helper.getLayoutId(mContext, "wan3456_view_login"), null, false);
		ImageView logo_tv = (ImageView) v.findViewById(Helper.getResId(
				mContext, "wan3456_login_logoview"));
		TextView logo_text = (TextView) v.findViewById(Helper.getResId(
				mContext, "wan3456_login_logotext"));
		// When the static Wan3456.isHide flag is set, the text logo is shown instead of the image
		// logo; exactly one of the two is visible.
		if (Wan3456.isHide) {
			logo_tv.setVisibility(View.GONE);
			logo_text.setVisibility(View.VISIBLE);
		} else {
			logo_tv.setVisibility(View.VISIBLE);
			logo_text.setVisibility(View.GONE);
		}
		edit_name = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_account"));

		edit_pwd = (EditText) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_pass"));

		remember_btn = (ImageButton) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_remember"));
		login_btn = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_login"));
		toregist_btn = (Button) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_regist"));
		to_find_txt = (TextView) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_findpass"));
		certificat_txt = (TextView) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_cer"));
		see_btn = (ImageButton) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_pass_see"));
		more_btn = (ImageButton) v.findViewById(Helper.getResId(mContext,
				"wan3456_login_account_more"));

		to_find_txt.setClickable(true);
		to_find_txt.setOnClickListener(this);
		remember_btn.setOnClickListener(this);
		toregist_btn.setOnClickListener(this);
		see_btn.setOnClickListener(this);
		more_btn.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		certificat_txt.setOnClickListener(this);

		String stringlist = sharedPreferences.getString("userlist", null);
		if (stringlist != null) {
			list = Tool.String2UserList(stringlist);
		}
		// no saved accounts yet: hide the account list button
		if (list == null || list.size() == 0) {
			more_btn.setVisibility(View.INVISIBLE);
		}
		// See onEditorAction: Enter key events in the account field are consumed.
		edit_name.setOnEditorActionListener(this);
		edit_name.setText(sharedPreferences.getString("name", ""));

		// The flag defaults to true, so on first use the stored password, or "" if none is stored,
		// is filled in and the checked icon is shown.
		boolean reme = sharedPreferences.getBoolean("remember", true);
		if (!reme) {
			edit_pwd.setText("");
			remember_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_re_check"));
		} else {
			edit_pwd.setText(sharedPreferences.getString("password", ""));
			remember_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_re_checked"));
		}
		return v;
	}

	@Override
	public void onClick(View v) {
		// Each comparison resolves the id by resource name through Helper.getResId, matching the
		// lookups initView used to bind the same views.
		if (v.getId() == Helper.getResId(mContext, "wan3456_login_remember")) {
			doRememberPwd();
		} else if (v.getId() == Helper.getResId(mContext, "wan3456_login_login")) {
			doLogin();
		} else if (v.getId() == Helper.getResId(mContext, "wan3456_login_regist")) {
			mLoginDialog.initRegistView();
		} else if (v.getId() == Helper
				.getResId(mContext, "wan3456_login_pass_see")) {
			doPwdSee();
		} else if (v.getId() == Helper.getResId(mContext,
				"wan3456_login_account_more")) {
			doAccountsShow();
		} else if (v.getId() == Helper.getResId(mContext,
				"wan3456_login_findpass")) {
			mLoginDialog.initFindAccountView();
		} else if (v.getId() == Helper.getResId(mContext,
				"wan3456_login_cer")) {
			mLoginDialog.initLoginCerView();
		}
	}

	/**
	 * Flips the more flag and its icon, then builds a new popup from list and shows it below the
	 * account field, shifted -20 and 1 pixels. A popup is built on every click, whichever way the
	 * flag points, and the cast throws ClassCastException unless mContext is an Activity.
	 */
	private void doAccountsShow() {
		if (more) {
			more_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_more_pressed"));
			more = false;
		} else {
			more_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_more_press"));
			more = true;
		}
		PopupWindow pw = Helper.getAccountPopupWindow((Activity) mContext,
				sharedPreferences, edit_name, edit_pwd, more_btn, list);

		pw.showAsDropDown(edit_name, -20, 1);
	}

	/**
	 * Swaps between plain and masked text. Because see starts false, the first click shows the
	 * password.
	 */
	private void doPwdSee() {
		if (!see) {
			see_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_pwd_see"));
			edit_pwd.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			see = true;
		} else {
			see_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_pwd_nosee"));
			edit_pwd.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			see = false;
		}
	}

	/**
	 * Same request as the certification view, without the name, ID number and type fields, sent to
	 * the login endpoint. The name and password are kept so onSuccess can pass them on.
	 */
	private void doLogin() {
		user_name = edit_name.getText().toString();
		user_pwd = edit_pwd.getText().toString();
		// Both checks must pass before a dialog or request is made; only the first failing check's
		// toast appears.
		if (!LoginCheckVild.checkValid(user_name, 12)) {
			ToastTool.showToast(
					mContext,
					"用户名格式错误,正确格式:3-18位字母数字或下划线！", 2000);
		} else if (!LoginCheckVild.checkValid(user_pwd, 13)) {
			ToastTool.showToast(
					mContext,
					"密码格式错误,正确格式：6-20位字母数字！", 2000);
		} else {
			try {
				dialog = Helper.loadingDialog(mContext, "正在登录...");
				MyJSONObject js = new MyJSONObject();
				// The fallback lookups run even when a stored value exists, because Java evaluates
				// arguments before the getter.
				js.put("channel_ad_id", sharedPreferences.getInt(
						"channel_ad_id",
						Tool.getConfigId(mContext, "channelAdId")));
				js.put(
						"random_id",
						sharedPreferences.getString("random_id",
								ApkInfo.getRandomId(mContext,sharedPreferences)));
				js.put("imei",
						sharedPreferences.getString("imei",
								ApkInfo.getImei(mContext)));
				js.put("mac",
						sharedPreferences.getString("mac",
								ApkInfo.getMac(mContext)));
				js.put("username", user_name);
				js.put("password",
						AESHelper.encrypt(user_pwd, mContext,
								sharedPreferences));
				js.put("sdk_version", "3.6.0");
				// Every field must be put before this line, since the signature is computed from
				// js.toString() and js is then sent as the body.
				String str = DesTool.getSign(mContext, js.toString(),
						sharedPreferences);
				HttpUtils_2.getInstance().doPost(-1,
						"https://api.example/v3/user/login?sign=" + str, js, this);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Reads the stored flag instead of a field, so each click flips whatever value is saved.
	 * commit writes to disk synchronously before the next click can read it.
	 */
	private void doRememberPwd() {
		boolean remember = sharedPreferences.getBoolean("remember", true);
		if (!remember) {
			remember_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_re_checked"));
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("remember", true);
			editor.commit(); // 提交修改
		} else {
			remember_btn.setImageResource(Helper.getResDraw(mContext,
					"wan3456_re_check"));
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean("remember", false);
			editor.commit(); // 提交修改
		}

	}

	@Override
	public void onFailed(int i) {
		// Closes the loading dialog from doLogin and then shows a generic network error; the
		// argument is not used.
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
				// Only an errno of 1 moves past this screen; other codes just show msg.
				if (type != 1) {
					ToastTool.showToast(mContext, msg, 2500);
				} else {
					JSONObject dataObject = jobj.getJSONObject("data");
					// A missing identify_ask is treated as 1. For example, 1 saves the login and
					// checks identify_status; 2 sets ignore to true; any other value, such as 0,
					// sets ignore to false. Both of the last two open the certification view.
					int fcmStatus = dataObject.optInt("identify_ask", 1);
					mLoginDialog.setData(dataObject);
					mLoginDialog.user_name = user_name;
					mLoginDialog.user_pwd = user_pwd;
					if (fcmStatus == 1) {
						mLoginDialog.savaData();
						// A reply without identify_status throws here and falls through to the
						// data error toast.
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

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Returns true only for Enter key events, which marks them as handled so the default
		// action is skipped. IME actions that come with a null event return false and are handled
		// as usual.
		return event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER;
	}
}
