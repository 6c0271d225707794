/*
 * Shows a dialog that cannot be dismissed by the back key or an outside touch, collects a phone
 * number and SMS code, and sends them through BindPhoneInterface with itself as the result
 * listener. Requesting a code checks only the phone number and hands the phone field and button to
 * a CountDownHandler. A successful bind may report the parsed response to the optional callback,
 * then runs the back path. In login mode, the back path reports login success from the values
 * saved in "yssdk_info". The mode lives in a static field shared by every instance, so setType
 * must run before a result arrives.
 */
package com.obteria.sdk.view;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.obteria.sdk.Wan3456;
import com.obteria.sdk.bean.MyJSONObject;
import com.obteria.sdk.inter.BindPhoneCallBackListener;
import com.obteria.sdk.present.BindPhoneListener;
import com.obteria.sdk.tools.Helper;
import com.obteria.sdk.tools.InterTool;
import com.obteria.sdk.tools.LoginCheckVild;
import com.obteria.sdk.tools.ScreenUtils;
import com.obteria.sdk.tools.ToastTool;

import org.json.JSONException;

/**
 * 绑定手机dialog
 * 
 */
public class BindPhoneDialog extends BaseDialog implements View.OnClickListener, BindPhoneListener {
	private Context mContext;
	private EditText edit_code;
	private EditText edit_phone;
	private Button getCode;
	private Dialog dialog;
	/**
	 * The "yssdk_info" store, the source of the token sent with each request and of the login
	 * values reported by onBackClick.
	 */
	private SharedPreferences sharedPreferences;

	/**
	 * May be null, as LoginDialog passes it; it is only called in BINDPHONE_CALLBACK_TYPE mode.
	 */
	private BindPhoneCallBackListener sBindPhoneListener;

	/**
	 * Static, so the last setType call on any instance decides the mode for all of them.
	 */
	private static int current_type;

	public static int LOGIN_CALLBACK_TYPE = 1;
	public static int BINDPHONE_CALLBACK_TYPE = 2;

	public BindPhoneDialog(Context context, BindPhoneCallBackListener bindPhoneCallbackListener) {
		super(context);
		mContext = context;
		sBindPhoneListener = bindPhoneCallbackListener;
		
		setCancelable(false);
		setCanceledOnTouchOutside(false);
		initUI(context);

		// Landscape sizes from width and height, e.g. 1920x1080 gives 1280x864. Portrait derives
		// both from the width, e.g. width 1080 gives 945x810.
		if (ScreenUtils.isLandscape()) {
			getWindow().setLayout(4 * ScreenUtils.getScreenWidth() / 6, 4 * ScreenUtils.getScreenHeight() / 5);
		} else {
			getWindow().setLayout(7 * ScreenUtils.getScreenWidth() / 8, 6 * ScreenUtils.getScreenWidth() / 8);
		}
		// Assigned after initUI, which is fine because only the click handlers read it.
		sharedPreferences = mContext.getSharedPreferences("yssdk_info", Context.MODE_PRIVATE);
	}

	@Override
	public void initUI(Context context) {
		// 设置布局内容
		setContentView(Helper.getLayoutId(context, "wan3456_bindphone_dialog"));
		// Views are found by resource name through Helper rather than generated ids, so these
		// names must exist in the host layout.
		ImageButton back = (ImageButton) findViewById(Helper.getResId(context, "wan3456_bindphone_back"));
		Button submit = (Button) findViewById(Helper.getResId(context, "wan3456_bindphone_submit"));
		getCode = (Button) findViewById(Helper.getResId(context, "wan3456_bindphone_getcode"));
		edit_code = (EditText) findViewById(Helper.getResId(context, "wan3456_bindphone_code"));
		edit_phone = (EditText) findViewById(Helper.getResId(context, "wan3456_bindphone_phone"));
		back.setOnClickListener(this);
		submit.setOnClickListener(this);
		getCode.setOnClickListener(this);
	}

	public void setType(int type) {
		current_type = type;
	}

	@Override
	public void onClick(View v) {
		// Ids are looked up by name on every click and compared with the clicked view's id.
		if (v.getId() == Helper.getResId(mContext, "wan3456_bindphone_back")) {// 返回
		   onBackClick();
		} else if (v.getId() == Helper.getResId(mContext, "wan3456_bindphone_submit")) {// 提交
			onSubmitClick();
		} else if (v.getId() == Helper.getResId(mContext, "wan3456_bindphone_getcode")) {// 获取验证码
		    onGetCodeClick();
		}
	}

	/**
	 * 返回
	 */
	private void onBackClick() {
		cancel();
		// Fallbacks if nothing was saved are uid 0, timestamp 0, sign "" and identify_status 1.
		// savaData normally writes all four.
		if (current_type == LOGIN_CALLBACK_TYPE) {
			Wan3456.userListener.onLoginSuccess(sharedPreferences.getInt("uid", 0), sharedPreferences.getInt(
					"login_tstamp", 0), sharedPreferences.getString("login_sign", ""),
					sharedPreferences.getInt("identify_status", 1));
			InterTool.getInstance(mContext).getFloatParams(mContext);
			
			// A flag of 1, stored from the login response, opens the notice dialog after login is
			// reported.
			int show_msg_modal = sharedPreferences.getInt("show_msg_modal", 0);
			if(show_msg_modal == 1){
				showNoticeDialog();
			}
		}
    }
	
	/**
	 * 提交
	 */
	private void onSubmitClick() {
		String phone = edit_phone.getText().toString();
		String editCode = edit_code.getText().toString();
		// The phone number is checked first; only the first failed check shows a toast, for 2000
		// ms.
		if (!LoginCheckVild.isMobileNO(phone)) {
			ToastTool.showToast(mContext, "电话号码格式错误!", 2000);
		} else if (!LoginCheckVild.isCheckNO(editCode)) {
			ToastTool.showToast(mContext, "验证码格式错误!", 2000);
		} else {
			// Hides the keyboard before the request so any response toast or next dialog is not
			// covered.
			InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(edit_code.getWindowToken(), 0);

			try {
				MyJSONObject js = new MyJSONObject();
				js.put("token", sharedPreferences.getString("token", ""));
				js.put("phone", phone);
				js.put("type", 1);
				js.put("sms_code", editCode);
				// Passing this routes a successful result to bindPhoneSuccess.
				new BindPhoneInterface(mContext).postPhone(js, phone, this);

			} catch (JSONException e) {

				// A JSON failure only logs; nothing is sent and the dialog stays open.
				e.printStackTrace();
			}

		}
	}
	
	/**
	 * 获取验证码
	 */
	private void onGetCodeClick() {
		if (!LoginCheckVild.isMobileNO(edit_phone.getText().toString())) {
			ToastTool.showToast(mContext, "电话号码格式错误!", 2000);
		} else {
			try {
				MyJSONObject js = new MyJSONObject();
				js.put("token", sharedPreferences.getString("token", ""));
				js.put("phone", edit_phone.getText().toString());
				js.put("type", 1);
				// The handler gets the phone field and the get-code button so it can drive the
				// button's countdown.
				new BindPhoneInterface(mContext).getCode(js, new BindPhoneInterface.CountDownHandler(edit_phone, getCode));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void showNoticeDialog() {
		new NoticeDialog(mContext);
	}

	@Override
	public void getCodeCallback(String response) {
		

	}

	@Override
	public void bindPhoneSuccess(String response) {
		if (current_type == BINDPHONE_CALLBACK_TYPE && sBindPhoneListener != null) {
			// The response must be an integer string; otherwise parseInt throws
			// NumberFormatException and the back path below is not reached.
			sBindPhoneListener.onBindPhoneSuccess(Integer.parseInt(response));
		}
		// Closes the dialog and, in login mode, completes the login report.
		onBackClick();

	}
}
